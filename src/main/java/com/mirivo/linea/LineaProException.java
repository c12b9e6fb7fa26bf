package com.mirivo.linea;

import java.io.IOException;

/**
 * Thrown when the sled answers a command with a non-zero result byte. Extends IOException, so
 * callers that catch IOException also catch this.
 */
public final class LineaProException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * The result byte of the reply; 9 means the device is busy.
	 */
	private int mErrorCode;

	public LineaProException(int errorCode) {
		super("Device error " + errorCode);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
