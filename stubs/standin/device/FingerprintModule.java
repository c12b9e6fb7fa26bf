package standin.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * STAND-IN, not the real hardware: a plain fingerprint module behind TouchChip.transmit. A reply
 * is a decimal status (0, or a negative module code), a comma, then the payload. The run puts a
 * finger on the sensor with placeFinger(); the module keeps enrolled identities in slots with
 * each finger's template (a digest of the finger, prefixed by the template format), finds the
 * finger for a check, and captures the finger as an ANSI or ISO image record, 100 by 100 pixels.
 */
public class FingerprintModule {

	public static final int WIDTH = 100, HEIGHT = 100;

	private static final class Slot {
		final byte[] identity;
		final byte[] template;

		Slot(byte[] identity, byte[] template) {
			this.identity = identity;
			this.template = template;
		}
	}

	private final Map<Integer, Slot> mSlots = new TreeMap<>();
	private String mFinger;
	private byte[] mImage = new byte[0];

	public synchronized void placeFinger(String finger) {
		mFinger = finger;
	}

	public synchronized byte[] transmit(byte[] command) {
		try {
			return reply(0, handle(command));
		} catch (StreamDevice.DeviceError e) {
			return reply(e.code, new byte[0]);
		}
	}

	private static byte[] reply(int status, byte[] payload) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes((status + ",").getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(payload);
		return out.toByteArray();
	}

	private static byte[] text(Object value) {
		return String.valueOf(value).getBytes(StandardCharsets.US_ASCII);
	}

	private byte[] handle(byte[] c) throws StreamDevice.DeviceError {
		switch (c.length == 0 ? -1 : c[0] & 0xFF) {
		case 0xA1: { // enrol: length, identity
			if (c.length < 2 || c.length != 2 + (c[1] & 0xFF)) {
				throw new StreamDevice.DeviceError(-2);
			}
			return text(store(Arrays.copyOfRange(c, 2, c.length), template(0)));
		}
		case 0xA2: { // delete a slot
			if (c.length != 2 || mSlots.remove(c[1] & 0xFF) == null) {
				throw new StreamDevice.DeviceError(-1043);
			}
			return new byte[0];
		}
		case 0xA3: { // check the finger on the sensor
			byte[] template = template(0);
			for (Map.Entry<Integer, Slot> e : mSlots.entrySet()) {
				if (Arrays.equals(e.getValue().template, template)) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					out.writeBytes(text(e.getKey() + ","));
					out.writeBytes(e.getValue().identity);
					return out.toByteArray();
				}
			}
			throw new StreamDevice.DeviceError(-3);
		}
		case 0xA4: { // list the slots
			if (mSlots.isEmpty()) {
				throw new StreamDevice.DeviceError(-5);
			}
			StringBuilder list = new StringBuilder();
			for (int slot : mSlots.keySet()) {
				list.append(list.length() == 0 ? "" : ",").append(slot);
			}
			return text(list);
		}
		case 0xA6: { // capture an image: size, format, compression
			if (c.length != 4 || (c[3] & 0xFF) != 0) {
				throw new StreamDevice.DeviceError(-1063);
			}
			mImage = record(c[2] == 1);
			int n = mImage.length;
			return new byte[] { (byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n };
		}
		case 0xA7: { // image data: offset, length
			int offset = int32(c, 1), length = int32(c, 5);
			if (c.length != 9 || offset < 0 || length < 0 || offset + length > mImage.length) {
				throw new StreamDevice.DeviceError(-4);
			}
			return Arrays.copyOfRange(mImage, offset, offset + length);
		}
		case 0xA8: // wipe
			mSlots.clear();
			return new byte[0];
		case 0xA9:
			return text("Fingerprint module stand-in,1.0," + mSlots.size() + " slots");
		case 0xAA: // template of the finger on the sensor
			return template(c.length > 1 ? c[1] & 0xFF : 0);
		case 0xAB: { // template of a slot: slot, format
			Slot slot = mSlots.get(c.length > 2 ? c[1] & 0xFF : -1);
			if (slot == null) {
				throw new StreamDevice.DeviceError(-1043);
			}
			byte[] t = slot.template.clone();
			t[0] = c[2];
			return t;
		}
		case 0xAC: { // import a template: format, length, data
			if (c.length < 6 || c.length != 6 + int32(c, 2) || c.length < 7 || c[6] != c[1]) {
				throw new StreamDevice.DeviceError(-1042);
			}
			byte[] t = Arrays.copyOfRange(c, 6, c.length);
			t[0] = 0;
			return text(store(new byte[0], t));
		}
		case 0xAD: { // one template made from a list of one finger's: format, count, entries
			byte[] made = null;
			int offset = 3;
			for (int i = 0; i < (c.length > 2 ? c[2] & 0xFF : 0) && offset + 5 <= c.length; i++) {
				int length = int32(c, offset + 1);
				byte[] t = Arrays.copyOfRange(c, offset + 5, offset + 5 + length);
				offset += 5 + length;
				if (t.length < 2 || made != null && !Arrays.equals(t, 1, t.length, made, 1, made.length)) {
					throw new StreamDevice.DeviceError(-3);
				}
				made = t;
			}
			if (made == null) {
				throw new StreamDevice.DeviceError(-2);
			}
			made[0] = c[1];
			return made;
		}
		default:
			throw new StreamDevice.DeviceError(-1);
		}
	}

