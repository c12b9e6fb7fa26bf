/*
 * Sends a day-opening (cutover) request and reports its outcome. It first runs the base-class
 * checks for services, root access, pinpad connection and terminal settings. It then builds a
 * MessagePack request, decrypts the PKCS12 passphrase on the pinpad and POSTs the request with the
 * terminal's PKCS12 container. The reply is parsed into a result code and error text. Every return
 * path in run calls returnResult, which releases the wait loop in call().
 */
package com.wellelia.paymentlibrary;

/**
 * Операция открытия смены
 */
class PLOperationCutover extends PLOperation {
    /**
     * Переопределение метода выполнения операции.
     */
    @Override
    public void run() {
        super.run();

        // shouldInterrupt has already set errorDescription, and resultCode is still null here, so
        // returnResult turns it into -1.
        if (shouldInterrupt()) {
            returnResult();
            return;
        }

        // Проверка валидности настроечных данных
        if (isSettingsNotAvailable()) {
            operationResult.errorDescription = "Необходимо обновить настройки терминала";
            returnResult();
            return;
        }

        setStatus("Отправка запроса открытия дня...");

        byte[] response = null;

        try {
            response = sendCutoverRequestToRemoteServer();
        }
        catch (Exception e) {
            // The message comes from the fixed texts thrown by sendCutoverRequestToRemoteServer,
            // which replace the underlying exception.
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        Integer resultCode = -1;
        String errorDescription = "";

        // Ошибки разбора ответа игнорируются, код результата остаётся -1.
        try {
            resultCode = getResultCodeFromRawCutoverResponse(response);
            errorDescription = getErrorDescriptionFromRawCutoverResponse(response);
        }
        catch (Exception e) {
        }

        // Error text is copied only for a nonzero code with nonempty text: a reply [0, "x"] gives
        // code 0 and no description, while [5, "x"] gives code 5 and description "x".
        if (resultCode != 0 && errorDescription!=null && errorDescription.length() > 0) {
            operationResult.errorDescription = errorDescription;
        }

        operationResult.resultCode = resultCode;

        returnResult();
    }

    private byte[] sendCutoverRequestToRemoteServer () throws Exception {
        PLSettings settings = settingsService.getCurrentTerminalSettings();
        byte[] PKCS12Container = settings.PKCS12Container;
        // The passphrase is the settings service's default value, not a field of the current
        // settings, and only the pinpad can decrypt it.
        byte[] encryptedPKCS12Passphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;

        byte[] decryptedPKCS12Passphrase = null;

        try {
            decryptedPKCS12Passphrase = pinpadService.decryptPKCS12Passphrase(encryptedPKCS12Passphrase);
        }
        catch (Exception e) {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }

        String rawDecryptedPKCS12Passphrase = "";

        // A null decryption result becomes an empty passphrase, and the bytes are decoded with the
        // platform default charset.
        if (decryptedPKCS12Passphrase != null) {
            rawDecryptedPKCS12Passphrase = new String(decryptedPKCS12Passphrase);
        }

        String requestURL = settingsService.DEFAULT_SERVER_URL;

        // Request type 802 with empty card data and an amount of 0.0, serialized with the flag set
        // to false.
        byte[] serializedRequestData = PLUtils.serializeArrayOfObjectsToMessagePack(
                new Object[]{
                        802,
                        0,
                        new byte[0],
                        settings.terminalID,
                        settings.merchantID,
                        0.0,
                        new byte[0],
                        "",
                        pinpadService.getSerialNumber(),
                        "",
                        new byte[0],
                        0
                }, false);

        try {
            return networkService.sendHTTPPOSTRequest(
                    requestURL,
                    serializedRequestData,
                    PLNetworkService.defaultContentType,
                    PKCS12Container,
                    rawDecryptedPKCS12Passphrase);
        }
        catch (Exception e) {
            throw new Exception("Ошибка отправки запроса");
        }
    }

    private Integer getResultCodeFromRawCutoverResponse (byte[] rawResponse) throws Exception {
        Object[] deserializedArray = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);

        // The reply must hold at least two items with an Integer first, so any other numeric class
        // is rejected here.
        if (deserializedArray == null || deserializedArray.length < 2 || deserializedArray[0].getClass() != Integer.class) {
            throw new Exception("Некорректный ответ со стороны сервера");
        }

        return (Integer) deserializedArray[0];
    }

    private String getErrorDescriptionFromRawCutoverResponse (byte[] rawResponse) throws Exception {
        Object[] deserializedArray = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);

        // A description is returned only for exactly two items with a String second, and null
        // otherwise.
        if (deserializedArray != null && deserializedArray.length == 2 && deserializedArray[1].getClass() == String.class) {
            return (String) deserializedArray[1];
        }

        return null;
    }
}
