package com.wellelia.paymentlibrary;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Операция создания отложенной транзакции.
 */
class PLOperationCreateDelayedTransaction extends PLOperation implements PLPinpadServiceListener {
    // Сумма инициализируемого платежа.
    String amount;

    // Идентификатор мерчанта.
    String merchantID;

    // Идентификатор терминала.
    String terminalID;

    // Серийный порядковый номер Pin Pad терминала, на котором инициализируется транзакция.
    String terminalSerialNumber;

    // Провайдер пересчёта суммы для оплаты проходимой операции.
    PLAmountRecalculationProvider amountRecalculationProvider;

    // Сервис для работы с базой данных.
    PLDatabaseService databaseService;

    // Метод конфигурации компонентов.
    void configure (PLPinpadService pinpadService,
                    PLSettingsService settingsService,
                    PLNetworkService networkService,
                    PLDatabaseService databaseService,
                    PLAdditionalRequestData requestData,
                    PLAmountRecalculationProvider amountRecalculationProvider)
    {
        super.configure(pinpadService, settingsService, networkService);
        this.databaseService = databaseService;
        this.requestData = requestData;
        this.amountRecalculationProvider = amountRecalculationProvider;
    }

    /**
     * Переопределение метода выполнения операции.
     */
    @Override
    public void run() {
        super.run();

        // requestData must be set by configure; the fields are copied before any check so failed
        // results still carry the request data.
        operationResult.amount = requestData.amount;
        operationResult.ref_1 = requestData.ref_1;
        operationResult.ref_2 = requestData.ref_2;
        operationResult.ref_3 = requestData.ref_3;
        operationResult.ref_4 = requestData.ref_4;
        operationResult.customer_email = requestData.customer_email;
        operationResult.mobile = requestData.mobile;
        operationResult.extra = requestData.extra;
        operationResult.source = requestData.source;

        // Check order decides which error the caller sees: services, root and pinpad first, then
        // database, settings and request data.
        if (shouldInterrupt()) {
            returnResult();
            return;
        }

        // Проверка доступности базы данных
        if (!databaseService.isDatabaseAvailable()) {
            operationResult.errorDescription = "Не удалось инициализировать базу данных. Вероятно, отсутствует доступ к external storage";
            returnResult();
            return;
        }

        // Проверка валидности настроечных данных
        if (isSettingsNotAvailable()) {
            operationResult.errorDescription = "Необходимо обновить настройки терминала";
            returnResult();
            return;
        }

        // Проверка входных данных запроса.
        if (!isRequestDataValid(requestData)) {
            operationResult.errorDescription = "Некорректный формат входных данных";
            returnResult();
            return;
        }

        // Сохранение заданной суммы инициализируемой операции.
        amount = requestData.amount;

        PLSettings settings = settingsService.getCurrentTerminalSettings();

        // Установка значения сеансового ключа шифрации.
        pinpadService.sessionkey = settings.sessionKey;

        // Сохранение характеристик транзакции.
        merchantID = settings.merchantID;
        terminalID = settings.terminalID;
        // Stored now because the message is built later in a pinpad callback.
        terminalSerialNumber = pinpadService.getSerialNumber();

        setStatus("Инициализация платёжной транзакции...");

        // Слушатель изменения статуса работы PinPad устройства.
        pinpadService.addListener(this);

        // Попытка выполнения платёжной транзакции через сервис PinPad устройства.
        try {
            // The listener is added before starting so no callback is missed. On success run()
            // returns without a result; call() keeps waiting until processTransactionOnline or
            // transactionFinish calls returnResult.
            pinpadService.performTransactionForAmount(requestData.amount, true);
        } catch (Exception ex) {
            pinpadService.removeListener(this);
            operationResult.errorDescription = "Ошибка инициализации платёжной транзакции";
            returnResult();
        }
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void processTransactionOnline (byte[] encryptedEMVTags, byte[] encryptedTrack,
                                          byte[] pinblock, String appLabel, String aid, String name,
                                          String maskedPan, int payInterface, byte verificationMethod,
                                          String tsi, String tvr, String cvmr, String hash
    ) {

        // amount was validated in run() as a parseable number >= 0, so the parse below should not
        // fail.
        setStatus("Карта прочитана");

        // Сумма операции, может быть пересчитана провайдером.
        double operationAmount = Double.valueOf(amount);

        // Внедрение пересчета суммы в зависимости от хеша карты.
        if (amountRecalculationProvider != null) {
            setStatus("Расчёт суммы операции...");
            try {
                // The provider may replace the amount based on the card hash; on failure the
                // listener is still removed and the pinpad is told the transaction is declined.
                operationAmount = amountRecalculationProvider.getAmountForOperationWithCardHash(hash);
            } catch (Exception e) {
                pinpadService.removeListener(this);
                pinpadService.setOnlineTransactionResult(false);
                operationResult.errorDescription = "Не удалось получить расчёт суммы операции";
                returnResult();
                return;
            }
        }

        // Формат сохранения суммы: 0.00
        DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH));
        // English symbols keep a dot separator whatever the device locale: 12.5 gives "12.50" and
        // 3 gives "3.00". This overwrites the request amount copied in run().
        operationResult.amount = decimalFormat.format(operationAmount);
        operationResult.aid = aid;
        operationResult.cardholderName = name;
        operationResult.maskedNumber = maskedPan;
        operationResult.cvm = cvmr;
        operationResult.tsi = tsi;
        operationResult.tvr = tvr;
        // The byte is written as a signed decimal string, e.g. 30 gives "30".
        operationResult.cvmresult = String.valueOf(verificationMethod);

