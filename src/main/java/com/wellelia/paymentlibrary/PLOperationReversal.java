/*
 * Reverses an earlier card payment in two server round trips around a pinpad card transaction.
 * run() checks settings and input, asks the server for the original payment (by reference number
 * and transaction number) to learn its amount and extra fields, then starts a pinpad transaction
 * for that amount. The pinpad then calls back into this object: processTransactionOnline sends the
 * encrypted card data with a reversal request and fills operationResult, while transactionFinish
 * handles pinpad-side endings. Each path removes this listener and ends with returnResult(). Both
 * requests and all responses are positional MessagePack arrays, so every field is identified only
 * by its index.
 */
package com.wellelia.paymentlibrary;

class PLOperationReversal extends PLOperation implements PLPinpadServiceListener
{
    // Параметры, необходимые для совершения отмены платежа
    private String amountForReversal;

    // Переданные платежным сервисом параметры
    private String ref_1;
    private String ref_2;
    private String ref_3;
    private String ref_4;
    private String email;
    private String phone;
    private String extra;

    // Настройка перед вызовом
    void configure(PLPinpadService pinpadService, PLSettingsService settingsService, PLNetworkService networkService, PLAdditionalRequestData requestData)
    {
        // The base configure wires the three services. requestData must be set before run(),
        // because validation and both server requests read its reference and transaction numbers.
        configure(pinpadService, settingsService, networkService);
        this.requestData = requestData;
    }