	private int store(byte[] identity, byte[] template) throws StreamDevice.DeviceError {
		for (int slot = 1; slot <= 254; slot++) {
			if (!mSlots.containsKey(slot)) {
				mSlots.put(slot, new Slot(identity, template));
				return slot;
			}
		}
		throw new StreamDevice.DeviceError(-6);
	}

	/** The finger on the sensor as a template: the format byte, then its digest. */
	private byte[] template(int format) throws StreamDevice.DeviceError {
		if (mFinger == null) {
			throw new StreamDevice.DeviceError(-1050);
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(mFinger.getBytes(StandardCharsets.UTF_8));
			byte[] t = new byte[1 + digest.length];
			t[0] = (byte) format;
			System.arraycopy(digest, 0, t, 1, digest.length);
			return t;
		} catch (NoSuchAlgorithmException e) {
			throw new StreamDevice.DeviceError(-1001);
		}
	}

	/** An ANSI INCITS 381 (or, without the product identifier, ISO 19794-4) finger image record. */
	private byte[] record(boolean iso) throws StreamDevice.DeviceError {
		byte[] seed = template(0);
		int header = iso ? 46 : 50;
		byte[] r = new byte[header + WIDTH * HEIGHT];
		System.arraycopy("FIR\u0000010\u0000".getBytes(StandardCharsets.US_ASCII), 0, r, 0, 8);
		put(r, 8, 6, r.length);
		int at = iso ? 14 : 18;
		put(r, at + 2, 2, 31); // acquisition level
		r[at + 4] = 1; // fingers
		r[at + 5] = 1; // scale units: pixels per inch
		put(r, at + 6, 2, 500);
		put(r, at + 8, 2, 500);
		put(r, at + 10, 2, 500);
		put(r, at + 12, 2, 500);
		r[at + 14] = 8; // pixel depth
		put(r, at + 18, 4, 14 + WIDTH * HEIGHT);
		r[at + 22] = 1; // right thumb
		r[at + 23] = 1;
		r[at + 24] = 1;
		r[at + 25] = 80; // quality
		put(r, at + 27, 2, WIDTH);
		put(r, at + 29, 2, HEIGHT);
		for (int i = 0; i < WIDTH * HEIGHT; i++) {
			r[header + i] = (byte) (seed[1 + i % (seed.length - 1)] ^ (i / WIDTH));
		}
		return r;
	}

	private static void put(byte[] r, int offset, int length, int value) {
		for (int i = 0; i < length; i++) {
			r[offset + i] = (byte) (value >> (8 * (length - 1 - i)));
		}
	}

	private static int int32(byte[] data, int offset) {
		if (data.length < offset + 4) {
			return -1;
		}
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 3] & 0xFF);
	}
}
