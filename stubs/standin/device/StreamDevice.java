package standin.device;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * STAND-IN, not the real hardware: the base of the plain device stand-ins. It joins a device to
 * the library through a stream pair: the library reads hostInput() and writes hostOutput(); the
 * device reads what the library wrote, in serve(), and answers with send().
 */
public abstract class StreamDevice {

	private final Pipe mToHost = new Pipe();
	private final Pipe mToDevice = new Pipe();

	protected StreamDevice() {
		Thread thread = new Thread(() -> {
			try {
				serve(new DataInputStream(mToDevice.input()));
			} catch (IOException e) {
				// The library closed its streams.
			}
		}, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	public InputStream hostInput() {
		return mToHost.input();
	}

	public OutputStream hostOutput() {
		return mToDevice.output();
	}

	/** Reads the library's requests until the streams close. */
	protected abstract void serve(DataInputStream in) throws IOException;

	protected void send(byte[] data) throws IOException {
		mToHost.output().write(data);
	}

	/** Two header bytes, the data's 16-bit length, then the data. */
	static byte[] packet(int first, int second, byte[] data) {
		byte[] p = new byte[4 + data.length];
		p[0] = (byte) first;
		p[1] = (byte) second;
		p[2] = (byte) (data.length >> 8);
		p[3] = (byte) data.length;
		System.arraycopy(data, 0, p, 4, data.length);
		return p;
	}

	/** A request the device refuses, with the error code that its protocol carries. */
	protected static class DeviceError extends Exception {
		private static final long serialVersionUID = 1L;
		public final int code;

		public DeviceError(int code) {
			this.code = code;
		}
	}

	/** A one-way byte pipe whose ends any thread may use. */
	static final class Pipe {
		private final byte[] mBuffer = new byte[1 << 16];
		private int mStart, mCount;
		private boolean mClosed;

		synchronized void put(byte[] b, int off, int len) throws IOException {
			for (int i = 0; i < len; i++) {
				while (mCount == mBuffer.length && !mClosed) {
					waitHere();
				}
				if (mClosed) {
					throw new IOException("Pipe closed");
				}
				mBuffer[(mStart + mCount++) % mBuffer.length] = b[off + i];
			}
			notifyAll();
		}

		synchronized int take(byte[] b, int off, int len) throws IOException {
			while (mCount == 0 && !mClosed) {
				waitHere();
			}
			if (mCount == 0) {
				return -1;
			}
			int n = Math.min(len, mCount);
			for (int i = 0; i < n; i++) {
				b[off + i] = mBuffer[mStart];
				mStart = (mStart + 1) % mBuffer.length;
			}
			mCount -= n;
			notifyAll();
			return n;
		}

		synchronized void close() {
			mClosed = true;
			notifyAll();
		}

		private void waitHere() throws IOException {
			try {
				wait();
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}

		InputStream input() {
			return new InputStream() {
				@Override
				public int read() throws IOException {
					byte[] b = new byte[1];
					return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
				}

				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					return len == 0 ? 0 : take(b, off, len);
				}

				@Override
				public void close() {
					Pipe.this.close();
				}
			};
		}

		OutputStream output() {
			return new OutputStream() {
				@Override
				public void write(int b) throws IOException {
					put(new byte[] { (byte) b }, 0, 1);
				}

				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					put(b, off, len);
				}

				@Override
				public void close() {
					Pipe.this.close();
				}
			};
		}
	}
}
