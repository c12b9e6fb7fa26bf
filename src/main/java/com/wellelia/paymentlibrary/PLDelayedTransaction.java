/*
 * One delayed transaction as stored in the database, keyed by creationDate; responseCode stays
 * null until a server response arrives.
 */
package com.wellelia.paymentlibrary;

import org.dizitart.no2.objects.Id;

/** Описание отложенной транзакции */
class PLDelayedTransaction {
    /**
     * Used by the database query as the field name, so it must match the responseCode field below.
     */
    static String objectFieldResponseCode = "responseCode";

    @Id
    long creationDate;
    long responseDate;
    Integer responseCode;
    Integer transactionNumber;
    String hash;
    byte[] body;
    String referenceNumber;
    double amount;
}
