package standin.device;

import java.io.IOException;
import java.util.Arrays;

/**
 * STAND-IN, not the real hardware: the RC663 reader behind the sled. It takes RC663's packets
 * (channel, command, 16-bit length, data) and answers with a status byte (0, or the negated error
 * code) in place of the command. Once enabled it reports a presented card with an event packet
 * (0x80, channel, length, detection data) and answers that card's commands: RATS for an ISO 14443-4
 * card, READ (0x30) and WRITE (0xA2) of the card's pages, Get System Information for ISO 15693,
 * Request Response for FeliCa and Get_UID for ST SRI. A command for a channel with no card times
 * out (error 1).
 */
public class RfidReader {

	public static final int ERROR_TIMEOUT = 1;
	public static final int ERROR_NOT_PERMITTED = 2;
	public static final int ERROR_SYNTAX = 4;

	interface EventSink {
		void send(int event, byte[] data) throws IOException;
	}

	private final EventSink mEvents;
	public boolean enabled;
	public int resumes;
	private int mChannel = -1;
	private byte[] mUid = new byte[0];
	private final byte[] mPages = new byte[64 * 4];

	RfidReader(EventSink events) {
		mEvents = events;
	}

	/** An ISO 14443A card: ATQA, SAK, UID. */
	public void presentIso14443A(int atqa, int sak, byte[] uid) throws IOException {
		byte[] data = new byte[3 + uid.length];
		data[0] = (byte) (atqa >> 8);
		data[1] = (byte) atqa;
		data[2] = (byte) sak;
		System.arraycopy(uid, 0, data, 3, uid.length);
		present(1, uid, data);
	}

	public void presentIso15693(int dsfid, byte[] uid) throws IOException {
		byte[] data = new byte[2 + uid.length];
		data[1] = (byte) dsfid;
		System.arraycopy(uid, 0, data, 2, uid.length);
		present(3, uid, data);
	}

	public void presentFeliCa(byte[] idm) throws IOException {
		byte[] data = new byte[2 + idm.length];
		data[0] = 0x01;
		System.arraycopy(idm, 0, data, 2, idm.length);
		present(4, idm, data);
	}

	public void presentStSri(byte[] uid) throws IOException {
		present(5, uid, uid.clone());
	}

	private synchronized void present(int channel, byte[] uid, byte[] data) throws IOException {
		mChannel = channel;
		mUid = uid.clone();
		if (enabled) {
			mEvents.send(0x1F, StreamDevice.packet(0x80, channel, data));
		}
	}

	synchronized byte[] transmit(byte[] request) {
		int channel = request[0] & 0xFF;
		try {
			if (request.length < 4 || request.length != 4 + (((request[2] & 0xFF) << 8) | (request[3] & 0xFF))) {
				throw new StreamDevice.DeviceError(ERROR_SYNTAX);
			}
			byte[] data = Arrays.copyOfRange(request, 4, request.length);
			return StreamDevice.packet(channel, 0,
					channel == 0 ? main(request[1], data) : card(channel, request[1], data));
		} catch (StreamDevice.DeviceError e) {
			return StreamDevice.packet(channel, -e.code, new byte[0]);
		}
	}

	private byte[] main(int command, byte[] data) throws StreamDevice.DeviceError {
		switch (command) {
		case 0x10:
			if (data.length != 4) {
				throw new StreamDevice.DeviceError(ERROR_SYNTAX);
			}
			enabled = true;
			return new byte[0];
		case 0x01:
			enabled = false;
			mChannel = -1;
			return new byte[0];
		case 0x03:
			resumes++;
			return new byte[0];
		default:
			throw new StreamDevice.DeviceError(ERROR_SYNTAX);
		}
	}

	private byte[] card(int channel, int command, byte[] data) throws StreamDevice.DeviceError {
		if (!enabled) {
			throw new StreamDevice.DeviceError(ERROR_NOT_PERMITTED);
		}
		if (command != 0x02 || channel != mChannel || data.length == 0) {
			throw new StreamDevice.DeviceError(ERROR_TIMEOUT);
		}
		int code = data[0] & 0xFF;
		switch (channel) {
		case 1:
			if (code == 0xE0) {
				return new byte[] { 0x05, 0x78, (byte) 0x80, 0x70, 0x02 };
			}
			if (code == 0x30 && data.length == 2) {
				return Arrays.copyOfRange(mPages, (data[1] & 0x3F) * 4, (data[1] & 0x3F) * 4 + 16);
			}
			if (code == 0xA2 && data.length == 6) {
				System.arraycopy(data, 2, mPages, (data[1] & 0x3F) * 4, 4);
				return new byte[] { 0x0A };
			}
			break;
		case 3:
			if (code == 0x22 && data[1] == 0x2B && Arrays.equals(Arrays.copyOfRange(data, 2, data.length), mUid)) {
				byte[] info = new byte[2 + mUid.length];
				info[1] = 0x0F; // DSFID, AFI, memory size and IC reference follow
				System.arraycopy(mUid, 0, info, 2, mUid.length);
				return info;
			}
			break;
		case 4:
			if (data.length == 2 + mUid.length && data[1] == 0x04
					&& Arrays.equals(Arrays.copyOfRange(data, 2, data.length), mUid)) {
				byte[] reply = new byte[2 + mUid.length + 1];
				reply[0] = (byte) reply.length;
				reply[1] = 0x05;
				System.arraycopy(mUid, 0, reply, 2, mUid.length);
				return reply;
			}
			break;
		case 5:
			if (code == 0x0B) {
				return mUid.clone();
			}
			break;
		default:
			break;
		}
		throw new StreamDevice.DeviceError(ERROR_TIMEOUT);
	}
}
