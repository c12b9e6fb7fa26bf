package com.mirivo.emsr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * EMSR class enables high level access to encrypted magnetic stripe reader.
 */
public class EMSR {

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_INVALID_COMMAND = 0x01;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_NO_PERMISSION = 0x02;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_CARD_ERROR = 0x03;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_SYNTAX_ERROR = 0x04;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_NO_RESPONSE = 0x05;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_NO_DATA = 0x06;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_BAD_ARRAY = 0x10;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_NO_BARCODE_READ = 0x11;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_BARCODE_MISHMASH = 0x12;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_BARCODE_NO_READER = 0x13;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_INVALID_LENGTH = 0x14;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_INVALID_SIGNATURE = 0x16;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_HARD = 0x17;

	/**
	 * List of product specific EMSR status codes, returned by EMSRException.
	 */
	public static final int STATUS_EMSR_TAMPERED = 0x15;

	/**
	 * The error codes in the range of "0x00-0xFF" are reserved to EMSR status codes
	 */
	private static final int STATUS_EMSR_OFFSET = 0x00;

	/**
	 * Mode used in getData command to store raw data from tracks in a single response packet.
	 */
	public static final int MODE_READ_RAW = 0x40;

	/**
	 * Mode used in getData command to read prefixes of track's data
	 */
	public static final int MODE_READ_PREFIX = 0x80;

	/**
	 * Mode used in getData command - reading the first track.
	 */
	public static final int MODE_READ_TRACK1 = 0x01;

	/**
	 * Mode used in getData command - reading the second track.
	 */
	public static final int MODE_READ_TRACK2 = 0x02;

	/**
	 * Mode used in getData command - reading the third track.
	 */
	public static final int MODE_READ_TRACK3 = 0x04;

	/**
	 * Mode used in getData command - reading JIS-II from the first track.
	 */
	public static final int MODE_READ_JIS = 0x20;

	/**
	 * Sign used to load a TMK key (symmetric by AES-128).
	 */
	public static final int KEY_TMK_AES = 0x10;

	/**
	 * Sign used to load a DUKPT master key (terminal-less mode).
	 */
	public static final int KEY_DUKPT_MASTER = 0x20;

	/**
	 * Sign used to load an AES authentication key.
	 */
	public static final int KEY_AES_AUTHENTICATION = 0x00;

	/**
	 * Sign used to load the AES data decryption key.
	 */
	public static final int KEY_AES_DATA_ENCRYPTION = 0x01;

	/**
	 * Sign used to load the AES key encryption key.
	 */
	public static final int KEY_AES_KEK = 0x02;

	/**
	 * Sign used set AID and IPK keys as active keys for encrypting.
	 * The command erases all other keys from a device's non-volatile memory.
	 */
	public static final int KEY_NO_KEY = 0xFF;

	/**
	 * Encryption type AES. Requires an AES encryption key.
	 */
	public static final int ENCRYPTION_TYPE_AES256 = 2;

	/**
	 * Encryption type IDtech. Requires a DUKPT master key.
	 */
	public static final int ENCRYPTION_TYPE_IDTECH = 3;

	/**
	 * Encryption type RSA. Requires additional RSA IPK key.
	 */
	public static final int ENCRYPTION_TYPE_RSA = 5;

	/**
	 * Encryption type RSA (Legacy, Deprecated). Requires an AES authentication
	 * key.
	 */
	public static final int ENCRYPTION_TYPE_OLD_RSA = 0;

	/**
	 * The constant indicates a default timeout of specific commands.
	 */
	private static final int DEFAULT_TIMEOUT = 1000;

	private InputStream mBaseInputStream;

	private OutputStream mBaseOutputStream;

	private IOException mBaseInputStreamException;

	private List<Byte> mDataQueue;

