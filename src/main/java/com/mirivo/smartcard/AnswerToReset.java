package com.mirivo.smartcard;

/**
 * This class represent a Answer to Reset of the smart card. That is the first byte is the protocol.
 * The following byte are the ATR of the card itself.
 *
 */
public final class AnswerToReset {
	/**
	 * T=0 protocol constant.
	 */
	public static final int PROTOCOL_T0 = 0;

	/**
	 * T=1 protocol constant.
	 */
	public static final int PROTOCOL_T1 = 1;

	/**
	 * Byte 0 is the protocol; the rest is the ATR. Always at least 1 byte long, and a copy of the
	 * caller's array.
	 */
	private byte[] mATR;

	/**
	 * Generates new instance of the AnswerToReset.
	 * @param atr The Answer to Reset data.
	 */
	public AnswerToReset(byte[] atr) {
		if (atr == null) {
			throw new NullPointerException("The atr is null");
		}

		if (atr.length < 1) {
			throw new IllegalArgumentException("The atr.length is less than 1");
		}

		mATR = new byte[atr.length];
		System.arraycopy(atr, 0, mATR, 0, mATR.length);
	}

	/**
	 * Gets the protocol.
	 * @return The protocol
	 */
	public int getProtocol() {
		return mATR[0] & 0xff;
	}

	/**
	 * Gets the Answer to Reset data.
	 * @return The Answer to Reset data.
	 */
	public byte[] getData() {
		// Empty when only the protocol byte is present.
		byte[] buf = new byte[mATR.length - 1];
		System.arraycopy(mATR, 1, buf, 0, buf.length);

		return buf;
	}

	/**
	 * Gets the Answer to Reset bytes.
	 * @return The Answer to Reset data.
	 */
	public byte[] getBytes() {
		byte[] b = new byte[mATR.length];

		System.arraycopy(mATR, 0, b, 0, b.length);

		return b;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Protocol=" + getProtocol());

		if (mATR.length > 1) {
			sb.append(",ATR=");

			for (int i = 1; i < mATR.length; i++) {
				// Adding 0x100 and dropping the first digit gives two hex digits. Example: 0x0A
				// gives "10A", then "0A".
				sb.append(Integer.toHexString((mATR[i] & 0xFF) + 0x100).toUpperCase().substring(1));
			}
		}

		return sb.toString();
	}
}
