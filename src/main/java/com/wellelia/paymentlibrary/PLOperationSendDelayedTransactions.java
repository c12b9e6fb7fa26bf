/*
 * Sends each stored delayed transaction that has no response code yet to the configured server,
 * and records the server's answer. run first checks for interruption, then database availability,
 * then the terminal settings, and then asks the pinpad service to decrypt the PKCS12 container
 * passphrase. It posts the bodies one after another with the settings' PKCS12 client container.
 * Each response that yields a result code is stamped with the response time, code, reference
 * number and transaction number, written back to the database and copied into the returned result
 * list. The three private parsers each unpack the same MessagePack array on their own and read
 * fixed positions.
 */
package com.wellelia.paymentlibrary;

import java.util.ArrayList;
import java.util.List;

/**
 * Отправка отложенных транзакций.
 */
class PLOperationSendDelayedTransactions extends PLOperation {

    /**
     * Set only by the four-argument configure, and run uses it without a null check, so that
     * overload must be called before run.
     */
    PLDatabaseService databaseService;

    /**
     * Внедрение зависимостей от сервисов.
     * @param pinpadService Сервис взаимодействия с пинпадом.
     * @param settingsService Сервис настроек терминала.
     * @param networkService Сервис работы с сетью.
     * @param databaseService Сервис работы с базой данных.
     */
    void configure(PLPinpadService pinpadService,
                   PLSettingsService settingsService,
                   PLNetworkService networkService,
                   PLDatabaseService databaseService) {
        // Hands the three shared services to the base-class configure; only the database service
        // is kept here.
        this.configure(pinpadService, settingsService, networkService);
        this.databaseService = databaseService;
    }

