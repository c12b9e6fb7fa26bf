/*
 * Keeps the terminal settings as one Java-serialized PLSettings object in a single file under the
 * external storage directory, and supplies defaults when that file is missing or unreadable.
 * getCurrentTerminalSettings either reads the file or builds defaults from the server URL and the
 * encrypted passphrase. setCurrentTerminalSettings overwrites the whole file. The unsent-message
 * accessors do a read-modify-write through both methods under the same object monitor. The class
 * also draws random trace numbers and checks a fixed list of paths for an su binary.
 */
package com.wellelia.paymentlibrary;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.SecureRandom;

/** Сервис работы с настройками плагина: настройки терминала хранятся в файле на external storage */
class PLSettingsService {
    /**
     * Every read and write resolves this same name against the external storage root, so there is
     * exactly one settings record.
     */
    private static final String settingsFilename = "gpb_settings.bin";
    /**
     * This is a class-relative name, so getResourceAsStream looks it up in this class's package.
     */
    private static final String defaultPKCS12Resource = "default.p12";

    /** Адрес процессингового сервера банка; системное свойство paymentlibrary.serverURL его заменяет */
    final String DEFAULT_SERVER_URL =
            System.getProperty("paymentlibrary.serverURL", "https://203.0.113.10:48080");

    /** Адрес списка терминалов инициализационного сервера; свойство paymentlibrary.initServerURL */
    final String INIT_SERVER_URL =
            System.getProperty("paymentlibrary.initServerURL", "https://203.0.113.10:58070/terminals/");

    /** Встроенный PKCS12 контейнер для доступа к инициализационному серверу */
    final byte[] DEFAULT_PKCS12 = readResource(defaultPKCS12Resource);

    /** Пароль к PKCS12 контейнерам, зашифрованный ключом пинпада (расшифровывает пинпад) */
    final byte[] DEFAULT_PKCS12_PASSPHRASE = {
            (byte) 0xa6, (byte) 0x8d, (byte) 0xda, (byte) 0x4b, (byte) 0x6a, (byte) 0x45, (byte) 0x3e, (byte) 0x06,
            (byte) 0x51, (byte) 0xc4, (byte) 0x26, (byte) 0xdc, (byte) 0xf0, (byte) 0x24, (byte) 0x91, (byte) 0x8e
    };

    /**
     * isRootAvailable checks these in order and stops at the first path that exists.
     */
    private static final String[] suPaths = {
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/system/bin/failsafe/su"
    };

    private final SecureRandom random = new SecureRandom();

    private File getSettingsFile() {
        return new File(Environment.getExternalStorageDirectory(), settingsFilename);
    }

    /** Текущие настройки терминала; при их отсутствии - настройки по умолчанию */
    synchronized PLSettings getCurrentTerminalSettings() {
        // A missing file and a directory both fail isFile, and both lead to the defaults below.
        File file = getSettingsFile();
        if (file.isFile()) {
            // Any exception here falls through to the defaults below, whether the stream is
            // unreadable or the object is not a PLSettings. This includes ClassCastException from
            // the cast.
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (PLSettings) in.readObject();
            }
            catch (Exception e) { }
        }

        // Only these two fields are filled in. Every other field keeps whatever new PLSettings()
        // gives it.
        PLSettings settings = new PLSettings();
        settings.serverURL = DEFAULT_SERVER_URL;
        // This shares the array instance rather than copying it, so changing the returned
        // passphrase bytes would change DEFAULT_PKCS12_PASSPHRASE as well.
        settings.PKCS12ContainerPassphrase = DEFAULT_PKCS12_PASSPHRASE;
        return settings;
    }

    /** Записать настройки терминала целиком */
    synchronized void setCurrentTerminalSettings(PLSettings settings) throws Exception {
        // FileOutputStream truncates the file, so the whole record is replaced. A write failure
        // propagates to the caller.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getSettingsFile()))) {
            out.writeObject(settings);
        }
    }

    /** Неотправленное сообщение автореверсала */
    synchronized byte[] getLastUnsendedMessage() {
        // This rereads the file on every call. Without a saved file, it returns the default
        // object's field.
        return getCurrentTerminalSettings().lastUnsendedMessage;
    }

    /**
     * Read-modify-write on one monitor: the nested calls re-enter the same lock, so two concurrent
     * saves cannot lose each other's other fields. Passing null stores null.
     */
    synchronized void saveLastUnsendedMessage(byte[] message) throws Exception {
        PLSettings settings = getCurrentTerminalSettings();
        settings.lastUnsendedMessage = message;
        setCurrentTerminalSettings(settings);
    }

    /** Номер трассировки для платежа и его реверсала */
    int generateTraceID() {
        // nextInt(999999) returns 0 to 999998. Adding 1 gives 1 to 999999, which is never zero and
        // always fits in six decimal digits.
        return random.nextInt(999999) + 1;
    }

    /** Проверка наличия root-доступа на устройстве */
    boolean isRootAvailable() {
        // Only existence is tested. Nothing is executed.
        for (String path : suPaths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    private static byte[] readResource(String name) {
        // A missing resource makes getResourceAsStream return null. The read then throws, and the
        // catch returns null, so DEFAULT_PKCS12 can be null.
        try (InputStream in = PLSettingsService.class.getResourceAsStream(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop ends when read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
        catch (Exception e) {
            return null;
        }
    }
}
