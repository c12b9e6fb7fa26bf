/*
 * Carries the outcome of an operation as public fields that the operation fills in and returns to
 * the caller. The payment operation copies the request references into it, adds card data after
 * reading, and sets resultCode, errorDescription and the bank fields from the server reply.
 */
package com.wellelia.paymentlibrary;

import java.util.ArrayList;

public class PLOperationResult {

    public Integer resultCode;
    public String errorDescription;
    public String command;

    // Технические коды операции

    public String cardholderName;
    public String amount;
    public String aid;
    public String tid;
    public String mid;
    public String tsi;
    public String tvr;
    public String cvm;
    public String cvmresult;

    // Результат

    public String transactionNumber;
    public String referenceNumber;  // номер RRN транзакции
    public String appLabel;
    public String maskedNumber; // номер карты строкой
    public String authCode; // код авторизации

    public ArrayList<PLDelayedTransactionResult> sendDelayedTransactionsResults;

    public String ref_1;
    public String ref_2;
    public String ref_3;
    public String ref_4;
    public String customer_email;
    public String mobile;
    public String extra;
    public String source;
}
