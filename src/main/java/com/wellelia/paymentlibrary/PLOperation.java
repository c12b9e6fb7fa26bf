package com.wellelia.paymentlibrary;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Любая долгоиграющая операция.
 */
class PLOperation implements Callable<PLOperationResult> {

    // Пинпад сервис, нужен для чтения платежной карты.
    PLPinpadService pinpadService;

    // Сервис работы с настройками плагина.
    PLSettingsService settingsService;

    // Сервис для работы с сетью.
    PLNetworkService networkService;

    // Результат работы операции.
    PLOperationResult operationResult;

    PLAdditionalRequestData requestData;

    // Функция возвращения результата операции вызывающей стороне.
    void returnResult () {
        // A null code means no path set one; it becomes -1 here, so callers never get a null code
        // while an explicit 0 is kept.
        if (operationResult.resultCode == null) {
            operationResult.resultCode = -1;
        }
        // Set last: call() waits on this flag, and the volatile write makes the result fields
        // written before it visible to the waiting thread.
        shouldReturn = true;
    }

    // Слушатели события изменения статуса операции.
    private List<PLOperationListener> listeners;

    // Флаг готовности возвращения результата работы операции.
    private volatile boolean shouldReturn;

    /**
     * Listeners are kept in registration order and notified synchronously on the caller's thread.
     */
    PLOperation () {
        listeners = new ArrayList<PLOperationListener>();
    }

    /**
     * Must be called before call(); shouldInterrupt treats any missing service as a failure.
     */
    void configure (PLPinpadService pinpadService,
                    PLSettingsService settingsService,
                    PLNetworkService networkService) {
        this.pinpadService = pinpadService;
        this.settingsService = settingsService;
        this.networkService = networkService;
    }

    /**
     * Добавить слушателя изменения статуса операции.
     * @param listener Слушатель изменения статуса операции.
     */
    public void addListener(PLOperationListener listener){
        listeners.add(listener);
    }

    /**
     * Уведомить слушателей о смене статуса операции.
     * @param status Строковое представление статуса.
     */
    void setStatus (String status) {
        for (PLOperationListener listener : listeners) {
            listener.operationStatusChanged(status);
        }
    }

    /**
     * Выполнить операцию.
     * @return Результат работы операции.
     * @throws Exception Исключения.
     */
    @Override
    public PLOperationResult call() throws Exception {
        // Инициализация результата работы операции.
        operationResult = new PLOperationResult();
        // Null marks "not decided yet", so returnResult can tell an unset code from success (0).
        operationResult.resultCode = null;

        // Reset before run(): call() then waits until returnResult is invoked, either from run()
        // or later from an asynchronous callback that finishes the operation.
        shouldReturn = false;

        // Выполнение операции.
        run();

        // Ожидание готовности результата работы операции.
        while (!shouldReturn);

        // Возвращение результата.
        return operationResult;
    }

    /**
     * Реализация выполнения операции.
     */
    public void run() { }

    /**
     * Необходимо ли прервать работу операции или продолжить её выполнять.
     */
    boolean shouldInterrupt () {
        // Проверка наличия полей и сервисов для работы операции.
        if (settingsService == null || pinpadService == null || networkService == null) {
            // Needs operationResult, so this may only run inside call(); the caller gets code -1
            // with an empty description.
            operationResult.errorDescription = "";
            return true;
        }

        /* Начало проверки root-доступа на устройстве */
        if (settingsService.isRootAvailable()) {
            operationResult.errorDescription = "Устройство имеет root доступ";
            return true;
        }
        /* Конец проверки root-доступа на устройстве */

        // Проверка подключения к PinPad устройству. Если оно не установлено, то повторная попытка соединения.
        if (!pinpadService.isPinpadConnected)
        {
            setStatus("Подключение к терминалу...");
            // Only one reconnect attempt is made per check.
            pinpadService.tryConnectToPinpad();
        }

        // Проверить повторно, и если соединения всё ещё нет, то прервать работу операции.
        if (!pinpadService.isPinpadConnected) {
            operationResult.errorDescription = "Не удалось подключиться к терминалу";
            return true;
        }

        return false;
    }

    /**
     * Проверка свойств PLSettings нужных для работы операции.
     */
    boolean isSettingsNotAvailable () {
        // True when the settings service or the settings are missing, or the container, terminal
        // ID or merchant ID is null; sessionKey is not checked.
        if (settingsService != null) {
            PLSettings settings = settingsService.getCurrentTerminalSettings();
            if (settings==null || settings.PKCS12Container==null || settings.terminalID==null || settings.merchantID==null) {
                return true;
            }
        }
        else {
            return true;
        }
        return false;
    }
}
