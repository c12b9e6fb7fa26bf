/*
 * Resends a stored, previously unsent auto-reversal message to the server. If nothing is stored it
 * succeeds at once. Otherwise it decrypts the certificate passphrase through the pinpad and posts
 * the stored bytes up to maximumNumberOfTries times. The first non-empty reply clears the stored
 * message and ends with result code 0.
 */
package com.wellelia.paymentlibrary;

class PLOperationSendAutoReversal extends PLOperation
{
    /**
     * The default is 2, and package code may change it before run().
     */
    int maximumNumberOfTries = 2;
    /**
     * This counter is never reset here, so a second run() on the same object only gets the tries
     * left over from the first.
     */
    private int currentNumberOfTries = 0;

    @Override
    public void run()
    {
        // Проверяем, не пора ли прекратить выполнение операции
        if (shouldInterrupt()) {
            returnResult();
            return;
        }

        // Пытаемся вытащить неотправленное автореверсальное сообщение
        byte[] autoreversalMessage = settingsService.getLastUnsendedMessage();
        // Having nothing to resend counts as success.
        if (autoreversalMessage == null) {
            operationResult.resultCode = 0;
            returnResult();
            return;
        }

        // Вытаскиваем необходимые настройки терминала
        PLSettings settings             = settingsService.getCurrentTerminalSettings();
        byte[] PKCS12Container          = settings.PKCS12Container;
        byte[] PKCS12ContainerPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;

        // Расшифровываем пароль к PKCS12 контейнеру
        try { PKCS12ContainerPassphrase = pinpadService.decryptPKCS12Passphrase(PKCS12ContainerPassphrase); }
        catch (Exception e) {
            operationResult.errorDescription = "Ошибка расшифровки PKCS12 контейнера";
            returnResult();
            return;
        }

        String PKCS12PassPhrase = "";
        if (PKCS12ContainerPassphrase != null)
            PKCS12PassPhrase = new String(PKCS12ContainerPassphrase);

        // Делаем несколько попыток отправить сообщение
        setStatus("Отправка отмены последнего неудачного платежа...");
        while (currentNumberOfTries < maximumNumberOfTries) {
            try {
                byte[] res = networkService.sendHTTPPOSTRequest(settingsService.DEFAULT_SERVER_URL, autoreversalMessage, PLNetworkService.defaultContentType, PKCS12Container, PKCS12PassPhrase);
                // Any non-empty reply counts as delivered; its content is not inspected.
                if (res != null && res.length > 0) {
                    // The message is cleared only after a delivery, so failed attempts leave it
                    // stored for a later run.
                    settingsService.saveLastUnsendedMessage(null);
                    operationResult.resultCode = 0;
                    returnResult();
                    return;
                }
            }
            catch (Exception e) {}

            currentNumberOfTries++;

            try {
                // The pause follows every failed attempt, including the last. Two failures
                // therefore add about one second of sleep, and an interruption simply moves on to
                // the next try.
                Thread.sleep(500);
            } catch (InterruptedException e1) {}
        }

        operationResult.errorDescription = "Не удалось отправить отмену неудачного платежа";

        returnResult();
    }
}
