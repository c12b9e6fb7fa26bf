/*
 * Checks value classes against values worked out independently. A TR-31 key block from TR31.create
 * is taken apart with JCE triple-DES and a local CMAC, and the key and MAC are recovered.
 * Answer-to-reset, response APDU, touch event parsing, reader exception messages and the build
 * version string are checked too. The private helpers cmac, dbl, cat and hex supply the crypto and
 * byte handling.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

import com.mirivo.crypto.TR31;
import com.mirivo.smartcard.AnswerToReset;
import com.mirivo.smartcard.ResponseAPDU;
import com.mirivo.universalreader.TouchEvent;
import com.mirivo.universalreader.UniversalReaderException;

public class DataClassesTest {

	/**
	 * This is the 16-byte block protection key, used as two-key TDES. Both block keys are derived
	 * from it.
	 */
	private static final byte[] BPK = hex("89E88CF7931444F334BD7547FC3F380C");
	private static final byte[] KEY = hex("F039121BEC83D26B169BDCD5B22AAF8F");

	@Test
	public void tr31KeyBlockDecryptsToTheKeyUnderItsMac() throws Exception {
		byte[] block = TR31.create(BPK, "P0", "T", "E", "00", "N", KEY);
		// The length 0080 counts 16 header characters, 48 hex characters of encrypted field and 16
		// hex characters of MAC.
		assertEquals("B0080P0TE00N0000", new String(block, 0, 16));
		// The 48 hex characters decode to 24 bytes: a 2-byte key-length prefix, the 16 key bytes
		// and 6 padding bytes.
		byte[] field = hex(new String(block, 16, 48));
		// The 8-byte MAC also serves as the CBC IV for decrypting the field.
		byte[] mac = hex(new String(block, 64, 16));

		// Version B: KBEK and KBAK are CMACs of the derivation data under the BPK (ANSI X9.143).
		byte[] kbek = cat(cmac(BPK, hex("0100000000000080")), cmac(BPK, hex("0200000000000080")));
		// The derivation data for the MAC key differs only in the usage bytes, 0001 instead of
		// 0000. Counters 01 and 02 each yield 8 bytes, which are concatenated into a 16-byte key.
		byte[] kbak = cat(cmac(BPK, hex("0100010000000080")), cmac(BPK, hex("0200010000000080")));
		Cipher des = Cipher.getInstance("DESede/CBC/NoPadding");
		// The 16-byte key is extended to 24 bytes by repeating its first 8 bytes (K1 K2 K1), as
		// DESede requires.
		des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cat(kbek, Arrays.copyOf(kbek, 8)), "DESede"),
				new IvParameterSpec(mac));
		byte[] plain = des.doFinal(field);
		// The prefix 0x0080 is 128, the key length in bits.
		assertArrayEquals(new byte[] { 0x00, (byte) 0x80 }, Arrays.copyOf(plain, 2));
		assertArrayEquals(KEY, Arrays.copyOfRange(plain, 2, 18));
		// The MAC covers the 16 header bytes plus the 24 plaintext bytes. That makes 40 bytes, a
		// whole number of 8-byte blocks, as the local cmac needs.
		assertArrayEquals(mac, cmac(kbak, cat(Arrays.copyOf(block, 16), plain)));

		byte[] withKsn = TR31.create(BPK, "B1", "T", "X", "00", "N", KEY, hex("FFFF9876543210E00001"));
		// With one optional block, the header grows to 40 characters: the count is 01, then block
		// id 20 and length 18 hex (24 characters, covering id, length and the 20 KSN digits).
		// Total length: 40 + 48 + 16 = 104.
		assertEquals("B0104B1TX00N01002018FFFF9876543210E00001", new String(withKsn, 0, 40));

		// In this case the first byte goes from 1 to 3 while the other two bytes pass through.
		assertArrayEquals(new byte[] { 3, 1, 7 }, TR31.deriveKey(new byte[] { 1, 1, 7 }, new byte[] { 2 }));
	}

	@Test
	public void smartcardAndReaderData() {
		// The first byte selects the protocol, and the remaining bytes become the data.
		AnswerToReset atr = new AnswerToReset(new byte[] { 1, 0x3B, 0x02 });
		assertEquals(AnswerToReset.PROTOCOL_T1, atr.getProtocol());
		assertArrayEquals(new byte[] { 0x3B, 0x02 }, atr.getData());
		// The last two bytes form the status word 0x6A82, and the bytes before them are the data.
		// A single byte is too short and is rejected.
		ResponseAPDU apdu = new ResponseAPDU(new byte[] { 0x01, 0x6A, (byte) 0x82 });
		assertEquals(0x6A82, apdu.getSW());
		assertArrayEquals(new byte[] { 0x01 }, apdu.getData());
		try {
			new ResponseAPDU(new byte[] { (byte) 0x90 });
			fail();
		} catch (IllegalArgumentException expected) {
		}

		// Eight bytes yield two events and three bytes are rejected, so input is parsed in whole
		// groups.
		TouchEvent[] events = TouchEvent.obtainArray(new byte[] { 10, 20, 30, 25, 10, (byte) 255, 0, (byte) 255 });
		assertEquals(TouchEvent.ACTION_DOWN, events[0].getAction());
		assertEquals(100, events[0].getElapse());
		assertEquals(TouchEvent.ACTION_UP, events[1].getAction());
		assertEquals(-1, events[1].getElapse());
		try {
			TouchEvent.obtainArray(new byte[3]);
			fail();
		} catch (IllegalArgumentException expected) {
		}

		assertEquals("Mifare CRC error", new UniversalReaderException(-5).getMessage());
		assertEquals(-5, new UniversalReaderException(-5).getErrorCode());
		// An unknown code falls back to a generic message that includes the number.
		assertEquals("Unspecify error code 77", new UniversalReaderException(77).getMessage());
		assertTrue(BuildInfo.VERSION.matches("\\d+\\.\\d+\\.\\d+"));
	}

	/** CMAC (NIST SP 800-38B) with two-key TDES. */
	private static byte[] cmac(byte[] key, byte[] message) throws Exception {
		// This handles only messages whose length is a nonzero multiple of 8, which is every input
		// in this test: K1 is XORed into the final block. An empty message returns eight zero
		// bytes.
		Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
		des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(cat(key, Arrays.copyOf(key, 8)), "DESede"));
		// K1 is the encryption of the zero block, doubled in GF(2^64).
		byte[] k1 = dbl(des.doFinal(new byte[8]));
		byte[] state = new byte[8];
		for (int offset = 0; offset < message.length; offset += 8) {
			for (int i = 0; i < 8; i++) {
				state[i] ^= message[offset + i] ^ (offset + 8 == message.length ? k1[i] : 0);
			}
			state = des.doFinal(state);
		}
		return state;
	}

	private static byte[] dbl(byte[] b) {
		byte[] r = new byte[8];
		for (int i = 0; i < 8; i++) {
			// Each byte shifts left and takes the top bit of the next byte, so the 64-bit value
			// shifts as a whole.
			r[i] = (byte) ((b[i] << 1) | (i < 7 ? (b[i + 1] & 0xFF) >> 7 : 0));
		}
		// When a set top bit falls off, the result is reduced with 0x1B, the constant for 64-bit
		// blocks.
		r[7] ^= (b[0] & 0x80) != 0 ? 0x1B : 0;
		return r;
	}

	private static byte[] cat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static byte[] hex(String s) {
		// Two hex digits make one byte. An odd trailing character is ignored.
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		}
		return b;
	}
}
