package com.mirivo.emsr;

import java.io.IOException;

/**
 * Thrown when the encrypted card reader answers with a status other than success. The status is
 * one of EMSR's STATUS_EMSR_* constants.
 */
public final class EMSRException extends IOException {

	private static final long serialVersionUID = 1L;

	private int mStatusCode;

	public EMSRException(int statusCode) {
		super("EMSR status " + statusCode);
		mStatusCode = statusCode;
	}

	public int getStatusCode() {
		return mStatusCode;
	}
}
