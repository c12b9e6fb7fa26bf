/*
 * Drives a device over a pair of byte streams with a framed packet protocol: each packet is a
 * 6-byte header (a leading byte, a 16-bit big-endian data length, a command code, a sub type and a
 * sequence byte) followed by the data. The constructor starts a receiver thread that rebuilds
 * packets from the input stream and routes them. Barcode and button events go to listeners on new
 * threads, RFID event bytes go into a shared byte queue, and every other packet goes into a reply
 * queue. Public commands go through the synchronized transmit methods, which clear the reply
 * queue, write a request, wait for a reply with the same command code and check its status byte.
 * The first I/O error, or close(), is stored in mLastError, which stops the receiver and makes the
 * RFID streams fail.
 */
package com.mirivo.linea;

import com.mirivo.barcode.Barcode;
import com.mirivo.barcode.Intermec;
import com.mirivo.barcode.Newland;
import com.mirivo.rfid.RC663;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;

public class LineaPro {
    
    public static final int RFID_MODULE_MURATA = 0;
    public static final int RFID_MODULE_CLRC663 = 1;

    private static final int CMD_SYSTEM = 0x01;
    private static final int CMD_RFID = 0x20;
    
    private static final int CMD_BAR_SCAN_START = 0x03;
    private static final int CMD_BAR_SCAN_STOP = 0x04;
    private static final int CMD_BAR_SET_TIMEOUT = 0x08;
    private static final int CMD_BAR_SET_MODE = 0x09;
    private static final int CMD_BAR_ENABLE_SCAN_BUTTON = 0x0A;
    private static final int CMD_BAR_SET_BEEP = 0x0B;
	private static final int CMD_GET_BATTERY_VOLTAGE = 0x0D;
	private static final int CMD_BEEP = 0x0F;    
    private static final int CMD_ENABLE_BATTERY_CHARGE = 0x10;    
    private static final int CMD_BAR_DIRECT_READ = 0x16;
	private static final int CMD_BAR_DIRECT_WRITE = 0x17;
	private static final int CMD_BAR_HOLD_ON = 0x18;
	private static final int CMD_BAR_CUSTOM_INIT = 0x23;
	private static final int CMD_BAR_START_FW_DWN = 0x24;
	private static final int CMD_BAR_DEFAULT = 0x33;
	private static final int CMD_LED = 0x34;
	private static final int CMD_VIBRATOR = 0x35;
	private static final int CMD_SETTINGS = 0x3A;
	private static final int CMD_BATTERY_INFO = 0x40;

    private static final int CMD_FW_UPDATE_START = 0xF0;
    private static final int CMD_FW_UPDATE_ERASE = 0xF1;
    private static final int CMD_FW_UPDATE_WRITE = 0xF2;
    private static final int CMD_FW_UPDATE_STOP = 0xF3;
    
    private static final int EVN_BAR_DATA = 0x05;
    private static final int EVN_BUTTON_STATE = 0x06;
    private static final int EVN_RFID = 0x1F;

    public static final int BARCODE_MODE_SINGLE_SCAN = 0x00;
    public static final int BARCODE_MODE_MULTI_SCAN = 0x01;
    public static final int BARCODE_MODE_MOTION_DETECT = 0x02;
    public static final int BARCODE_MODE_SINGLE_SCAN_ON_RELEASE = 0x03;
    public static final int BARCODE_MODE_MULTI_SCAN_NO_DUPLICATE = 0x04;
    
    /**
     * Largest data part of one packet: writePacket rejects anything longer, and bcWrite and
     * fwUpdate split their payloads to fit it.
     */
    private static final int PACKET_DATA_SIZE = 0x800; // 2048 bytes
    private static final int PACKET_HEADER_SIZE = 6;
    /**
     * Milliseconds that each readPacket call inside transmit waits; unrelated replies restart the
     * wait.
     */
    private static final int PACKET_TIMEOUT = 4000; // 4 seconds

    /**
     * Size of the receiver buffer; a header that announces a longer packet ends the receiver with
     * an IOException.
     */
    private static final int MAX_PACKET_SIZE = PACKET_DATA_SIZE + PACKET_HEADER_SIZE;
    
    /**
     * Static, so it switches logging for every instance at once.
     */
    private static boolean sDebug = false;
    
    private ConnectionListener mConnListener;
    private BarcodeListener mBarcodeListener;
    private ButtonListener mButtonListener;
    
    private InputStream mInputStream = null;
    private OutputStream mOutputStream = null;
    /**
     * Replies that are not events, filled by the receiver thread and drained by readPacket; every
     * access locks on the list itself.
     */
    private List<byte[]> mPacketBuffer = null;
    /**
     * Only the low 8 bits reach the wire, so the sequence byte wraps from 255 to 0.
     */
    private int mPacketSequence = 0;
    /**
     * Once non-null, this stops the receiver loop and makes the RFID streams throw it; set by the
     * receiver on an I/O failure, and only if it is still null, or by close().
     */
    private IOException mLastError;
    /**
     * Byte queue filled by RFID event packets and by the RFID output stream with reply data, and
     * drained by the RFID input stream; every access locks on the list itself.
     */
    private LinkedList<Byte> mRfidInputBuffer = new LinkedList<Byte>();
    
    private ReceiverThread mReceiverThread;
    
    private class ReceiverThread extends Thread {
    	
