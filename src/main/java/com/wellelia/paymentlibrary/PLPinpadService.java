/*
 * Keeps one Bluetooth link to the pinpad and exchanges length-prefixed frames over it.
 * tryConnectToPinpad opens the link and starts a daemon reader thread. The reader puts replies on
 * a queue and turns events into listener calls run on a single-thread executor. request writes a
 * frame, then waits up to 10 seconds for the reply with the matching type and a zero status. A
 * transaction runs from performTransactionForAmount until a FINISH event or a lost link, and each
 * of these reports through transactionFinish.
 */
package com.wellelia.paymentlibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Сервис работы с пинпадом: подключение по Bluetooth (классическому или LE) и обмен кадрами.
 *
 * Кадр: тип (1 байт), длина данных (2 байта, старший первым), данные. Поле внутри данных -
 * длина (2 байта) и байты поля.
 * Запросы к пинпаду: SERIAL_NUMBER; DECRYPT (шифротекст); LOAD_CONFIGURATION (четыре поля:
 * конфигурация контактного интерфейса, её CAPK, конфигурация бесконтактного интерфейса, её CAPK);
 * START_TRANSACTION (операция: 1 оплата, 0 отмена; поле суммы; поле сеансового ключа);
 * ONLINE_RESULT (1 одобрено, 0 отклонено); CANCEL. Ответ на запрос - кадр с типом запроса и
 * старшим битом (0x80): статус (0 успешно), затем данные.
 * События пинпада: PROMPT (код подсказки), ONLINE (13 полей карты в порядке
 * processTransactionOnline, интерфейс и CVM результат по одному байту), FINISH (статус завершения,
 * поле текста ошибки).
 */
class PLPinpadService {
    static final int SERIAL_NUMBER = 0x01;
    static final int DECRYPT = 0x02;
    static final int LOAD_CONFIGURATION = 0x03;
    static final int START_TRANSACTION = 0x04;
    static final int ONLINE_RESULT = 0x05;
    static final int CANCEL = 0x06;
    /**
     * A reply's type is the request type with this bit set; for example, DECRYPT 0x02 is answered
     * by 0x82. readFrames routes any frame with this bit set to the response queue.
     */
    static final int RESPONSE = 0x80;

    /**
     * Event types lack the 0x80 bit, so readFrames dispatches them instead of queuing them.
     */
    static final int EVENT_PROMPT = 0x40;
    static final int EVENT_ONLINE = 0x41;
    static final int EVENT_FINISH = 0x42;

    static final int PROMPT_PRESENT_CARD = 1;
    static final int PROMPT_TRY_AGAIN = 2;
    static final int PROMPT_SELECT_APPLICATION = 3;
    static final int PROMPT_ENTER_PIN = 4;
    static final int PROMPT_TRY_OTHER_CARD = 5;
    static final int PROMPT_TRY_OTHER_INTERFACE = 6;
    static final int PROMPT_PROCESSING = 7;

    static final int FINISH_SUCCESS = 0;
    static final int FINISH_TIMEOUT = 1;
    static final int FINISH_CANCELLED = 2;

    /**
     * Seconds that request waits for a reply before reporting that the terminal is not answering.
     */
    private static final int responseTimeoutSeconds = 10;

    /**
     * Read at each connect to pick the LE or the classic connector.
     */
    boolean shouldUseBluetoothLE;
    volatile boolean isPinpadConnected;
    /**
     * Sent as the last field of START_TRANSACTION; null goes out as an empty field.
     */
    byte[] sessionkey;

    private final Context context;
    private final PLSettingsService settingsService = new PLSettingsService();
    /**
     * Copy-on-write, so listeners can be added or removed while the executor iterates over them.
     */
    private final List<PLPinpadServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Carries replies from the reader thread to the request waiting for them.
     */
    private final BlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();
    /**
     * A single thread runs listener calls one at a time, in the order events arrived, away from
     * the reader thread.
     */
    private final ExecutorService events = Executors.newSingleThreadExecutor();
    /**
     * Each reader compares its own link with this field and stops acting once a newer connect
     * replaces it.
     */
    private volatile AbstractConnector connector;
    private OutputStream output;
    /**
     * True from the start of a transaction request until a FINISH event, a failed start or a lost
     * link; it decides whether a lost link is reported as a finished transaction.
     */
    private volatile boolean transactionInProgress;

    PLPinpadService(Context context) {
        this.context = context;
    }

    void addListener(PLPinpadServiceListener listener) {
        listeners.add(listener);
    }

    void removeListener(PLPinpadServiceListener listener) {
        listeners.remove(listener);
    }

