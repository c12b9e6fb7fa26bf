/*
 * Public entry point for terminal operations: settings update, cutover, sign-on, reversal,
 * payment, and the delayed payments that are stored locally and sent later. Every operation object
 * is configured with the same shared pinpad, settings, network and, where needed, database
 * services. It is run on a new single-thread executor while the caller blocks on its Future, so
 * each public method is synchronous and should not be called on the UI thread. The manager
 * registers itself as each operation's listener and relays every status string to its own
 * listeners. Unless BLE is in use, it disconnects the pinpad after each public operation. Payments
 * are wrapped by an auto-reversal run before and after.
 */
package com.wellelia.paymentlibrary;

import android.content.Context;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Центральный класс для выполнения всех операций */
public class PLManager implements PLOperationListener {
    /**
     * One pinpad service is shared by all operations, so a connection left open by one call is
     * still there for the next, and isPinpadConnected decides whether to disconnect.
     */
    private PLPinpadService pinpadService;
    private PLSettingsService settingsService;
    private PLDatabaseService databaseService;
    private PLNetworkService networkService;
    /**
     * Read on each operation's worker thread by operationStatusChanged, while add and remove are
     * called from the client's thread.
     */
    private List<PLManagerStatusListener> statusListeners = new ArrayList<>();
    /**
     * Controls two things below: whether settings updates request a session key, and whether the
     * pinpad is disconnected after each operation.
     */
    private boolean isBlueLight;

    private static final String databaseFilename = "gpb_db.bin";
    private static final String databaseUsername = "service";
    private static final String databasePassword = "DATABASE_PASSWORD_PLACEHOLDER";

    /** Конструктор класс
     *  context - контекст приложения
     *  isBlueLight - true, если нужно использовать BluetoothLE для подключения к терминалу */
    public PLManager(Context context, boolean isBlueLight) {
        this.isBlueLight = isBlueLight;
        pinpadService = new PLPinpadService(context);
        settingsService = new PLSettingsService();
        networkService = new PLNetworkService();
        // The database file sits in the app's private files directory, as <filesDir>/gpb_db.bin;
        // the file is only opened when a delayed-transaction operation first uses it.
        String databaseFilePath = context.getFilesDir().toString() + "/" +
                databaseFilename;
        databaseService = new PLDatabaseService(databaseFilePath, databaseUsername,
                databasePassword);

        // The pinpad service is told which transport to use before any operation can run.
        if (isBlueLight) {
            pinpadService.shouldUseBluetoothLE = true;
        }
        else {
            pinpadService.shouldUseBluetoothLE = false;
        }
    }

    /** Добавить слушателя события изменения статуса исполнения операции */
    public void addStatusListener(PLManagerStatusListener statusListener) {
        statusListeners.add(statusListener);
    }

    /** Убрать слушателя события изменения статуса исполнения операции */
    public void removeStatusListener(PLManagerStatusListener statusListener) {
        statusListeners.remove(statusListener);
    }

    /**
     * Called on the executor thread of whichever operation is running, so listeners must hand UI
     * work to the main thread themselves.
     */
    @Override
    public void operationStatusChanged(String s) {
        for (PLManagerStatusListener listener : statusListeners) {
            listener.plmanagerStatusChanged(s);
        }
    }

    /** Функция для отмены проведения текущей операции */
    public void cancelCurrentTransaction() {
        // Meant to be called from another thread while a blocking call such as payment waits on
        // its Future; the result comes back through that waiting call.
        pinpadService.cancelTransaction();
    }