    @Override
    public void run() {
        // Every early return leaves resultCode as the base class set it; only the two success
        // paths below set it to 0.
        if(shouldInterrupt()) {
            this.returnResult();
            return;
        }
        if(!this.databaseService.isDatabaseAvailable()) {
            this.operationResult.errorDescription = "Не удалось инициализировать базу данных. Вероятно, отсутствует доступ к external storage";
            this.returnResult();
            return;
        }
        if(this.isSettingsNotAvailable()) {
            this.operationResult.errorDescription = "Необходимо обновить настройки терминала";
            this.returnResult();
            return;
        }
        PLSettings settings = settingsService.getCurrentTerminalSettings();
        // The stored passphrase is passed to the pinpad for decryption; a null result stops the
        // operation before any network traffic.
        byte[] pkcs12ContainerPassphrase = pinpadService.decryptPKCS12Passphrase(settings.PKCS12ContainerPassphrase);
        if(pkcs12ContainerPassphrase == null) {
            this.operationResult.errorDescription = "Ошибка расшифровки SSL пароля";
            this.returnResult();
            return;
        }
        byte[] PKCS12Container = settings.PKCS12Container;
        // Built with the platform default charset and reused for every request in the loop.
        String PKCS12Passphrase = new String(pkcs12ContainerPassphrase);

        // Only rows without a response code are fetched, so transactions answered in an earlier
        // run are not sent again.
        List<PLDelayedTransaction> delayedTransactions = this.databaseService.getDelayedTransactionsWithoutResponseCode();
        List<PLDelayedTransaction> delayedTransactionForUpdate = new ArrayList<PLDelayedTransaction>();
        int transactionsCount = delayedTransactions.size();

        // An empty queue still counts as success and yields an empty result list rather than null.
        if(transactionsCount == 0) {
            this.operationResult.resultCode = 0;
            this.operationResult.sendDelayedTransactionsResults = new ArrayList<PLDelayedTransactionResult>();
            this.returnResult();
            return;
        }
        setStatus("Отправка сообщений...");
        for(int i = 0; i < transactionsCount; i++) {
            PLDelayedTransaction transactionToSend = delayedTransactions.get(i);
            byte[] rawResponse = null;
            Integer responseCode = null;
            // Any exception from sending or from reading the code leaves responseCode null, so
            // that transaction is neither updated nor reported and is fetched again on the next
            // run.
            try {
                rawResponse = networkService.sendHTTPPOSTRequest(settings.serverURL, transactionToSend.body,
                        PLNetworkService.defaultContentType, PKCS12Container, PKCS12Passphrase);
                responseCode = this.getResultCodeFromRawResponse(rawResponse);
            }
            catch (Exception e) {
            }
            // Any integer code counts, zero or not, so transactions the server answered with a
            // non-zero code are also stored as answered.
            if(responseCode != null) {
                String referenceNumber = null;
                Integer transactionNumber = null;
                // If the reference number cannot be read, the transaction number is not tried and
                // both stay null; if only the transaction number fails, the reference number is
                // kept.
                try {
                    referenceNumber = this.getReferenceNumberFromRawPaymentResponse(rawResponse);
                    transactionNumber = this.getTransactionIDFromRawPaymentResponse(rawResponse);
                }
                catch (Exception e) {
                }
                transactionToSend.responseDate = PLUtils.getCurrentUnixTime();
                transactionToSend.responseCode = responseCode;
                transactionToSend.referenceNumber = referenceNumber;
                transactionToSend.transactionNumber = transactionNumber;
                delayedTransactionForUpdate.add(transactionToSend);
            }
        }
        // Database updates start only after every transaction has been sent, in the order they
        // were fetched.
        for(PLDelayedTransaction transactionForUpdate : delayedTransactionForUpdate) {
            this.databaseService.updateDelayedTransaction(transactionForUpdate);
        }
        // The report holds one entry per updated transaction, in send order, so its size can be
        // smaller than the number fetched.
        ArrayList<PLDelayedTransactionResult> delayedTransactionsResults = new ArrayList<PLDelayedTransactionResult>();
        for(PLDelayedTransaction transactionForUpdate : delayedTransactionForUpdate) {
            PLDelayedTransactionResult delayedTransactionResult = new PLDelayedTransactionResult();
            delayedTransactionResult.creationDate = transactionForUpdate.creationDate;
            delayedTransactionResult.responseDate = transactionForUpdate.responseDate;
            delayedTransactionResult.hash = transactionForUpdate.hash;
            delayedTransactionResult.amount = transactionForUpdate.amount;
            delayedTransactionResult.responseCode = transactionForUpdate.responseCode;
            delayedTransactionResult.referenceNumber = transactionForUpdate.referenceNumber;
            delayedTransactionResult.transactionNumber = transactionForUpdate.transactionNumber;
            delayedTransactionsResults.add(delayedTransactionResult);
        }

        this.operationResult.resultCode = 0;
        this.operationResult.sendDelayedTransactionsResults = delayedTransactionsResults;
        this.returnResult();
    }

    /**
     * The response must unpack to at least two elements with an Integer first; for example [0,
     * "..."] gives 0. A null first element makes getClass throw, and the caller catches that like
     * any other failure.
     */
    private Integer getResultCodeFromRawResponse(byte[] rawResponse) throws Exception {
        Object[] unpackedMessage = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if(unpackedMessage == null || unpackedMessage.length < 2 || !unpackedMessage[0].getClass().equals(Integer.class)) {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
        return (Integer)unpackedMessage[0];
    }

    /**
     * Needs at least four elements with a String at index 3.
     */
    private String getReferenceNumberFromRawPaymentResponse(byte[] rawResponse) throws Exception {
        Object[] unpackedMessage = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if(unpackedMessage == null || unpackedMessage.length < 4 || !unpackedMessage[3].getClass().equals(String.class)) {
            throw new Exception("Некорректный ответ со стороны сервера");
        }

        return (String)unpackedMessage[3];
    }

    private Integer getTransactionIDFromRawPaymentResponse(byte[] rawResponse) throws Exception {
        Object[] unpackedMessage = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // Index 8 is why the length check below requires at least nine elements.
        final int RESPONSE_TRANSACTION_ID_NUM = 8;
        if(unpackedMessage == null || unpackedMessage.length < 9 || !unpackedMessage[RESPONSE_TRANSACTION_ID_NUM].getClass().equals(Integer.class)) {
            throw new Exception("Некорректный ответ со стороны сервера");
        }

        return (Integer)unpackedMessage[RESPONSE_TRANSACTION_ID_NUM];
    }
}
