/*
 * Runs a card payment: run copies the request into operationResult, checks the settings and the
 * input, then registers itself as a pinpad listener and starts a transaction for the amount. When
 * the card has been read, processTransactionOnline may recalculate the amount from the card hash.
 * It then builds a payment message and a matching reversal message in MessagePack, posts the
 * payment with the terminal's PKCS12 container, and copies the bank's reply array into the result.
 * transactionFinish handles an end reported by the pinpad, and the pinpad* callbacks only update
 * the status text. Each path that ends the operation after the listener is added removes it before
 * returnResult.
 */
package com.wellelia.paymentlibrary;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

class PLOperationPayment extends PLOperation implements PLPinpadServiceListener {
    /**
     * Optional; when null the amount from requestData is charged unchanged.
     */
    PLAmountRecalculationProvider amountRecalculationProvider;

    /**
     * Must be called before run, which reads requestData and the three services set here.
     */
    void configure(PLPinpadService _pinpadService, PLSettingsService _settingsService, PLNetworkService _networkService,
        PLAdditionalRequestData _requestData, PLAmountRecalculationProvider _amountRecalculationProvider)
    {
        // Delegates the shared services to the base configure, then keeps the payment-specific
        // inputs.
        configure(_pinpadService,_settingsService,_networkService);
        requestData = _requestData;

        amountRecalculationProvider = _amountRecalculationProvider;
    }

    public void run() {
        super.run();

        // Request fields are copied before any check, so even the early error exits return them to
        // the caller.
        operationResult.amount = requestData.amount;
        operationResult.ref_1 = requestData.ref_1;
        operationResult.ref_2 = requestData.ref_2;
        operationResult.ref_3 = requestData.ref_3;
        operationResult.ref_4 = requestData.ref_4;
        operationResult.customer_email = requestData.customer_email;
        operationResult.mobile = requestData.mobile;
        operationResult.extra = requestData.extra;
        operationResult.source = requestData.source;

        if (shouldInterrupt()) {
            returnResult();
            return;
        }

        if (isSettingsNotAvailable()) {
            operationResult.errorDescription = "Необходимо обновить настройки терминала";
            returnResult();
            return;
        }

        PLSettings terminalSettings = settingsService.getCurrentTerminalSettings();

        // The session key is handed to the pinpad before any transaction starts.
        pinpadService.sessionkey = terminalSettings.sessionKey;

        // Validation runs after the settings check, so missing settings are reported first even
        // when the input is also bad.
        if (!isRequestDataValid(requestData)) {
            operationResult.errorDescription = "Некорректный формат входных данных";
            returnResult();
            return;
        }

        // The listener is added before the transaction starts so that no callback from it is
        // missed; if the start throws, it is removed again.
        pinpadService.addListener(this);

        setStatus("Инициализация платёжной транзакции...");

        try {
            pinpadService.performTransactionForAmount(requestData.amount,true);
        } catch (Exception e) {
            pinpadService.removeListener(this);
            operationResult.errorDescription = "Ошибка инициализации платёжной транзакции";
            returnResult();
        }
    }

    // Implementation of PLPinpadServiceListener