    /** Функция для обновления настроек с сервера */
    public PLOperationResult updateSettings() {
        // A new single-thread executor per call runs exactly one operation and is shut down once
        // its result is in.
        ExecutorService threadService = Executors.newFixedThreadPool(1);

        PLOperationUpdateSettings updateSettingsOperation = new PLOperationUpdateSettings();
        updateSettingsOperation.configure(pinpadService, settingsService, networkService);
        updateSettingsOperation.addListener(this);

        // A session key is requested only over the non-BLE connection.
        if (isBlueLight) {
            updateSettingsOperation.shouldRequestSessionKey = false;
        }
        else {
            updateSettingsOperation.shouldRequestSessionKey = true;
        }

        Future<PLOperationResult> result = threadService.submit(updateSettingsOperation);
        PLOperationResult resultObject;

        try {
            // get blocks the caller until the operation returns. An exception thrown inside the
            // operation, or an interrupt of the waiting thread, is replaced by the generic
            // interrupted result with code -1.
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        // Over BLE the pinpad stays connected for the next call; otherwise it is released after
        // every operation.
        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция для выполнения операции cutover */
    public PLOperationResult cutover() {
        ExecutorService threadService = Executors.newFixedThreadPool(1);

        // Same run-and-wait pattern as updateSettings, without a session-key choice.
        PLOperationCutover cutoverOperation = new PLOperationCutover();
        cutoverOperation.configure(pinpadService, settingsService, networkService);
        cutoverOperation.addListener(this);

        Future<PLOperationResult> result = threadService.submit(cutoverOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция для выполнения авторизации приложения терминала на сервере */
    public PLOperationResult signOn() {
        ExecutorService threadService = Executors.newFixedThreadPool(1);

        // Same run-and-wait pattern as cutover.
        PLOperationSignOn signOnOperation = new PLOperationSignOn();
        signOnOperation.configure(pinpadService, settingsService, networkService);
        signOnOperation.addListener(this);

        Future<PLOperationResult> result = threadService.submit(signOnOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция по проведению реверсала транзакции (отмены платежа) */
    public PLOperationResult reversal(String referenceNumber, String transactionNumber) {
        // A reversal only needs the original reference and transaction numbers; unlike payment, it
        // is not wrapped in auto-reversals.
        PLAdditionalRequestData requestData = new PLAdditionalRequestData();
        requestData.referenceNumber = referenceNumber;
        requestData.transactionNumber = transactionNumber;

        PLOperationReversal reversalOperation = new PLOperationReversal();
        reversalOperation.configure(pinpadService, settingsService, networkService,
                requestData);
        reversalOperation.addListener(this);

        ExecutorService threadService = Executors.newFixedThreadPool(1);
        Future<PLOperationResult> result = threadService.submit(reversalOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция по проведению платежа */
    public PLOperationResult payment(double amount, String urlForAmountRecalculation,
                                     String ref_1, String ref_2, String ref_3, String ref_4,
                                     String customer_email, String mobile, String source,
                                     String extra) {
        PLAmountRecalculationProvider amountRecalculationProvider = null;

        // With no URL, no provider is made and the payment keeps the amount passed in.
        if (urlForAmountRecalculation != null) {
            amountRecalculationProvider = new PLAmountRecalculationFromURLProvider(networkService,
                    urlForAmountRecalculation);
        }

        return payment(amount, amountRecalculationProvider, ref_1, ref_2,
                ref_3, ref_4, customer_email, mobile, source, extra);
    }

    /** Функция по проведению платежа */
    public PLOperationResult payment(double amount,
                                     PLAmountRecalculationProvider amountRecalculationProvider,
                                     String ref_1, String ref_2, String ref_3, String ref_4,
                                     String customer_email, String mobile, String source,
                                     String extra) {
        PLAdditionalRequestData requestData = new PLAdditionalRequestData();
        // The amount goes to the request as text with two decimals and a dot separator whatever
        // the device locale, for example 1234.5 becomes "1234.50" and 10 becomes "10.00".
        requestData.amount = (new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH)))
                .format(amount);
        requestData.ref_1 = ref_1;
        requestData.ref_2 = ref_2;
        requestData.ref_3 = ref_3;
        requestData.ref_4 = ref_4;
        requestData.customer_email = customer_email;
        requestData.mobile = mobile;
        requestData.source = source;
        requestData.extra = extra;

        // The auto-reversal runs before the card is touched; a non-zero code stops the payment,
        // and that result goes back with the client's references already copied in.
        PLOperationResult sendAutoReversalResult = sendAutoReversal(requestData);

        if (sendAutoReversalResult.resultCode != 0) {
            // Автореверсал не прошел - возвращаем ошибку клиенту
            return sendAutoReversalResult;
        }

        PLOperationPayment paymentOperation = new PLOperationPayment();
        paymentOperation.configure(pinpadService, settingsService, networkService, requestData,
                amountRecalculationProvider);
        paymentOperation.addListener(this);

        ExecutorService threadService = Executors.newFixedThreadPool(1);
        Future<PLOperationResult> result = threadService.submit(paymentOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        // The second auto-reversal's result is ignored; the caller always gets the payment's own
        // result.
        sendAutoReversal(requestData);

        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция по проведению отложенного платежа */
    public PLOperationResult delayedPayment(double amount, String urlForAmountRecalculation,
                                            String ref_1, String ref_2, String ref_3,
                                            String ref_4, String customer_email, String mobile,
                                            String source, String extra) {
        // URL handling matches payment: a null URL means no amount recalculation.
        PLAmountRecalculationProvider amountRecalculationProvider = null;

        if (urlForAmountRecalculation != null) {
            amountRecalculationProvider = new PLAmountRecalculationFromURLProvider(networkService,
                    urlForAmountRecalculation);
        }

        return delayedPayment(amount, amountRecalculationProvider, ref_1, ref_2,
                ref_3, ref_4, customer_email, mobile, source, extra);
    }

    /** Функция по проведению отложенного платежа */
    public PLOperationResult delayedPayment(double amount,
                                            PLAmountRecalculationProvider amountRecalculationProvider,
                                            String ref_1, String ref_2, String ref_3,
                                            String ref_4, String customer_email, String mobile,
                                            String source, String extra) {
        PLAdditionalRequestData requestData = new PLAdditionalRequestData();
        requestData.amount = (new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.ENGLISH)))
                .format(amount);
        requestData.ref_1 = ref_1;
        requestData.ref_2 = ref_2;
        requestData.ref_3 = ref_3;
        requestData.ref_4 = ref_4;
        requestData.customer_email = customer_email;
        requestData.mobile = mobile;
        requestData.source = source;
        requestData.extra = extra;

        // Unlike payment, there are no auto-reversals here; the operation also gets the database
        // service to store the transaction.
        PLOperationCreateDelayedTransaction delayedTransactionOperation = new
                PLOperationCreateDelayedTransaction();
        delayedTransactionOperation.configure(pinpadService, settingsService, networkService, databaseService,
                requestData, amountRecalculationProvider);
        delayedTransactionOperation.addListener(this);

        ExecutorService threadService = Executors.newFixedThreadPool(1);
        Future<PLOperationResult> result = threadService.submit(delayedTransactionOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция по передаче отложенных транзакций */
    public PLOperationResult sendDelayedTransactions() {
        // Uses the database service to read the stored delayed transactions for sending.
        ExecutorService threadService = Executors.newFixedThreadPool(1);

        PLOperationSendDelayedTransactions sendDelayedTransactionsOperation = new PLOperationSendDelayedTransactions();
        sendDelayedTransactionsOperation.configure(pinpadService, settingsService, networkService,
                databaseService);
        sendDelayedTransactionsOperation.addListener(this);

        Future<PLOperationResult> result = threadService.submit(sendDelayedTransactionsOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        if (!isBlueLight && pinpadService.isPinpadConnected) {
            pinpadService.disconnectFromPinpad();
        }

        return resultObject;
    }

    /** Функция для отсылки автоматического реверсала до и после платежа */
    private PLOperationResult sendAutoReversal(PLAdditionalRequestData requestData) {
        // Runs before and after each payment. It does not disconnect the pinpad itself, because
        // the calling payment does that at its end.
        ExecutorService threadService = Executors.newFixedThreadPool(1);

        PLOperationSendAutoReversal autoReversalOperation = new PLOperationSendAutoReversal();
        autoReversalOperation.configure(pinpadService, settingsService, networkService);
        autoReversalOperation.addListener(this);

        Future<PLOperationResult> result = threadService.submit(autoReversalOperation);
        PLOperationResult resultObject;

        try {
            resultObject = result.get();
        }
        catch (Exception e) {
            resultObject = interruptedOperationResult();
        }
        threadService.shutdown();

        // The client's references and contact data are echoed into this result, so an
        // auto-reversal failure returned by payment still carries them back to the caller.
        resultObject.ref_1 = requestData.ref_1;
        resultObject.ref_2 = requestData.ref_2;
        resultObject.ref_3 = requestData.ref_3;
        resultObject.ref_4 = requestData.ref_4;
        resultObject.customer_email = requestData.customer_email;
        resultObject.mobile = requestData.mobile;
        resultObject.source = requestData.source;
        resultObject.extra = requestData.extra;

        return resultObject;
    }

    /** Функция для создания результата при искусственном обрыве
     *  выполнения потока операции */
    private PLOperationResult interruptedOperationResult() {
        // Code -1 is also what PLMainActivity uses for its own input errors, so callers see every
        // local failure as the same code and tell them apart by the description.
        PLOperationResult result = new PLOperationResult();
        result.resultCode = -1;
        result.errorDescription = "Выполнение операции прервано";

        return result;
    }
}
