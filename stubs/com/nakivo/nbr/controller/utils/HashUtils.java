/*
 * Stand-in for the HashUtils of the maker's plugin controller library, which no registry serves:
 * converts certificate fingerprints between their stored text form (upper-case hexadecimal bytes
 * separated by colons, e.g. "0A:1B:...") and their bytes.
 */
package com.nakivo.nbr.controller.utils;

public final class HashUtils {

	private HashUtils() {
	}

	public static String encodeFingerprint(byte[] fingerprint) {
		if (fingerprint == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : fingerprint) {
			if (sb.length() > 0) {
				sb.append(':');
			}
			sb.append(String.format("%02X", b & 0xff));
		}
		return sb.toString();
	}

	/** Reads the hexadecimal digits of a fingerprint; colons, spaces and case do not matter. */
	public static byte[] decodeFingerprint(String fingerprint) {
		if (fingerprint == null) {
			return null;
		}
		String hex = fingerprint.replaceAll("[:\\s-]", "");
		if (hex.length() % 2 != 0) {
			throw new IllegalArgumentException("not a fingerprint: " + fingerprint);
		}
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}
}
