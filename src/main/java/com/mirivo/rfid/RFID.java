package com.mirivo.rfid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of the RFID readers: a receiver thread hands every chunk that arrives on the input stream
 * to onDataReceived, and writeBlock sends data on the output stream. The first receive error ends
 * the thread and is kept as the last error.
 */
public abstract class RFID {

	private InputStream mInputStream;
	private OutputStream mOutputStream;
	private volatile IOException mLastError;

	public RFID(InputStream in, OutputStream out) {
		if (in == null) {
			throw new NullPointerException("The argument 'in' is null");
		}
		if (out == null) {
			throw new NullPointerException("The argument 'out' is null");
		}

		mInputStream = in;
		mOutputStream = out;

		Thread receiver = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[1024];
				try {
					while (mLastError == null) {
						int count = mInputStream.read(buffer, 0, buffer.length);
						if (count < 0) {
							throw new IOException("The end of stream is reached");
						}
						if (count > 0) {
							onDataReceived(buffer, count);
						}
					}
				} catch (IOException e) {
					if (mLastError == null) {
						mLastError = e;
					}
				}
			}
		});
		receiver.setDaemon(true);
		receiver.start();
	}

	protected abstract void onDataReceived(byte[] data, int count);

	protected void writeBlock(byte[] data, int offset, int length) throws IOException {
		if (mLastError != null) {
			throw mLastError;
		}
		mOutputStream.write(data, offset, length);
		mOutputStream.flush();
	}

	public IOException getLastError() {
		return mLastError;
	}
}