    public void processTransactionOnline(byte[] emvtags, byte[] track, byte[] pinblock, String appLabel, String aid, String cardholderName,
        String maskedPAN, int cardinterface, byte cvmresult, String tsi, String tvr, String cvm, String hash) {
        setStatus("Карта прочитана");

        // Safe to parse only because run rejected any amount that Double.parseDouble cannot read.
        double operationAmount = Double.valueOf(requestData.amount);

        if (amountRecalculationProvider != null) {
            setStatus("Расчёт суммы операции...");

            try {
                // The recalculated amount replaces the requested one for the message, the result
                // and the zero check below.
                operationAmount = amountRecalculationProvider.getAmountForOperationWithCardHash(hash);
            } catch (Exception e) {
                pinpadService.removeListener(this);
                pinpadService.setOnlineTransactionResult(false);
                operationResult.errorDescription = "Не удалось получить расчёт суммы операции";
                returnResult();
                return;
            }
        }

        // Locale.ENGLISH forces a dot separator, e.g. 12.5 becomes "12.50" whatever the device
        // locale is.
        DecimalFormat decimalFormat = new DecimalFormat("0.00",new DecimalFormatSymbols(Locale.ENGLISH));
        String amountString = decimalFormat.format(operationAmount);

        operationResult.amount = amountString;
        operationResult.aid = aid;
        operationResult.cardholderName = cardholderName;
        operationResult.maskedNumber = maskedPAN;
        operationResult.cvm = cvm;
        operationResult.tsi = tsi;
        operationResult.tvr = tvr;
        operationResult.cvmresult = String.valueOf(cvmresult);

        if (operationAmount == 0) {
            // Ноль никогда не идет на сервер
            pinpadService.removeListener(this);
            operationResult.resultCode = 0;
            // A zero amount is reported to the pinpad as approved with resultCode 0, and no
            // message is built or sent.
            pinpadService.setOnlineTransactionResult(true);
            returnResult();
            return;
        }

        setStatus("Обработка транзакции...");

        int generatedTraceID = settingsService.generateTraceID();

        PLSettings terminalSettings = settingsService.getCurrentTerminalSettings();

        byte[] pkcs12Container = terminalSettings.PKCS12Container;

        // The stored passphrase is ciphertext; only the pinpad can decrypt it, and a null result
        // leaves the passphrase empty.
        byte[] passphraseCiphertext = settingsService.DEFAULT_PKCS12_PASSPHRASE;

        byte[] passphraseBytes = null;
        try {
            passphraseBytes = pinpadService.decryptPKCS12Passphrase(passphraseCiphertext);
        }
        catch (Exception e) {
            pinpadService.removeListener(this);
            pinpadService.cancelTransaction();
            operationResult.errorDescription = "Ошибка расшифровки PKCS12 контейнера";
            returnResult();
            return;
        }

        String passphrase = "";
        if (passphraseBytes != null) {
            passphrase = new String(passphraseBytes);
        }

        String URL = settingsService.DEFAULT_SERVER_URL;

        byte[] paymentMessage;
        byte[] reversalMessage;
        try {
            paymentMessage = PLUtils.serializeArrayOfObjectsToMessagePack(new Object[]{
                    200, // код операции
                    0,
                    track == null ? new byte[0] : track,
                    terminalSettings.terminalID,
                    terminalSettings.merchantID,
                    operationAmount,
                    pinblock == null ? new byte[0] : pinblock,
                    "",

                    pinpadService.getSerialNumber(),
                    "",
                    emvtags == null ? new byte[0] : emvtags,

                    cardinterface,
                    generatedTraceID,

                    requestData.ref_1 == null ? "" : requestData.ref_1,
                    requestData.ref_2 == null ? "" : requestData.ref_2,

                    requestData.ref_3 == null ? "" : requestData.ref_3,
                    requestData.ref_4 == null ? "" : requestData.ref_4,

                    requestData.customer_email == null ? "" : requestData.customer_email,
                    requestData.mobile == null ? "" : requestData.mobile,
                    requestData.source == null ? "" : requestData.source,
                    requestData.extra == null ? "" : requestData.extra
            }, true);

            // The reversal carries the same fields and trace ID as the payment and differs only in
            // the first element; it is built here so it exists if sending fails.
            reversalMessage = PLUtils.serializeArrayOfObjectsToMessagePack(new Object[]{
                    400, // код операции
                    0,
                    track == null ? new byte[0] : track,
                    terminalSettings.terminalID,
                    terminalSettings.merchantID,
                    operationAmount,
                    pinblock == null ? new byte[0] : pinblock,
                    "",

                    pinpadService.getSerialNumber(),
                    "",
                    emvtags == null ? new byte[0] : emvtags,

                    cardinterface,
                    generatedTraceID,

                    requestData.ref_1 == null ? "" : requestData.ref_1,
                    requestData.ref_2 == null ? "" : requestData.ref_2,

                    requestData.ref_3 == null ? "" : requestData.ref_3,
                    requestData.ref_4 == null ? "" : requestData.ref_4,

                    requestData.customer_email == null ? "" : requestData.customer_email,
                    requestData.mobile == null ? "" : requestData.mobile,
                    requestData.source == null ? "" : requestData.source,
                    requestData.extra == null ? "" : requestData.extra
            }, true);
        } catch (Exception exception) {
            pinpadService.removeListener(this);
            pinpadService.cancelTransaction();
            operationResult.errorDescription = "Ошибка сериализации сообщения";
            returnResult();
            return;
        }

        byte[] answer;
        try {
            answer = networkService.sendHTTPPOSTRequest(URL, paymentMessage, PLNetworkService.defaultContentType,
                pkcs12Container, passphrase); // PKCS12, посылка на сервер
        } catch (Exception e) {
            try {
                // Storing the reversal message can fail silently so that the connection error
                // below is still returned.
                settingsService.saveLastUnsendedMessage(reversalMessage);
            } catch (Exception e1) {
            }

            pinpadService.removeListener(this);
            pinpadService.cancelTransaction();

            // 507 is the result code this operation reports when the POST throws.
            operationResult.resultCode = 507;
            operationResult.errorDescription = "Не удалось установить соединение с банком";

            returnResult();
            return;
        }

        // Defaults used when the reply cannot be read; result -1 then sends control to the failure
        // branch.
        Integer result = -1;
        String error = "";
        String referenceNumber = "";
        String authCode = "";
        Integer transactionNumber = -1;

        try {
            result = getResultCodeFromRawPaymentResponse(answer);
            error = getErrorDescriptionFromRawPaymentResponse(answer);
            // The return value is not kept; this call only throws when element 2 is missing or not
            // a string, which stops the remaining reads and leaves their defaults. For example, a
            // reply of [5, "text"] sets result 5 and error "text", then stops here.
            getResponseCodeFromRawPaymentResponse(answer);
            referenceNumber = getReferenceNumberFromRawPaymentResponse(answer);
            authCode = getAuthCodeFromRawPaymentResponse(answer);
            transactionNumber = getTransactionIDFromRawPaymentResponse(answer);
        } catch (Exception e) {
            // Поля, не прочитанные из ответа, сохраняют значения по умолчанию
        }

        if (result != 0) {
            operationResult.resultCode = result;
            // A server error text replaces errorDescription only when it is non-empty; otherwise
            // the earlier value stays.
            if (error != null && error.length() > 0) {
                operationResult.errorDescription = error;
            }
        }
        else {
            operationResult.resultCode = 0;

            // If the transaction ID could not be read, this is the string "-1".
            operationResult.transactionNumber = String.valueOf(transactionNumber);
            operationResult.referenceNumber = referenceNumber;
            operationResult.authCode = authCode;
        }

        pinpadService.removeListener(this);
        // The pinpad is told to approve only for result 0; any other code, including -1 from an
        // unreadable reply, declines.
        pinpadService.setOnlineTransactionResult(result == 0);

        returnResult();
    }

