package com.mirivo.barcode;

import java.io.IOException;

/**
 * Newland barcode engine settings. The engine is programmed by sending its settings through init.
 */
public abstract class Newland {

	/**
	 * Initialize the barcode device with specific settings.
	 */
	protected abstract void init(byte[] settings) throws IOException;
}
