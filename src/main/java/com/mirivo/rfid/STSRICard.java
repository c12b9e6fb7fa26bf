package com.mirivo.rfid;

import java.io.IOException;
import java.util.Arrays;

/**
 * ST SRI card. It is ready when Get_UID answers with the UID of its detection event.
 */
public class STSRICard extends ContactlessCard {

	public STSRICard(RC663 reader) {
		super(reader);
	}

	@Override
	protected boolean initialize() throws IOException {
		return Arrays.equals(mReader.transmitCard(channel, new byte[] { 0x0B }), uid);
	}
}
