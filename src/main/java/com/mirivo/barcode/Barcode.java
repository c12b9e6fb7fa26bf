package com.mirivo.barcode;

/**
 * A barcode read by the sled. The EVN_BAR_DATA event data is the barcode type byte followed by
 * the barcode text.
 */
public final class Barcode {

	private int mType;
	private byte[] mData;

	private Barcode(int type, byte[] data) {
		mType = type;
		mData = data;
	}

	public static Barcode parse(byte[] data) {
		if (data.length == 0) {
			return new Barcode(0, data);
		}
		byte[] text = new byte[data.length - 1];
		System.arraycopy(data, 1, text, 0, text.length);
		return new Barcode(data[0] & 0xFF, text);
	}

	public int getType() {
		return mType;
	}

	public byte[] getData() {
		return mData;
	}

	public String getDataString() {
		return new String(mData);
	}

	@Override
	public String toString() {
		return "Barcode[type=" + mType + ",data=" + getDataString() + "]";
	}
}