        // Проверка конечной стоимости транзакции.
        if (operationAmount == 0) {
            // A zero amount completes without building or storing any message; the pinpad is told
            // the online result succeeded and the code is 0.
            pinpadService.removeListener(this);
            operationResult.resultCode = 0;
            pinpadService.setOnlineTransactionResult(true);
            returnResult();
            return;
        }

        // Результат выполнения запроса.
        boolean result = false;

        // Обработка полученных от пинпада данных. Формирование тела платежного сообщения.
        try {
            long date = PLUtils.getCurrentUnixTime();

            // Fields are positional and must keep this order. Nulls are replaced with empty
            // strings or arrays so the array holds no null.
            byte[] body = PLUtils.serializeArrayOfObjectsToMessagePack(new Object[] {
                    200, // integer - Тип транзакции.
                    0, // integer - Уровень операции.
                    encryptedTrack != null ? encryptedTrack : new byte[0], // []byte - Зашифрованные 2 дорожки магнитной карты.
                    terminalID != null ? terminalID : "", // string - Идентификатор терминала.
                    merchantID != null ? merchantID : "", // string - Идентификатор мерчанта.
                    operationAmount, // float64 - Сумма платежа.
                    pinblock != null ? pinblock : new byte[0], // []byte - PIN-блок.
                    "", // string - Тип пинпада.
                    terminalSerialNumber != null ? terminalSerialNumber : "", // string - Серийный номер пинпада.
                    "", // string - Версия пинпада.
                    encryptedEMVTags != null ? encryptedEMVTags : new byte[0], // []byte - EMV теги, зашифрованные.
                    payInterface, // integer - EMV/MSR/....
                    0, // integer - Номер плагина.
                    requestData.ref_1 != null ? requestData.ref_1 : "",
                    requestData.ref_2 != null ? requestData.ref_2 : "",
                    requestData.ref_3 != null ? requestData.ref_3 : "",
                    requestData.ref_4 != null ? requestData.ref_4 : "",
                    requestData.customer_email != null ? requestData.customer_email : "",
                    requestData.mobile != null ? requestData.mobile : "",
                    requestData.source != null ? requestData.source : "",
                    requestData.extra != null ? requestData.extra : ""
            }, true);

            // Формирование отложенной транзакции.
            PLDelayedTransaction delayedTransaction = new PLDelayedTransaction();
            delayedTransaction.creationDate = date;
            delayedTransaction.body = body;
            delayedTransaction.hash = hash;
            delayedTransaction.amount = operationAmount;

            // Регистрация отложенной транзакции в базе данных.
            databaseService.insertDelayedTransaction(delayedTransaction);

            // The code is set to 0 only after the insert succeeds; on an exception it stays null
            // and returnResult turns it into -1.
            operationResult.resultCode = 0;
            result = true;
        } catch (Exception ex) {
            operationResult.errorDescription = "Ошибка записи платёжного сообщения";
        }

        // Reached from both the success and the failure path, so the listener is always removed
        // and the pinpad always gets the outcome.
        pinpadService.removeListener(this);
        pinpadService.setOnlineTransactionResult(result);
        returnResult();
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void transactionFinish (boolean successfully, String errorDescription) {
        // The descriptions are matched exactly: the timeout text gives 103 and user cancellation
        // gives 104, and any other failure gives -1. A success with no code set earlier still ends
        // as -1 in returnResult.
        if (errorDescription != null) {
            operationResult.errorDescription = errorDescription;
        }
        if (successfully == false) {
            operationResult.resultCode = -1;
        }
        if (successfully == false && errorDescription != null
                && errorDescription.equals("Таймаут выполнения операции")) {
            operationResult.resultCode = 103;
        }
        if (successfully == false && errorDescription != null
                && errorDescription.equals("Выполнение операции отменено пользователем")) {
            operationResult.resultCode = 104;
        }
        pinpadService.removeListener(this);
        // Called on every finish, whether or not it succeeded.
        pinpadService.cancelTransaction();
        returnResult();
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadRequestsPresentCard () {
        setStatus("Вставьте карту оплаты");
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadRequestsTryAgainPresentCard () {
        setStatus("Ошибка чтения карты. Попробуйте еще раз");
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadRequestsSelectApplication () {
        setStatus("Выберите приложение");
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadInProcessingState() {
        setStatus("Подождите...");
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadRequestsEnterPIN () {
        setStatus("Введите PIN");
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadRequestsTryOtherCard () {
        setStatus("Попробуйте другую карту");
    }

    /**
     * Обработка событий пинпад-сервиса.
     */
    @Override
    public void pinpadRequestsTryOtherInterface () {
        setStatus("Попробуйте другой интерфейс");
    }

    /**
     * Проверка корректности входных данных параметров платежной операции.
     * @param requestData Объект данных запроса.
     */
    private boolean isRequestDataValid (PLAdditionalRequestData requestData) {
        // A null amount makes parseDouble throw, which is caught below and rejected.
        if (requestData == null) {
            return false;
        }

        try {
            double checkAmount = Double.parseDouble(requestData.amount);

            // The negated form also rejects NaN; "0" passes and "-1" fails.
            if (!(checkAmount >= 0)) {
                return false;
            }
        } catch (Exception ex) {
            return false;
        }

        return true;
    }
}