    /** Подключение к пинпаду по сохранённому адресу, а без него - к сопряжённому устройству */
    synchronized void tryConnectToPinpad() {
        try {
            BluetoothAdapter adapter =
                    ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            PLSettings settings = settingsService.getCurrentTerminalSettings();
            String address = settings.pinpadAddress;
            if (address == null) {
                Set<BluetoothDevice> bonded = adapter.getBondedDevices();
                if (bonded == null || bonded.isEmpty()) {
                    return;
                }
                address = bonded.iterator().next().getAddress();
                settings.pinpadAddress = address;
                settingsService.setCurrentTerminalSettings(settings);
            }
            BluetoothDevice device = adapter.getRemoteDevice(address);
            connector = shouldUseBluetoothLE ? new BluetoothLEConnector(context, device)
                    : new BluetoothConnector(context, device);
            connector.connect();
            output = connector.getOutputStream();
            final AbstractConnector link = connector;
            final DataInputStream input = new DataInputStream(link.getInputStream());
            // Drops replies left over from an earlier link so the next request cannot take them.
            responses.clear();
            // Set before the reader starts, so a failure the reader sees at once is not
            // overwritten by this true.
            isPinpadConnected = true;
            Thread reader = new Thread(new Runnable() {
                @Override
                public void run() {
                    readFrames(link, input);
                }
            }, "pinpad");
            reader.setDaemon(true);
            reader.start();
        }
        catch (Exception e) {
            isPinpadConnected = false;
        }
    }

    /**
     * Closing the connector makes the reader's next read fail while the link is still current. A
     * transaction in progress is then reported as finished with the lost-connection message.
     */
    synchronized void disconnectFromPinpad() {
        isPinpadConnected = false;
        try {
            if (connector != null) {
                connector.close();
            }
        }
        catch (IOException e) { }
    }

    /**
     * Returns null when not connected, on timeout, or on an error status.
     */
    String getSerialNumber() {
        try {
            return new String(request(SERIAL_NUMBER, new byte[0]), StandardCharsets.UTF_8);
        }
        catch (IOException e) {
            return null;
        }
    }

