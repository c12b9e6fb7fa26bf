/*
 * Presents a Bluetooth LE GATT link as a pair of byte streams. connect opens GATT, waits for the
 * connection, discovers services, finds the RX and TX characteristics and enables TX
 * notifications; each step waits on a semaphore that a GATT callback releases. Written bytes go to
 * RX in 20-byte chunks, one acknowledged write at a time. Notified TX bytes land in a ring buffer
 * that the input stream drains, blocking while it is empty. The closed flag, set by close or by a
 * disconnect callback, ends both directions.
 */
package com.wellelia.paymentlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Подключение к пинпаду по Bluetooth LE: GATT сервис с характеристикой записи (RX) и
 *  характеристикой уведомлений (TX) */
class BluetoothLEConnector extends AbstractConnector {
    /**
     * Service, write (RX) and notify (TX) characteristics; connect fails if the service or either
     * characteristic is absent.
     */
    static final UUID SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID RX_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    static final UUID TX_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    /**
     * Standard Client Characteristic Configuration descriptor; writing the enable-notification
     * value to it asks the device to send TX notifications.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Payload bytes per write, which is the 23-byte default ATT MTU less its 3-byte header; for
     * example, a 45-byte write goes out as 20, 20 and 5 bytes.
     */
    private static final int chunkSize = 20;
    /**
     * Limit for each await, so every connect step and every chunk write waits at most 10 seconds.
     */
    private static final int timeoutSeconds = 10;

    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rx;
    /**
     * Each semaphore starts at zero and is released once per matching GATT callback; await takes
     * one permit.
     */
    private final Semaphore connected = new Semaphore(0);
    private final Semaphore discovered = new Semaphore(0);
    private final Semaphore written = new Semaphore(0);
    private final Semaphore descriptorWritten = new Semaphore(0);
    private volatile boolean closed;

    // Входящие данные из уведомлений TX.
    private final byte[] buffer = new byte[1 << 16];
    /**
     * Ring buffer state: bufferStart indexes the oldest unread byte and bufferCount counts the
     * bytes held, both guarded by this object's monitor.
     */
    private int bufferStart, bufferCount;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any state other than connected, including a drop after connecting, marks the link
            // closed and wakes a blocked reader.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.release();
            }
            else {
                markClosed();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            discovered.release();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            descriptorWritten.release();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.release();
        }

        // Both overloads feed received, so notifications are buffered whichever form the platform
        // calls; the older form reads the value from the characteristic.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            received(value);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            received(c.getValue());
        }
    };

    BluetoothLEConnector(Context context, BluetoothDevice device) {
        super(context);
        this.device = device;
    }

    @Override
    void connect() throws IOException {
        gatt = device.connectGatt(getContext(), false, callback, BluetoothDevice.TRANSPORT_LE);
        await(connected, "Нет соединения с терминалом");
        if (!gatt.discoverServices()) {
            throw new IOException("Не найдены сервисы терминала");
        }
        await(discovered, "Не найдены сервисы терминала");
        BluetoothGattService service = gatt.getService(SERVICE_UUID);
        if (service == null) {
            throw new IOException("Не найден сервис терминала");
        }
        rx = service.getCharacteristic(RX_UUID);
        BluetoothGattCharacteristic tx = service.getCharacteristic(TX_UUID);
        // setCharacteristicNotification only enables local delivery of TX notifications; the
        // descriptor write below enables them on the device.
        if (rx == null || tx == null || !gatt.setCharacteristicNotification(tx, true)) {
            throw new IOException("Не найден канал обмена с терминалом");
        }
        BluetoothGattDescriptor config = tx.getDescriptor(CLIENT_CONFIG_UUID);
        // Without the descriptor, connect returns without waiting for a descriptor write.
        if (config != null) {
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
            await(descriptorWritten, "Не найден канал обмена с терминалом");
        }
    }

    @Override
    void close() throws IOException {
        // The link is marked closed first, so readers waiting in take return and writers stop at
        // their next chunk.
        markClosed();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * A timeout and an interruption both become an IOException carrying the caller's message.
     */
    private void await(Semaphore semaphore, String error) throws IOException {
        try {
            if (!semaphore.tryAcquire(timeoutSeconds, TimeUnit.SECONDS)) {
                throw new IOException(error);
            }
        }
        catch (InterruptedException e) {
            throw new IOException(error);
        }
    }

    private synchronized void markClosed() {
        closed = true;
        notifyAll();
    }

    /**
     * Each byte goes to the slot after the last one held, wrapping around: with bufferStart 65530
     * and bufferCount 10, the next byte lands at index 4. Bytes arriving while 65536 are already
     * held are dropped.
     */
    private synchronized void received(byte[] value) {
        for (byte b : value) {
            if (bufferCount < buffer.length) {
                buffer[(bufferStart + bufferCount++) % buffer.length] = b;
            }
        }
        notifyAll();
    }

    /**
     * Waits until data arrives or the link closes. It returns -1 only once the link is closed and
     * the buffer empty, so bytes buffered before a close are still delivered.
     */
    private synchronized int take(byte[] b, int off, int len) throws IOException {
        while (bufferCount == 0 && !closed) {
            try {
                wait();
            }
            catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        if (bufferCount == 0) {
            return -1;
        }
        int n = Math.min(len, bufferCount);
        for (int i = 0; i < n; i++) {
            b[off + i] = buffer[bufferStart];
            bufferStart = (bufferStart + 1) % buffer.length;
        }
        bufferCount -= n;
        return n;
    }

    @Override
    OutputStream getOutputStream() {
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[] { (byte) b }, 0, 1);
            }

            @Override
            public synchronized void write(byte[] b, int off, int len) throws IOException {
                // Each chunk waits for its onCharacteristicWrite before the next is set on RX,
                // since the characteristic value is shared; closed is checked before every chunk.
                for (int i = off; i < off + len; i += chunkSize) {
                    if (closed) {
                        throw new IOException("Соединение с терминалом закрыто");
                    }
                    rx.setValue(Arrays.copyOfRange(b, i, Math.min(off + len, i + chunkSize)));
                    if (!gatt.writeCharacteristic(rx)) {
                        throw new IOException("Ошибка записи в терминал");
                    }
                    await(written, "Терминал не отвечает");
                }
            }
        };
    }

    @Override
    InputStream getInputStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                // A zero-length read returns 0 at once instead of blocking in take.
                return len == 0 ? 0 : take(b, off, len);
            }
        };
    }
}
