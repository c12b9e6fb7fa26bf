/*
 * Drives a reader over a pair of byte streams using framed packets. Each packet is a 4-byte header
 * (channel, command or status, big-endian data length) followed by its data. onDataReceived
 * appends incoming bytes to a shared buffer. A complete packet whose first byte has the event bit
 * set is treated as a card detection and handed to a worker thread. Other packets are taken by
 * readPacket as the reply to the command that the synchronized transmit methods have just written.
 */
package com.mirivo.rfid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RC663 extends RFID {
	public interface CardListener {
		void onCardDetect(ContactlessCard card);
	}

	public static final int CHANNEL_MAIN = 0;
	public static final int CHANNEL_ISO1443A = 1;
	public static final int CHANNEL_ISO1443B = 2;
	public static final int CHANNEL_ISO15693 = 3;
	public static final int CHANNEL_FELICA = 4;
	public static final int CHANNEL_STSRI = 5;

	private static final int IO_TIMEOUT = 1000;
	private static final int EVENT_BIT = 0x80;
	private static final int PACKET_HEADER_SIZE = 4;
	private static final int PACKET_DATA_MAX_SIZE = 0x100;

	private static final int RC663_MAIN_INIT = 0x10;
	private static final int RC663_COMMAND_CLOSE = 0x01;
	private static final int RC663_COMMAND_TRANSCEIVE = 0x02;
	private static final int RC663_COMMAND_RESUME = 0x03;
	/**
	 * Holds received bytes not yet consumed, packed from index 0; it is also the lock shared by
	 * the receive callback and readPacket.
	 */
	private byte[] mPacketBuffer;
	/**
	 * Count of valid bytes at the front of mPacketBuffer.
	 */
	private int mPacketLength;
	private CardListener mCardListener;
	/**
	 * Card mask; enable sends only its low 16 bits.
	 */
	private int mSupportedCards;

	public RC663(InputStream in, OutputStream out, int supportedCards) {
		super(in, out);

		mSupportedCards = supportedCards;
		// Room for one header plus the largest data length, i.e. 4 + 256 = 260 bytes.
		mPacketBuffer = new byte[PACKET_HEADER_SIZE + PACKET_DATA_MAX_SIZE];
	}

	public RC663(InputStream in, OutputStream out) {
		// All bits set, so enable sends FF FF as the mask.
		this(in, out, 0xFFFFFFFF);
	}

	/**
	 * Returns the total size of the first packet only once it is fully buffered, else 0; e.g.
	 * length bytes 00 05 with 9 bytes buffered give 9, but with 8 buffered give 0.
	 */
	private int getPacketLength() {
		int result = 0;

		if (mPacketLength >= PACKET_HEADER_SIZE) {
			int length = ((mPacketBuffer[2] & 0xFF) << 8)
					| (mPacketBuffer[3] & 0xFF);

			result = PACKET_HEADER_SIZE + length;

			if (mPacketLength < result) {
				result = 0;
			}
		}

		return result;
	}

	/**
	 * Copies the first packet's data and, with consume, shifts the remaining bytes down to index
	 * 0; returns null when no full packet is buffered, since the data length is then -4.
	 */
	private byte[] getPacketData(boolean consume) {
		byte[] result = null;
		int packetLength = getPacketLength();
		int dataLength = packetLength - PACKET_HEADER_SIZE;

		if (dataLength >= 0) {
			result = new byte[dataLength];

			System.arraycopy(mPacketBuffer, PACKET_HEADER_SIZE, result, 0,
					result.length);

			if (consume) {
				mPacketLength -= packetLength;
				System.arraycopy(mPacketBuffer, packetLength, mPacketBuffer, 0,
						mPacketLength);
			}
		}

		return result;
	}

	/**
	 * Only the packet at the front is examined, so it is checked again after each consume; byte 1
	 * of an event packet is the channel.
	 */
	private void processCardEvent() {
		final int packLen = getPacketLength();

		if (packLen > 0 && (mPacketBuffer[0] & EVENT_BIT) != 0) {
			final int channel = mPacketBuffer[1] & 0xFF;
			final byte[] data = getPacketData(true);

			// The card is set up on its own thread, so its exchanges, including resume waiting in
			// readPacket, do not run inside the receive callback that holds the buffer lock.
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					ContactlessCard card = initCard(channel, data);
					if (card != null) {
						raiseOnCardDetected(card);
					} else {
						try {
							resume();
						} catch (IOException ex) {
						}
					}
				}
			});
			worker.start();
		}
	}

	@Override
	protected void onDataReceived(byte[] data, int count) {
		synchronized (mPacketBuffer) {
			// Bytes beyond the free space are dropped; e.g. with 250 bytes buffered, only 10 bytes
			// of a chunk are kept.
			int ncount = Math.min(count, mPacketBuffer.length - mPacketLength);
			System.arraycopy(data, 0, mPacketBuffer, mPacketLength, ncount);
			mPacketLength += ncount;
			processCardEvent();
		}
	}

	private void raiseOnCardDetected(ContactlessCard card) {
		CardListener l = mCardListener;
		if (l != null) {
			l.onCardDetect(card);
		}
	}

	private byte[] readPacket() throws IOException {
		// Polls every 10 ms for up to IO_TIMEOUT ms; the loop also ends once the base class
		// reports an error, which is then thrown.
		long timeout = System.currentTimeMillis() + IO_TIMEOUT;

		while (getLastError() == null) {
			synchronized (mPacketBuffer) {
				if (getPacketLength() > 0) {
					// The status byte is sign-extended and negated. 0 means success; any other
					// value is thrown as RFIDException, but only after the packet is consumed.
					int error = -mPacketBuffer[1];
					byte[] response = getPacketData(true);
					// A card event that came in the same chunk is now at the front.
					processCardEvent();

					if (error != 0) {
						throw new RFIDException(error);
					}

					return response;
				}
			}

			if (timeout < System.currentTimeMillis()) {
				throw new IOException("Read packet timeout");
			}

			try {
				Thread.sleep(10);
			} catch (InterruptedException ex) {
			}
		}

		throw new IOException(getLastError());
	}

	/**
	 * Synchronized on the instance so each command gets its reply before another command is
	 * written.
	 */
	private synchronized byte[] transmit(byte[] data) throws IOException {
		writeBlock(data, 0, data.length);
		return readPacket();
	}

	private synchronized byte[] transmit(int channel, int command,
			byte[] cmdData) throws IOException, RFIDException {
		// Header: channel, command, then the data length big-endian; e.g. 4 data bytes give 00 04.
		byte[] data = new byte[PACKET_HEADER_SIZE + cmdData.length];
		data[0] = (byte) channel;
		data[1] = (byte) command;
		data[2] = (byte) (cmdData.length >> 8);
		data[3] = (byte) cmdData.length;

		System.arraycopy(cmdData, 0, data, PACKET_HEADER_SIZE, cmdData.length);

		return transmit(data);
	}

	private byte[] transmit(int channel, int command) throws IOException,
			RFIDException {
		byte[] data = new byte[] {};
		return transmit(channel, command, data);
	}

	public byte[] transmitCard(int channel, byte[] data) throws IOException,
			RFIDException {
		byte[] result = transmit(channel, RC663_COMMAND_TRANSCEIVE, data);

		// FeliCa replies shorter than 9 bytes are rejected; longer ones lose their first byte.
		if (channel == CHANNEL_FELICA) {
			if (result.length < 9) {
				throw new RFIDException(-6);
			}

			// Strip the leading byte.
			byte[] receiveData = new byte[result.length - 1];
			System.arraycopy(result, 1, receiveData, 0, receiveData.length);

			result = receiveData;
		}

		return result;
	}

	public byte[] transmitCard(int channel, byte[] data, int count)
			throws IOException, RFIDException {
		// Sends only the first count bytes of data.
		byte[] ndata = new byte[count];
		System.arraycopy(data, 0, ndata, 0, count);

		return transmitCard(channel, ndata);
	}

	/**
	 * Builds a card from an event's data according to its channel and returns it only if
	 * initialize reports true. An IOException or an unhandled channel yields null, and the worker
	 * then sends resume.
	 */
	private ContactlessCard initCard(int channel, byte[] data) {
		ContactlessCard card = null;
		boolean alive = false;

		try {
			if (channel == CHANNEL_ISO1443A) {
				card = new ISO14443Card(this);
				card.channel = channel;
				// Layout: bytes 0-1 are ATQA big-endian, byte 2 is SAK, and the rest is the UID;
				// e.g. 7 data bytes give a 4-byte UID.
				card.atqa = (short) (((data[0] & 0xFF) << 8) | (data[1] & 0xFF));
				card.sak = (short) (data[2] & 0xFF);

				int uidLen = data.length - 3;
				card.uid = new byte[uidLen];
				System.arraycopy(data, 3, card.uid, 0, uidLen);
				alive = card.initialize();
			} else if (channel == CHANNEL_ISO1443B) {
				// ISO 14443B cards are not handled.
			} else if (channel == CHANNEL_ISO15693) {
				card = new ISO15693Card(this);
				card.channel = channel;
				card.type = 8;
				// Byte 1 is DSFID and the UID starts at byte 2; byte 0 is skipped.
				card.dsfid = data[1];
				int uidLen = data.length - 2;
				card.uid = new byte[uidLen];
				System.arraycopy(data, 2, card.uid, 0, uidLen);
				alive = card.initialize();
			} else if (channel == CHANNEL_FELICA) {
				card = new FeliCaCard(this);
				card.channel = channel;
				card.type = 11;
				int uidLen = 8;
				card.uid = new byte[uidLen];
				// A fixed 8-byte UID taken from offset 2.
				System.arraycopy(data, 2, card.uid, 0, uidLen);
				alive = card.initialize();
			} else if (channel == CHANNEL_STSRI) {
				card = new STSRICard(this);
				card.channel = channel;
				card.type = 12;
				int uidLen = 8;
				card.uid = new byte[uidLen];
				// A fixed 8-byte UID taken from the start of the data.
				System.arraycopy(data, 0, card.uid, 0, uidLen);
				alive = card.initialize();
			}
		} catch (IOException e) {
		}
		return alive ? card : null;
	}

	public void setCardListener(CardListener l) {
		mCardListener = l;
	}

	public void enable() throws RFIDException, IOException {
		// Bytes 0-1 carry the low 16 bits of the card mask big-endian, byte 2 is 0 and byte 3 is
		// 200.
		byte[] mainOptions = new byte[4];
		mainOptions[0] = (byte) (mSupportedCards >> 8);
		mainOptions[1] = (byte) (mSupportedCards);
		mainOptions[2] = (byte) 0x00;
		mainOptions[3] = (byte) 200;

		transmit(CHANNEL_MAIN, RC663_MAIN_INIT, mainOptions);
	}

	public void disable() throws RFIDException, IOException {
		transmit(CHANNEL_MAIN, RC663_COMMAND_CLOSE);
	}

	public void resume() throws RFIDException, IOException {
		transmit(CHANNEL_MAIN, RC663_COMMAND_RESUME);
	}
}
