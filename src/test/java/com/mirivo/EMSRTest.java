/*
 * Exercises EMSR against a CardReader simulator connected through host streams. Covers device
 * information, key loading, key information, AES-encrypted card data decrypted with JCE, self-test
 * results, status codes raised as EMSRException, concurrent commands and a malformed reply. Each
 * test gets a fresh simulator in @Before and closes the EMSR in @After.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.emsr.EMSR;
import com.mirivo.emsr.EMSRException;

import standin.device.CardReader;

public class EMSRTest {

	private static final String TRACK2 = "4111111111111111=25121010000000000";

	private CardReader reader;
	private EMSR emsr;

	@Before
	public void open() throws Exception {
		reader = new CardReader();
		emsr = new EMSR(reader.hostInput(), reader.hostOutput());
	}

	@After
	public void close() {
		emsr.close();
	}

	@Test
	public void informationKeysAndEncryptedCardData() throws Exception {
		EMSR.EMSRInformation info = emsr.getInformation();
		assertEquals("EMSR", info.name);
		assertEquals("1.5", info.version);
		// The serial comes back as hex byte pairs, each followed by a space.
		assertEquals("12 34 56 78 ", info.serial);

		byte[] key = new byte[32];
		Arrays.fill(key, (byte) 0x5A);
		// Byte 0 is 0x29, byte 1 is the key slot, and bytes 2 to 33 are the 32 key bytes.
		byte[] load = new byte[34];
		load[0] = 0x29;
		load[1] = EMSR.KEY_AES_DATA_ENCRYPTION;
		System.arraycopy(key, 0, load, 2, 32);
		emsr.loadKey(load);
		EMSR.EMSRKeyInformation keyInfo = emsr.getKeyInformation(EMSR.KEY_AES_DATA_ENCRYPTION);
		assertFalse(keyInfo.tampered);
		// The first load of this slot reports version 1.
		assertEquals(1, keyInfo.version);

		emsr.setEncryptionType(EMSR.ENCRYPTION_TYPE_AES256);
		reader.swipe(null, TRACK2, null);
		byte[] data = emsr.readCardData(EMSR.MODE_READ_TRACK1 | EMSR.MODE_READ_TRACK2);
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		// ECB with no padding needs data in whole 16-byte blocks. The first plaintext byte is 2,
		// and the second gives the length of the track 2 text that follows.
		byte[] plain = cipher.doFinal(data);
		assertEquals(2, plain[0]);
		assertEquals(TRACK2, new String(plain, 2, plain[1]));
	}

	@Test
	public void enableFromAnotherThreadDuringCommands() throws Exception {
		AtomicReference<Exception> failure = new AtomicReference<>();
		Thread other = new Thread(() -> {
			try {
				for (int i = 0; i < 100; i++) {
					emsr.enable();
				}
			} catch (Exception e) {
				failure.set(e);
			}
		});
		other.start();
		for (int i = 0; i < 50; i++) {
			assertEquals("EMSR", emsr.getInformation().name);
		}
		other.join();
		assertNull(failure.get());
	}

	@Test
	public void testReportsTracksAndTheReaderError() throws Exception {
		reader.swipe("B4111111111111111^CARDHOLDER", TRACK2, null);
		// The result is 3 with both tracks swiped and 0xFE once the simulated head is broken.
		assertEquals(3, emsr.test(2000));
		reader.breakHead();
		assertEquals(0xFE, emsr.test(2000));
	}

	@Test
	public void deviceStatusesThrow() throws Exception {
		try {
			// With nothing swiped, the no-data status arrives as an exception within 100 ms.
			emsr.test(100);
			fail();
		} catch (EMSRException e) {
			assertEquals(EMSR.STATUS_EMSR_NO_DATA, e.getStatusCode());
		}
		try {
			emsr.setEncryptionType(EMSR.ENCRYPTION_TYPE_IDTECH);
			fail();
		} catch (EMSRException e) {
			assertEquals(EMSR.STATUS_EMSR_NO_PERMISSION, e.getStatusCode());
		}
	}

	@Test
	public void replyOfTheWrongLengthOrNoneFails() throws Exception {
		emsr.close();
		CardReader liar = new CardReader() {
			@Override
			protected void serve(java.io.DataInputStream in) throws java.io.IOException {
				in.readFully(new byte[6]);
				// The header promises two data bytes but only one arrives. EMSR waits for the rest
				// and fails with a timeout instead of returning a short reply.
				send(new byte[] { 0x51, 0, 0, 2, 9 }); // says 2 bytes, sends 1
			}
		};
		emsr = new EMSR(liar.hostInput(), liar.hostOutput());
		try {
			emsr.enable();
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Timeout", e.getMessage());
		}
	}
}
