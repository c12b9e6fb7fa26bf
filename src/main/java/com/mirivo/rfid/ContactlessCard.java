package com.mirivo.rfid;

import java.io.IOException;

/**
 * A card found by the RC663 reader. The reader sets the channel it was found on and the data
 * of its detection event; initialize does what the card's family needs before it can be used.
 */
public abstract class ContactlessCard {

	public int channel;
	public int type;
	public byte[] uid;
	public short atqa;
	public short sak;
	public byte dsfid;

	protected final RC663 mReader;

	protected ContactlessCard(RC663 reader) {
		mReader = reader;
	}

	/**
	 * Returns whether the card answered and is ready for use.
	 */
	protected abstract boolean initialize() throws IOException;
}
