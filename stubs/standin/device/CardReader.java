package standin.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN, not the real hardware: a plain encrypted magnetic stripe reader for EMSR. A frame is
 * the function, a status, a 16-bit length and the data; the reply has the same layout. Function 1
 * gives the name and version, function 2 the serial number, function 0x51 the reader's commands:
 * 0x01 swipers on or off, 0x02 poll for a swiped card, 0x04 the test result (a track bit mask,
 * 0xFE for a card reader error), 0x22 the card data, 0x28 a key's tamper flag and version, 0x29
 * load a key (key id, key), 0x31 the encryption type. With AES-256 encryption the card data comes
 * back encrypted (AES/ECB, zero-padded) under the loaded data encryption key. The run swipes a card
 * with swipe(), or breaks the reader with breakHead().
 */
public class CardReader extends StreamDevice {

	public static final byte[] SERIAL = { 0x12, 0x34, 0x56, 0x78 };

	public final Map<Integer, byte[]> keys = new HashMap<>();
	public final Map<Integer, Integer> keyVersions = new HashMap<>();
	public boolean tampered;
	public int encryptionType = 0;
	private boolean mEnabled = true;
	private boolean mBroken;
	private String[] mTracks;

	public synchronized void swipe(String track1, String track2, String track3) {
		mTracks = new String[] { track1, track2, track3 };
	}

	public synchronized void breakHead() {
		mBroken = true;
	}

	@Override
	protected void serve(DataInputStream in) throws IOException {
		while (true) {
			int function = in.readUnsignedByte();
			in.readUnsignedByte();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			int status = 0;
			byte[] payload = new byte[0];
			try {
				payload = handle(function, data);
			} catch (DeviceError e) {
				status = e.code;
			}
			send(packet(function, status, payload));
		}
	}

	private synchronized byte[] handle(int function, byte[] data) throws DeviceError {
		if (data.length == 0) {
			throw new DeviceError(0x04);
		}
		if (function == 0x01 && data[0] == 0x01) {
			byte[] info = Arrays.copyOf("EMSR            ".getBytes(), 20);
			info[18] = 1;
			info[19] = 5;
			return info;
		}
		if (function == 0x02 && data[0] == 0x0C) {
			return SERIAL.clone();
		}
		if (function != 0x51) {
			throw new DeviceError(0x01);
		}
		switch (data[0]) {
		case 0x01:
			mEnabled = data.length > 1 && data[1] == 1;
			return new byte[0];
		case 0x02:
			if (!mEnabled || (mTracks == null && !mBroken)) {
				throw new DeviceError(0x06);
			}
			return new byte[0];
		case 0x04:
			int mask = 0;
			for (int i = 0; mTracks != null && i < 3; i++) {
				mask |= mTracks[i] != null ? 1 << i : 0;
			}
			mTracks = null;
			return new byte[] { (byte) (mBroken ? 0xFE : mask) };
		case 0x22:
			return cardData(data.length > 1 ? data[1] & 0xFF : 0);
		case 0x28:
			int version = keyVersions.getOrDefault(data.length > 1 ? data[1] & 0xFF : -1, 0);
			return new byte[] { (byte) (tampered ? 1 : 0), 0, (byte) (version >> 24), (byte) (version >> 16),
					(byte) (version >> 8), (byte) version };
		case 0x29:
			if (data.length < 2) {
				throw new DeviceError(0x04);
			}
			int keyId = data[1] & 0xFF;
			if (keyId == 0xFF) {
				keys.clear();
				keyVersions.clear();
				return new byte[0];
			}
			byte[] key = Arrays.copyOfRange(data, 2, data.length);
			if (key.length != 16 && key.length != 32) {
				throw new DeviceError(0x14);
			}
			keys.put(keyId, key);
			keyVersions.merge(keyId, 1, Integer::sum);
			return new byte[0];
		case 0x31:
			int type = data.length > 1 ? data[1] & 0xFF : -1;
			if (type == 2 && !keys.containsKey(0x01) || type == 3 && !keys.containsKey(0x20)
					|| type != 0 && type != 2 && type != 3 && type != 5) {
				throw new DeviceError(0x02);
			}
			encryptionType = type;
			return new byte[0];
		default:
			throw new DeviceError(0x01);
		}
	}

	/** Each requested track that was read: its number, its length, its text. */
	private byte[] cardData(int mode) throws DeviceError {
		if (mTracks == null) {
			throw new DeviceError(0x06);
		}
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		for (int i = 0; i < 3; i++) {
			if ((mode & (1 << i)) != 0 && mTracks[i] != null) {
				byte[] text = mTracks[i].getBytes();
				out.write(i + 1);
				out.write(text.length);
				out.writeBytes(text);
			}
		}
		mTracks = null;
		byte[] plain = out.toByteArray();
		if (encryptionType != 2) {
			return plain;
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys.get(0x01), "AES"));
			return cipher.doFinal(Arrays.copyOf(plain, (plain.length + 15) / 16 * 16));
		} catch (GeneralSecurityException e) {
			throw new DeviceError(0x17);
		}
	}
}
