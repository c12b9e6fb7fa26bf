package standin.device;

import java.io.ByteArrayOutputStream;

/**
 * STAND-IN, not the real hardware: the barcode engine behind the sled. An Intermec engine answers
 * its ident query, keeps the symbology settings it is initialised with, and in download mode runs
 * the loader download and firmware-update handshake that Intermec.updateFirmware drives: every
 * checksum is checked and the firmware's blocks are kept. A Newland engine only keeps the settings
 * it is initialised with.
 */
public class BarcodeEngine {

	public static final String IDENT = "EV15 BF4 engine 1.07";
	public static final int PRODUCT_ID = 0x0BF40001;
	public static final int FLASH_SIZE = 0x10000;

	public final boolean newland;
	/** The last symbology batch (0x41 lead byte, then gid, fid, enable triples). */
	public byte[] symbology;
	public byte[] loader;
	public byte[] firmware;

	private enum State { IDLE, HANDSHAKE, BLOCK_COUNT, BLOCK, CHECKSUM, LOADER }

	private State mState = State.IDLE;
	private final ByteArrayOutputStream mInput = new ByteArrayOutputStream();
	private final ByteArrayOutputStream mOutput = new ByteArrayOutputStream();
	private int mBlocks, mBlock;
	private byte[] mFlash;

	BarcodeEngine(boolean newland) {
		this.newland = newland;
	}

	synchronized void init(byte[] settings) {
		symbology = settings.clone();
	}

	synchronized byte[] read() {
		byte[] out = mOutput.toByteArray();
		mOutput.reset();
		return out;
	}

	synchronized void updateMode(byte[] data) throws StreamDevice.DeviceError {
		if (data.length == 1) {
			mState = data[0] == 1 ? State.HANDSHAKE : State.IDLE;
			mInput.reset();
			return;
		}
		// A firmware block: 02 00 16, length, offset, 00 00, header sum, payload, payload sum.
		int length = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
		int offset = int32(data, 5);
		if (mState != State.LOADER || mFlash == null || data.length != 15 + length + 4
				|| int32(data, 11) != sum(data, 1, 10) || int32(data, 15 + length) != sum(data, 15, length)
				|| offset + length > mFlash.length) {
			throw new StreamDevice.DeviceError(Sled.ERROR_SYNTAX);
		}
		System.arraycopy(data, 15, mFlash, offset, length);
		firmware = java.util.Arrays.copyOf(mFlash, Math.max(firmware == null ? 0 : firmware.length, offset + length));
	}

	synchronized void write(byte[] data) {
		mInput.writeBytes(data);
		byte[] in = mInput.toByteArray();
		int used = 0;
		while (used < in.length) {
			int n = consume(in, used);
			if (n == 0) {
				break;
			}
			used += n;
		}
		mInput.reset();
		mInput.write(in, used, in.length - used);
	}

	/** Takes one whole request from in at offset and answers it; returns the bytes it took. */
	private int consume(byte[] in, int offset) {
		int available = in.length - offset;
		switch (mState) {
		case IDLE:
			if (available < 3) {
				return 0;
			}
			if ((in[offset] & 0xFF) == 0x43 && (in[offset + 1] & 0xFF) == 0x30 && (in[offset + 2] & 0xFF) == 0xC0) {
				byte[] text = IDENT.getBytes();
				mOutput.write(new byte[] { 0x43, 0x30, (byte) 0xC0, 0, (byte) text.length }, 0, 5);
				mOutput.writeBytes(text);
			}
			return 3;
		case HANDSHAKE:
			mOutput.write((in[offset] & 0xFF) == 0xAA ? 0x88 : 0x15);
			mState = (in[offset] & 0xFF) == 0xAA ? State.BLOCK_COUNT : State.HANDSHAKE;
			return 1;
		case BLOCK_COUNT:
			mBlocks = in[offset] & 0xFF;
			loader = new byte[mBlocks * 256];
			askBlock(1);
			return 1;
		case BLOCK:
			if (available < 256) {
				return 0;
			}
			System.arraycopy(in, offset, loader, (mBlock - 1) * 256, 256);
			mOutput.write(0x7F);
			mState = State.CHECKSUM;
			return 256;
		case CHECKSUM:
			if (available < 4) {
				return 0;
			}
			if (int32(in, offset) != sum(loader, (mBlock - 1) * 256, 256)) {
				mOutput.write(0x15);
				mState = State.HANDSHAKE;
			} else if (mBlock < mBlocks) {
				askBlock(mBlock + 1);
			} else {
				mOutput.write(0xBB);
				mState = State.LOADER;
			}
			return 4;
		case LOADER:
			if (available < 14) {
				return 0;
			}
			loaderCommand(in, offset);
			return 14;
		default:
			return available;
		}
	}

	private void askBlock(int block) {
		mBlock = block;
		mOutput.write(0x80);
		mOutput.write(block);
		mState = State.BLOCK;
	}

	/** A loader frame: 0, command, 8 data bytes, the sum of those 10 bytes. */
	private void loaderCommand(byte[] in, int offset) {
		if (int32(in, offset + 10) != sum(in, offset, 10)) {
			mOutput.write(0x15);
			return;
		}
		mOutput.write(50); // ACK
		switch (in[offset + 1]) {
		case 0x10: // start
			mOutput.write(49);
			break;
		case 0x11: // flash size
			mOutput.writeBytes(be32(FLASH_SIZE));
			break;
		case 0x13: // version and product
			mOutput.writeBytes(be32(0x00010007));
			mOutput.writeBytes(be32(PRODUCT_ID));
			break;
		case 0x14: // erase
			mFlash = new byte[FLASH_SIZE];
			firmware = new byte[0];
			mOutput.write(49);
			break;
		case 0x18: // write start
			mOutput.writeBytes(be32(0));
			break;
		case 0x12: // finish
			mOutput.write(49);
			break;
		default:
			break;
		}
	}

	private static int sum(byte[] data, int offset, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += (data[offset + i] & 0xFF) * (length - i);
		}
		return sum;
	}

	private static int int32(byte[] data, int offset) {
		return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
				| (data[offset + 3] & 0xFF);
	}

	private static byte[] be32(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
