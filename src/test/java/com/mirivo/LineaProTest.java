/*
 * Runs LineaPro against a simulated sled connected through host streams. Covers battery and clock
 * queries, beeper, LED and vibrator signals, and settings that must read back as set. Barcode and
 * button events reach listeners, close reports a disconnect, and a multi-packet firmware upload
 * must arrive byte for byte. The tests also cover engine selection from the sled's information,
 * retry of busy replies, error codes raised as LineaProException, and a receive timeout when the
 * device stays silent.
 */
package com.mirivo;

import static org.junit.Assert.*;

import java.util.GregorianCalendar;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.mirivo.barcode.Barcode;
import com.mirivo.barcode.Intermec;
import com.mirivo.barcode.Newland;
import com.mirivo.linea.LineaPro;
import com.mirivo.linea.LineaProException;

import standin.device.Sled;

public class LineaProTest {

	private Sled sled;
	private LineaPro linea;

	@Before
	public void open() {
		// A sled created with false selects the first engine type, and with true the second, as
		// engineFollowsTheSledsInformation checks.
		sled = new Sled(false);
		linea = new LineaPro(sled.hostInput(), sled.hostOutput());
	}

	@After
	public void close() throws Exception {
		linea.close();
	}

	@Test
	public void systemBatteryClockAndSignals() throws Exception {
		assertEquals("LINEA", linea.getInformation().getName());
		assertEquals(90, linea.getBatteryLevel());
		LineaPro.BatteryInfo info = linea.getBatteryInfo();
		assertEquals(3900, info.getVoltage());
		assertTrue(info.isCharging());
		assertEquals(90, info.getFuelgauge().getStateOfCharge());
		sled.batteryVoltage = 3800;
		// The level is derived from the voltage: 3900 reads as 90 and 3800 as 75.
		assertEquals(75, linea.getBatteryLevel());

		linea.setRTC(new GregorianCalendar(2026, 11, 17, 10, 30, 15));
		// The round trip keeps every field down to the second.
		assertEquals(new GregorianCalendar(2026, 11, 17, 10, 30, 15), linea.getRTC());

		linea.beep(100, 2000, 100);
		linea.setLED(true, false, true);
		linea.startVibrator(200);
		assertEquals(1, sled.beeps);
		// The three flags arrive at the sled as the single bitmask 0x06.
		assertEquals(0x06, sled.led);
		assertEquals(1, sled.vibrations);
	}

	@Test
	public void settingsKeepWhatIsSet() throws Exception {
		// The two auto-off modes keep separate values, so setting one must not overwrite the
		// other.
		linea.setAutoOffTime(false, 120000);
		linea.setAutoOffTime(true, 30000);
		assertEquals(120000, linea.getAutoOffTime(false));
		assertEquals(30000, linea.getAutoOffTime(true));
		linea.setDeviceMode(2);
		assertEquals(2, linea.getDeviceMode());
		linea.enableScanButton(false);
		assertFalse(linea.isScanButtonEnabled());
		linea.enableScanButton(true);
		assertTrue(linea.isScanButtonEnabled());
		linea.enableBatteryCharge(true);
		assertTrue(linea.isBatteryChargeEnabled());
		linea.enableExternalSpeaker(true);
		linea.enableExternalSpeakerButton(false);
		linea.enableMaxCurrent(true);
		assertTrue(linea.isExternalSpeakerEnabled());
		assertFalse(linea.isExternalSpeakerButtonEnabled());
		assertTrue(linea.isMaxCurrentEnabled());
		linea.bcSetTimeout(5000);
		linea.bcSetMode(LineaPro.BARCODE_MODE_MULTI_SCAN);
		linea.bcSetKeepAlive(true);
		assertEquals(5000, linea.bcGetTimeout());
		assertEquals(LineaPro.BARCODE_MODE_MULTI_SCAN, linea.bcGetMode());
		// Keep-alive is stored in sled setting 0x18 as the byte 1.
		assertArrayEquals(new byte[] { 1 }, sled.settings.get(0x18));
	}

	@Test
	public void scanAndButtonEventsReachTheListeners() throws Exception {
		BlockingQueue<Object> events = new ArrayBlockingQueue<>(4);
		// Both listeners add to one queue, so events are checked in arrival order.
		linea.setBarcodeListener(events::add);
		linea.setButtonListener((id, pressed) -> events.add(id + (pressed ? " down" : " up")));
		sled.placeBarcode(0x0D, "4006381333931");
		linea.bcStartScan();
		Barcode barcode = (Barcode) events.poll(2, TimeUnit.SECONDS);
		assertEquals("4006381333931", barcode.getDataString());
		assertEquals(0x0D, barcode.getType());
		sled.pressButton(1, true);
		assertEquals("1 down", events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void disconnectIsReported() throws Exception {
		BlockingQueue<String> events = new ArrayBlockingQueue<>(1);
		linea.setConnectionListener(() -> events.add("disconnected"));
		// Closing the link itself raises the disconnect callback.
		linea.close();
		assertEquals("disconnected", events.poll(2, TimeUnit.SECONDS));
	}

	@Test
	public void firmwareUpdateWritesEveryByte() throws Exception {
		byte[] firmware = new byte[5000];
		for (int i = 0; i < firmware.length; i++) {
			// The pattern i*7 makes misordered or repeated bytes visible. 5000 bytes take several
			// packets.
			firmware[i] = (byte) (i * 7);
		}
		linea.fwUpdate(firmware);
		assertArrayEquals(firmware, sled.firmware.toByteArray());
	}

	@Test
	public void engineFollowsTheSledsInformation() throws Exception {
		assertTrue(linea.bcGetEngine() instanceof Intermec);
		// A write larger than one packet must be split, and it must not throw.
		linea.bcWrite(new byte[3000]); // more than one packet holds
		assertNotNull(linea.rfidGetModule());
		Sled newlandSled = new Sled(true);
		LineaPro other = new LineaPro(newlandSled.hostInput(), newlandSled.hostOutput());
		try {
			assertTrue(other.bcGetEngine() instanceof Newland);
		} finally {
			other.close();
		}
	}

	@Test
	public void busyIsRetriedAndOtherErrorsThrown() throws Exception {
		// Two busy replies are retried without the caller seeing them.
		sled.busyFor(2);
		assertEquals(3900, linea.getBatteryInfo().getVoltage());
		Intermec engine = (Intermec) linea.bcGetEngine();
		// Ten busy replies exceed the retries, and the busy error code reaches the caller.
		sled.busyFor(10);
		try {
			engine.getIdent();
			fail();
		} catch (LineaProException e) {
			assertEquals(Sled.ERROR_BUSY, e.getErrorCode());
		}
		try {
			// A pattern without its duration is rejected by the sled with a syntax error.
			linea.beep(100, new int[] { 2000 }); // a pattern without a duration
			fail();
		} catch (LineaProException e) {
			assertEquals(Sled.ERROR_SYNTAX, e.getErrorCode());
		}
	}

	@Test
	public void noReplyTimesOut() throws Exception {
		linea.close();
		// This sled consumes every command and never answers, so the call can only end by timing
		// out.
		Sled silent = new Sled(false) {
			@Override
			protected void serve(java.io.DataInputStream in) throws java.io.IOException {
				while (in.read() >= 0) {
					// Never answers.
				}
			}
		};
		linea = new LineaPro(silent.hostInput(), silent.hostOutput());
		try {
			linea.getBatteryVoltage();
			fail();
		} catch (java.io.IOException e) {
			assertEquals("Receive timeout expired", e.getMessage());
		}
	}
}
