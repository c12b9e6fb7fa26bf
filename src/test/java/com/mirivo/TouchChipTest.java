/*
 * Checks TouchChip against an in-process FingerprintModule, where the module keeps the placed
 * finger and the enrolled slots. The tests cover enrolment and identification, chunked image reads
 * in ANSI and ISO form, template export, import and matching, and the codes carried by
 * TouchChipException. JUnit builds a new instance for each test method, so each test starts with
 * an empty module.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.mirivo.biometric.AnsiIso;
import com.mirivo.biometric.TouchChip;
import com.mirivo.biometric.TouchChipException;

import standin.device.FingerprintModule;

public class TouchChipTest {

	private final FingerprintModule module = new FingerprintModule();
	/**
	 * transmit is the only override, so every command TouchChip builds goes to the module at once
	 * and the module's reply comes back.
	 */
	private final TouchChip touchChip = new TouchChip() {
		@Override
		protected byte[] transmit(byte[] data) throws IOException {
			return module.transmit(data);
		}
	};

	@Test
	public void enrolCheckListDeleteAndWipe() throws Exception {
		module.placeFinger("right thumb");
		// Slots are handed out in order, 1 then 2. checkIdentity matches the finger placed last,
		// the left thumb, so it reports slot 2 and the name enrolled with it.
		assertEquals(1, touchChip.enrolIdentity("Operator 1"));
		module.placeFinger("left thumb");
		assertEquals(2, touchChip.enrolIdentity("Operator 2"));
		TouchChip.Identity identity = touchChip.checkIdentity();
		assertEquals(2, identity.getSlot());
		assertEquals("Operator 2", identity.getIdentityAsString());
		assertArrayEquals(new int[] { 1, 2 }, touchChip.listSlots());
		// Deleting slot 1 leaves only slot 2, and the library information reports one slot.
		touchChip.deleteIdentity(1);
		assertArrayEquals(new int[] { 2 }, touchChip.listSlots());
		assertTrue(touchChip.getLibraryInformation().contains("1 slots"));
		touchChip.wipeIdentity();
		// Once wiped, listSlots throws code -5 rather than returning an empty array.
		try {
			touchChip.listSlots();
			fail();
		} catch (TouchChipException e) {
			assertEquals(-5, e.getErrorCode());
		}
	}

	@Test
	public void imageComesInChunksAsAnsiOrIso() throws Exception {
		module.placeFinger("right thumb");
		AtomicInteger chunks = new AtomicInteger();
		// The callback runs once for each chunk, and the counter records how many calls were made.
		AnsiIso ansi = touchChip.getIdentity(TouchChip.IMAGE_SIZE_SMALL, TouchChip.IMAGE_FORMAT_ANSI,
				TouchChip.IMAGE_COMPRESSION_NONE, (total, current, data) -> chunks.incrementAndGet());
		// Four reads of 2044 bytes give 8176, which is short of 10050, so five are needed (5 ×
		// 2044 = 10220).
		assertEquals(1 + 5, chunks.get()); // 10050 bytes in 2044-byte reads
		assertEquals(FingerprintModule.WIDTH, ansi.getHorizontalLineLength());
		assertEquals(FingerprintModule.WIDTH * FingerprintModule.HEIGHT, ansi.getImageData().length);
		// A null callback is accepted. The ISO read holds the same pixels as the ANSI read.
		AnsiIso iso = touchChip.getIdentity(TouchChip.IMAGE_SIZE_SMALL, TouchChip.IMAGE_FORMAT_ISO,
				TouchChip.IMAGE_COMPRESSION_NONE, null);
		assertEquals(500, iso.getScanResolutionHorz());
		assertArrayEquals(ansi.getImageData(), iso.getImageData());
	}

	@Test
	public void templatesExportImportAndMatch() throws Exception {
		module.placeFinger("right index");
		// Without a slot, getTemplate captures the placed finger. setTemplate stores it and
		// returns the new slot, and reading that slot gives back identical bytes.
		byte[] template = touchChip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI);
		int slot = touchChip.setTemplate(TouchChip.TEMPLATE_FORMAT_ANSI, template);
		assertArrayEquals(template, touchChip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI, slot));
		module.placeFinger("someone else");
		byte[] other = touchChip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI);
		TouchChip.Template ours = new TouchChip.Template(TouchChip.TEMPLATE_FORMAT_ANSI, template);
		// With two matching templates the call returns the template. One non-matching entry makes
		// it throw -3.
		assertArrayEquals(template, touchChip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI,
				new TouchChip.Template[] { ours, ours }));
		try {
			touchChip.getTemplate(TouchChip.TEMPLATE_FORMAT_ANSI, new TouchChip.Template[] { ours,
					new TouchChip.Template(TouchChip.TEMPLATE_FORMAT_ANSI, other) });
			fail();
		} catch (TouchChipException e) {
			assertEquals(-3, e.getErrorCode());
		}
	}

	@Test
	public void moduleErrorsCarryTheirCode() throws Exception {
		// With no finger placed, checkIdentity fails with -1050, and a slot that was never
		// enrolled fails with -1043.
		try {
			touchChip.checkIdentity();
			fail();
		} catch (TouchChipException e) {
			assertEquals(-1050, e.getErrorCode());
		}
		try {
			touchChip.deleteIdentity(7);
			fail();
		} catch (TouchChipException e) {
			assertEquals(-1043, e.getErrorCode());
		}
	}
}
