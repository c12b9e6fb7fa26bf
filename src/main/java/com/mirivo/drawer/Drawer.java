/*
 * Talks to a device over a pair of streams using framed packets: a 4-byte header (opcode, a second
 * byte, big-endian 16-bit data length) followed by data. A receiver thread started by the
 * constructor reads and frames incoming bytes. It turns state-change events into StateListener
 * calls and queues every other packet in mPacketBuffer. Commands go through transmit, which clears
 * that queue, sends one request and polls for the reply for up to 4 seconds. When reading fails,
 * the thread stops and raises the ConnectionListener; listeners are always called on new threads.
 */
package com.mirivo.drawer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class Drawer {
	public interface StateListener {
		public abstract void onStateChanged(boolean state);
	}
	
	public interface ConnectionListener {
		public abstract void onDisconnect();
	}
	
	private static final int PACKET_HEADER_SIZE = 4;	
	private static final int PACKET_DATA_SIZE = 2048;
	/**
	 * Receive buffer size: the header plus the largest data part the receiver can hold, 2052
	 * bytes.
	 */
	private static final int MAX_PACKET_SIZE = (PACKET_HEADER_SIZE + PACKET_DATA_SIZE);
	/**
	 * Used both as the first byte that marks an event packet and as the state-change event code.
	 */
	private static final int EVN_STATE_CHANGED = 1;
	/**
	 * How long transmit waits for a reply, in milliseconds.
	 */
	private static final int PACKET_TIMEOUT	= 4000;
	
	private static boolean sDebug = false;
	
	private InputStream mInputStream = null;
	private OutputStream mOutputStream = null;
	private List<byte[]> mPacketBuffer = null;
	private ConnectionListener mConnectionListener;
	private StateListener mStateListener;
	private ReceiverThread mReceiverThread;
	/**
	 * Holds the first read error; once it is set, the receiver loop stops.
	 */
	private IOException mLastError;
	
	public Drawer(InputStream inputStream, OutputStream outputStream) {
		if (inputStream == null) {
    		throw new NullPointerException("The argument 'inputStream' is null");
    	}
		
    	if (outputStream == null) {
    		throw new NullPointerException("The argument 'outputStream' is null");
    	}
    	    	
    	mInputStream = inputStream;
    	mOutputStream = outputStream;
    	mPacketBuffer = new LinkedList<byte[]>();
    	
    	// Reading starts at once, while both listeners are still null, so events arriving before a
    	// listener is set are not delivered.
    	mReceiverThread = new ReceiverThread();
    	mReceiverThread.start();
	}
	
	/**
	 * Closes both streams and ignores their errors. If closing the input makes the pending read
	 * fail or reach end of stream, the receiver thread ends and raises the disconnect listener.
	 */
	public synchronized void close() throws IOException {
    	try {
	    	if (mInputStream != null) {
				mInputStream.close();
			}
    	}
		catch (IOException e) {      		
		}
		
    	try {
	    	if (mOutputStream != null) { 
	        	mOutputStream.close();
	    	}
    	}
		catch (IOException e) {      		
		}
	}
	
	public static void setDebug(boolean debug) {
        Drawer.sDebug = debug;
    }
	
	/**
	 * Formats each byte as two hex digits and a space, e.g. 0x0A, 0xFF gives "0A FF "; masking
	 * after the shift handles negative bytes.
	 */
	private static final String byteArrayToHexString(byte[] b, int off, int len) {
		char[] HEX = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		char[] buf = new char[len * 3];
		
		for (int i = 0, k = 0; i < len; i++) {
			buf[k++] = HEX[b[off + i] >> 4 & 0x0F];
			buf[k++] = HEX[b[off + i] >> 0 & 0x0F];
			buf[k++] = ' ';
		}
		
		return String.copyValueOf(buf);
	}

	private static void debug(String message) {
        if (Drawer.sDebug) {
            System.out.println(message);
        }
    }
	
	private static void debug(Exception e) {
		if (Drawer.sDebug) {
			e.printStackTrace();
		}
	}
	
	private static void debug(String message, byte[] b, int off, int len) {
        if (Drawer.sDebug) {
            message += byteArrayToHexString(b, off, len);
            message += " (" + len + ")";
            System.out.println(message);
        }
    }

	/**
	 * A zero-byte read sleeps 10 ms so the receiver loop does not spin. End of stream becomes an
	 * IOException, which ends the receiver thread.
	 */
	private int read(byte[] buffer, int offset, int count) throws IOException	{
		int nbytes = mInputStream.read(buffer, offset, count);
		if (nbytes == 0)
		{
			try
			{
				Thread.sleep(10);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		else if (nbytes < 0)
		{
			throw new IOException("The end of stream is reached");
		}
		else
		{
			// Debug received data
			debug("<< ", buffer, offset, nbytes);
		}

		return nbytes;
    }
    
    private void write(byte[] buffer, int offset, int count) throws IOException	{
		mOutputStream.write(buffer, offset, count);
		mOutputStream.flush();

		// Debug sent data
		debug(">> ", buffer, offset, count);
    }

    /**
     * Synchronized, so only one request waits for a reply at a time. The queue is cleared first so
     * a leftover packet is not taken as this request's answer.
     */
    private synchronized byte[] transmit(int opCode, byte[] data) throws IOException {
    	synchronized (mPacketBuffer) {
    		mPacketBuffer.clear();
		}
    	
		// Construct command packet and send it 
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();		
		buffer.write(opCode);
		buffer.write(0);
		// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so a data length of 300 goes
		// out as 0x01 0x2C.
		buffer.write(data.length >> 8);
		buffer.write(data.length);
		buffer.write(data);

		byte[] tmp = buffer.toByteArray();
		write(tmp, 0, tmp.length);
		
		// Wait to receive response
		long timeEnd = System.currentTimeMillis() + PACKET_TIMEOUT;		
		do {
			byte[] packet = null;
			synchronized (mPacketBuffer) {
				if (mPacketBuffer.isEmpty()) {
					try {
						mPacketBuffer.wait(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					// In a do-while, continue jumps to the timeout check, so an empty queue is
					// polled every 10 ms until 4000 ms pass.
					continue;
				}
				
				packet = mPacketBuffer.remove(0);
			}

			// The reply is returned without its 4-byte header. The first queued packet is taken
			// whatever its opcode.
			byte[] tmp2 = new byte[packet.length - PACKET_HEADER_SIZE];
			System.arraycopy(packet, PACKET_HEADER_SIZE, tmp2, 0, tmp2.length);
			
			return tmp2;
		} while (timeEnd >= System.currentTimeMillis());
		
		throw new IOException("timeout");
	}
    
    /**
     * size is the full packet length including the header. Packets whose first byte is 1 are
     * events and are never queued; only those whose second byte is also 1 raise a state change,
     * read from the first data byte.
     */
    private void processPacket(byte[] packet, int size) {
    	final boolean isEvent = (packet[0] == EVN_STATE_CHANGED);
    	if (isEvent) {
    		final int evn = packet[1] & 0xFF;
    		
    		if (evn == EVN_STATE_CHANGED) {
    			final boolean state = (packet[4] == 1);	
    			raiseStateChanged(state);
    		}
    	}
    	else {
			// A copy is queued because the receiver reuses and shifts its buffer after this
			// returns.
			final byte[] item = new byte[size];
			System.arraycopy(packet, 0, item, 0, item.length);
			
    		synchronized (mPacketBuffer) {
    			mPacketBuffer.add(item);
    			mPacketBuffer.notify();
    		}
    	}
    }
    
    private void raiseStateChanged(final boolean state){
		// The listener is read once into a local, so a concurrent setter cannot swap it between
		// the null check and the call. Running the callback on a new thread keeps a slow listener
		// from stalling the receiver.
		final StateListener l = mStateListener;
		if (l != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					l.onStateChanged(state);
				}
			}).start();
		}
	}

	private void raiseDisconnected() {
		final ConnectionListener l = mConnectionListener;
		if (l != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					l.onDisconnect();
				}
			}).start();
		}
	}

    private class ReceiverThread extends Thread {
		@Override
		public void run() {
			byte[] b = new byte[MAX_PACKET_SIZE];
			int offs = 0;
			
			try {
				while (mLastError == null) {
					// Appends after any leftover partial packet; read returns zero or more bytes,
					// or throws.
					offs += read(b, offs, b.length - offs);
					// We have at least packet header available
					while (offs >= PACKET_HEADER_SIZE) {
						// Do we have packet available
						final int packetSize = ((b[2] & 0xFF) << 8 | (b[3] & 0xFF)) + PACKET_HEADER_SIZE;
						// A full packet needs the header plus the big-endian length in bytes 2 and
						// 3, so 00 05 means 9 bytes. Until that many are buffered, the loop reads
						// more.
						if (offs < packetSize) {
							break;
						}
						
						processPacket(b, packetSize);
						
						// Leftover bytes of the next packet move to the front, so a header always
						// starts at index 0.
						System.arraycopy(b, packetSize, b, 0, offs - packetSize);
						offs -= packetSize;
						
						if (mLastError != null) {
							break;
						}
					}
				}
			} catch (IOException e) {
				debug(e);
				// Only the first error is kept.
				if (mLastError == null) {
					mLastError = e;
				}
			}
			finally {
				// Disconnect is raised however the loop ends.
				raiseDisconnected();
			}
			debug("Device is disconnected");
		}
	}

	public void setConnectionListener(ConnectionListener listener) {
		mConnectionListener = listener;
	}
	
    public void setStateListener(StateListener listener) {
		mStateListener = listener;
	}

	public boolean getState() throws IOException {    	
    	// Sends opcode 0x02 with no data; a first reply byte of 1 means true.
    	byte[] status = transmit(0x02, new byte[0]);
    	return (status[0] == 1);    	
    }
    
    /**
     * Sends opcode 0x01 with impulse as a big-endian 16-bit value; only its low 16 bits are sent.
     */
    public void open(int impulse) throws IOException {
    	byte[] data = new byte[] { 
    			(byte) (impulse >> 8), 
    			(byte) (impulse >> 0)
    	};
    	
    	transmit(0x01, data);
    }
    
    public void open() throws IOException {
    	open(30);
    }
    
    public void enableEvents(boolean enable) throws IOException {
  
    	byte[] data = new byte[] {
    			(byte) (enable ? 1 : 0)
    	};
    	
    	// Sends opcode 0x03 with one data byte, 1 to enable and 0 to disable.
    	transmit(0x03, data);
    }
}
