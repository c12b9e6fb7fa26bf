package com.wellelia.paymentlibrary;

/** Интерфейс для класса, который пересчитывает сумму операции,
 *  основываясь на хеше карты */
public interface PLAmountRecalculationProvider {
    /** Функция, которая возвращает сумму операции */
    public double getAmountForOperationWithCardHash(String hash) throws Exception;
}
