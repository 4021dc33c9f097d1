/*
 * Formats bytes as space-separated two-digit uppercase hex; size must not exceed the array length.
 */
package com.ixrorex.utils;

public class StringUtility {
	/** The first size bytes as hex, e.g. "1B 76". */
	public static String ByteArrayToString(byte[] buffer, int size) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append(String.format("%02X ", buffer[i]));
		}
		return sb.toString().trim();
	}
}