        public void run() {
        	
         	// A partial packet is kept at the start of this buffer between reads; because packet
         	// sizes are capped at MAX_PACKET_SIZE, a buffer holding a partial packet always has
         	// room for the rest.
         	byte[] deviceBuffer = new byte[MAX_PACKET_SIZE];
            
        	try {

        		int deviceBufferLength = 0;
         		
            	while (mLastError == null) {

            		// read returns 0 after a short pause when no bytes came, and throws at end of
            		// stream, which ends the loop through the catch below.
            		deviceBufferLength += read(deviceBuffer, deviceBufferLength, deviceBuffer.length - deviceBufferLength);

            		do {
                        
            			// Fewer than six bytes cannot yet hold a header and its length field.
            			if ((deviceBufferLength < PACKET_HEADER_SIZE)) {
            				break;
            			}
            			
            			// Check available packet data.
                    	int packetSize = (((deviceBuffer[1] & 0xFF) << 8) | (deviceBuffer[2] & 0xFF)) 
                    			+ PACKET_HEADER_SIZE;
                    	
                    	// Example: bytes 1 and 2 of 0x00 0x0A mean 10 data bytes, so packetSize is
                    	// 16; anything above 2054 cannot fit the buffer and ends the thread.
                    	if (packetSize > MAX_PACKET_SIZE) {
                    		throw new IOException("Invalid packet length");
                    	}
            			
                    	// The packet is incomplete, so read more before parsing.
                    	if (deviceBufferLength < packetSize) {
                    		break;
                    	}
            			// Process packet data.
            			processPacket(deviceBuffer, packetSize);
            			
            			// Remove processed data.
            			System.arraycopy(deviceBuffer, packetSize,
            					deviceBuffer, 0,
            					deviceBufferLength - packetSize);
            			
	                    // The inner loop goes on so that several packets that arrived in one read
	                    // are all handled before the next read.
	                    deviceBufferLength -= packetSize;
						
					} while (mLastError == null);
				}
	        	
	        } catch (IOException e) {
            	// Keeping the first error means an error set by close() wins over the stream
            	// failure that closing causes.
            	debug(e);
            	if (mLastError == null) {
            		mLastError = e;
            	}
	        } finally {
	        	// Runs on every exit of the loop, including after close(), so the connection
	        	// listener always hears of the end.
	        	raiseDisconnect();
	        }
            
            debug("Device is disconnected");
        }
    }
    
    public interface BarcodeListener {
    	void onReadBarcode(Barcode barcode);
    }
    
    public interface ButtonListener {
    	void onButtonStateChanged(int buttonId, boolean pressed);
    }
    
    public interface ConnectionListener {
    	void onDisconnect();
    }
    
    /**
     * The receiver starts at once, so events that arrive before a listener is set are dropped by
     * the null checks in the raise methods.
     */
    public LineaPro(InputStream inputStream, OutputStream outputStream) {
    	
    	if (inputStream == null) {
    		throw new NullPointerException("The argument 'inputStream' is null");
    	}
    	if (outputStream == null) {
    		throw new NullPointerException("The argument 'outputStream' is null");
    	}

    	mInputStream = inputStream;
        mOutputStream = outputStream;
        mPacketBuffer = new LinkedList<byte[]>();
        mPacketSequence = 0;
		mReceiverThread = new ReceiverThread();
        mReceiverThread.start();
    }
    
    /**
     * Closes the LineaPro object.
     * 
     * @throws IOException
     */
    public synchronized void close() throws IOException {
    	
    	// Set before the streams are closed so that the receiver, whose blocked read then fails,
    	// keeps this message as the error.
    	mLastError = new IOException("The object is closed");
    	
    	try {
    		if (mInputStream != null) {
    			mInputStream.close();
    		}
    	} catch (IOException e) {
    		// Ignored exception.
    	}
    	
    	try {
    		if (mOutputStream != null) {
    			mOutputStream.close();
    		}
    	} catch (IOException e) {
    		// Ignored exception.
    	}
    }
    
	public static void setDebug(boolean enable) {
		sDebug = enable;
	}
	
