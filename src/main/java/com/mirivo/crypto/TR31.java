/*
 * Builds a version "B" key block that wraps a 16-byte secret key under a block protection key
 * using triple DES. create writes the ASCII header and an optional KSN block. It then appends a
 * cleartext key field, derives an encryption key and a MAC key from bpk with CMAC, MACs the header
 * plus that field, and CBC-encrypts the field with the MAC as IV. Finally it overwrites the tail
 * with the hex of the ciphertext and the MAC. The mem helpers work on arrays by offset, and create
 * zeroes the derived keys after use.
 */
package com.mirivo.crypto;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TR31 {
	/**
	 * Uppercase hex digits used to ASCII-encode the KSN, the ciphertext and the MAC.
	 */
	private static final char[] HEX = {
		'0', 
		'1',
		'2',
		'3',
		'4',
		'5',
		'6',
		'7',
		'8',
		'9',
		'A',
		'B',
		'C',
		'D',
		'E',
		'F'
	};

	private static void memclr(byte[] b, int off, int len) {
		while (len-- > 0) {
			b[off++] = 0;
		}
	}
	
	/**
	 * Shifts len bytes at off left by one bit as one big-endian number, and the first byte's top
	 * bit is dropped; for example 0x01 0x80 becomes 0x03 0x00.
	 */
	private static void memshl1(byte[] b, int off, int len) {
		if (len > 0) {
			b[off++] <<= 1;
			while (--len > 0) {
				// Adding works like OR here because the previous byte was already shifted and its
				// low bit is 0.
				b[off - 1] += (b[off] & 0xFF) >> 7;
				b[off++] <<= 1;
			}
		}
	}
	
	private static void memxor(byte[] dst, int doff, byte[] xor, int xoff, int len) {
		while (len-- > 0) {
			dst[doff++] ^= xor[xoff++];
		}
	}
		
	private static void memcpy(byte[] dst, int doff, byte[] src, int soff, int len) {
		System.arraycopy(src, soff, dst, doff, len);
	}
	
	/**
	 * Encrypts len bytes in ECB, so len must be a multiple of 8; in and out may be the same array,
	 * as every caller here passes. A key array shorter than 24 bytes is treated as a 16-byte key
	 * at koff and expanded to K1|K2|K1. Otherwise 24 bytes from koff are used. Exceptions are
	 * printed and not rethrown.
	 */
	private static void encrypt3DES(byte[] out, int ooff, byte[] in, int ioff, int len, byte[] key, int koff)	{
		byte[] key2 = new byte[24];
		if (key.length < 24) {
			memcpy(key2, 0, key, koff, 16);
			memcpy(key2, 16, key, koff, 8);
		}
		else {
			memcpy(key2, 0, key, koff, 24);
		}

		try	{
			SecretKey key3 = new SecretKeySpec(key2, "DESede");
			Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
			des.init(Cipher.ENCRYPT_MODE, key3);
			des.doFinal(in, ioff, len, out, ooff);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}
		finally {
			// The expanded key copy is zeroed whether or not encryption succeeded.
			memclr(key2, 0, key2.length);			
		}
	}
		
	/**
	 * Returns the two CMAC subkeys for a 64-bit block as one 16-byte array. Bytes 0-7 hold K1: the
	 * zero block encrypted under bpk, shifted left one bit, with 0x1B XORed into its last byte
	 * when the shifted-out bit was set. Bytes 8-15 hold K2, made from K1 the same way.
	 */
	private static byte[] deriveCMACSubkey(byte[] bpk) {
		byte[] k = new byte[16];
		// k starts as all zeros, so encrypting its first 8 bytes in place yields the encryption of
		// the zero block.
		encrypt3DES(k, 0, k, 0, 8, bpk, 0);
		// The top bit is tested before shifting because the shift discards it.
		if ((k[0] & 0x80) != 0) {
			memshl1(k, 0, 8);
			k[7] ^= 0x1B;
		}
		else {
			memshl1(k, 0, 8);
		}
		// K1 is copied into the second half first, so K2 is derived from K1 rather than from the
		// encrypted zero block.
		memcpy(k, 8, k, 0, 8);
		if ((k[8] & 0x80) != 0) {
			memshl1(k, 8, 8);
			k[15] ^= 0x1B;
		}
		else {
			memshl1(k, 8, 8);
		}
		
		return k;
	}
	
	private static byte[] deriveKeyBlockEncryptionKey(byte[] bpk) {
		// K1|K2 = CMAC-3DES(bpk, {<01>|<00>|<00>|<00>|<00>|<00>|<00>|<80>|<02>|<00>|<00>|<00>|<00>|<00>|<00>|<80>})
		byte[] m = deriveCMACSubkey(bpk);
		// Each half of the result is a one-block CMAC of an 8-byte message. Because that block is
		// full, the CMAC is just the encryption of K1 XOR message. Copying K1 into both halves
		// lets the message bytes be XORed in place.
		memcpy(m, 8, m, 0, 8);
		m[0] ^= 1; m[7] ^= (byte) 0x80;
		// Bytes 0-7 become the first half of the 16-byte key and bytes 8-15 the second half, each
		// encrypted in place under bpk.
		encrypt3DES(m, 0, m, 0, 8, bpk, 0);
		m[8] ^= 2; m[15] ^= (byte) 0x80;
		encrypt3DES(m, 8, m, 8, 8, bpk, 0);

		return m;
	}
	
	private static byte[] deriveKeyBlockMACKey(byte[] bpk) {
		// K1|K2 = CMAC-3DES(bpk, {<01>|<00>|<01>|<00>|<00>|<00>|<00>|<80>|<02>|<00>|<01>|<00>|<00>|<00>|<00>|<80>})
		byte[] m = deriveCMACSubkey(bpk);
		memcpy(m, 8, m, 0, 8);
		// The messages differ from the encryption-key derivation only in their third byte, so the
		// two derived keys differ.
		m[0] ^= 1; m[2] ^= 1; m[7] ^= (byte) 0x80;
		encrypt3DES(m, 0, m, 0, 8, bpk, 0);
		m[8] ^= 2; m[10] ^= 1; m[15] ^= (byte) 0x80;
		encrypt3DES(m, 8, m, 8, 8, bpk, 0);

		return m;		
	}
	
	/**
	 * CBC-MACs len bytes with triple DES, XORing K1 (the first 8 bytes of the subkey array) into
	 * the last block before it is encrypted. With create's 40- or 64-byte input every block is
	 * full.
	 */
	private static byte[] calculateMAC(byte[] mackey, byte[] data, int offset, int len) {
		byte[] k = deriveCMACSubkey(mackey);
		byte[] b = new byte[8];
		while (len > 0) {
			if (len > 8) {
				memxor(b, 0, data, offset, Math.min(len, 8));
			}
			else {
				memxor(b, 0, data, offset, Math.min(len, 8));
				memxor(b, 0, k, 0, 8);
			}
			offset += 8;
			len -= 8;			
			// Each pass encrypts the chain value in place, so b carries the previous result into
			// the next XOR.
			encrypt3DES(b, 0, b, 0, 8, mackey, 0);
		}
		return b;
	}
	
	/**
	 * CBC-encrypts len bytes (a multiple of 8) from in into out, using icv as IV. Each output
	 * block is built by copying the previous ciphertext block, or the IV for the first block. The
	 * plaintext is then XORed in and the block is encrypted in place.
	 */
	private static void encryptData(byte[] icv, byte[] out, int ooff, byte[] in, int ioff, int len, byte[] enckey, int eoff) {
		for (int i = 0; i < len; i += 8) {
			if (i > 0) {
				memcpy(out, ooff + i, out, ooff + i - 8, 8);
				memxor(out, ooff + i, in, ioff + i, 8);
			}
			else {
				memcpy(out, ooff + i, icv, 0, 8);
				memxor(out, ooff + i, in, ioff + i, 8); 
			}
			encrypt3DES(out, ooff + i, out, ooff + i, 8, enckey, eoff);
		}		
	}
	
	/**
	 * Needs a 16-byte secretkey and, when given, a 10-byte ksn. The block is fixed at 80 or 104
	 * bytes, which fits exactly a 16-byte header (40 with the KSN block), 48 hex characters of
	 * encrypted key field and 16 of MAC.
	 */
	public static byte[] create(byte[] bpk, String versionId, String algorithm, String mode, String version, String exportability, byte[] secretkey, byte[] ksn) {
		byte[] block;
		if (ksn != null) {
			block = new byte[104];
		}
		else {
			block = new byte[80];
		}
		
		int i = 0, k = 0;
		
		// Version ID
		block[i++] = (byte) 'B';
		
		// Length of the block
		block[i++] = (byte) ('0' + ((block.length / 1000) % 10));
		// The length is written as four decimal ASCII digits, so 80 gives "0080" and 104 gives
		// "0104".
		block[i++] = (byte) ('0' + ((block.length / 100) % 10));
		block[i++] = (byte) ('0' + ((block.length / 10) % 10));
		block[i++] = (byte) ('0' + ((block.length / 1) % 10));
		
		// Key usage
		block[i++] = (byte) versionId.charAt(0);
		block[i++] = (byte) versionId.charAt(1);
		
		// Algorithm
		block[i++] = (byte) algorithm.charAt(0);
		
		// Mode of use
		block[i++] = (byte) mode.charAt(0);
		
		// Version
		block[i++] = (byte) version.charAt(0);
		block[i++] = (byte) version.charAt(1);
		
		// Exportability
		block[i++] = (byte) exportability.charAt(0);
		
		// Optional blocks
		if (ksn != null) {
			// With a KSN these literal characters are written, followed by the KSN as hex, two
			// characters per byte; 10 bytes give 20 characters.
			block[i++] = (byte) '0';
			block[i++] = (byte) '1';
			block[i++] = (byte) '0';
			block[i++] = (byte) '0';
			block[i++] = (byte) '2';
			block[i++] = (byte) '0';
			block[i++] = (byte) '1';
			block[i++] = (byte) '8';
			
			for (byte b : ksn) {
				block[i++] = (byte) HEX[(b & 0xFF) >> 4];
				block[i++] = (byte) HEX[(b & 0x0F) >> 0];
			}
		}
		else {
			// Without a KSN the four characters are all '0', which leaves a 16-byte header.
			block[i++] = (byte) '0';
			block[i++] = (byte) '0';
			block[i++] = (byte) '0';
			block[i++] = (byte) '0';
		}
		
		// The key field: 2-byte length, key and padding
		block[i++] = 0x00;
		block[i++] = (byte) 0x80;
		for (byte b : secretkey) {
			block[i++] = b;
		}
		{
			// Generate 6 bytes for padding
			for (int p = 0; p < 6; p++) {
				// Each padding byte lies in 1 to 255, because Math.random() * 255 + 1 lies in [1,
				// 256) before the cast.
				block[i++] = (byte) (Math.random() * 255 + 1);
			}
		}
		// Get encryption key
		byte[] enckey = deriveKeyBlockEncryptionKey(bpk);
		
		// Get MAC key
		byte[] mackey = deriveKeyBlockMACKey(bpk);
		
		// Calculate the MAC
		byte[] mac = calculateMAC(mackey, block, 0, i);
		
		// Encrypt data (key field)
		encryptData(mac, block, block.length - 24, block, i - 24, 24, enckey, 0);

		// Clear encryption and mac key from memory
		memclr(enckey, 0, enckey.length);
		memclr(mackey, 0, mackey.length);

		// Append encrypted key and MAC to the block
		k = i - 24;
		// The ciphertext sits in the last 24 bytes of block. Expanding it to 48 hex characters
		// from i - 24 overwrites that copy only behind the read position. For example, without a
		// KSN, step n = 20 writes indexes 56 and 57 while reading index 76, after 56 and 57 were
		// already read.
		for (int n = 0; n < 24; n++) {
			block[k++] = (byte) HEX[(block[block.length - 24 + n] & 0xFF) >> 4];
			block[k++] = (byte) HEX[(block[block.length - 24 + n] & 0xFF) & 0x0F];
		}

		// The MAC, which also served as IV, follows as 16 hex characters and fills the block
		// exactly.
		for (byte b : mac) {
			block[k++] = (byte) HEX[(b & 0xFF) >> 4];
			block[k++] = (byte) HEX[(b & 0x0F) >> 0];
		}
		return block;		
	}

	/**
	 * Same as the full overload with no KSN, giving an 80-byte block.
	 */
	public static byte[] create(byte[] bpk, String versionId, String algorithm, String mode, String version, String exportability, byte[] secretkey) {
		return create(bpk, versionId, algorithm, mode, version, exportability, secretkey, null);
	}
		
	/**
	 * Returns a copy of masterKey with key XORed into its leading bytes. key must not be longer
	 * than masterKey, and any bytes past key's length are copied unchanged.
	 */
	public static byte[] deriveKey(byte[] masterKey, byte[] key) {
		byte[] dest = new byte[masterKey.length];
		memcpy(dest, 0, masterKey, 0, masterKey.length);
		memxor(dest, 0, key, 0, key.length);
		return dest;
	}
}