	/**
	 * Constructs a new EMSR instance with specified streams used for
	 * communication with it.
	 * 
	 * @param in
	 * 	The input stream.
	 * @param out
	 * 	The output stream.
	 * @throws IOException
	 * 	Thrown if the streams couldn't be reached.
	 */
	public EMSR(final InputStream in, final OutputStream out) throws IOException {
		// Check for null in
		if (in == null) {
			// Both streams are required, because the receiver thread and write() use them without
			// further null checks.
			throw new NullPointerException("The in is null");
		}
		// Check for null out
		if (out == null) {
			throw new NullPointerException("The out is null");
		}
		// Assign streams
		mBaseInputStream = in;
		mBaseOutputStream = out;
		// Create data queue
		mDataQueue = Collections.synchronizedList(new LinkedList<Byte>());
		// Start data receiver
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// Up to 1024 bytes are moved to the queue per read, with a 10 ms pause between
				// reads.
				byte[] buffer = new byte[1024];
				try {
					// Loop until an exception is recorded. This happens either when close() sets
					// one or when read() fails, including at end of stream.
					while (mBaseInputStreamException == null) {
						int byteRead = read(buffer, 0, buffer.length);
						for (int i = 0; i < byteRead; ++i) {
							mDataQueue.add(buffer[i]);
						}
						try {
							Thread.sleep(10);
						} catch (final InterruptedException e) {
							// Do nothing...
						}
					}
				} catch (final IOException e) {
					// Save IOException object to re-throw it outside
					if (mBaseInputStreamException == null) {
						mBaseInputStreamException = e;
					}
				}
			}
		});
		t.start();
	}

	/**
	 * Close the underlying streams.
	 */
	public synchronized void close() {
		// Set the error before closing the streams, so the receiver loop stops and any caller
		// waiting in readByte gets "The object is closed".
		mBaseInputStreamException = new IOException("The object is closed");
		try {
			if (mBaseInputStream != null) {
				mBaseInputStream.close();
			}
		} catch (final IOException e) {
			// Do nothing
		}

		try {
			if (mBaseOutputStream != null) {
				mBaseOutputStream.close();
			}
		} catch (final IOException e) {
			// Do nothing
		}
	}

	// Enables debug output
	private static boolean sDebug = false;

	/**
	 * Enable or disable print of information messages.
	 * 
	 * @param on
	 *            If set to true information messages will be shown.
	 */
	public static void setDebug(boolean on) {
		// The flag is static, so it turns output on or off for every instance.
		sDebug = on;
	}

	/**
	 * Print debug message to stdout.
	 * 
	 * @param text
	 *            The message.
	 */
	private void debug(String text) {
		if (sDebug) {
			System.out.println(text);
		}
	}

	/**
	 * Print debug message to stdout with dumped buffer.
	 * 
	 * @param text
	 *            The message prefix.
	 * @param buffer
	 *            The buffer to be dumped.
	 * @param offset
	 *            The offset in buffer.
	 * @param count
	 *            The number of elements to be dumped.
	 */
	private void debug(String text, byte[] buffer, int offset, int count) {
		if (sDebug) {
			debug(text + byteArrayToHexString(buffer, offset, count) + "("
					+ count + ")");
		}
	}

	/**
	 * Creates hex string from byte array.
	 * 
	 * @param data
	 *            The byte array.
	 * @param offset
	 *            The starting position.
	 * @param length
	 *            The number of bytes.
	 * @return The string in hex format.
	 */
	private static final String byteArrayToHexString(byte[] data, int offset,
			int length) {
		final char digits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8',
				'9', 'A', 'B', 'C', 'D', 'E', 'F' };
		// Each byte takes three characters, two hex digits and a space, so 0x9C gives "9C ".
		// offset + length must lie within data.
		char[] buffer = new char[length * 3];
		for (int i = 0, x = 0; i < length; ++i) {
			buffer[x++] = digits[(data[offset + i] >> 4) & 0x0f];
			buffer[x++] = digits[(data[offset + i] >> 0) & 0x0f];
			buffer[x++] = ' ';
		}
		return new String(buffer);
	}

	private static final String byteArrayToHexString(byte[] data) {
		return byteArrayToHexString(data, 0, data.length);
	}

	/**
	 * Function used to send synchronously data to output stream.
	 * 
	 * @param b
	 *            The byte array.
	 * @param offset
	 *            The offset.
	 * @param length
	 *            The size of buffer.
	 * @throws IOException
	 *             Thrown if the data couldn't be sent.
	 */
	private synchronized void write(byte[] b, int offset, int length)
			throws IOException {
		// Flush so the command leaves before the caller starts waiting for the reply.
		mBaseOutputStream.write(b, offset, length);
		mBaseOutputStream.flush();
		debug("<EMSR> >> ", b, offset, length);
	}

	/**
	 * Used to receive synchronously data from input stream.
	 * 
	 * @param buffer
	 *            The bytes array.
	 * @param offset
	 *            The offset.
	 * @param length
	 *            The buffer size.
	 * @return The number of bytes read.
	 * @throws IOException
	 *             Thrown if the data couldn't be read.
	 */
	private int read(byte[] buffer, int offset, int length) throws IOException {
		int bytesRead = mBaseInputStream.read(buffer, offset, length);
		if (bytesRead == -1) {
			throw new IOException("The end of the stream is reached");
		}
		if (bytesRead > 0) {
			debug("<EMSR> << ", buffer, offset, bytesRead);
		}
		return bytesRead;
	}

	/**
	 * Function used to read one byte from input stream.
	 * 
	 * @param timeout
	 *            The timeout
	 * @return The data byte.
	 * @throws IOException
	 *             Thrown if the data couldn't be read.
	 */
	private int readByte(int timeout) throws IOException {
		final long endTime = System.currentTimeMillis() + timeout;
		if (mDataQueue == null) {
			throw new IOException("The input stream is null");
		}
		// The stored exception is only checked while the queue is empty, so bytes already queued
		// are still delivered after close or end of stream.
		while (mDataQueue.isEmpty()) {
			if (mBaseInputStreamException != null) {
				throw mBaseInputStreamException;
			}
			// The timeout counts from entry and is checked only between 10 ms sleeps, so the wait
			// can overrun it by about one sleep.
			if (endTime < System.currentTimeMillis()) {
				throw new IOException("Timeout");
			}
			try {
				Thread.sleep(10);
			} catch (final InterruptedException e) {
				// Do nothing...
			}
		}
		// Masking turns the signed byte into 0..255, so 0xFF is returned as 255 and not as -1.
		return mDataQueue.remove(0) & 0xFF;
	}

	/**
	 * Communicate with EMSR reader and send/receive packets in EMSR format.
	 * 
	 * @param input
	 *            The input array with data to be transmitted.
	 * @return The response packet from EMSR reader.
	 * @throws IOException
	 *             Thrown if the communication failed.
	 */
	public synchronized byte[] transmitEMSR(byte[] input) throws IOException {
		// A reply is framed as function byte, status byte, two length bytes, then the payload. The
		// whole frame, header included, is returned, and the status is not checked here.
		write(input, 0, input.length);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(readByte(DEFAULT_TIMEOUT));// Function
		output.write(readByte(DEFAULT_TIMEOUT));// Status
		int tmp;
		output.write(tmp = readByte(DEFAULT_TIMEOUT));// Length
		
		// Length is two bytes, high byte first: 0x01 then 0x2C gives 256 + 44 = 300 payload bytes
		// to read. Each byte gets its own DEFAULT_TIMEOUT, so a long reply can take well beyond
		// one second in total.
		int length = (tmp << 8);
		output.write(tmp = readByte(DEFAULT_TIMEOUT));// Length
		length += tmp;
		
		for (int i = 0; i < length; ++i) {
			output.write(readByte(DEFAULT_TIMEOUT));
		}
		return output.toByteArray();
	}

	/**
	 * Tell reader to operate with the following data. The function translate
	 * EMSR packet, encrypt data and wait for the answer.
	 * 
	 * @param cmd
	 *            The command.
	 * @param data
	 *            The input data.
	 * @return The output data.
	 * @throws EMSRException Thrown when the response contains a status other than success.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	private byte[] transmitEMSR(int cmd, byte[] data) throws EMSRException, IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd); // Function (Command)
		out.write(0); // Status
		// write(int) keeps only the low 8 bits, so this writes the high byte. For 300 bytes the
		// header is 0x01, 0x2C. A payload over 65535 bytes cannot be described.
		out.write(data.length >> 8); // Length
		out.write(data.length); // Length
		out.write(data);
		// Send data to decryptor device and read the response
		byte[] result = transmitEMSR(out.toByteArray());
		
		int status = result[1] & 0xFF;
		if (status != 0) {
			// STATUS_EMSR_OFFSET is 0, so the device status maps directly onto the STATUS_EMSR_*
			// constants.
			throw new EMSRException((status + STATUS_EMSR_OFFSET));
		}
		// The header length must equal the bytes after the 4-byte header. The payload alone is
		// returned to the caller.
		int length = ((result[2] & 0xFF) << 8) + (result[3] & 0xFF);
		if (length != result.length - 4) {
			throw new IOException("Invalid packet content");
		}
		byte[] buffer = new byte[length];
		System.arraycopy(result, 4, buffer, 0, buffer.length);
		return buffer;
	}
	
	/**
	 * @param cmd
	 * 	The command.
	 * @param subCmd
	 *  The sub command.
	 * @param data
	 * 	Additional raw data
	 * @return The output data.
	 * @throws EMSRException Thrown when the response contains a status other than success.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	private byte[] transmitEMSR(int cmd, int subCmd, byte[] data) throws EMSRException, IOException {
		// Create internal buffer
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The sub-command becomes the first payload byte and is counted in the length. For 0x51,
		// 0x01, {0x01} the frame is 51 00 00 02 01 01.
		out.write(subCmd);
		out.write(data);
		// Send buffer to the output
		return transmitEMSR(cmd, out.toByteArray());
	}
	
	/**
	 * @param cmd
	 * 	The command.
	 * @param subCmd
	 *  The sub command.
	 * @return The output data.
	 * @throws EMSRException Thrown when the response contains a status other than success.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	private byte[] transmitEMSR(int cmd, int subCmd) throws EMSRException, IOException {
		// Send buffer to the output
		return transmitEMSR(cmd, subCmd, new byte[0]);
	}

	/**
	 * Enable the Swipers. The Swipers and encrypted session are enabled by default. Example: A.enable();
	 * 
	 * @throws EMSRException
	 * 	Thrown by the device if an error occurs.
	 * @throws IOException
	 * 	Thrown if the communication with the remote device failed.
	 */
	public void enable() throws EMSRException, IOException {
		// Sub-command 0x01 takes 1 to switch the swipers on and 0 to switch them off. test() uses
		// the same frames.
		transmitEMSR(0x51, 0x01, new byte[] { 0x01 });
	}

	/**
	 * Disable the Swipers. The Swipers and encrypted session are enabled by default. Example: A.disable();
	 * 
	 * @throws EMSRException
	 * 	Thrown by the device if an error occurs.
	 * @throws IOException
	 * 	Thrown if the communication with the remote device failed.
	 */
	public void disable() throws EMSRException, IOException {
		transmitEMSR(0x51, 0x01, new byte[] { 0x00 });
	}

	/**
	 * The class is used to hold EMSR information.
	 */
	public static class EMSRInformation {

		/**
		 * The name of device.
		 */
		public final String name;

		/**
		 * The version.
		 */
		public final String version;

		/**
		 * The serial number.
		 */
		public final String serial;

		/**
		 * 
		 * @param name
		 *            The name of device.
		 * @param version
		 *            The version.
		 * @param serial
		 *            The serial number.
		 */
		EMSRInformation(String name, String version, String serial) {
			this.name = name;
			this.version = version;
			this.serial = serial;
		}

		/**
		 * Returns a string representation of the device information.
		 */
		@Override
		public String toString() {
			return "EMSRInformation[name=" + name + ",version=" + version + ",serial=" + serial + "]";
		}
	}

	/**
	 * Get information about the EMSR emulator. Example: EMSRInformation I =
	 * A.getInformation();
	 * 
	 * @return {@link EMSRInformation}
	 * @throws EMSRException Thrown by the device if an error occurs.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	public synchronized EMSRInformation getInformation() throws EMSRException, IOException {
		EMSRInformation result;
		// Get a name and version
		byte[] tmp = transmitEMSR(0x01, 0x01);
		// The reply must hold at least 20 bytes. Bytes 0-15 are the space-padded name, decoded
		// with the platform default charset. A shorter reply throws
		// ArrayIndexOutOfBoundsException.
		String name = new String(tmp, 0, 16).trim();
		// Bytes 18 and 19 form the version as two unsigned numbers, so 1 and 5 give "1.5". Bytes
		// 16 and 17 are not used.
		String version = (tmp[18] & 0xFF) + "." + (tmp[19] & 0xFF);
		// Get a SN
		tmp = transmitEMSR(0x02, 0x0C);
		// The serial is rendered as hex with a space after every byte: {0x12, 0xAB} gives "12 AB
		// ".
		String serial = byteArrayToHexString(tmp);
		result = new EMSRInformation(name, version, serial);
		return result;
	}

	/**
	 * The class is used to hold EMSR key information response.
	 */
	public static class EMSRKeyInformation {

		public final boolean tampered;

		public final int version;

		EMSRKeyInformation(boolean tampered, int version) {
			this.tampered = tampered;
			this.version = version;
		}

		/**
		 * Returns a string representation of the key information.
		 */
		@Override
		public String toString() {
			return "EMSRKeyInformation[tampered=" + tampered + ",version=" + version + "]";
		}
	}

	/**
	 * Get information about the key. Example: EMSRKeyInformation I = A.getKeyInformation(0);
	 * 
	 * @param keyId
	 *            An integer. A key: key number. Example: 0x0 - Authentication, 0x1 - Data Encryption, 0x2
	 *            - KEK key.
	 * @return {@link EMSRKeyInformation}
	 * @throws EMSRException Thrown by the device if an error occurs.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	public synchronized EMSRKeyInformation getKeyInformation(int keyId) throws EMSRException, IOException {
		EMSRKeyInformation result;
		// Get the tamper flag and key version
		byte[] resultEMSR = transmitEMSR(0x51, 0x28, new byte[] { (byte) keyId });

		// Byte 0 is the tamper flag, and any non-zero value counts as tampered. Byte 1 is not
		// read, and the reply needs at least 6 bytes.
		boolean tampered = resultEMSR[0] != 0;
		// Bytes 2..5 are a big-endian version: 00 00 01 02 gives 258. A top byte of 0x80 or more
		// makes the int negative.
		int version = ((resultEMSR[2] << 24) & 0xFF000000) + ((resultEMSR[3] << 16) & 0x00FF0000) + ((resultEMSR[4] << 8) & 0x0000FF00)
				+ (resultEMSR[5] & 0x000000FF);
		result = new EMSRKeyInformation(tampered, version);
		return result;
	}

	/**
	 * Load encryption keys in EMSR device. Keys loading - Loading the key in EMSR device. To load Data
	 * Encryption Key, the user must set the signature KEY_DUKPT_MASTER. OR see setEncryptionType. Example:
	 * A.loadKey(KEY); Where KEY - byte[] format, with padding. Key size - 256 bytes. 0x10 - TMK Type Key
	 * (AES 128, 16 bytes) Or KEY_TMK_AES 0x20 - DUKPT Master Type Key (AES 128, 16 bytes) Or
	 * KEY_DUKPT_MASTER 0x00 - AUTHENTICATION Key (AES 256, 32 bytes) Or KEY_AES_AUTHENTICATION 0x01 - DATA
	 * ENCRYPTION Key (AES 256, 32 bytes) Or KEY_AES_DATA_ENCRYPTION 0x02 - KEK Key (AES 256, 32 bytes) Or
	 * KEY_AES_KEK 0xFF - Reset Key
	 * 
	 * Key Padding: byte array of 256 keys. 0x01 - 17 byte of 128-bit AES TMK key. 0x02 - Bytes at an even
	 * address (0,2,…). A КЕК key is C31C67E262C68377124B57AD52B17DFEE8904C6AC6425D3EBA5870C17C08AA0E, then
	 * the input field in this key will be C10C621C0C683E0852C577B4ADE2B50A88E74402C462DDE3A4A825C37C0A80E0
	 * (17 bytes).
	 * 
	 * @param keyData
	 *            EMSR key data.
	 * @throws EMSRException Thrown by the device if an error occurs.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	public synchronized void loadKey(byte[] keyData) throws EMSRException, IOException {
		// keyData is sent as the whole payload after command 0x51, so its first byte acts as the
		// sub-command. The caller builds the full payload, which must fit in 65535 bytes.
		transmitEMSR(0x51, keyData);
	}

	/**
	 * Set encryption type. Example: A.set_encryption_type(0x00); Where 0x00 – Encrypted Old RSA, 0x03 –
	 * Encrypted IdTech (Sign Load Encryption Key From Terminal Security Key From Terminal), 0x05 – RSA
	 * Encryption (Sign On Use Key Public Public Key Public 2048 rsa), 0x02 – AES Encryption (Sign On Use
	 * Key Public 256 Encoding Aes By Data Encryption Key).
	 * 
	 * @param type
	 *            Encryption type. The valid values are:
	 *            <ul>
	 *            <li>{@link #ENCRYPTION_TYPE_AES256}</li>
	 *            <li>{@link #ENCRYPTION_TYPE_IDTECH}</li>
	 *            <li>{@link #ENCRYPTION_TYPE_RSA}</li>
	 *            <li>{@link #ENCRYPTION_TYPE_OLD_RSA}</li>
	 *            </ul>
	 * @throws EMSRException Thrown by the device if an error occurs.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	public synchronized void setEncryptionType(int type) throws EMSRException, IOException {
		// Only the low 8 bits of type are sent.
		transmitEMSR(0x51, 0x31, new byte[] { (byte) type });
	}

	/**
	 * Start hardware test of third-parties reader connected to EMSR device, and get result of reading . Test
	 * result interpretation in the following way: 0 - No Data, 1 - Track 1, 2 - Track 2, 3 - Track 1,2, 4 -
	 * Track 3, 5 - Track 1,3, 6 - Track 2,3, 7 - Track 1,2,3 0xFE - Card Reader Error 0xFF - Other Error
	 * Example: var res = A.test(5000); Where 5000 – the duration of hardware testing in ms.
	 * 
	 * @param ms
	 * 	The duration of the test in milliseconds.
	 * @return the reading result
	 * @throws EMSRException Thrown by the device if an error occurs.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	public synchronized int test(final int ms) throws EMSRException, IOException {
		byte[] tmp = null;
		// When ms is zero or negative the loop may not run at all, and the call ends with
		// STATUS_EMSR_NO_DATA after enabling and disabling the reader.
		final long endTime = System.currentTimeMillis() + ms;
		// Enable reader
		transmitEMSR(0x51, 0x01, new byte[] { 0x01 });
		while (endTime >= System.currentTimeMillis()) {
			try {
				transmitEMSR(0x51, 0x02);
			} catch (EMSRException e) {
				// Only "no data" means keep polling. Any other status leaves the method at once.
				if (e.getStatusCode() != STATUS_EMSR_NO_DATA) {
					throw e;
				}
				// No data yet, poll again
				continue;
			}
			// transmitEMSR always returns an array, so the loop ends after the first poll that
			// succeeds.
			tmp = transmitEMSR(0x51, 0x04);
			if (tmp != null) {
				break;
			}
		}
		// Disable reader
		transmitEMSR(0x51, 0x01, new byte[] { 0x00 });
		// An empty result or an elapsed duration both report STATUS_EMSR_NO_DATA.
		if (tmp == null || tmp.length == 0) {
			throw new EMSRException(STATUS_EMSR_NO_DATA);
		} else {
			return tmp[0] & 0xFF;
		}
	}

	/**
	 * Reading data from magnetic. Example: readCardData(mode); The constants are boolean. In access OR
	 * parameters values of constants are summed. Example: readCardData(1|2);
	 * 
	 * @param mode
	 *            A function execution mode. In access OR parameters values of mode should be summed:
	 *            <ul>
	 *            <li>Track 1</li>
	 *            <li>Track 2</li>
	 *            <li>Track 3</li>
	 *            <li>Raw data</li>
	 *            <li>Prefix</li>
	 *            <li>JIS</li>
	 *            </ul>
	 * @return A buffer with read card Data.
	 * @throws EMSRException Thrown by the device if an error occurs.
	 * @throws IOException Thrown if the communication with the remote device failed.
	 */
	public synchronized byte[] readCardData(int mode) throws EMSRException, IOException {
		// Mode flags are combined with OR and sent as one byte. MODE_READ_TRACK1 |
		// MODE_READ_TRACK2 is 0x03, and bits above 0xFF are dropped.
		return transmitEMSR(0x51, 0x22, new byte[] { (byte) mode });
	}

}
