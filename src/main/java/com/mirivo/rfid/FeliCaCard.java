package com.mirivo.rfid;

import java.io.IOException;
import java.util.Arrays;

/**
 * FeliCa card. It is ready when it answers Request Response, addressed by its IDm (the UID), with
 * the same IDm.
 */
public class FeliCaCard extends ContactlessCard {

	public FeliCaCard(RC663 reader) {
		super(reader);
	}

	@Override
	protected boolean initialize() throws IOException {
		byte[] command = new byte[2 + uid.length];
		command[0] = (byte) command.length;
		command[1] = 0x04; // Request Response.
		System.arraycopy(uid, 0, command, 2, uid.length);

		// The reader strips the leading length byte: response code 0x05, IDm, mode.
		byte[] response = mReader.transmitCard(channel, command);
		return response[0] == 0x05 && Arrays.equals(response, 1, 1 + uid.length, uid, 0, uid.length);
	}
}
