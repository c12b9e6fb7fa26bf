/*
 * Decodes raw touch records of four bytes each into immutable events, and derives the action and a
 * capped elapsed time from the stored values.
 */
package com.mirivo.universalreader;

public final class TouchEvent {

	public static final int ACTION_DOWN = 0;

	public static final int ACTION_UP = 1;

	private int mX, mY, mPressure, mElapse;

	/**
	 * Each record holds x, y, pressure and an elapse byte scaled by 4; e.g. bytes 0A 14 1E 32 give
	 * x=10, y=20, pressure=30 and elapse=200.
	 */
	public static TouchEvent[] obtainArray(byte[] data) {
		if (data == null) {
			throw new NullPointerException("The data is null");
		}

		if (data.length % 4 != 0) {
			throw new IllegalArgumentException("The data.length % 4 is not a 0");
		}

		TouchEvent[] events = new TouchEvent[data.length / 4];
		for (int i = 0; i < events.length; i++) {
			events[i] = new TouchEvent(data[i * 4] & 0xFF,
					data[i * 4 + 1] & 0xFF,
					(data[i * 4 + 2] & 0xFF),
					(data[i * 4 + 3] & 0xFF) * 4);
		}

		return events;
	}

	public TouchEvent(int x, int y, int pressure, int elapse) {
		this.mX = x;
		this.mY = y;
		this.mPressure = pressure;
		this.mElapse = elapse;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getPressure() {
		return mPressure;
	}

	public int getElapse() {
		// Stored values above 1000, i.e. raw elapse bytes 251 to 255, are reported as -1.
		return mElapse > 1000 ? -1 : mElapse;
	}

	public int getAction() {
		// A Y of 255 marks a release; any lower Y is a press.
		return mY < 255 ? ACTION_DOWN : ACTION_UP;
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer();

		sb.append("Action=" + getAction());
		sb.append(",X=" + getX());
		sb.append(",Y=" + getY());
		sb.append(",Pressure=" + getPressure());
		sb.append(",Elapse=" + getElapse());

		return sb.toString();
	}
}
