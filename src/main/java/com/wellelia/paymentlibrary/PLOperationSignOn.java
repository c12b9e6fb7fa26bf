/*
 * Checks the connection to the payment server by sending a sign-on message and reading its result
 * code. run checks for interruption and settings, then sendSignOnMessageToRemoteServer builds a
 * twelve-element MessagePack array carrying the terminal ID, merchant ID and pinpad serial number.
 * It posts this to the default server URL with the settings' PKCS12 container. The response gives
 * a result code at index 0 and an optional error text at index 1, and only code 0 is recorded as
 * resultCode.
 */
package com.wellelia.paymentlibrary;

/**
 * Установка соединения.
 */
class PLOperationSignOn extends PLOperation {

    @Override
    public void run() {
        // Runs the base-class step before any check of its own.
        super.run();
        if(this.shouldInterrupt()) {
            this.returnResult();
            return;
        }
        if(this.isSettingsNotAvailable()) {
            this.operationResult.errorDescription = "Необходимо обновить настройки терминала";
            this.returnResult();
            return;
        }
        setStatus("Проверка связи...");

        byte[] rawSignOnResponse = null;
        try {
            rawSignOnResponse = this.sendSignOnMessageToRemoteServer();
        }
        catch (Exception e) {
            // The messages thrown by the send method are fixed texts that name the failing stage:
            // passphrase decryption or the request.
            this.operationResult.errorDescription = e.getLocalizedMessage();
            this.returnResult();
            return;
        }
        // -1 stays if parsing throws, so an unreadable response takes the failure branch with no
        // server-supplied description.
        Integer resultCode = -1;
        String errorDescription = "";
        try {
            resultCode = this.getResultCodeFromRawSignOnResponse(rawSignOnResponse);
            // Not attempted when reading the result code throws.
            errorDescription = this.getErrorDescriptionFromRawSignOnResponse(rawSignOnResponse);
        }
        catch (Exception e) {
            // Ошибка при получении данных об успешности/неуспешности запроса, ничего не делаем
        }
        // For a response [5, "text"], errorDescription becomes "text" and resultCode is left
        // unset.
        if(resultCode != 0) {
            if(errorDescription != null && errorDescription.length() > 0) {
                this.operationResult.errorDescription = errorDescription;
            }
            this.returnResult();
            return;
        }
        this.operationResult.resultCode = resultCode;
        this.returnResult();
    }

    private byte[] sendSignOnMessageToRemoteServer() throws Exception {
        PLSettings settings = settingsService.getCurrentTerminalSettings();
        byte[] PKCS12Container = settings.PKCS12Container;
        // Starts from the settings service's default encrypted passphrase, not the one stored in
        // the current settings.
        byte[] decryptedPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;
        String pkcs12Passphrase = "";
        try {
            decryptedPassphrase = pinpadService.decryptPKCS12Passphrase(decryptedPassphrase);
        }
        catch (Exception e) {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }
        // A null decryption result does not abort; the request goes out with the empty initial
        // passphrase.
        if(decryptedPassphrase != null) {
            pkcs12Passphrase = new String(decryptedPassphrase);
        }
        String messageReceiverURLString = settingsService.DEFAULT_SERVER_URL;
        final int MESSAGE_TYPE_SIGN_ON = 800;
        // Positions follow the labels; fields that a sign-on does not use are filled with zero,
        // empty byte arrays or empty strings.
        Object[] messageData = new Object[] {
                MESSAGE_TYPE_SIGN_ON, // Тип_сообщения
                0, //Схема_подписи
                new byte[] {}, // Данные_для_подписи
                settings.terminalID, // ID_терминала
                settings.merchantID, // ID_магазина
                0.0, // Сумма
                new byte[] {}, // Персональные_данные
                "", // Данные_карты
                pinpadService.getSerialNumber(), // Серийн_номер_терминала
                "", // Номер_заказа
                new byte[] {}, // Данные_ЭКЛ
                0 // ID_транзакции_отмены
        };
        byte[] message = PLUtils.serializeArrayOfObjectsToMessagePack(messageData, false);
        byte[] rawSignOnResponse = null;
        try {
            rawSignOnResponse = networkService.sendHTTPPOSTRequest(messageReceiverURLString, message, PLNetworkService.defaultContentType, PKCS12Container, pkcs12Passphrase);
        }
        catch (Exception e) {
            throw new Exception("Ошибка отправки запроса");
        }
        return rawSignOnResponse;
    }

    private Integer getResultCodeFromRawSignOnResponse(byte[] rawResponse) throws Exception {
        Object[] unpackedMessage = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if(unpackedMessage == null || unpackedMessage.length < 2 || !unpackedMessage[0].getClass().equals(Integer.class)) {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
        return (Integer)unpackedMessage[0];
    }

    private String getErrorDescriptionFromRawSignOnResponse(byte[] rawResponse) throws Exception {
        Object[] unpackedMessage = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // Text is returned only when the array has exactly two elements with a String second; any
        // other shape gives null.
        if(unpackedMessage != null && unpackedMessage.length == 2 && unpackedMessage[1].getClass().equals(String.class)) {
            return (String)unpackedMessage[1];
        }
        return null;
    }
}