    /**
     * Only the failure paths end in returnResult() here. When the pinpad transaction starts
     * without an exception, run() simply returns, and the result is delivered later from
     * processTransactionOnline or transactionFinish.
     */
    @Override
    public void run()
    {
        super.run();

        // Проверяем, не пора ли прекратить выполнение операции
        if (shouldInterrupt()) {
            returnResult();
            return;
        }

        // Проверяем актуальность настроек платежного терминала
        if (isSettingsNotAvailable()) {
            operationResult.errorDescription = "Необходимо обновить настройки терминала";
            returnResult();
            return;
        }

        PLSettings settings = settingsService.getCurrentTerminalSettings();
        // The session key is copied from the current settings before any later pinpad call in this
        // operation.
        pinpadService.sessionkey = settings.sessionKey;

        // Валидация входных параметров
        if (!isRequestDataValid(requestData)) {
            operationResult.errorDescription = "Некорректный формат входных данных";
            returnResult();
            return;
        }

        // Получаем информацию о платеже с сервера
        setStatus("Отправка запроса отмены платежа...");
        byte[] rawPaymentInfoResponse;
        try {
            // Any failure, including passphrase decryption, surfaces as the exception's localized
            // message, and the operation ends before the card is touched.
            rawPaymentInfoResponse = sendPaymentInfoRequestToRemoteServer();
        }
        catch (Exception e) {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        // Получаем сумму операции из ответа
        try {
            // The amount is the one mandatory field of the payment-info response. A missing or
            // non-String value ends the operation here.
            amountForReversal = getAmountFromRawPaymentInfoResponse(rawPaymentInfoResponse);
        }
        catch (Exception e) {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        // Получаем дополнительные параметры
        try
        {
            // These fields are best effort. If one getter throws, the later ones in this block are
            // not assigned and stay null, and the nulls are later copied into a successful result.
            ref_1    = getRef1FromRawPaymentInfoResponse(rawPaymentInfoResponse);
            ref_2    = getRef2FromRawPaymentInfoResponse(rawPaymentInfoResponse);
            ref_3    = getRef3FromRawPaymentInfoResponse(rawPaymentInfoResponse);
            ref_4    = getRef4FromRawPaymentInfoResponse(rawPaymentInfoResponse);
            email    = getEmailFromRawPaymentInfoResponse(rawPaymentInfoResponse);
            phone    = getPhoneFromRawPaymentInfoResponse(rawPaymentInfoResponse);
            extra    = getExtraFromRawPaymentInfoResponse(rawPaymentInfoResponse);
        }
        catch (Exception exception) {}

        // Запускаем транзакцию
        pinpadService.addListener(this);
        // The listener is added before the transaction starts, so callbacks fired during
        // performTransactionForAmount already reach this object.
        try {
            pinpadService.performTransactionForAmount(amountForReversal, false);
        }
        catch (Exception e) {
            // On a start failure no callback will finish the operation, so the listener is dropped
            // and the result is returned here.
            pinpadService.removeListener(this);
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
        }
    }

    /**
     * Called by the pinpad once card data is read. It forwards that data to the server as a
     * reversal and reports the server's verdict back to the pinpad with
     * setOnlineTransactionResult.
     */
    @Override
    public void processTransactionOnline(byte[] encryptedEMVTags, byte[] encryptedTrack, byte[] pinblock, String appLabel, String aid, String name, String maskedPan, int payInterface, byte verificationMethod, String tsi, String tvr, String cvmr, String hash)
    {
        // Посылаем транзакцию на сервер
        byte[] rawReversalResponse;
        try {
            // Double.valueOf runs inside the try, so an amount string that is not a number also
            // takes the 507 branch below. For example, "150.00" is sent as 150.0.
            rawReversalResponse = sendReversalRequestToRemoteServer(Double.valueOf(amountForReversal), encryptedEMVTags, encryptedTrack, pinblock, payInterface);
        }
        catch (Exception e) {
            // Ошибка соединения с банком. В этом случае нужно откатить транзакцию.
            pinpadService.removeListener(this);
            // The server was not reached, so the pending pinpad transaction is cancelled rather
            // than confirmed.
            pinpadService.cancelTransaction();
            operationResult.resultCode = 507;
            operationResult.errorDescription = "Не удалось установить соединение с банком";
            returnResult();
            return;
        }

        // Получаем результаты транзакции в правильном формате
        Integer resultCode;
        String errorDescription;
        String rrn;
        String authCode;
        Integer transactionID;

        // These defaults survive whenever parsing stops early. A resultCode left at -1 therefore
        // falls into the error branch.
        resultCode = -1;
        errorDescription = "";
        rrn = "";
        authCode = "";
        transactionID = -1;

        // Fields are parsed in order, and the first exception skips the rest. For example, a
        // 5-element response with result code 0 and Strings at indexes 2 and 3 fails at the auth
        // code, leaving authCode "" and transactionID -1, yet still counts as success.
        try {
            resultCode       = getResultCodeFromRawReversalResponse(rawReversalResponse);
            errorDescription = getErrorDescriptionFromRawReversalResponse(rawReversalResponse);
            // The returned value is discarded. The call only acts as a gate: if index 2 is missing
            // or not a String, rrn, authCode and transactionID keep their defaults.
            getResponseCodeFromRawReversalResponse(rawReversalResponse);
            rrn              = getReferenceNumberFromRawReversalResponse(rawReversalResponse);
            authCode         = getAuthCodeFromRawReversalResponse(rawReversalResponse);
            transactionID    = getTransactionIDFromRawReversalResponse(rawReversalResponse);
        }
        catch (Exception e) {}

        // Any non-zero code is reported, including the -1 left by a parse failure. The server text
        // replaces the description only when it is non-empty.
        if (resultCode != 0) {
            operationResult.resultCode = resultCode;
            if (errorDescription != null && errorDescription.length() > 0)
                operationResult.errorDescription = errorDescription;
        }
        else {  // resultCode == 0
            operationResult.resultCode = 0;
            // With the defaults above, this can read "-1" when the ID could not be parsed.
            operationResult.transactionNumber = String.valueOf(transactionID);
            operationResult.referenceNumber = rrn;
            operationResult.authCode = authCode;
            operationResult.aid = aid;
            operationResult.cardholderName = name;
            operationResult.maskedNumber = maskedPan;
            operationResult.cvm = cvmr;
            operationResult.tsi = tsi;
            operationResult.tvr = tvr;
            // The byte is written in decimal, so a verificationMethod of 2 becomes "2".
            operationResult.cvmresult = String.valueOf(verificationMethod);
            // This reports the amount string from the payment-info response, not the double sent
            // in the reversal request.
            operationResult.amount = amountForReversal;

            operationResult.ref_1 = ref_1;
            operationResult.ref_2 = ref_2;
            operationResult.ref_3 = ref_3;
            operationResult.ref_4 = ref_4;
            operationResult.customer_email = email;
            operationResult.mobile = phone;
            operationResult.extra = extra;
        }

        // The pinpad is told the online outcome: true only when resultCode is 0.
        pinpadService.removeListener(this);
        pinpadService.setOnlineTransactionResult(resultCode==0);
        returnResult();
    }

    /**
     * Ends the operation from the pinpad side, whether the transaction was declined, timed out,
     * cancelled or otherwise failed.
     */
    @Override
    public void transactionFinish(boolean successfully, String errorMessage)
    {
        // Any message from the pinpad overwrites the description, even when successfully is true.
        if (errorMessage != null) operationResult.errorDescription = errorMessage;
        // A generic failure code is set first. The two exact message matches below then replace it
        // with 103 or 104.
        if (!successfully) operationResult.resultCode = -1;

        // Таймаут операции
        if (!successfully && errorMessage != null && errorMessage.equals("Таймаут выполнения операции"))
            operationResult.resultCode = 103;

        // Отмена операции пользователем
        if (!successfully && errorMessage != null && errorMessage.equals("Выполнение операции отменено пользователем"))
            operationResult.resultCode = 104;

        // Удаляем себя из списка слушателей и освобождаем терминал
        pinpadService.removeListener(this);
        // The pinpad transaction is cancelled on every call of this method, whether or not it
        // reported success.
        pinpadService.cancelTransaction();

        returnResult();
    }

    // PLPinpadServiceListener
    @Override public void pinpadRequestsPresentCard() { setStatus("Вставьте карту оплаты"); }
    /**
     * Each pinpad prompt callback only updates the status text shown to the user; none of them
     * affects the result.
     */
    @Override public void pinpadRequestsTryAgainPresentCard() { setStatus("Ошибка чтения карты. Попробуйте еще раз"); }
    @Override public void pinpadRequestsSelectApplication() { setStatus("Выберите приложение"); }
    @Override public void pinpadInProcessingState() { setStatus("Подождите..."); }
    @Override public void pinpadRequestsEnterPIN() { setStatus("Введите PIN"); }
    @Override public void pinpadRequestsTryOtherCard() { setStatus("Попробуйте другую карту"); }
    @Override public void pinpadRequestsTryOtherInterface() { setStatus("Попробуйте другой интерфейс"); }

    // Валидация параметров запроса
    private boolean isRequestDataValid(PLAdditionalRequestData requestData)
    {
        // Both server requests depend on these two fields, so they are checked before any network
        // traffic.
        if (requestData == null)
            return false;
        if (requestData.referenceNumber == null || requestData.referenceNumber.length() < 1)
            return false;

        // The number must parse as an int, so null, "" or "12a" are rejected, while "00123" (123)
        // and "-5" pass. This check is why the later parseInt calls in both requests do not throw.
        try { Integer.parseInt(requestData.transactionNumber); }
        catch (Exception e) { return false; }

        return true;
    }

    // Посылка запроса о параметрах платежа на серевер, получение ответа в чистом виде
    private byte[] sendPaymentInfoRequestToRemoteServer() throws Exception
    {
        // Вытаскиваем необходимые настройки терминала
        PLSettings settings             = settingsService.getCurrentTerminalSettings();
        // Settings are read again here rather than passed in from run(). The container bytes are
        // handed unchanged to sendHTTPPOSTRequest together with the decrypted passphrase.
        byte[] PKCS12Container          = settings.PKCS12Container;
        byte[] PKCS12ContainerPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;

        // Расшифровываем пароль к PKCS12 контейнеру
        // The stored default passphrase is decrypted by the pinpad, and a decryption failure stops
        // the request. A null result becomes an empty passphrase.
        try { PKCS12ContainerPassphrase = pinpadService.decryptPKCS12Passphrase(PKCS12ContainerPassphrase); }
        catch (Exception e) { throw new Exception("Ошибка расшифровки PKCS12 контейнера"); }

        // new String(byte[]) decodes with the platform default charset.
        String PKCS12PassPhrase = "";
        if (PKCS12ContainerPassphrase != null)
            PKCS12PassPhrase = new String(PKCS12ContainerPassphrase);

        // Both requests in this class go to the same default server URL; only the leading type
        // value and the filled fields differ.
        String requestURLString = settingsService.DEFAULT_SERVER_URL;

        // Формируем пакет запроса
        Object[] objectsToSerialize = {
                1400,                  // XT
                0,

                new byte[0],           // Track2
                settings.terminalID,   // Terminal ID
                settings.merchantID,   // Merchant ID
                0d,                     // Amount of the purchase
                new byte[0],           // PIN

                requestData.referenceNumber,   // RRN
                pinpadService.getSerialNumber(), // Terminal serial number
                "",
                new byte[0], // EMV Tags
                0,         // Payment interface
                Integer.parseInt(requestData.transactionNumber), // Номер транзакции

                "",
                "",
                "",
                "",
                "",
                "",
                "",
                "",
        };

        // The payment-info request carries a zero amount and empty track, PIN and EMV data. Only
        // the RRN, the transaction number and the terminal identifiers locate the original
        // payment.
        byte[] postContent = PLUtils.serializeArrayOfObjectsToMessagePack(objectsToSerialize, true);
        byte[] postResponse;

        // Посылаем запрос на сервер
        try { postResponse = networkService.sendHTTPPOSTRequest(requestURLString, postContent, PLNetworkService.defaultContentType, PKCS12Container, PKCS12PassPhrase); }
        catch (Exception e) { throw new Exception("Ошибка отправки запроса"); }

        // The raw bytes are returned unparsed. Each getter below deserializes them again on its
        // own.
        return postResponse;
    }

    /**
     * Returns the amount as the server sent it, without any numeric check.
     */
    private String getAmountFromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        final int AMOUNT_INDEX = 4;
        String amount;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // At least five elements are needed to reach index 4.
        if (deserializedRawResponse == null || deserializedRawResponse.length < AMOUNT_INDEX+1)
            throw new Exception("Некорректный ответ со стороны сервера");
        // The class must be exactly String, so an amount sent as a MessagePack number, such as
        // 150, is rejected with an exception.
        if (deserializedRawResponse[AMOUNT_INDEX].getClass() == String.class)
            amount = (String) deserializedRawResponse[AMOUNT_INDEX];
        else
            throw new Exception("Некорректный ответ со стороны сервера");

        return amount;
    }

    // Возвращает значение параметра REF_1
    private String getRef1FromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        // The optional getters share one pattern: a short or null array gives null, and a value
        // that is not a String also gives null instead of an error.
        final int REF_1_INDEX = 10;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < REF_1_INDEX+1)
            return parameter;