    /**
     * Called by the pinpad when it ends the transaction itself; the transaction is cancelled and
     * the operation ends whether it succeeded or not.
     */
    public void transactionFinish(boolean success, String error) {
        if (error != null) {
            operationResult.errorDescription = error;
        }

        // On success, resultCode is left as it was; on failure it becomes -1 unless one of the two
        // known error texts below matches.
        if (success == false) {
            operationResult.resultCode = -1;
        }

        // The timeout text maps to 103 and the user-cancel text maps to 104; these override the -1
        // set above.
        if (success == false && error != null && error.equals("Таймаут выполнения операции")) {
            operationResult.resultCode = 103;
        }

        if (success == false && error != null && error.equals("Выполнение операции отменено пользователем")) {
            operationResult.resultCode = 104;
        }

        pinpadService.removeListener(this);
        pinpadService.cancelTransaction();

        returnResult();
    }

    public void pinpadRequestsPresentCard() {
        setStatus("Вставьте карту оплаты");
    }

    public void pinpadRequestsTryAgainPresentCard() {
        setStatus("Ошибка чтения карты. Попробуйте еще раз");
    }

    public void pinpadRequestsSelectApplication() {
        setStatus("Выберите приложение");
    }

    public void pinpadInProcessingState() {
        setStatus("Подождите...");
    }

