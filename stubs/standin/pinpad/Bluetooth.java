package standin.pinpad;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

/**
 * STAND-IN wiring, not a real radio: joins the pinpad stand-in to the app under Robolectric. It
 * grants the Bluetooth permissions, pairs the pinpad through ShadowBluetoothAdapter, and attaches
 * the pinpad to the classic link (the socket that createRfcommSocketToServiceRecord hands out,
 * through ShadowBluetoothSocket's pipes; a fresh socket is armed for the next connection as soon as
 * the app connects or closes one, and the app's connect returns only once it is) and to the LE
 * link (ShadowBluetoothDevice's GATT connection interceptor: a service with one characteristic
 * each way).
 */
public final class Bluetooth {
    public static final String ADDRESS = "00:11:22:33:44:55";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID RX = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID TX = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private Bluetooth() {
    }

    /** Pairs the pinpad with the app's device and attaches it to both links. */
    public static void attach(Application application, Pinpad pinpad) throws IOException {
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH);
        BluetoothAdapter adapter = ((BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        armClassic(device, pinpad);
        attachLE(device, pinpad);
    }

    /** Takes the next socket that the app will be handed and serves it if the app connects it. */
    private static void armClassic(BluetoothDevice device, Pinpad pinpad) throws IOException {
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        shadowOf(socket).blockConnect();
        PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        Thread watcher = new Thread(() -> {
            while (ReflectionHelpers.getField(shadowOf(socket), "state").toString().equals("INIT")) {
                sleep(2);
            }
            try {
                armClassic(device, pinpad);
            } catch (IOException e) {
                return;
            } finally {
                shadowOf(socket).unblockConnect();
            }
            if (!socket.isConnected()) {
                return;
            }
            BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
            Thread writer = pipeWriter(outgoing, feeder, "pinpad classic writer");
            pinpad.serve(new InputStream() {
                @Override
                public int read() throws IOException {
                    byte[] b = new byte[1];
                    return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // The app writes from short-lived threads; a pipe whose writer has ended only
                    // waits for the next write while the socket stays connected.
                    while (true) {
                        try {
                            return sink.read(b, off, len);
                        } catch (IOException e) {
                            if (!socket.isConnected()) {
                                writer.interrupt();
                                return -1;
                            }
                            sleep(5);
                        }
                    }
                }
            }, outgoing::add);
        }, "pinpad classic link");
        watcher.setDaemon(true);
        watcher.start();
    }

    private static void attachLE(BluetoothDevice device, Pinpad pinpad) {
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(RX,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(TX,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            tx.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(rx);
            service.addCharacteristic(tx);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(tx);

            BluetoothGattCallback app = shadow.getGattCallback();
            PipedInputStream fromApp = new PipedInputStream(1 << 16);
            PipedOutputStream toPinpad;
            try {
                toPinpad = new PipedOutputStream(fromApp);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            BlockingQueue<byte[]> written = new LinkedBlockingQueue<>();
            pipeWriter(written, toPinpad, "pinpad LE relay");
            shadow.setGattCallback(new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    app.onConnectionStateChange(g, status, newState);
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    app.onServicesDiscovered(g, status);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                    app.onDescriptorWrite(g, d, status);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                    written.add(c.getValue().clone());
                    app.onCharacteristicWrite(g, c, status);
                }
            });
            pinpad.serve(fromApp, frame -> {
                synchronized (tx) {
                    // Frames always go out in notifications of at most 20 bytes, the payload of
                    // the default 23-byte ATT MTU; unlike a real LE link, this never uses a larger
                    // negotiated MTU.
                    for (int i = 0; i < frame.length; i += 20) {
                        app.onCharacteristicChanged(gatt, tx, Arrays.copyOfRange(frame, i, Math.min(frame.length, i + 20)));
                    }
                }
            });
            shadow.notifyConnection(device.getAddress());
        });
    }

    /** Writes to a pipe must come from one thread that lives as long as the link. */
    private static Thread pipeWriter(BlockingQueue<byte[]> queue, PipedOutputStream pipe, String name) {
        Thread writer = new Thread(() -> {
            try {
                while (true) {
                    pipe.write(queue.take());
                    pipe.flush();
                }
            } catch (IOException | InterruptedException e) {
                // The link is gone.
            }
        }, name);
        writer.setDaemon(true);
        writer.start();
        return writer;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