        if (deserializedRawResponse[REF_1_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[REF_1_INDEX];

        return parameter;
    }

    // Возвращает значение параметра REF_2
    private String getRef2FromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        final int REF_2_INDEX = 11;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < REF_2_INDEX+1)
            return parameter;

        if (deserializedRawResponse[REF_2_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[REF_2_INDEX];

        return parameter;
    }

    // Возвращает значение параметра REF_3
    private String getRef3FromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        final int REF_3_INDEX = 12;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < REF_3_INDEX+1)
            return parameter;

        if (deserializedRawResponse[REF_3_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[REF_3_INDEX];

        return parameter;
    }

    // Возвращает значение параметра REF_4
    private String getRef4FromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        final int REF_4_INDEX = 13;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < REF_4_INDEX+1)
            return parameter;

        if (deserializedRawResponse[REF_4_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[REF_4_INDEX];

        return parameter;
    }

    // Возвращает значение параметра EMAIL
    private String getEmailFromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        final int EMAIL_INDEX = 14;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < EMAIL_INDEX+1)
            return parameter;

        if (deserializedRawResponse[EMAIL_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[EMAIL_INDEX];

        return parameter;
    }

    // Возвращает значение параметра PHONE
    private String getPhoneFromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        final int PHONE_INDEX = 15;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < PHONE_INDEX+1)
            return parameter;

