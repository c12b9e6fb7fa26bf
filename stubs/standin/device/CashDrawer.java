package standin.device;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * STAND-IN, not the real hardware: a plain cash drawer for Drawer. A request is the opcode, a zero
 * byte, a 16-bit length and the data; a reply starts with the opcode with its top bit set. Open (1)
 * with a positive impulse opens the drawer, state (2) answers 1 while it is open, events (3)
 * switches the state-change event (1, 1, length, state) on or off. The run shuts the drawer by
 * hand with shut().
 */
public class CashDrawer extends StreamDevice {

	public volatile boolean open;
	public volatile int lastImpulse;
	private volatile boolean mEvents;

	@Override
	protected void serve(DataInputStream in) throws IOException {
		while (true) {
			int opcode = in.readUnsignedByte();
			in.readUnsignedByte();
			byte[] data = new byte[in.readUnsignedShort()];
			in.readFully(data);
			byte[] reply = new byte[0];
			boolean changed = false;
			if (opcode == 0x01 && data.length == 2) {
				lastImpulse = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
				changed = lastImpulse > 0 && !open;
				open |= lastImpulse > 0;
			} else if (opcode == 0x02) {
				reply = new byte[] { (byte) (open ? 1 : 0) };
			} else if (opcode == 0x03 && data.length == 1) {
				mEvents = data[0] == 1;
			}
			send(packet(0x80 | opcode, 0, reply));
			if (changed) {
				stateChanged();
			}
		}
	}

	public void shut() throws IOException {
		if (open) {
			open = false;
			stateChanged();
		}
	}

	private void stateChanged() throws IOException {
		if (mEvents) {
			send(packet(0x01, 0x01, new byte[] { (byte) (open ? 1 : 0) }));
		}
	}
}
