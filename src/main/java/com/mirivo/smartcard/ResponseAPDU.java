package com.mirivo.smartcard;

/**
 * This class represents the response APDU according to the ISO7816. A response APDU
 * consists of an optional data body and a mandatory trailer. The trailer consists
 * of two bytes SW1 and SW2, called status bytes.
 * 
 */
public final class ResponseAPDU {
	/**
	 * Data followed by SW1 and SW2. Always at least 2 bytes, and a copy of the caller's array.
	 */
	private byte[] mAPDU = null;

	/**
	 * Creates new instance of the ResponseAPDU.
	 * @param apdu The response APDU.
	 */
	public ResponseAPDU(byte[] apdu) {
		if (apdu == null) {
			throw new NullPointerException("The apdu is null");
		}

		if (apdu.length < 2) {
			throw new IllegalArgumentException("The apdu.length is less than 2");
		}

		mAPDU = new byte[apdu.length];
		System.arraycopy(apdu, 0, mAPDU, 0, mAPDU.length);
	}

	/**
	 * Gets the data of the response APDU.
	 * @return The data of the response APDU.
	 */
	public byte[] getData() {
		// Everything except the last two bytes; empty when only the trailer is present.
		byte[] buf = new byte[mAPDU.length - 2];
		System.arraycopy(mAPDU, 0, buf, 0, buf.length);

		return buf;
	}

	/**
	 * Gets the status byte 1.
	 * @return The status byte 1.
	 */
	public int getSW1() {
		return mAPDU[mAPDU.length - 2] & 0xff;
	}

	/**
	 * Gets the status byte 2.
	 * @return The status byte 2.
	 */
	public int getSW2() {
		return mAPDU[mAPDU.length - 1] & 0xff;
	}

	/**
	 * Gets the status word.
	 * @return The status word.
	 */
	public int getSW() {
		// Example: SW1 0x90 and SW2 0x00 give 0x9000.
		return (getSW1() << 8) + getSW2();
	}

	/**
	 * Gets the response APDU bytes.
	 * @return The response APDU bytes.
	 */
	public byte[] getBytes() {
		byte[] b = new byte[mAPDU.length];

		System.arraycopy(mAPDU, 0, b, 0, b.length);

		return b;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		// Adding 0x10000 and dropping the first digit gives four hex digits. Example: 0x6A82 gives
		// "16A82", then "6A82".
		sb.append("SW=" + Integer.toHexString((getSW() & 0xFFFF) + 0x10000).toUpperCase().substring(1));

		if (mAPDU.length > 2) {
			sb.append(",ADPU=");

			for (int i = 0; i < mAPDU.length - 2; i++) {
				sb.append(Integer.toHexString((mAPDU[i] & 0xFF) + 0x100).toUpperCase().substring(1));
			}
		}

		return sb.toString();
	}
}
