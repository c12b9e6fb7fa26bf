/*
 * Connects to the pinpad over a classic Bluetooth RFCOMM socket and hands out the socket's
 * streams; connect must run before either stream getter is called.
 */
package com.wellelia.paymentlibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/** Подключение к пинпаду по классическому Bluetooth (последовательный порт RFCOMM) */
class BluetoothConnector extends AbstractConnector {
    /**
     * The standard Serial Port Profile service UUID, which the RFCOMM socket looks up on the
     * remote device.
     */
    static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final BluetoothDevice device;
    private BluetoothSocket socket;

    BluetoothConnector(Context context, BluetoothDevice device) {
        super(context);
        this.device = device;
    }

    @Override
    void connect() throws IOException {
        socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
        socket.connect();
    }

    @Override
    void close() throws IOException {
        // Does nothing if connect never created a socket.
        if (socket != null) {
            socket.close();
        }
    }

    @Override
    OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    @Override
    InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }
}