    public void pinpadRequestsEnterPIN() {
        setStatus("Введите PIN");
    }

    public void pinpadRequestsTryOtherCard() {
        setStatus("Попробуйте другую карту");
    }

    public void pinpadRequestsTryOtherInterface() {
        setStatus("Попробуйте другой интерфейс");
    }

    // Validations

    private boolean isRequestDataValid(PLAdditionalRequestData data) {
        // Rejects a null request and any amount that Double.parseDouble cannot read, e.g. "12,50"
        // or an empty string.
        if (data == null) {
            return false;
        }

        try {
            Double.parseDouble(data.amount);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    // Other

    /*
    Для получения данных из ответа банка
     */

    private Integer getResultCodeFromRawPaymentResponse(byte [] rawPaymentResponse) throws Exception{
        Object [] answer = PLUtils.deserializeMessagePackToArrayOfObjects(rawPaymentResponse);

        // Element 0 must be an Integer and the array must have at least two elements; otherwise
        // the whole reply is treated as invalid.
        if (answer != null && answer.length >= 2 && answer[0].getClass() == Integer.class) {
            return (Integer) answer[0];
        }
        else {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
    }

    private String getErrorDescriptionFromRawPaymentResponse(byte [] rawPaymentResponse) throws Exception{
        Object [] answer = PLUtils.deserializeMessagePackToArrayOfObjects(rawPaymentResponse);

        // Needs exactly two elements, so a full success reply yields null here rather than an
        // exception.
        if (answer != null && answer.length == 2 && answer[1].getClass() == String.class) {
            return (String) answer[1];
        }
        else {
            return null;
        }
    }

    private String getResponseCodeFromRawPaymentResponse (byte [] rawPaymentResponse) throws Exception{
        Object [] answer = PLUtils.deserializeMessagePackToArrayOfObjects(rawPaymentResponse);

        // Each getter below deserializes the raw reply again and requires the array to be long
        // enough for its index and the element to be of the exact class.
        if (answer != null && answer.length >= 3 && answer[2].getClass() == String.class) {
            return (String) answer[2];
        }
        else {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
    }

    private String getReferenceNumberFromRawPaymentResponse (byte [] rawPaymentResponse) throws Exception{
        Object [] answer = PLUtils.deserializeMessagePackToArrayOfObjects(rawPaymentResponse);

        if (answer != null && answer.length >= 4 && answer[3].getClass() == String.class) {
            return (String) answer[3];
        }
        else {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
    }

    private String getAuthCodeFromRawPaymentResponse (byte [] rawPaymentResponse) throws Exception{
        Object [] answer = PLUtils.deserializeMessagePackToArrayOfObjects(rawPaymentResponse);

        // The auth code is read from index 6 and the transaction ID from index 8; indexes 4, 5 and
        // 7 are not read.
        if (answer != null && answer.length >= 7 && answer[6].getClass() == String.class) {
            return (String) answer[6];
        }
        else {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
    }

    private Integer getTransactionIDFromRawPaymentResponse (byte [] rawPaymentResponse) throws Exception{
        Object [] answer = PLUtils.deserializeMessagePackToArrayOfObjects(rawPaymentResponse);

        if (answer != null && answer.length >= 9 && answer[8].getClass() == Integer.class) {
            return (Integer) answer[8];
        }
        else {
            throw new Exception("Некорректный ответ со стороны сервера");
        }
    }
}
