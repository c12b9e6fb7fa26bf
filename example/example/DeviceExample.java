/*
 * Runs each com.mirivo device class against its standin.device counterpart. The sled comes first,
 * for barcode and RFID, followed by the cash drawer, the card reader and the fingerprint module.
 * Each class is built on the counterpart's host input and output streams, or for TouchChip on a
 * transmit override. Each section closes its device before the next one starts.
 */
package example;

import java.io.IOException;

import com.mirivo.barcode.Intermec;
import com.mirivo.biometric.TouchChip;
import com.mirivo.drawer.Drawer;
import com.mirivo.emsr.EMSR;
import com.mirivo.linea.LineaPro;
import com.mirivo.rfid.RC663;

import standin.device.CardReader;
import standin.device.CashDrawer;
import standin.device.FingerprintModule;
import standin.device.Sled;

/**
 * Opens each device class of com.mirivo on its stand-in device (stubs/) and uses it.
 */
public class DeviceExample {

	public static void main(String[] args) throws Exception {
		Sled sled = new Sled(false);
		LineaPro linea = new LineaPro(sled.hostInput(), sled.hostOutput());
		System.out.println("Sled: " + linea.getInformation().getName() + ", battery " + linea.getBatteryLevel() + "%");
		// The listener is set before scanning starts so that the barcode placed next is printed
		// when it is read.
		linea.setBarcodeListener(barcode -> System.out.println("Barcode: " + barcode.getDataString()));
		sled.placeBarcode(0x0D, "4006381333931");
		linea.bcStartScan();

		// The cast throws ClassCastException if the sled reports an engine that is not an
		// Intermec.
		Intermec engine = (Intermec) linea.bcGetEngine();
		System.out.println("Engine: " + engine.getIdent());

		RC663 rfid = linea.rfidGetModule();
		rfid.setCardListener(card -> System.out.println("Card on channel " + card.channel + ", type " + card.type));
		rfid.enable();
		sled.rfid.presentIso14443A(0x0044, 0x08, new byte[] { 0x04, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66 });
		// Gives the card event time to reach the listener before the reader is disabled.
		Thread.sleep(300);
		rfid.disable();
		linea.close();

		CashDrawer cashDrawer = new CashDrawer();
		Drawer drawer = new Drawer(cashDrawer.hostInput(), cashDrawer.hostOutput());
		drawer.open();
		System.out.println("Drawer open: " + drawer.getState());
		drawer.close();

		CardReader cardReader = new CardReader();
		EMSR emsr = new EMSR(cardReader.hostInput(), cardReader.hostOutput());
		System.out.println("Card reader: " + emsr.getInformation());
		cardReader.swipe(null, "4111111111111111=25121010000000000", null);
		// Skips the first two bytes of the returned data and decodes the next 34, which is the
		// length of the track text swiped above.
		System.out.println("Track 2: " + new String(emsr.readCardData(EMSR.MODE_READ_TRACK2), 2, 34));
		emsr.close();

		final FingerprintModule module = new FingerprintModule();
		// TouchChip does no I/O of its own here; transmit is overridden to hand each command to
		// the module and return its reply.
		TouchChip touchChip = new TouchChip() {
			@Override
			protected byte[] transmit(byte[] data) throws IOException {
				return module.transmit(data);
			}
		};
		module.placeFinger("right thumb");
		System.out.println("Enrolled in slot " + touchChip.enrolIdentity("Operator 1"));
		System.out.println("Check: " + touchChip.checkIdentity());
	}
}