        if (deserializedRawResponse[PHONE_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[PHONE_INDEX];

        return parameter;
    }

    // Возвращает значение параметра EXTRA
    private String getExtraFromRawPaymentInfoResponse(byte[] rawResponse) throws Exception
    {
        // Index 16 is skipped; no field is read from it.
        final int EXTRA_INDEX = 17;
        String parameter = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < EXTRA_INDEX+1)
            return parameter;

        if (deserializedRawResponse[EXTRA_INDEX].getClass() == String.class)
            parameter = (String) deserializedRawResponse[EXTRA_INDEX];

        return parameter;
    }

    // Посылка запроса на отмену платежа на серевер, получение ответа в чистом виде
    private byte[] sendReversalRequestToRemoteServer(Double amountDouble, byte[] encryptedEMVTags, byte[] encryptedTrack, byte[] pinblock, int payInterface) throws Exception
    {
        // Вытаскиваем необходимые настройки терминала
        PLSettings settings             = settingsService.getCurrentTerminalSettings();
        // The same passphrase steps as in the payment-info request. Any decryption or send error
        // is rethrown with a fixed message, which processTransactionOnline maps to result code
        // 507.
        byte[] PKCS12Container          = settings.PKCS12Container;
        byte[] PKCS12ContainerPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;

        // Расшифровываем пароль к PKCS12 контейнеру
        try { PKCS12ContainerPassphrase = pinpadService.decryptPKCS12Passphrase(PKCS12ContainerPassphrase); }
        catch (Exception e) { throw new Exception("Ошибка расшифровки PKCS12 контейнера"); }

        // The status changes only after the passphrase was decrypted, just before the request is
        // built.
        setStatus("Обработка транзакции...");
        String PKCS12PassPhrase = "";
        if (PKCS12ContainerPassphrase != null)
            PKCS12PassPhrase = new String(PKCS12ContainerPassphrase);

        // The layout matches the payment-info request, now with card data, amount and interface
        // filled in. Null card data is replaced by empty arrays, so every position is still
        // occupied.
        String requestURLString = settingsService.DEFAULT_SERVER_URL;

        // Формируем пакет запроса
        Object[] objectsToSerialize = {
                400, // XT
                0,
                encryptedTrack != null ? encryptedTrack : new byte[0], // Track2
                settings.terminalID, // Terminal ID
                settings.merchantID, // Merchant ID
                amountDouble, // Amount of the purchase
                pinblock != null ? pinblock : new byte[0], // PIN
                requestData.referenceNumber, // RRN
                pinpadService.getSerialNumber(), // Terminal serial number
                "",
                encryptedEMVTags != null ? encryptedEMVTags : new byte[0], // EMV Tags
                payInterface, // Payment interface
                Integer.parseInt(requestData.transactionNumber), // Transaction number

                "",
                "",
                "",
                "",
                "",
                "",
                "",
                ""
        };

        byte[] postContent = PLUtils.serializeArrayOfObjectsToMessagePack(objectsToSerialize, true);
        byte[] postResponse;

        // Посылаем запрос на сервер
        try { postResponse = networkService.sendHTTPPOSTRequest(requestURLString, postContent, PLNetworkService.defaultContentType, PKCS12Container, PKCS12PassPhrase); }
        catch (Exception e) { throw new Exception("Ошибка отправки запроса"); }

        // The raw response goes back to processTransactionOnline, which parses each field with the
        // getters below.
        return postResponse;
    }

