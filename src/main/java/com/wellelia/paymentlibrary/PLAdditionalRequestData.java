package com.wellelia.paymentlibrary;

/** Дополнительные данные, которые могут включаться в запросы к серверу */
class PLAdditionalRequestData {
    String command;
    String amount;
    String referenceNumber;
    String transactionNumber;
    String ref_1;
    String ref_2;
    String ref_3;
    String ref_4;
    String customer_email;
    String mobile;
    String source;
    String extra;
}
