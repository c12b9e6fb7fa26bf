/*
 * Carries an integer error code alongside the IOException message. The int constructor builds the
 * message from a fixed table, while the other constructors leave the code at 0.
 */
package com.mirivo.universalreader;

import java.io.IOException;

public final class UniversalReaderException extends IOException {
	
	private static final long serialVersionUID = 1L;

	private int mErrorCode;
	
	public UniversalReaderException() {
		super();
		mErrorCode = 0;	
	}
	
	public UniversalReaderException(String error) {
		super(error);
		mErrorCode = 0;
	}
	
	/**
	 * The message comes from getDescription; e.g. 5 gives "No response from device".
	 */
	public UniversalReaderException(int errorCode) {
		super(getDescription(errorCode));
		mErrorCode = errorCode;
	}
	
	public int getErrorCode() {
		return mErrorCode;
	}
	
	/**
	 * Codes -1 to -14 are Mifare errors, 1 to 6 are command and device errors, 0x10 to 0x13 are
	 * barcode reader errors, and 0 is success.
	 */
	private static String getDescription(int errorCode) {
		String descr = null;
		
		switch (errorCode) {
			case 0: descr = "Operation sucessful"; break;
			case -1: descr = "Mifare timeout error"; break;
			case -2: descr = "Mifare collision error"; break;
			case -3: descr = "Mifare parity error"; break;
			case -4: descr = "Mifare frame error"; break;
			case -5: descr = "Mifare CRC error"; break;
			case -6: descr = "Mifare FIFO overflow"; break;
			case -7: descr = "Mifare EEPROM error"; break;
			case -8: descr = "Mifare invalid key"; break;
			case -9: descr = "Mifare generic error"; break;
			case -10: descr = "Mifare authentication error"; break;
			case -11: descr = "Mifare code error"; break;
			case -12: descr = "Mifare bit count error"; break;
			case -13: descr = "Mifare access error"; break;
			case -14: descr = "Mifare value error"; break;
			case 1: descr = "Invalid command code"; break;
			case 2: descr = "Command not permitted"; break;
			case 3: descr = "Card error"; break;			
			case 4: descr = "Syntax error"; break;
			case 5: descr = "No response from device"; break;
			case 6: descr = "No data available"; break;
			case 0x10: descr = "Barcode reader communication error"; break;
			case 0x11: descr = "No barcode read"; break;
			case 0x12: descr = "Barcode reader invalid command"; break;
			case 0x13: descr = "Barcode reader not present"; break;
			
			// Any other code, e.g. 7, gives a message that ends with the code itself.
			default: descr = "Unspecify error code " + errorCode; break;
			
		} 
		
		return descr;
	}
}