    /**
     * The result code is mandatory and must be exactly Integer.
     */
    private Integer getResultCodeFromRawReversalResponse(byte[] rawResponse) throws Exception
    {
        final int RESULT_CODE_INDEX = 0;
        Integer resultCode;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // Two elements are required even though only index 0 is read.
        if (deserializedRawResponse == null || deserializedRawResponse.length < RESULT_CODE_INDEX+2)
            throw new Exception("Некорректный ответ со стороны сервера");
        if (deserializedRawResponse[RESULT_CODE_INDEX].getClass() == Integer.class)
            resultCode = (Integer) deserializedRawResponse[RESULT_CODE_INDEX];
        else
            throw new Exception("Некорректный ответ со стороны сервера");

        return resultCode;
    }

    private String getErrorDescriptionFromRawReversalResponse(byte[] rawResponse) throws Exception
    {
        final int ERROR_DESCRIPTION_INDEX = 1;
        String errorDescription = null;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // A description is returned only when the response has exactly two elements. A longer
        // success response, such as one with 9 elements, yields null.
        if (deserializedRawResponse == null || deserializedRawResponse.length != ERROR_DESCRIPTION_INDEX+1)
            return errorDescription;

        if (deserializedRawResponse[ERROR_DESCRIPTION_INDEX].getClass() == String.class)
            errorDescription = (String) deserializedRawResponse[ERROR_DESCRIPTION_INDEX];

        return errorDescription;
    }

