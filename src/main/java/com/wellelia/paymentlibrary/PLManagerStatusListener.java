package com.wellelia.paymentlibrary;

/**
 * Слушатель изменений статуса менеджера.
 */
public interface PLManagerStatusListener {
    /**
     * Метод слушателя, вызываемый при изменнении статуса работы.
     *
     * @param status Строка со статусом работы.
     */
    void plmanagerStatusChanged (String status);
}
