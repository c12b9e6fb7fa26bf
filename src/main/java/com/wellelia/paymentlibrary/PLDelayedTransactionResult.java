/*
 * Public copy of a delayed transaction's fields, without the request body.
 */
package com.wellelia.paymentlibrary;

public class PLDelayedTransactionResult {
    public long creationDate;
    public long responseDate;
    public Integer responseCode;
    public Integer transactionNumber;
    public String hash;
    public String referenceNumber;
    public double amount;
}
