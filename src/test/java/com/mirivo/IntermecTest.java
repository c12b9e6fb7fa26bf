/*
 * Tests the barcode engine returned by a simulated sled. Symbology settings build up until
 * saveSymbology sends them as one batch. A firmware update first sends a fixed 768-byte loader and
 * then the file's payload, reporting progress through a callback. Files for another product are
 * refused with an IOException, and files without the expected layout with an
 * IllegalArgumentException.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.barcode.Intermec;
import com.mirivo.linea.LineaPro;

import standin.device.BarcodeEngine;
import standin.device.Sled;

public class IntermecTest {

	private Sled sled;
	private LineaPro linea;
	private Intermec engine;

	@Before
	public void open() throws Exception {
		// A sled created with false reports the engine that this cast expects.
		sled = new Sled(false);
		linea = new LineaPro(sled.hostInput(), sled.hostOutput());
		engine = (Intermec) linea.bcGetEngine();
	}

	@After
	public void close() throws Exception {
		linea.close();
	}

	@Test
	public void symbologiesAreSentAsOneBatch() throws Exception {
		engine.enableCode128(true);
		engine.enableQRCode(false);
		engine.enablePlanet(true);
		engine.saveSymbology();
		// Three enable calls produce three byte triples in call order, and nothing reaches the
		// engine before the save.
		assertArrayEquals(new byte[] { 0x41, 0x43, 0x40, 1, 0x55, 0x40, 0, 0x31, 0x40, 1 }, sled.engine.symbology);
		assertEquals(BarcodeEngine.IDENT, engine.getIdent());
	}

	@Test
	public void firmwareUpdateLoadsTheLoaderAndTheFirmware() throws Exception {
		byte[] firmware = firmware(BarcodeEngine.PRODUCT_ID, 1000);
		List<String> progress = new ArrayList<>();
		engine.updateFirmware(firmware, (message, percent) -> progress.add(message + " " + percent));
		// The loader comes from the library, not from the firmware file.
		assertEquals(768, sled.engine.loader.length);
		byte[] payload = new byte[1000];
		// The payload starts after the 24-byte header.
		System.arraycopy(firmware, 24, payload, 0, payload.length);
		assertArrayEquals(payload, sled.engine.firmware);
		assertEquals("Complete 100", progress.get(progress.size() - 1));
	}

	@Test
	public void firmwareForAnotherProductIsRefused() throws Exception {
		try {
			engine.updateFirmware(firmware(0x12345678, 100), null);
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Device not found", e.getMessage());
		}
		try {
			// Thirty-two zero bytes lack the signature, so the file is rejected before any device
			// is contacted.
			engine.updateFirmware(new byte[32], null);
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("Firmware file wrong", e.getMessage());
		}
	}

	/** A firmware file: signature, two product ids, a 24-byte header, then the payload. */
	private static byte[] firmware(int productId, int size) {
		byte[] f = new byte[24 + size];
		byte[] signature = { 0x33, 0x05, 0x61, 0x39, (byte) 0x98, 0x58 };
		System.arraycopy(signature, 0, f, 0, 6);
		// Byte 7 is set to 2, and bytes 8 to 11 hold the product id in big-endian order.
		f[7] = 2;
		f[8] = (byte) (productId >> 24);
		f[9] = (byte) (productId >> 16);
		f[10] = (byte) (productId >> 8);
		f[11] = (byte) productId;
		for (int i = 24; i < f.length; i++) {
			// Each payload byte is the low 8 bits of its file offset, so shifted or dropped bytes
			// would break the comparison.
			f[i] = (byte) i;
		}
		return f;
	}
}
