/*
 * Delegates to the basic java.util.Base64 encoder and decoder, with no line breaks.
 */
package com.mibevo.tripe.util;

public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return java.util.Base64.getDecoder().decode(text);
	}
}
