package standin.device;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN, not the real hardware: a plain barcode/RFID sled for LineaPro. It speaks LineaPro's
 * packets (six-byte header: 0, length, command, sub type, sequence; a reply carries the result
 * byte and one spare byte before its data), keeps what is set and answers what is asked. Behind
 * it sit a barcode engine (an Intermec or a Newland one, see BarcodeEngine) and an RC663 reader
 * (see RfidReader). The run places a barcode for the next scan, presses buttons, presents cards.
 */
public class Sled extends StreamDevice {

	public static final int ERROR_INVALID_COMMAND = 1;
	public static final int ERROR_NOT_PERMITTED = 2;
	public static final int ERROR_SYNTAX = 4;
	public static final int ERROR_BUSY = 9;

	public final BarcodeEngine engine;
	public final RfidReader rfid = new RfidReader(this::sendEvent);

	/** What the library set, by command (and by setting id for CMD_SETTINGS). */
	public final Map<Integer, byte[]> settings = new HashMap<>();
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	public byte[] rtc = new byte[6];
	public int beeps, vibrations, led;
	/** The battery's voltage in mV, as the run sets it. */
	public int batteryVoltage = 3900;
	public boolean poweredOff, settingsSaved;

	private String mBarcode;
	private int mBarcodeType;
	private int mBusyReplies;

	public Sled(boolean newlandEngine) {
		engine = new BarcodeEngine(newlandEngine);
		settings.put(0x3A00 | 0x01, new byte[4]);
		settings.put(0x3A00 | 0x02, new byte[4]);
	}

	/** The barcode that the next scan reads. */
	public void placeBarcode(int type, String text) {
		mBarcodeType = type;
		mBarcode = text;
	}

	public void pressButton(int buttonId, boolean pressed) throws IOException {
		sendEvent(0x06, new byte[] { (byte) ((buttonId << 1) | (pressed ? 1 : 0)) });
	}

	/** The next count commands are answered busy. */
	public void busyFor(int count) {
		mBusyReplies = count;
	}

	@Override
	protected void serve(DataInputStream in) throws IOException {
		while (true) {
			byte[] header = new byte[6];
			in.readFully(header);
			byte[] data = new byte[((header[1] & 0xFF) << 8) | (header[2] & 0xFF)];
			in.readFully(data);
			int command = header[3] & 0xFF;
			int result = 0;
			byte[] payload = new byte[0];
			try {
				if (mBusyReplies > 0) {
					mBusyReplies--;
					throw new DeviceError(ERROR_BUSY);
				}
				payload = handle(command, data);
			} catch (DeviceError e) {
				result = e.code;
			}
			send(packet(command, header[5], result, payload));
			if (command == 0x03 && result == 0 && mBarcode != null) {
				ByteArrayOutputStream event = new ByteArrayOutputStream();
				event.write(mBarcodeType);
				event.write(mBarcode.getBytes());
				mBarcode = null;
				sendEvent(0x05, event.toByteArray());
			}
		}
	}

	private static byte[] packet(int command, int sequence, int result, byte[] payload) {
		byte[] p = new byte[8 + payload.length];
		int length = payload.length + 2;
		p[1] = (byte) (length >> 8);
		p[2] = (byte) length;
		p[3] = (byte) command;
		p[4] = 0x03;
		p[5] = (byte) sequence;
		p[6] = (byte) result;
		System.arraycopy(payload, 0, p, 8, payload.length);
		return p;
	}

	private synchronized void sendEvent(int event, byte[] data) throws IOException {
		send(packet(event, 0, 0, data));
	}

