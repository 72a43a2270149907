package com.mibevo.tripe.util;

public class StringPad {

	/**
	 * Pads the string on the right with spaces up to the given width.
	 */
	public static String padRight(String s, int width) {
		// A string already at or past width comes back unchanged, never cut.
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) {
			sb.append(' ');
		}
		return sb.toString();
	}
}
