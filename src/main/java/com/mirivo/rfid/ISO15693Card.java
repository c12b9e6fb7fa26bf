package com.mirivo.rfid;

import java.io.IOException;

/**
 * ISO 15693 vicinity card. It is ready when it answers Get System Information (addressed by its
 * UID) without the error flag.
 */
public class ISO15693Card extends ContactlessCard {

	public ISO15693Card(RC663 reader) {
		super(reader);
	}

	@Override
	protected boolean initialize() throws IOException {
		byte[] command = new byte[2 + uid.length];
		command[0] = 0x22; // Flags: high data rate, addressed.
		command[1] = 0x2B; // Get System Information.
		System.arraycopy(uid, 0, command, 2, uid.length);

		byte[] response = mReader.transmitCard(channel, command);
		return response.length > 0 && (response[0] & 0x01) == 0;
	}
}