	private byte[] handle(int command, byte[] data) throws DeviceError, IOException {
		switch (command) {
		case 0x01:
			return system(data);
		case 0x03: // scan start, the event follows the reply
		case 0x04: // scan stop
		case 0x33: // barcode engine defaults
			return new byte[0];
		case 0x08: // barcode timeout
		case 0x09: // barcode mode
		case 0x0A: // scan button
		case 0x10: // battery charge
		case 0x18: // keep the engine on
			return setOrGet(command, data);
		case 0x0B: // barcode beep
		case 0x0F: // beep
			if (data.length < 5 || (data.length - 1) % 4 != 0) {
				throw new DeviceError(ERROR_SYNTAX);
			}
			beeps++;
			return new byte[0];
		case 0x0D:
			return new byte[] { (byte) (batteryVoltage / 100) }; // 0.1 V
		case 0x16:
			return engine.read();
		case 0x17:
			engine.write(data);
			return new byte[] { (byte) (data.length >> 8), (byte) data.length };
		case 0x23:
			engine.init(data);
			return new byte[0];
		case 0x24:
			engine.updateMode(data);
			return new byte[0];
		case 0x20:
			return rfid.transmit(data);
		case 0x34:
			led = data[3];
			return new byte[0];
		case 0x35:
			vibrations++;
			return new byte[0];
		case 0x3A:
			return setting(data);
		case 0x40:
			return batteryInfo();
		case 0xF0:
			firmware.reset();
			return new byte[0];
		case 0xF1:
			return new byte[0];
		case 0xF2:
			if (data.length < 4 || ((data[0] & 0xFF) << 24 | (data[1] & 0xFF) << 16 | (data[2] & 0xFF) << 8
					| (data[3] & 0xFF)) != firmware.size()) {
				throw new DeviceError(ERROR_SYNTAX);
			}
			firmware.write(data, 4, data.length - 4);
			return new byte[0];
		case 0xF3:
			return new byte[0];
		default:
			throw new DeviceError(ERROR_INVALID_COMMAND);
		}
	}

	private byte[] system(byte[] data) throws DeviceError {
		switch (data.length > 0 ? data[0] : -1) {
		case 0x01:
			poweredOff = true;
			return new byte[0];
		case 0x02:
			settingsSaved = true;
			return new byte[0];
		case 0x03:
			if (data.length != 7) {
				throw new DeviceError(ERROR_SYNTAX);
			}
			System.arraycopy(data, 1, rtc, 0, 6);
			return new byte[0];
		case 0x04:
			return rtc.clone();
		case 0x05:
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			info.writeBytes("LINEA\0".getBytes());
			info.writeBytes("2.61\0".getBytes());
			info.writeBytes("SLED0001\0".getBytes());
			info.write(engine.newland ? 0x02 : 0x01);
			return info.toByteArray();
		default:
			throw new DeviceError(ERROR_INVALID_COMMAND);
		}
	}

	/** Set: 0x00 then the value; get: no data. */
	private byte[] setOrGet(int command, byte[] data) throws DeviceError {
		if (data.length == 0) {
			return settings.getOrDefault(command, new byte[1]).clone();
		}
		if (data.length != 2 || data[0] != 0x00) {
			throw new DeviceError(ERROR_SYNTAX);
		}
		settings.put(command, new byte[] { data[1] });
		return new byte[0];
	}

	/** Set: 0x00, the setting's id, the value; get: 0x01, the setting's id. */
	private byte[] setting(byte[] data) throws DeviceError {
		if (data.length < 2) {
			throw new DeviceError(ERROR_SYNTAX);
		}
		int key = 0x3A00 | (data[1] & 0xFF);
		if (data[0] == 0x01 && data.length == 2) {
			return settings.getOrDefault(key, new byte[1]).clone();
		}
		if (data[0] != 0x00 || data.length < 3) {
			throw new DeviceError(ERROR_SYNTAX);
		}
		byte[] value = new byte[data.length - 2];
		System.arraycopy(data, 2, value, 0, value.length);
		settings.put(key, value);
		return new byte[0];
	}

	private byte[] batteryInfo() {
		byte[] info = new byte[34];
		info[0] = (byte) (batteryVoltage >> 8); // voltage, mV
		info[1] = (byte) batteryVoltage;
		info[2] = 90; // capacity, %
		info[3] = 100; // health, %
		info[4] = (byte) (2400 >> 8); // initial capacity, mAh
		info[5] = (byte) 2400;
		info[6] = 1; // charging
		info[8] = (byte) 2981; // fuel gauge temperature, 0.1 K
		info[9] = (byte) (2981 >> 8);
		info[28] = 90; // state of charge
		info[32] = 100; // state of health
		return info;
	}
}