    private String getResponseCodeFromRawReversalResponse(byte[] rawResponse) throws Exception
    {
        final int RESPONSE_CODE_INDEX = 2;
        String responseCode;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // Unlike the optional getters, this one and the remaining reversal getters throw on a
        // short array or a wrong type, which stops the parse sequence in processTransactionOnline.
        if (deserializedRawResponse == null || deserializedRawResponse.length < RESPONSE_CODE_INDEX+1)
            throw new Exception("Некорректный ответ со стороны сервера");
        if (deserializedRawResponse[RESPONSE_CODE_INDEX].getClass() == String.class)
            responseCode = (String) deserializedRawResponse[RESPONSE_CODE_INDEX];
        else
            throw new Exception("Некорректный ответ со стороны сервера");

        return responseCode;
    }

    private String getReferenceNumberFromRawReversalResponse(byte[] rawResponse) throws Exception
    {
        final int REFERENCE_NUMBER_INDEX = 3;
        String referenceNumber;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < REFERENCE_NUMBER_INDEX+1)
            throw new Exception("Некорректный ответ со стороны сервера");
        if (deserializedRawResponse[REFERENCE_NUMBER_INDEX].getClass() == String.class)
            referenceNumber = (String) deserializedRawResponse[REFERENCE_NUMBER_INDEX];
        else
            throw new Exception("Некорректный ответ со стороны сервера");

        return referenceNumber;
    }

    private String getAuthCodeFromRawReversalResponse(byte[] rawResponse) throws Exception
    {
        final int AUTH_CODE_INDEX = 6;
        String authCode;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < AUTH_CODE_INDEX+1)
            throw new Exception("Некорректный ответ со стороны сервера");
        if (deserializedRawResponse[AUTH_CODE_INDEX].getClass() == String.class)
            authCode = (String) deserializedRawResponse[AUTH_CODE_INDEX];
        else
            throw new Exception("Некорректный ответ со стороны сервера");

        return authCode;
    }

    private Integer getTransactionIDFromRawReversalResponse(byte[] rawResponse) throws Exception
    {
        // Reading index 8 needs at least nine elements. The value must be exactly Integer.
        final int TRANSACTION_ID_INDEX = 8;
        Integer transactionID;

        Object[] deserializedRawResponse = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (deserializedRawResponse == null || deserializedRawResponse.length < TRANSACTION_ID_INDEX+1)
            throw new Exception("Некорректный ответ со стороны сервера");
        if (deserializedRawResponse[TRANSACTION_ID_INDEX].getClass() == Integer.class)
            transactionID = (Integer) deserializedRawResponse[TRANSACTION_ID_INDEX];
        else
            throw new Exception("Некорректный ответ со стороны сервера");

        return transactionID;
    }
}
