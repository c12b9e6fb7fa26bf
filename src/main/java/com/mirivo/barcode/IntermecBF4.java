package com.mirivo.barcode;

/**
 * PLACEHOLDER: the engine's real loader image cannot be had here. This block of zero bytes only
 * stands in for it, so that Intermec.updateFirmware can run its download handshake; it programs
 * no real engine.
 */
final class IntermecBF4 {

	static final byte[] LOADER = new byte[600];

	private IntermecBF4() {
	}
}
