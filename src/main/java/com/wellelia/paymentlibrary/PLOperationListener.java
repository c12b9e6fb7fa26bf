package com.wellelia.paymentlibrary;

/**
 * Слушатель событий операции. Передаёт событие от операции-обработчика к инициатору операции.
 */
public interface PLOperationListener {

    /**
     * Событие изменения статуса работы операции.
     * @param newOperationStatus Новый статус работы операции.
     */
    void operationStatusChanged(String newOperationStatus);
}
