/*
 * Tests the contactless module taken from a simulated sled, with a card listener feeding a queue.
 * Cards of each supported family are detected and typed. Commands are passed through to a card,
 * followed by resume and disable. A card event arriving in the same chunk as a command reply must
 * still be reported. An unrecognised card is skipped and polling resumes, and reader errors
 * surface as RFIDException codes.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.linea.LineaPro;
import com.mirivo.rfid.ContactlessCard;
import com.mirivo.rfid.ISO14443Card;
import com.mirivo.rfid.RC663;
import com.mirivo.rfid.RFIDException;

import standin.device.Sled;

public class RC663Test {

	private static final byte[] UID8 = { 1, 2, 3, 4, 5, 6, 7, 8 };

	private Sled sled;
	private LineaPro linea;
	private RC663 rfid;
	/**
	 * The queue is filled from the listener's thread. The test polls it with timeouts so that a
	 * missing card fails instead of hanging.
	 */
	private final BlockingQueue<ContactlessCard> cards = new ArrayBlockingQueue<>(4);

	@Before
	public void open() throws Exception {
		sled = new Sled(false);
		linea = new LineaPro(sled.hostInput(), sled.hostOutput());
		rfid = linea.rfidGetModule();
		rfid.setCardListener(cards::add);
		rfid.enable();
	}

	@After
	public void close() throws Exception {
		linea.close();
	}

	@Test
	public void eachCardFamilyIsDetected() throws Exception {
		// ATQA 0x0344 with SAK 0x20 is typed as an ISO 14443-4 card, and its 5-byte ATS is kept.
		sled.rfid.presentIso14443A(0x0344, 0x20, new byte[] { 4, 5, 6, 7 });
		ISO14443Card card = (ISO14443Card) cards.poll(2, TimeUnit.SECONDS);
		assertEquals(ISO14443Card.TYPE_ISO14443_4, card.type);
		assertEquals(0x0344, card.atqa);
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, card.uid);
		assertEquals(5, card.ats.length);

		sled.rfid.presentIso15693(0x11, UID8);
		ContactlessCard vicinity = cards.poll(2, TimeUnit.SECONDS);
		// The remaining families are typed 8, 11 and 12. For the ISO 15693 card, the DSFID is
		// carried over.
		assertEquals(8, vicinity.type);
		assertEquals(0x11, vicinity.dsfid);

		sled.rfid.presentFeliCa(UID8);
		assertEquals(11, cards.poll(2, TimeUnit.SECONDS).type);
		sled.rfid.presentStSri(UID8);
		ContactlessCard sri = cards.poll(2, TimeUnit.SECONDS);
		assertEquals(12, sri.type);
		assertArrayEquals(UID8, sri.uid);
	}

	@Test
	public void transmitReachesTheCardThenResumeAndDisable() throws Exception {
		// A 7-byte UID with SAK 0x00 is typed as the ultralight card.
		sled.rfid.presentIso14443A(0x0044, 0x00, new byte[] { 4, 5, 6, 7, 8, 9, 10 });
		ContactlessCard card = cards.poll(2, TimeUnit.SECONDS);
		assertEquals(ISO14443Card.TYPE_MIFARE_ULTRALIGHT, card.type);
		// 0xA2 writes four bytes to page 4. 0x30 then reads 16 bytes from page 4 onward, so the
		// first byte is the written 'a'.
		rfid.transmitCard(card.channel, new byte[] { (byte) 0xA2, 4, 'a', 'b', 'c', 'd' });
		byte[] page = rfid.transmitCard(card.channel, new byte[] { 0x30, 4 });
		assertEquals(16, page.length);
		assertEquals('a', page[0]);
		rfid.resume();
		assertEquals(1, sled.rfid.resumes);
		rfid.disable();
		assertFalse(sled.rfid.enabled);
	}

	@Test
	public void cardEventInTheSameChunkAsAReplyIsReported() throws Exception {
		java.io.PipedOutputStream device = new java.io.PipedOutputStream();
		java.io.PipedInputStream in = new java.io.PipedInputStream(device);
		// The reader answers the command, and the card it then detects comes in the same chunk.
		byte[] replyAndEvent = { 0, 0, 0, 0, (byte) 0x80, 1, 0, 7, 0x00, 0x44, 0x00, 4, 5, 6, 7 };
		RC663 reader = new RC663(in, new java.io.OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) throws java.io.IOException {
				// Each multi-byte write is answered with the same canned chunk.
				device.write(replyAndEvent);
			}
		});
		reader.setCardListener(cards::add);
		reader.resume();
		ContactlessCard card = cards.poll(2, TimeUnit.SECONDS);
		assertEquals(ISO14443Card.TYPE_MIFARE_ULTRALIGHT, card.type);
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, card.uid);
	}

	@Test
	public void unknownCardIsNotReportedAndResumed() throws Exception {
		// SAK 0x11 matches no known card, so nothing is reported and the module resumes polling
		// once.
		sled.rfid.presentIso14443A(0x0044, 0x11, new byte[] { 4, 5, 6, 7 });
		assertNull(cards.poll(500, TimeUnit.MILLISECONDS));
		assertEquals(1, sled.rfid.resumes);
	}

	@Test
	public void readerErrorsThrowTheirCode() throws Exception {
		try {
			// With no card presented the call throws code 1. After disable the same call throws
			// code 2.
			rfid.transmitCard(RC663.CHANNEL_ISO1443A, new byte[] { 0x30, 0 });
			fail();
		} catch (RFIDException e) {
			assertEquals(1, e.getErrorCode());
		}
		rfid.disable();
		try {
			rfid.transmitCard(RC663.CHANNEL_ISO1443A, new byte[] { 0x30, 0 });
			fail();
		} catch (RFIDException e) {
			assertEquals(2, e.getErrorCode());
		}
	}
}
