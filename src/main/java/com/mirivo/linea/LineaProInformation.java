package com.mirivo.linea;

/**
 * The sled's reply to CMD_SYSTEM 0x05: the device name, firmware version and serial number, each
 * a zero-terminated text, then one byte whose bits tell which barcode engine is fitted (bit 0
 * Intermec, bit 1 Newland).
 */
public final class LineaProInformation {

	private static final int ENGINE_INTERMEC = 0x01;
	private static final int ENGINE_NEWLAND = 0x02;

	private String mName;
	private String mVersion;
	private String mSerialNumber;
	private int mEngine;

	private LineaProInformation(byte[] data) {
		int offset = 0;
		String[] text = new String[3];

		for (int i = 0; i < text.length; i++) {
			int end = offset;
			while (end < data.length && data[end] != 0) {
				end++;
			}
			text[i] = new String(data, offset, end - offset);
			offset = Math.min(end + 1, data.length);
		}

		mName = text[0];
		mVersion = text[1];
		mSerialNumber = text[2];
		mEngine = (offset < data.length) ? (data[offset] & 0xFF) : 0;
	}

	public static LineaProInformation create(byte[] data) {
		return new LineaProInformation(data);
	}

	public String getName() {
		return mName;
	}

	public String getVersion() {
		return mVersion;
	}

	public String getSerialNumber() {
		return mSerialNumber;
	}

	public boolean hasIntermecEngine() {
		return (mEngine & ENGINE_INTERMEC) != 0;
	}

	public boolean hasNewlandEngine() {
		return (mEngine & ENGINE_NEWLAND) != 0;
	}
}