    /** Расшифровка пароля PKCS12 контейнера ключом пинпада; null при ошибке */
    byte[] decryptPKCS12Passphrase(byte[] encryptedPassphrase) {
        try {
            return request(DECRYPT, encryptedPassphrase);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * The data is the four values as fields, in order; for example, a 3-byte contact configuration
     * with the rest null gives 00 03, the three bytes, then 00 00 three times.
     */
    void loadConfiguration(byte[] contactConfiguration, byte[] contactCAPK,
                           byte[] contactlessConfiguration, byte[] contactlessCAPK) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeField(data, contactConfiguration);
        writeField(data, contactCAPK);
        writeField(data, contactlessConfiguration);
        writeField(data, contactlessCAPK);
        request(LOAD_CONFIGURATION, data.toByteArray());
    }

    /** Начать транзакцию на сумму; isPayment - оплата (true) или отмена (false) */
    void performTransactionForAmount(String amount, boolean isPayment) throws IOException {
        // Layout is operation byte, amount field, session key field; for example, a payment of
        // "100" with no session key gives 01 00 03 31 30 30 00 00.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(isPayment ? 1 : 0);
        writeField(data, amount.getBytes(StandardCharsets.UTF_8));
        writeField(data, sessionkey);
        // Set before the request so that a link lost while waiting still reports a finish; cleared
        // again if the start request fails.
        transactionInProgress = true;
        try {
            request(START_TRANSACTION, data.toByteArray());
        }
        catch (IOException e) {
            transactionInProgress = false;
            throw e;
        }
    }

    /**
     * Failures are ignored, and the caller learns nothing of them.
     */
    void setOnlineTransactionResult(boolean approved) {
        try {
            request(ONLINE_RESULT, new byte[] { (byte) (approved ? 1 : 0) });
        }
        catch (IOException e) { }
    }

    void cancelTransaction() {
        // Does nothing when disconnected; other failures are ignored.
        if (!isPinpadConnected) {
            return;
        }
        try {
            request(CANCEL, new byte[0]);
        }
        catch (IOException e) { }
    }

    /**
     * Synchronized, so only one request is in flight, and connect or disconnect waits for it. The
     * queue is cleared before writing so that a late reply to a timed-out request is not taken as
     * this one's. A reply frame 0x81 with length 3 and data 00 41 42 arrives here as 81 00 41 42
     * and returns 41 42.
     */
    private synchronized byte[] request(int type, byte[] data) throws IOException {
        if (!isPinpadConnected) {
            throw new IOException("Нет соединения с терминалом");
        }
        responses.clear();
        writeFrame(type, data);
        byte[] response;
        try {
            response = responses.poll(responseTimeoutSeconds, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        // A reply of another type counts as no answer; a queued reply always has at least its type
        // byte.
        if (response == null || response[0] != (byte) (type | RESPONSE)) {
            throw new IOException("Терминал не отвечает");
        }
        // The status byte must be present and zero.
        if (response.length < 2 || response[1] != 0) {
            throw new IOException("Терминал вернул ошибку");
        }
        byte[] result = new byte[response.length - 2];
        System.arraycopy(response, 2, result, 0, result.length);
        return result;
    }

    /**
     * The length is two bytes, high byte first, and must fit in 16 bits; for example, 300 data
     * bytes give 01 2C.
     */
    private void writeFrame(int type, byte[] data) throws IOException {
        byte[] frame = new byte[3 + data.length];
        frame[0] = (byte) type;
        frame[1] = (byte) (data.length >> 8);
        frame[2] = (byte) data.length;
        System.arraycopy(data, 0, frame, 3, data.length);
        output.write(frame);
        output.flush();
    }

    /**
     * Null is written as an empty field with length 00 00.
     */
    private static void writeField(ByteArrayOutputStream out, byte[] field) {
        byte[] value = field == null ? new byte[0] : field;
        out.write(value.length >> 8);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    /**
     * Throws EOFException if the data ends before the declared length.
     */
    private static byte[] readField(DataInputStream in) throws IOException {
        byte[] field = new byte[in.readUnsignedShort()];
        in.readFully(field);
        return field;
    }

    /** Чтение кадров соединения link; соединение, заменённое новым, больше ни на что не влияет */
    private void readFrames(AbstractConnector link, DataInputStream input) {
        try {
            while (true) {
                int type = input.readUnsignedByte();
                byte[] data = new byte[input.readUnsignedShort()];
                input.readFully(data);
                if (link != connector) {
                    return;
                }
                if ((type & RESPONSE) != 0) {
                    // Rebuilt as the type byte followed by the data, which is the form request
                    // checks.
                    byte[] response = new byte[data.length + 1];
                    response[0] = (byte) type;
                    System.arraycopy(data, 0, response, 1, data.length);
                    responses.add(response);
                }
                else {
                    dispatchEvent(type, data);
                }
            }
        }
        catch (IOException e) {
            if (link != connector) {
                return;
            }
            isPinpadConnected = false;
            if (transactionInProgress) {
                finish(false, "Связь с терминалом потеряна");
            }
        }
    }

    private void dispatchEvent(int type, byte[] data) throws IOException {
        if (type == EVENT_PROMPT && data.length > 0) {
            // PROMPT events without data are ignored, as are FINISH events without data and
            // unknown types.
            final int prompt = data[0];
            events.execute(new Runnable() {
                @Override
                public void run() {
                    for (PLPinpadServiceListener listener : listeners) {
                        prompt(listener, prompt);
                    }
                }
            });
        }
        else if (type == EVENT_ONLINE) {
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The thirteen fields are parsed here on the reader thread, so a truncated payload
            // throws before any listener runs; fields 7 and 8 pass their first byte, or 0 when
            // empty.
            final byte[][] f = new byte[13][];
            for (int i = 0; i < f.length; i++) {
                f[i] = readField(in);
            }
            events.execute(new Runnable() {
                @Override
                public void run() {
                    for (PLPinpadServiceListener listener : listeners) {
                        listener.processTransactionOnline(f[0], f[1], f[2], text(f[3]), text(f[4]),
                                text(f[5]), text(f[6]), f[7].length > 0 ? f[7][0] : 0,
                                f[8].length > 0 ? f[8][0] : 0, text(f[9]), text(f[10]), text(f[11]),
                                text(f[12]));
                    }
                }
            });
        }
        else if (type == EVENT_FINISH && data.length > 0) {
            int status = data[0];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 1, data.length - 1));
            // Error text is read only when the data has at least two bytes after the status byte:
            // 00 alone gives null, and 00 00 00 gives an empty string. Timeout and cancel replace
            // any text sent.
            String error = data.length > 2 ? text(readField(in)) : null;
            if (status == FINISH_TIMEOUT) {
                error = "Таймаут выполнения операции";
            }
            else if (status == FINISH_CANCELLED) {
                error = "Выполнение операции отменено пользователем";
            }
            // Only status 0 counts as success.
            finish(status == FINISH_SUCCESS, error);
        }
    }

    private void finish(final boolean success, final String error) {
        // Cleared at once on the calling thread; listeners are told later on the executor.
        transactionInProgress = false;
        events.execute(new Runnable() {
            @Override
            public void run() {
                for (PLPinpadServiceListener listener : listeners) {
                    listener.transactionFinish(success, error);
                }
            }
        });
    }

    private static void prompt(PLPinpadServiceListener listener, int prompt) {
        // Unknown prompt codes are ignored.
        switch (prompt) {
            case PROMPT_PRESENT_CARD: listener.pinpadRequestsPresentCard(); break;
            case PROMPT_TRY_AGAIN: listener.pinpadRequestsTryAgainPresentCard(); break;
            case PROMPT_SELECT_APPLICATION: listener.pinpadRequestsSelectApplication(); break;
            case PROMPT_ENTER_PIN: listener.pinpadRequestsEnterPIN(); break;
            case PROMPT_TRY_OTHER_CARD: listener.pinpadRequestsTryOtherCard(); break;
            case PROMPT_TRY_OTHER_INTERFACE: listener.pinpadRequestsTryOtherInterface(); break;
            case PROMPT_PROCESSING: listener.pinpadInProcessingState(); break;
            default: break;
        }
    }

    /**
     * Decodes a field as UTF-8.
     */
    private static String text(byte[] field) {
        return new String(field, StandardCharsets.UTF_8);
    }
}
