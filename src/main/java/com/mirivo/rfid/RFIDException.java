package com.mirivo.rfid;

import java.io.IOException;

/**
 * Thrown when the RFID reader answers with a non-zero status.
 */
public final class RFIDException extends IOException {

	private static final long serialVersionUID = 1L;

	private int mErrorCode;

	public RFIDException(int errorCode) {
		super("RFID error " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