	/**
	 * Each byte becomes two uppercase hex digits and a space, so {0x1F, 0xA0} gives "1F A0 " with
	 * a trailing space.
	 */
	private static final String byteArrayToHexString(byte[] buffer, 
			int offset, int length) {

		char[] hex = new char[] { '0', '1', '2', '3', '4', '5', '6', '7', 
                '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
		
		char[] buf = new char[length * 3];
		int offs = 0;
		
		for (int i = 0; i < length; i++) {
			// Masking after the shift keeps only the high nibble for negative bytes: (byte) 0xA0
			// >> 4 is -6, and & 0x0F turns that into 0xA.
			buf[offs++] = hex[(buffer[offset + i] >> 4) & 0x0F];
			buf[offs++] = hex[(buffer[offset + i] >> 0) & 0x0F];
			buf[offs++] = ' ';
		}
		
		return new String(buf, 0, offs);
	}
	
	private static void debug(String text) {
		if (sDebug) {
			System.out.println(text);
		}		
	}
	
	private static void debug(Exception e) {
		if (sDebug) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Prints the prefix, the bytes in hex and their count in parentheses.
	 */
	private static void debug(String text, byte[] buffer, int offset, int length) {
		if (sDebug) {
			text = text + byteArrayToHexString(buffer, offset, length) + " (" + length + ")";
			System.out.println(text);
		}
	}
	
    public void setConnectionListener(ConnectionListener listener) {
    	mConnListener = listener;
    }
    
    /**
     * The listener is read once into a local so a concurrent setter cannot swap it mid-call; the
     * callback gets its own new thread so the receiver never blocks on user code, which also means
     * callbacks may run concurrently and out of order.
     */
    private void raiseDisconnect() {
    	final ConnectionListener l = mConnListener;
    	if (l != null) {
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					l.onDisconnect();
				}
			}).start();
    	}
    }
    
    public void setBarcodeListener(BarcodeListener listener) {
    	mBarcodeListener = listener;
    }
    
    /**
     * Same pattern as raiseDisconnect: one new thread per decoded barcode.
     */
    private void raiseBarcodeRead(final Barcode barcode) {
    	final BarcodeListener l = mBarcodeListener;
    	if (l != null) {
    		new Thread(new Runnable() {
				
				@Override
				public void run() {
					l.onReadBarcode(barcode);
				}
			}).start();
    	}
    }
    
    public void setButtonListener(ButtonListener listener) {
    	mButtonListener = listener;
    }
    
    /**
     * Same pattern as raiseDisconnect: one new thread per button event.
     */
    private void raiseButtonStateChanged(final int index, final boolean pressed) {
    	final ButtonListener l = mButtonListener;
    	if (l != null) {
    		new Thread(new Runnable() {
 				
 				@Override
 				public void run() {
 					l.onButtonStateChanged(index, pressed);
 				}
 			}).start();
    	}
    }
    
	/**
	 * A zero-byte read is followed by a 10 ms sleep so the receiver loop does not spin; a negative
	 * result is turned into an IOException.
	 */
	private int read(byte[] buffer, int offset, int length) throws IOException {
		
		int result = mInputStream.read(buffer, offset, length);

		if (result == 0) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} else if (result < 0) {
			throw new IOException("The end of stream is reached");
		} else {
			debug("<< ",buffer, offset, result);			
		}
		
		return result;
	}
	
	/**
	 * Flushed after every packet so each request reaches the device before transmit starts waiting
	 * for its reply.
	 */
	private void write(byte[] buffer, int offset, int length) throws IOException {
			
		mOutputStream.write(buffer, offset, length);
		mOutputStream.flush();
		debug(">> ", buffer, offset, length);
	}
    
    /**
     * Dispatches on the command byte at index 3; event payloads start at offset 8, two bytes past
     * the 6-byte packet header.
     */
    private void processPacket(byte[] packet, int packetSize) {
    	
    	final int command = packet[3] & 0xFF;
		final int headerSize = 8;
		
		switch (command) {
		case EVN_BAR_DATA:
			// A packet of exactly 8 bytes passes an empty array to Barcode.parse.
			if (packetSize < headerSize) {
				break;
			}
			byte[] data = new byte[packetSize - headerSize];
			System.arraycopy(packet, headerSize, data, 0, packetSize - headerSize);
        	
			Barcode barcode = Barcode.parse(data);
        	raiseBarcodeRead(barcode);
        	break;
        	
		case EVN_BUTTON_STATE:
			if (packetSize <= headerSize) {
				break;
			}
			// The button byte packs the id above the state bit: 0x05 gives button 2, pressed.
			final int buttonId = (packet[headerSize] & 0xFF) >> 1;
			final boolean pressed = (packet[headerSize] & 0x01) != 0;
			
	        raiseButtonStateChanged(buttonId, pressed);
	        break;
	        
		case EVN_RFID:
			synchronized (mRfidInputBuffer) {
				// RFID bytes are appended in arrival order for the RFID input stream to consume.
				for (int i = headerSize; i < packetSize; i++) {
					mRfidInputBuffer.add(packet[i]);
				}
			}
			break;
	        
		default:
			// Copied to its exact length because the receiver buffer is overwritten by later
			// reads, and transmit relies on packet.length.
			byte[] tmp = new byte[packetSize];
			System.arraycopy(packet, 0, tmp, 0, packetSize);
			
			synchronized (mPacketBuffer) {
				mPacketBuffer.add(tmp);
			}
			break;
		}
    }
    
	/**
	 * Example: command 0x0D with no data is sent as 00 00 00 0D 03 followed by the sequence byte;
	 * ByteArrayOutputStream.write keeps only the low 8 bits of each int.
	 */
	private void writePacket(int command, byte[] data) throws IOException {
    	
		if (data.length + PACKET_HEADER_SIZE > MAX_PACKET_SIZE) {
			throw new IllegalArgumentException("Invalid data length");
		}
		
    	ByteArrayOutputStream o = new ByteArrayOutputStream(
		PACKET_HEADER_SIZE + data.length);

    	o.write(0x00);
		o.write(data.length >> 8); // Data length High byte
		o.write(data.length); // Data length Low byte
		o.write(command); // Command code
		o.write(0x03); // Command sub type
		o.write(mPacketSequence++); // Sequence
		o.write(data, 0, data.length); // Data
    	
		// Write packet to device.
		byte[] tmp = o.toByteArray();
		write(tmp, 0, tmp.length);
	}
	
	/**
	 * Polls the reply queue every 10 ms and takes the oldest packet; throws once the deadline
	 * passes with the queue still empty.
	 */
	private byte[] readPacket(int timeout) throws IOException {
		
		long end = System.currentTimeMillis() + timeout;
		byte[] packet = null;

		while (true) {
			
			synchronized (mPacketBuffer) {
				if (mPacketBuffer.size() > 0) {
					packet = mPacketBuffer.remove(0);
				}
			}
			
			// Check packet is ready.
			if (packet != null) {
				break;
			}
			
			// Check timeout.
			if (System.currentTimeMillis() > end) {
				throw new IOException("Receive timeout expired");
			}
			
			// Wait a 10ms.
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	   		
    	return packet;
	}
	
	private synchronized byte[] transmit(int command) throws IOException {
		return transmit(command, new byte[0]);
	}
	
	/**
	 * Synchronized, so each instance has only one request in flight. The queue is cleared first so
	 * a stale reply is not taken for this one. Replies with another command code are discarded,
	 * and each wait gets a fresh timeout. Byte 6 of the reply is a status, and a nonzero value
	 * becomes LineaProException with that code. The data returned starts at offset 8, so a 10-byte
	 * reply yields 2 bytes.
	 */
	private synchronized byte[] transmit(int command, byte[] data) throws IOException {
		
		synchronized (mPacketBuffer) {
			mPacketBuffer.clear();
		}
		
    	writePacket(command, data);
    	
    	byte[] packet = null;
		
    	do {
    		
    		packet = readPacket(PACKET_TIMEOUT);
    	
    	} while ((packet[3] & 0xFF) != command);
		
		// Rejects replies too short to hold the status byte and the byte after it.
		if (packet.length < PACKET_HEADER_SIZE + 2) {
			throw new IOException("Invalid response length");
		}
		
		int result = packet[6] & 0xFF;
		
		if (result != 0) {
			throw new LineaProException(result);
		}
		
		byte[] returndata = new byte[packet.length - PACKET_HEADER_SIZE - 2];
		System.arraycopy(packet, PACKET_HEADER_SIZE + 2, returndata, 0, returndata.length);
		
		return returndata;
	}
	
	/**
	 * Prepends the sub-command byte, so transmit(CMD_SYSTEM, 0x04) sends the single data byte
	 * 0x04.
	 */
	private synchronized byte[] transmit(int command, int scommand, byte[] data) throws IOException {
		
		ByteArrayOutputStream o = new ByteArrayOutputStream(data.length + 1);
		o.write(scommand);
		o.write(data, 0, data.length);
		
		return transmit(command, o.toByteArray());
	}
	
	private synchronized byte[] transmit(int command, int scommand) throws IOException {
		return transmit(command, scommand, new byte[0]);
	}		

	public void turnOff() throws IOException, LineaProException {
		transmit(CMD_SYSTEM, 0x01);
	}

	public void saveSettings() throws IOException, LineaProException {
		transmit(CMD_SYSTEM, 0x02);
	}
	
	/**
	 * The year goes as an offset from 2000 in one byte, and the month is Calendar's zero-based
	 * value sent unchanged; getRTC reads the same layout back.
	 */
	public void setRTC(Calendar clock) throws IOException, LineaProException {
		
		ByteArrayOutputStream o = new ByteArrayOutputStream(6);
		o.write(clock.get(Calendar.YEAR) - 2000);
		o.write(clock.get(Calendar.MONTH));
		o.write(clock.get(Calendar.DATE));
		o.write(clock.get(Calendar.HOUR_OF_DAY));
		o.write(clock.get(Calendar.MINUTE));
		o.write(clock.get(Calendar.SECOND));
		
		transmit(CMD_SYSTEM, 0x03, o.toByteArray());		
	}
	
	public Calendar getRTC() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_SYSTEM, 0x04);
		
		// The bytes are read signed, so only years 2000 to 2127 come back as they were set.
		return new GregorianCalendar(data[0] + 2000, data[1], data[2],
				data[3], data[4], data[5]);
	}
	
	public LineaProInformation getInformation() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_SYSTEM, 0x05);
		return LineaProInformation.create(data);
	}
	
	public float getBatteryVoltage() throws IOException, LineaProException {
		
		// A signed byte in tenths of a volt: 38 gives 3.8.
		byte[] data = transmit(CMD_GET_BATTERY_VOLTAGE);
		return data[0] / 10.0f;
	}
	
	/**
	 * The thresholds rise in order and the last one met wins, so a reading of 38 (3.8 V) gives 75;
	 * anything below 3.3 V gives 0.
	 */
	public int getBatteryLevel() throws IOException, LineaProException {
		
		float voltage = getBatteryVoltage();
		
		int percent = 0;
		
		if (voltage >= 3.300f) percent = 1;
		if (voltage >= 3.400f) percent = 5;
		if (voltage >= 3.500f) percent = 10;
		if (voltage >= 3.600f) percent = 25;
		if (voltage >= 3.700f) percent = 50;
		if (voltage >= 3.800f) percent = 75;
		if (voltage >= 3.900f) percent = 90;
		if (voltage >= 4.000f) percent = 95;
		if (voltage >= 4.100f) percent = 100;
		
		return percent;
	}
	
	// Pattern: <frequency(Hz) | duration(ms)>, ...
	public void beep(int power, int[] pattern) throws IOException, LineaProException {
		
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		
		// Power is halved by integer division, and each pattern entry is sent as two bytes, high
		// byte first; beep(100, 2000, 400) sends 32 07 D0 01 90.
		o.write(power / 2);

		for (int node : pattern) {
			o.write(node >> 8);
			o.write(node);
		}
		
		transmit(CMD_BEEP, o.toByteArray());
	}
	
	public void beep(int power, int frequency, int duration) throws IOException, LineaProException {
		beep(power, new int[] { frequency, duration });
	}
	
	public void setAutoOffTime(boolean external, int autoOffTimeMs) throws IOException, LineaProException {
		
		// Milliseconds are truncated to whole seconds. The request is a leading 0x00, as in the
		// other setters here whose paired getters send 0x01 with the same key, then key 0x02 if
		// external or 0x01 otherwise, then the seconds as four big-endian bytes.
		int autoOffTimeSec = autoOffTimeMs / 1000;
		byte[] data;
		
		if (external) {
			data = new byte[] { (byte) 0x00, (byte) 0x02, (byte) (autoOffTimeSec >> 24), (byte) (autoOffTimeSec >> 16), (byte) (autoOffTimeSec >> 8), (byte) autoOffTimeSec };
			transmit(CMD_SETTINGS, data);
		} else {
			data = new byte[] { (byte) 0x00, (byte) 0x01, (byte) (autoOffTimeSec >> 24), (byte) (autoOffTimeSec >> 16), (byte) (autoOffTimeSec >> 8), (byte) autoOffTimeSec };
			transmit(CMD_SETTINGS, data);
		}
	}

	public int getAutoOffTime(boolean external) throws IOException, LineaProException {

		byte[] data;
		
		if (external) {
			data = transmit(CMD_SETTINGS, new byte[] { (byte) 0x01, (byte) 0x02 });
		} else {
			data = transmit(CMD_SETTINGS, new byte[] { (byte) 0x01, (byte) 0x01 });
		}
		
		// Big-endian seconds scaled to milliseconds, so 90 gives 90000; values above 2147483
		// seconds overflow int.
		int value = ((data[0] & 0xFF) << 24) | ((data[1] & 0xFF) << 16) | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 0);
		return value * 1000;
	}
	
	public int getDeviceMode() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_SETTINGS, new byte[] { (byte) 0x01, (byte) 0x0B });
		return data[0] & 0xFF;
	}
	
	public void setDeviceMode(int mode) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { (byte) 0x00, (byte) 0x0B, (byte) mode });
	}
	
	public void bcStartScan() throws IOException, LineaProException {
		transmit(CMD_BAR_SCAN_START);
	}
	
	public void bcStopScan() throws IOException, LineaProException {
		transmit(CMD_BAR_SCAN_STOP);
	}
	
	public void bcSetTimeout(int timeoutMs) throws IOException, LineaProException {
		
		// Seconds are truncated and only their low 8 bits are sent, so 5500 ms becomes 5.
		transmit(CMD_BAR_SET_TIMEOUT, new byte[] {
				(byte) 0x00,
				(byte) (timeoutMs / 1000) // Convert to seconds
		});
	}
	
	public int bcGetTimeout() throws IOException, LineaProException {
		
		// Sent with no data; the signed first byte is scaled back to milliseconds.
		byte[] data = transmit(CMD_BAR_SET_TIMEOUT, new byte[] {});
		
		return data[0] * 1000; // Convert to milliseconds.
	}
	
	public void bcSetMode(int mode) throws IOException, LineaProException {
		
		transmit(CMD_BAR_SET_MODE, new byte[] {
				(byte) 0x00, 
				(byte) (mode >> 0) 
		});		
	}
	
	public int bcGetMode() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_BAR_SET_MODE, new byte[] {});
		
		// The mode byte is returned signed.
		return (data[0] << 0);
	}	
	
	public void enableScanButton(boolean enable) throws IOException, LineaProException {
		
		transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[] { (byte) 0x00, (byte) (enable ? 1 : 0) });
	}
	
	public boolean isScanButtonEnabled() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_BAR_ENABLE_SCAN_BUTTON, new byte[] {});
		
		return (data[0] == 0) ? false : true;
	}
	
	public void enableBatteryCharge(boolean enable) throws IOException, LineaProException {
		transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[] { (byte) 0x00, (byte) (enable ? 1 : 0) });
	}

	public boolean isBatteryChargeEnabled() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_ENABLE_BATTERY_CHARGE, new byte[] {});
		
		return (data[0] == 0) ? false : true;
	}
	
	/**
	 * Picks the engine wrapper from the device information; the returned object routes its init,
	 * reads and writes back through this instance's transmit methods. Returns null when neither
	 * engine is reported.
	 */
	public Object bcGetEngine() throws IOException, LineaProException {
		
		LineaProInformation info = getInformation();
		
		if (info.hasIntermecEngine()) {
			
			return new Intermec() {
				
				@Override
				protected void init(byte[] settings) throws IOException {
					bcStopScan();
					bcVendorInit(settings);
				}

				@Override
				protected void write(byte[] data) throws IOException {
					
					// Retry while the device reports it is busy (error 9)
					for (int i = 0; i < 10; i++) {
						try {
							bcWrite(data);
							break;
						} catch (LineaProException e) {
							if (e.getErrorCode() != 9 || i == 9) {
								throw e;
							}
						}

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				@Override
				protected void updateMode(byte[] data) throws IOException {
					bcStartUpdateMode(data);
				}

				@Override
				protected byte[] read() throws IOException {
					return bcRead();
				}
			};
			
		} else if (info.hasNewlandEngine()) {
		
			return new Newland() {
				
				@Override
				protected void init(byte[] settings) throws IOException {
					
					// Retry while the device reports it is busy (error 9)
					for (int i = 0; i < 10; i++) {
						try {
							bcVendorInit(settings);
							break;
						} catch (LineaProException e) {
							if (e.getErrorCode() != 9 || i == 9) {
								throw e;
							}
						}

						try {
							Thread.sleep(300);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}					
				}
			};
			
		} else {
			return null;
		}
	}

	public void bcSetBeep(int power, int[] pattern) throws IOException, LineaProException {
		
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		
		o.write(power / 2);

		for (int node : pattern) {
			o.write(node >> 8);
			o.write(node);
		}
		
		transmit(CMD_BAR_SET_BEEP, o.toByteArray());
	}
	
	public void bcStopBeep() throws IOException, LineaProException {
		// Power 0 with a single zero frequency and duration pair.
		bcSetBeep(0, new int[] { 0, 0 });
	}
	
	public byte[] bcRead() throws IOException, LineaProException {
		return transmit(CMD_BAR_DIRECT_READ);
	}
	
	/**
	 * Sends the data in chunks of at most 2048 bytes; the device replies with the number of bytes
	 * it took as two big-endian bytes, and the offset advances by that. For 3000 bytes where all
	 * are taken, chunks of 2048 and 952 go out. Empty data still sends one empty chunk, and a
	 * reply of 0 resends the same chunk.
	 */
	public void bcWrite(byte[] data) throws IOException, LineaProException {

		int offset = 0;
		
		do {
			byte[] tmp = new byte[Math.min(data.length - offset, PACKET_DATA_SIZE)];
			System.arraycopy(data, offset, tmp, 0, tmp.length);
			
			byte[] result = transmit(CMD_BAR_DIRECT_WRITE, tmp);
			int length = ((result[0] & 0xFF) << 8) | (result[1] & 0xFF);

			offset += length;
			
		} while (offset < data.length);
	}
	
	public void bcSetKeepAlive(boolean on) throws IOException, LineaProException {
		transmit(CMD_BAR_HOLD_ON, new byte[] { (byte) 0x00, (byte) (on ? 1 : 0) });
	}

	public void bcVendorInit(byte[] settings) throws IOException, LineaProException {
		transmit(CMD_BAR_CUSTOM_INIT, settings);
	}
	
	public void bcStartUpdateMode(byte[] array) throws IOException, LineaProException {
		transmit(CMD_BAR_START_FW_DWN, array);
	}
	
	public void bcRestoreDefaultMode() throws IOException, LineaProException {
		transmit(CMD_BAR_DEFAULT);
	}
	
	public void setLED(boolean red, boolean green, boolean blue) throws IOException, LineaProException {
		byte[] array = new byte[4];
		
		// The first three bytes stay zero and the colour bits go in the last: red 0x02, green
		// 0x01, blue 0x04, so red plus blue gives 0x06.
		array[3] += red ? (byte) 0x02 : (byte) 0x00;
		array[3] += green ? (byte) 0x01 : (byte) 0x00;
		array[3] += blue ? (byte) 0x04 : (byte) 0x00;
		
		transmit(CMD_LED, array);
	}
	
	public void startVibrator(int duration) throws IOException, LineaProException {

		// Two big-endian bytes, so only the low 16 bits of the duration are sent.
		byte[] array = new byte[] { 
				(byte) ((duration >> 8) & 0xFF), 
				(byte) ((duration >> 0) & 0xFF) 
				};
		
		transmit(CMD_VIBRATOR, array);
	}
	
	public void enableExternalSpeaker(boolean enable) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { (byte) 0x00, (byte) 0x05, (byte) (enable ? 1 : 0) });
	}

	public boolean isExternalSpeakerEnabled() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_SETTINGS, new byte[] { (byte) 0x01, (byte) 0x05 });
		
		return (data[0] == 0) ? false : true;
	}
	
	public void enableExternalSpeakerButton(boolean enable) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { (byte) 0x00, (byte) 0x06, (byte) (enable ? 1 : 0) });
	}

	public boolean isExternalSpeakerButtonEnabled() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_SETTINGS, new byte[] { (byte) 0x01, (byte) 0x06 });
		
		return (data[0] == 0) ? false : true;
	}	
	
	public void enableMaxCurrent(boolean enable) throws IOException, LineaProException {
		transmit(CMD_SETTINGS, new byte[] { (byte) 0x00, (byte) 0x07, (byte) (enable ? 1 : 0) });
	}

	public boolean isMaxCurrentEnabled() throws IOException, LineaProException {
		
		byte[] data = transmit(CMD_SETTINGS, new byte[] { (byte) 0x01, (byte) 0x07 });
		
		return (data[0] == 0) ? false : true;
	}		
	
	public static class BatteryInfo {

		public class Fuelgauge {
			
			private int mTemperature;
			private int mVoltage;
			
			private int mNominalAvailableCapacity;
			private int mFullAvailableCapacity;
			private int mRemainingCapacity;
			private int mFullChargeCapacity;
			private int mAverageCurrent;
			private int mStandbyCurrent;
			private int mMaxLoadCurrent;
			private int mAveragePower;
			private int mStateOfCharge;
			private int mInternalTemperature;
			private int mStateOfHealth;
			
			/**
			 * Fields are little-endian byte pairs, unlike the big-endian fields of BatteryInfo.
			 * The four current and power fields keep the sign of their high byte, so bytes 0x18
			 * 0xFC give -1000; the rest are unsigned.
			 */
			private Fuelgauge(byte[] data) {
				mTemperature = ((data[1] & 0xFF) << 8) | (data[0] & 0xFF); 
	            mVoltage = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
	            mNominalAvailableCapacity = ((data[5] & 0xFF) << 8) | (data[4] & 0xFF); 
	            mFullAvailableCapacity = ((data[7] & 0xFF) << 8) | (data[6] & 0xFF); 
	            mRemainingCapacity = ((data[9] & 0xFF) << 8) | (data[8] & 0xFF); 
	            mFullChargeCapacity = ((data[11] & 0xFF) << 8) | (data[10] & 0xFF); 
	            mAverageCurrent = (data[13] << 8) | (data[12] & 0xFF); 
	            mStandbyCurrent = (data[15] << 8) | (data[14] & 0xFF); 
	            mMaxLoadCurrent = (data[17] << 8) | (data[16] & 0xFF); 
	            mAveragePower = (data[19] << 8) | (data[18] & 0xFF);
	            mStateOfCharge = ((data[21] & 0xFF) << 8) | (data[20] & 0xFF);
	            mInternalTemperature = ((data[23] & 0xFF) << 8) | (data[22] & 0xFF);
	            mStateOfHealth = (data[24] & 0xFF);
			}
			
			public float getTemperature() {
				// Stored in tenths: a raw value of 2981 gives 298.1.
				return mTemperature / 10.0f;
			}
			
			public int getVoltage() {
				return mVoltage;
			}
			
			public int getNominalAvailableCapacity() {
				return mNominalAvailableCapacity;
			}
			
			public int getFullAvailableCapacity() {
				return mFullAvailableCapacity;
			}
			
			public int getRemainingCapacity() {
				return mRemainingCapacity;
			}
			
			public int getFullChargeCapacity() {
				return mFullChargeCapacity;
			}
			
			public int getAverageCurrent() {
				return mAverageCurrent;
			}
			
			public int getStandbyCurrent() {
				return mStandbyCurrent;
			}
			
			public int getMaxLoadCurrent() {
				return mMaxLoadCurrent;
			}
			
			public int getAveragePower() {
				return mAveragePower;
			}
			
			public int getStateOfCharge() {
				return mStateOfCharge;
			}
			
			public float getInternalTemperature() {
				return mInternalTemperature / 10.0f;
			}
			
			public int getStateOfHealth() {
				return mStateOfHealth;
			}
		}
		
		private byte[] mData;
		private int mVoltage;
		private int mCapacity;
		private int mHealthLevel;
		private int mInitialCapacity;
		private boolean mChangingState;
		private Fuelgauge mFuelgauge;
		
		/**
		 * Each field is parsed only when enough bytes are present, otherwise it stays 0, false or
		 * null; these fields are big-endian. getData returns this same array.
		 */
		private BatteryInfo(byte[] data) {
			
			mData = data;
			
			if (data.length > 1) {
				mVoltage = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
			}
			
			if (data.length > 2) {
				mCapacity = (data[2] & 0xFF);
			}
			
			if (data.length > 3) {
				mHealthLevel = (data[3] & 0xFF);
			}
			
			if (data.length > 5) {
				mInitialCapacity = ((data[4] & 0xFF) << 8) | (data[5] & 0xFF);
			}
			
			if (data.length > 6) {
				mChangingState = (data[6] == 0) ? false : true; 
			}
			
            // Needs at least 34 bytes: the fuel gauge block is bytes 8 to 33, so byte 7 is never
            // read.
            if (data.length > 33) {
    			byte[] tmp = new byte[26];
    			System.arraycopy(data, 8, tmp, 0, tmp.length);
    			
    			mFuelgauge = new Fuelgauge(tmp);
            }
		}
		
		public static BatteryInfo create(byte[] data) {
			return new BatteryInfo(data);
		}
		
		public byte[] getData() {
			return mData;
		}
		
		public int getVoltage() {
			return mVoltage;
		}
		
		public int getCapacity() {
			return mCapacity;
		}
		
		public int getHealthLevel() {
			return mHealthLevel;
		}
		
		public int getInitialCapacity() {
			return mInitialCapacity;
		}
		
		public boolean isCharging() {
			return mChangingState;
		}
		
		public Fuelgauge getFuelgauge() {
			return mFuelgauge;
		}
	}
	
	/**
	 * Repeats the request every 100 ms for as long as the device answers with error code 9, with
	 * no limit on retries; other error codes and IOExceptions such as a reply timeout are passed
	 * on.
	 */
	public BatteryInfo getBatteryInfo() throws IOException, LineaProException {
		
		while (true) {

			try {
				byte[] data = transmit(CMD_BATTERY_INFO);
				return BatteryInfo.create(data);
			} catch (LineaProException e) {
				if (e.getErrorCode() != 9) {
					throw e;
				}
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
	}

    /**
     * Both module values send the same command with the data unchanged; any other value throws
     * before anything is sent.
     */
    public byte[] rfidTransmit(int module, byte[] data) throws IOException, LineaProException {
    	
    	switch (module) {
		case RFID_MODULE_MURATA:
	    	return transmit(CMD_RFID, data);
	    	
		case RFID_MODULE_CLRC663:
	    	return transmit(CMD_RFID, data);
	    	
		default:
			throw new IllegalArgumentException("The parameter 'module' is invalid");
		}
    }
    
	private InputStream rfidGetInputStream(int module) throws IOException, LineaProException {
		
		// Reads from the shared RFID byte queue, so every stream made here competes for the same
		// bytes.
		InputStream inputStream = new InputStream() {
			
			private boolean mActive = true;
			
			@Override
			public synchronized int available() throws IOException {
				
				if (!mActive) {
					throw new IOException("Stream is closed");
				}
				
				// Rethrowing the stored error makes a receiver failure or close() visible to
				// readers.
				if (mLastError != null) {
					throw mLastError;
				}
				
				synchronized (mRfidInputBuffer) {
					return mRfidInputBuffer.size();
				}
			}
			
			@Override
			public void close() throws IOException {
				mActive = false;
			}
			
			@Override
			public synchronized int read() throws IOException {
				
				byte[] b = new byte[1];
				
				// Loops until the multi-byte read returns at least one byte.
				while (read(b) == 0) {
					// Wait for available data
				}
				
				return b[0] & 0xFF;
			}
			
			@Override
			public synchronized int read(byte[] b, int off, int len) throws IOException {
				
				// Waits in 10 ms steps; since available() throws once the stream is closed or an
				// error is stored, a blocked read ends with an exception instead of waiting
				// forever.
				while (available() == 0) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				
				int length = 0;
				
				synchronized (mRfidInputBuffer) {
					
					length = Math.min(len, mRfidInputBuffer.size());
					
					for (int i = 0; i < length; i++) {
						b[off + i] = mRfidInputBuffer.remove(0);
					}
				}
				
				return length;
			}
			
			@Override
			public int read(byte[] b) throws IOException {
				return read(b, 0, b.length);
			}
		};
		
		return inputStream;
	}
	
	private OutputStream rfidGetOutputStream(final int module) throws IOException, LineaProException {
		
		// Each write sends one complete RFID command and waits for its reply, so write boundaries
		// are command boundaries; the closed flag is checked only in flush.
		OutputStream outputStream = new OutputStream() {
			
			private boolean mActive = true;

			@Override
			public void close() throws IOException {
				mActive = false;
			}
			
			@Override
			public void flush() throws IOException {
				
				if (!mActive) {
					throw new IOException("Stream is closed");
				}
				
				if (mLastError != null) {
					throw mLastError;
				}
			}
			
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				
				byte[] data = new byte[len];
				System.arraycopy(b, off, data, 0, len);
				
				write(data);
			}
			
			@Override
			public void write(byte[] b) throws IOException {
				// The reply bytes go into the same queue the RFID input stream reads, so a write
				// followed by a read returns the reply.
				byte[] data = rfidTransmit(module, b);
				
				synchronized (mRfidInputBuffer) {
					for (int i = 0; i < data.length; i++) {
						mRfidInputBuffer.add(data[i]);
					}
				}
			}
			
			@Override
			public void write(int b) throws IOException {
				
				// A single-byte write is sent as a one-byte command of its own.
				byte[] data = new byte[] { (byte) b };
				
				write(data);
			}
		};
		
		return outputStream;
	}
    
    /**
     * Each call builds a new stream pair, and all of them share the one RFID byte queue.
     */
    public RC663 rfidGetModule() throws IOException {
    	
    	return new RC663(rfidGetInputStream(RFID_MODULE_CLRC663), 
    			rfidGetOutputStream(RFID_MODULE_CLRC663));
    }
    
    public void fwStart() throws IOException, LineaProException {
    	transmit(CMD_FW_UPDATE_START);
    	
    	try {
			// The device is given 1.5 s after the start command before the next one is sent.
			Thread.sleep(1500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    
    public void fwErase() throws IOException, LineaProException {
    	transmit(CMD_FW_UPDATE_ERASE);
    }
    
    /**
     * The address goes first as four big-endian bytes, so data longer than 2044 bytes makes
     * writePacket reject the packet.
     */
    public void fwWrite(int address, byte[] data) throws IOException, LineaProException {
    	
    	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    	buffer.write(address >> 24);
    	buffer.write(address >> 16);
    	buffer.write(address >> 8);
    	buffer.write(address);
    	buffer.write(data);
    	
    	transmit(CMD_FW_UPDATE_WRITE, buffer.toByteArray());
    }
    
    public void fwStop() throws IOException, LineaProException {
    	transmit(CMD_FW_UPDATE_STOP);
    }
    
    // Performs a full firmware update.
    public void fwUpdate(byte[] data) throws IOException, LineaProException {
    	
    	int length = data.length;
    	
    	// Holding the instance lock keeps other threads' transmit calls from interleaving with the
    	// update; if a step throws, fwStop is not sent.
    	synchronized (this) {
    		
    		fwStart();
        	fwErase();
        	
        	// Write data to device
        	int offset = 0;
        	// Four bytes of each packet are taken by the address; 5000 bytes go out as 2044, 2044
        	// and 912 at offsets 0, 2044 and 4088.
        	final int PACKET_SIZE = PACKET_DATA_SIZE - 4;
        	
        	while (offset < length) {
        	
        		int tmplen = Math.min(PACKET_SIZE, length - offset);
        		
        		byte[] tmp = new byte[tmplen];
        		System.arraycopy(data, offset, tmp, 0, tmplen);
        			
        		fwWrite(offset, tmp);
        		offset += tmplen;
        	}
        	
        	fwStop();
		}
    }
}
