package com.mirivo.rfid;

import java.io.IOException;

/**
 * ISO 14443 type A card. The type follows the SAK: Mifare Classic 1K, Mifare Classic 4K, Mifare
 * Ultralight, or an ISO 14443-4 card, which is activated with RATS.
 */
public class ISO14443Card extends ContactlessCard {

	public static final int TYPE_MIFARE_CLASSIC_1K = 1;
	public static final int TYPE_MIFARE_CLASSIC_4K = 2;
	public static final int TYPE_MIFARE_ULTRALIGHT = 3;
	public static final int TYPE_ISO14443_4 = 4;

	/**
	 * The ATS of an ISO 14443-4 card, null for the others.
	 */
	public byte[] ats;

	public ISO14443Card(RC663 reader) {
		super(reader);
	}

	@Override
	protected boolean initialize() throws IOException {
		if ((sak & 0x20) != 0) {
			type = TYPE_ISO14443_4;
			// RATS: FSDI 5 (64 bytes), CID 0.
			ats = mReader.transmitCard(channel, new byte[] { (byte) 0xE0, 0x50 });
			return ats.length > 0;
		}
		switch (sak) {
		case 0x08:
			type = TYPE_MIFARE_CLASSIC_1K;
			return true;
		case 0x18:
			type = TYPE_MIFARE_CLASSIC_4K;
			return true;
		case 0x00:
			type = TYPE_MIFARE_ULTRALIGHT;
			return true;
		default:
			return false;
		}
	}
}
