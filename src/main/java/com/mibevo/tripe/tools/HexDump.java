package com.mibevo.tripe.tools;

import java.io.IOException;
import java.io.OutputStream;

public class HexDump {

	private static final int BYTES_PER_LINE = 16;

	/**
	 * Writes data[from..to) as hex-dump lines: the address (offset plus index), up to
	 * 16 hex pairs, then the bytes as text with '.' for those not printable.
	 */
	public static void dump(byte[] data, long offset, OutputStream out, int from, int to) throws IOException {
		StringBuilder sb = new StringBuilder(80);
		for (int line = from; line < to; line += BYTES_PER_LINE) {
			int end = Math.min(line + BYTES_PER_LINE, to);
			sb.setLength(0);
			// The address is eight hex digits.
			sb.append(String.format("%08X ", offset + line));
			// Runs to a full 16 slots so a short last line is padded and the text column stays
			// aligned: from=0, to=20 gives a second line with 4 bytes and 12 blank slots.
			for (int i = line; i < line + BYTES_PER_LINE; i++) {
				sb.append(i < end ? String.format(" %02X", data[i] & 0xFF) : "   ");
			}
			sb.append("  ");
			for (int i = line; i < end; i++) {
				sb.append(data[i] >= 0x20 && data[i] < 0x7F ? (char) data[i] : '.');
			}
			sb.append('\n');
			out.write(sb.toString().getBytes());
		}
	}
}
