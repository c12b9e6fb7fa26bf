/*
 * Downloads the terminal's main PKCS12 container and its settings from remote servers, stores
 * them, and loads the card configuration into the pinpad. run drives a fixed sequence: fetch the
 * container through the init server using the default container, persist it, request settings with
 * it, optionally request a session key, persist all parsed fields, then load the configuration
 * into the pinpad. Each failing step writes into operationResult, calls returnResult and returns,
 * so run calls returnResult exactly once on every path. The helpers share data only through
 * settingsService, pinpadService, networkService and the values run passes between them.
 */
package com.wellelia.paymentlibrary;

class PLOperationUpdateSettings extends PLOperation
{
    /**
     * When false, run skips the key exchange and saves a null session key, which replaces any key
     * already kept in the settings.
     */
    boolean shouldRequestSessionKey = true;

    public void run()
    {
        super.run();

        // A true result ends the operation before any network work, with whatever operationResult
        // already holds.
        if (shouldInterrupt())
        {
            returnResult();
            return;
        }

        setStatus("Отправка запроса настроек терминала...");

        byte[] mainPKCS12Container;
        try
        {
            mainPKCS12Container = getMainPKCS12Container();
        }
        catch (Exception e)
        {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }
        try
        {
            // The container must be saved before the settings request, because
            // getSettingsFromRemoteServer reads it back from the stored settings rather than
            // taking it as an argument.
            saveMainPKCS12ContainerToPhysicalStorage(mainPKCS12Container);
        }
        catch (Exception e)
        {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        byte[] rawSettingsResponse;
        try
        {
            rawSettingsResponse = getSettingsFromRemoteServer();
        }
        catch (Exception e)
        {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        // The -1 is kept if either parse below throws, so a response that cannot be decoded still
        // fails the check that follows. The empty description leaves
        // operationResult.errorDescription unchanged.
        Integer resultCode = -1;
        String errorDescription = "";
        try
        {
            resultCode = getResultCodeFromRawSettingsResponse(rawSettingsResponse);
            errorDescription = getErrorDescriptionFromRawSettingsResponse(rawSettingsResponse);
        }
        catch (Exception e)
        {
        }
        // Any nonzero code, including the -1 default, ends the run with that code. The server's
        // description replaces the current one only when it is non-empty.
        if (resultCode != 0)
        {
            operationResult.resultCode = resultCode;
            if (errorDescription != null && errorDescription.length() > 0) operationResult.errorDescription = errorDescription;
            returnResult();
            return;
        }

        String terminalID;
        String merchantID;
        byte[] contactConfiguration;
        byte[] contactCAPK;
        byte[] contactlessConfiguration;
        byte[] contactlessCAPK;
        // A successful settings response must have at least eight cells: code, description,
        // terminal ID, merchant ID, then contact configuration, contact CAPK, contactless
        // configuration and contactless CAPK. Each getter checks the type of its own cell.
        try
        {
            terminalID = getTerminalIDFromRawSettingsResponse(rawSettingsResponse);
            merchantID = getMerchantIDFromRawSettingsResponse(rawSettingsResponse);
            contactConfiguration = getContactConfigurationFromRawSettingsResponse(rawSettingsResponse);
            contactCAPK = getContactCAPKFromRawSettingsResponse(rawSettingsResponse);
            contactlessConfiguration = getContactlessConfigurationFromRawSettingsResponse(rawSettingsResponse);
            contactlessCAPK = getContactlessCAPKFromRawSettingsResponse(rawSettingsResponse);
        }
        catch (Exception e)
        {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        byte[] sessionKey = null;
        if (shouldRequestSessionKey)
        {
            setStatus("Отправка запроса ключа сессии...");

            byte[] rawSessionKeyResponse;
            try
            {
                // The key request is authenticated with the newly downloaded main container and
                // carries the terminal and merchant IDs parsed above.
                rawSessionKeyResponse = getSessionKeyFromRemoteServer(terminalID, merchantID, mainPKCS12Container);
            }
            catch (Exception e)
            {
                operationResult.errorDescription = e.getLocalizedMessage();
                returnResult();
                return;
            }

            try
            {
                resultCode = getResultCodeFromRawKeyExchangeResponse(rawSessionKeyResponse);
                errorDescription = getErrorDescriptionFromRawKeyExchangeResponse(rawSessionKeyResponse);
            }
            catch (Exception e)
            {
            }
            if (resultCode != 0)
            {
                operationResult.resultCode = resultCode;
                if (errorDescription != null && errorDescription.length() > 0) operationResult.errorDescription = errorDescription;
                returnResult();
                return;
            }

            try
            {
                sessionKey = getSessionKeyFromRawKeyExchangeResponse(rawSessionKeyResponse);
            }
            catch (Exception e)
            {
                operationResult.errorDescription = e.getLocalizedMessage();
                returnResult();
                return;
            }
        }


        // Settings are stored before the pinpad load. If the load fails, the new values stay
        // stored while the operation ends without result code 0.
        try
        {
            saveSettingsToPhysicalStorage(terminalID, merchantID, contactConfiguration, contactCAPK, contactlessConfiguration, contactlessCAPK, sessionKey);
        }
        catch (Exception e)
        {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        setStatus("Загрузка настроек в терминал...");

        try
        {
            loadSettingsIntoBluePad(contactConfiguration, contactCAPK, contactlessConfiguration, contactlessCAPK);
        }
        catch (Exception e)
        {
            operationResult.errorDescription = e.getLocalizedMessage();
            returnResult();
            return;
        }

        // Code 0 is set only after every earlier step has succeeded.
        operationResult.resultCode = 0;
        returnResult();
    }

    /**
     * Fetches the main container with two authenticated GET requests that use the default
     * container. The first reads the listing at INIT_SERVER_URL plus the serial number plus a
     * slash; the second reads the file found in that listing. For serial 12345 and a listed file
     * a.p12, the second request goes to INIT_SERVER_URL + "12345/a.p12". Each failure is rethrown
     * with a fixed message, and the original exception is dropped.
     */
    private byte[] getMainPKCS12Container() throws Exception
    {
        String currentSerialNumber = pinpadService.getSerialNumber();

        byte[] initialPKCS12Container = settingsService.DEFAULT_PKCS12;
        byte[] initialPKCS12ContainerPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;
        byte[] decryptedPassphraseBytes;
        try
        {
            decryptedPassphraseBytes = pinpadService.decryptPKCS12Passphrase(initialPKCS12ContainerPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }

        String decryptedPassphrase;
        // new String uses the platform default charset. A null decryption result gives an empty
        // passphrase instead of an error.
        if (decryptedPassphraseBytes != null)
            decryptedPassphrase = new String(decryptedPassphraseBytes);
        else
            decryptedPassphrase = "";

        String directoryRequestURL = settingsService.INIT_SERVER_URL + currentSerialNumber + "/";

        byte[] directoryContent;
        try
        {
            directoryContent = networkService.sendHTTPGetRequest(directoryRequestURL, initialPKCS12Container, decryptedPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Не удалось получить содержимое директории инициализационного сервера");
        }

        // The listing body is decoded as text and searched for a name ending in p12. A null result
        // means no such name was found, and the method stops before the second request.
        String filename = PLUtils.findFirstFilenameFromHTMLContentThatEndsWithString(new String(directoryContent), "p12");
        if (filename == null)
            throw new Exception("Не удалось найти PKCS12 контейнер в директории инициализационного сервера");

        String filenameRequestURL = directoryRequestURL + filename;

        byte[] mainPKCS12ContainerContent;
        try
        {
            mainPKCS12ContainerContent = networkService.sendHTTPGetRequest(filenameRequestURL, initialPKCS12Container, decryptedPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Не удалось загрузить PKCS12 контейнер с удалённого сервера");
        }

        return mainPKCS12ContainerContent;
    }

    /**
     * Reads the current settings, replaces only the container, and writes the whole object back,
     * so the other stored fields keep their values.
     */
    private void saveMainPKCS12ContainerToPhysicalStorage(byte[] PKCS12Container) throws Exception
    {
        PLSettings settings = settingsService.getCurrentTerminalSettings();
        settings.PKCS12Container = PKCS12Container;
        try
        {
            settingsService.setCurrentTerminalSettings(settings);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка записи настроек терминала");
        }
    }

    /**
     * Posts the settings request to the serverURL in the stored settings, authenticated with the
     * container now held there. The passphrase is decrypted from DEFAULT_PKCS12_PASSPHRASE, as in
     * the other two request methods, not from settings.PKCS12ContainerPassphrase.
     */
    private byte[] getSettingsFromRemoteServer() throws Exception
    {
        PLSettings settings = settingsService.getCurrentTerminalSettings();

        byte[] container = settings.PKCS12Container;
        byte[] initialPKCS12ContainerPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;
        byte[] decryptedPassphraseBytes;
        try
        {
            decryptedPassphraseBytes = pinpadService.decryptPKCS12Passphrase(initialPKCS12ContainerPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }

        String decryptedPassphrase;
        if (decryptedPassphraseBytes != null)
            decryptedPassphrase = new String(decryptedPassphraseBytes);
        else
            decryptedPassphrase = "";

        String requestURL = settings.serverURL;
        final int SETTINGS_REQUEST = 1100;
        // The request is a twelve-element MessagePack array. The first element is the request code
        // and the ninth is the pinpad serial number; the other slots are zero or empty here.
        // getSessionKeyFromRemoteServer builds the same layout with code 801 and puts the terminal
        // and merchant IDs in the fourth and fifth slots.
        byte[] message = PLUtils.serializeArrayOfObjectsToMessagePack(new Object[]{
            SETTINGS_REQUEST, 0, new byte[0], "", "", 0.0, new byte[0], "", pinpadService.getSerialNumber(), "", new byte[0], 0
        }, false);
        byte[] rawSettingsResponse;
        try
        {
            rawSettingsResponse = networkService.sendHTTPPOSTRequest(requestURL, message, PLNetworkService.defaultContentType, container, decryptedPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка отправки запроса");
        }

        return rawSettingsResponse;
    }

    /**
     * Unlike the settings request, this one goes to DEFAULT_SERVER_URL and uses the container that
     * run passes in instead of the stored one.
     */
    private byte[] getSessionKeyFromRemoteServer(String tid, String mid, byte[] container) throws Exception
    {
        byte[] initialPKCS12ContainerPassphrase = settingsService.DEFAULT_PKCS12_PASSPHRASE;
        byte[] decryptedPassphraseBytes;
        try
        {
            decryptedPassphraseBytes = pinpadService.decryptPKCS12Passphrase(initialPKCS12ContainerPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка расшифровки PKCS12 контейнера");
        }

        String decryptedPassphrase;
        if (decryptedPassphraseBytes != null)
            decryptedPassphrase = new String(decryptedPassphraseBytes);
        else
            decryptedPassphrase = "";

        String requestURL = settingsService.DEFAULT_SERVER_URL;
        final int KEY_EXCHANGE_REQUEST = 801;
        byte[] message = PLUtils.serializeArrayOfObjectsToMessagePack(new Object[]{
            KEY_EXCHANGE_REQUEST, 0, new byte[0], tid, mid, 0.0, new byte[0], "", pinpadService.getSerialNumber(), "", new byte[0], 0
        }, false);
        byte[] rawSessionKeyResponse;
        try
        {
            rawSessionKeyResponse = networkService.sendHTTPPOSTRequest(requestURL, message, PLNetworkService.defaultContentType, container, decryptedPassphrase);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка отправки запроса");
        }

        return rawSessionKeyResponse;
    }

    /**
     * Re-reads the settings and overwrites these seven fields in one write. serverURL, the
     * container and the remaining fields stay as stored.
     */
    private void saveSettingsToPhysicalStorage(String terminalID, String merchantID, byte[] contactConfiguration, byte[] contactCAPK, byte[] contactlessConfiguration, byte[] contactlessCAPK, byte[] sessionKey) throws Exception
    {
        PLSettings settings = settingsService.getCurrentTerminalSettings();
        settings.terminalID = terminalID;
        settings.merchantID = merchantID;
        settings.contactConfiguration = contactConfiguration;
        settings.contactCAPK = contactCAPK;
        settings.contactlessConfiguration = contactlessConfiguration;
        settings.contactlessCAPK = contactlessCAPK;
        settings.sessionKey = sessionKey;

        try
        {
            settingsService.setCurrentTerminalSettings(settings);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка записи настроек терминала");
        }
    }

    /**
     * Wraps the pinpad load so that any failure surfaces as a single fixed message.
     */
    private void loadSettingsIntoBluePad(byte[] contactConfiguration, byte[] contactCAPK, byte[] contactlessConfiguration, byte[] contactlessCAPK) throws Exception
    {
        try
        {
            pinpadService.loadConfiguration(contactConfiguration, contactCAPK, contactlessConfiguration, contactlessCAPK);
        }
        catch (Exception e)
        {
            throw new Exception("Ошибка загрузки настроек терминала");
        }
    }

    /**
     * Every getter decodes the whole response again and checks both the array length and the exact
     * class of its cell. A result code needs at least two cells and an Integer in cell 0.
     */
    private Integer getResultCodeFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int RESULT_CODE_CELL_NUMBER = 0;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (values == null || values.length < 2 || values[RESULT_CODE_CELL_NUMBER].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (Integer) values[RESULT_CODE_CELL_NUMBER];
    }

    private String getErrorDescriptionFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int ERROR_DESCRIPTION_CELL_NUMBER = 1;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // Returns null instead of throwing unless the array has exactly two cells and cell 1 is a
        // String. A description is therefore taken only from two-cell replies; a longer reply
        // yields null, and the caller keeps its current text.
        if (values == null || values.length != 2 || values[ERROR_DESCRIPTION_CELL_NUMBER].getClass() != String.class)
            return null;

        return (String) values[ERROR_DESCRIPTION_CELL_NUMBER];
    }

    private String getTerminalIDFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int TID_CELL_NUMBER = 2;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // Each length bound is the cell index plus one, so the index is always inside the array
        // before the class check reads it.
        if (values == null || values.length < 3 || values[TID_CELL_NUMBER].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (String) values[TID_CELL_NUMBER];
    }

    private String getMerchantIDFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int MID_CELL_NUMBER = 3;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (values == null || values.length < 4 || values[MID_CELL_NUMBER].getClass() != String.class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (String) values[MID_CELL_NUMBER];
    }

    private byte[] getContactConfigurationFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int CONTACT_CONFIGURATION_CELL_NUMBER = 4;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // The configuration and CAPK blobs in cells 4 to 7 must decode exactly as byte[]. Any
        // other type aborts the run with the generic server-response message.
        if (values == null || values.length < 5 || values[CONTACT_CONFIGURATION_CELL_NUMBER].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (byte[]) values[CONTACT_CONFIGURATION_CELL_NUMBER];
    }

    private byte[] getContactCAPKFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int CONTACT_CAPK_CELL_NUMBER = 5;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (values == null || values.length < 6 || values[CONTACT_CAPK_CELL_NUMBER].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (byte[]) values[CONTACT_CAPK_CELL_NUMBER];
    }

    private byte[] getContactlessConfigurationFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int CONTACTLESS_CONFIGURATION_CELL_NUMBER = 6;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (values == null || values.length < 7 || values[CONTACTLESS_CONFIGURATION_CELL_NUMBER].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (byte[]) values[CONTACTLESS_CONFIGURATION_CELL_NUMBER];
    }

    private byte[] getContactlessCAPKFromRawSettingsResponse(byte[] rawResponse) throws Exception
    {
        final int CONTACTLESS_CAPK_CELL_NUMBER = 7;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (values == null || values.length < 8 || values[CONTACTLESS_CAPK_CELL_NUMBER].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (byte[]) values[CONTACTLESS_CAPK_CELL_NUMBER];
    }

    private Integer getResultCodeFromRawKeyExchangeResponse(byte[] rawResponse) throws Exception
    {
        final int RESULT_CODE_CELL_NUMBER = 0;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // The key exchange reply uses the same result-code and description cells as the settings
        // reply.
        if (values == null || values.length < 2 || values[RESULT_CODE_CELL_NUMBER].getClass() != Integer.class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (Integer) values[RESULT_CODE_CELL_NUMBER];
    }

    private String getErrorDescriptionFromRawKeyExchangeResponse(byte[] rawResponse) throws Exception
    {
        final int ERROR_DESCRIPTION_CELL_NUMBER = 1;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        if (values == null || values.length != 2 || values[ERROR_DESCRIPTION_CELL_NUMBER].getClass() != String.class)
            return null;

        return (String) values[ERROR_DESCRIPTION_CELL_NUMBER];
    }

    private byte[] getSessionKeyFromRawKeyExchangeResponse(byte[] rawResponse) throws Exception
    {
        final int SESSION_KEY_CELL_NUMBER = 5;

        Object[] values = PLUtils.deserializeMessagePackToArrayOfObjects(rawResponse);
        // The session key is cell 5, so a usable key exchange reply needs at least six cells.
        if (values == null || values.length < 6 || values[SESSION_KEY_CELL_NUMBER].getClass() != byte[].class)
            throw new Exception("Некорректный ответ со стороны сервера");

        return (byte[]) values[SESSION_KEY_CELL_NUMBER];
    }
}
