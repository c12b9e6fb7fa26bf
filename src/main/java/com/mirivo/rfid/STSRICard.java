package com.mirivo.rfid;

import java.io.IOException;

/**
 * ST SRI card. It is ready when Get_UID answers with the UID of its detection event.
 */
public class STSRICard extends ContactlessCard {

	public STSRICard(RC663 reader) {
		super(reader);
	}

	@Override
	protected boolean initialize() throws IOException {
		byte[] response = mReader.transmitCard(channel, new byte[] { 0x0B });
		if (response.length != uid.length) {
			return false;
		}
		for (int i = 0; i < uid.length; i++) {
			if (response[i] != uid[i]) {
				return false;
			}
		}
		return true;
	}
}
