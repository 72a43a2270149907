/*
 * Converts between bytes and text for fixed-width ASCII fields. Methods write strings into byte
 * arrays or buffers left-aligned and padded with spaces, parse signed decimal numbers out of such
 * fields, compare and hash byte ranges, and render bytes as plain, printable or hex text. Every
 * text-rendering method clears and reuses the single static builder sb, so its contents change
 * with each call. Buffer readers either restore the position afterwards or, for the parsers, leave
 * it just past the digits they consumed.
 */
package com.mibevo.tripe.util;

import java.nio.ByteBuffer;

public class ByteUtils {

	/**
	 * Byte values of ASCII space, NUL, the digit zero, minus and plus; the parsers subtract ZERO
	 * from a digit byte to get its value.
	 */
	static public byte SPACE = 0x20, NULL = 0x00, ZERO = 0x30, MINUS = 0x2D,
			PLUS = 0x2B;
	/**
	 * Scratch builder shared by toString, toPrintableString and toHexString; each of them resets
	 * its length to zero before appending.
	 */
	public static StringBuilder sb = new StringBuilder(128);

	public ByteUtils() {
	}

	/**
	 * Create a hashcode for an array of bytes
	 * 
	 * @param data
	 *            - byte array
	 * @return - hash as int
	 */
	public static final int hashCode(byte[] data) {
		// Hashes the whole array; a null array throws NullPointerException on data.length.
		return hashCode(data, 0, data.length);
	}

	/**
	 * Polynomial hash over length bytes from offset, using signed byte values: bytes {1, 2} give
	 * 31*1 + 2 = 33, and a length of zero gives 0.
	 */
	public static final int hashCode(byte[] data, int offset, int length) {
		int hash = 0;
		for (int i = length; --i >= 0;) {
			hash = 31 * hash + data[offset++];
		}
		// Clearing the sign bit keeps the result non-negative even after the multiplications wrap
		// around.
		return hash & 0x7fffffff;
	}

	public static boolean equal(byte[] x, int xoff, int xlen, byte[] y,
			int yoff, int ylen) {

		// Ranges of different lengths are never equal; ranges of equal length are compared byte by
		// byte, so two zero-length ranges are equal.
		if (xlen != ylen)
			return false;

		for (int i = 0, end = ylen; i < end; i++)
			if (x[xoff + i] != y[yoff + i])
				return false;
		return true;
	}

	/*
	 * Takes the string provided, padded by spaces if not full size, and doesn't
	 * go over buffer end
	 */
	public static void putString(byte[] buf, int off, String s, int len) {
		// Writes exactly len bytes starting at off, narrowing each char to its low byte. A longer
		// string is cut at len, and a shorter one is followed by spaces, so with len 5 the string
		// "ab" becomes a, b and three spaces.
		int i = 0;
		int end = off + len;
		int slen = s.length();

		while (i < slen && off < end) {
			buf[off++] = (byte) s.charAt(i++);
		}

		while (off < end) {
			buf[off++] = ByteUtils.SPACE;
		}
	}

	/**
	 * Writes exactly l bytes at the buffer's position: bytes of s from off while they last, then
	 * spaces. The destination must have l bytes of room.
	 */
	public static void putString(ByteBuffer d, byte[] s, int off, int l) {
		int i;
		for (i = 0; i < l && (i + off < s.length); ++i) {
			d.put(s[off + i]);
		}
		for (; i < l; i++)
			d.put(SPACE);
	}

	/**
	 * Same as the ByteBuffer form, but appends each byte through ByteArray's put.
	 */
	public static void putString(ByteArray d, byte[] s, int off, int l) {
		int i;
		for (i = 0; i < l && (i + off < s.length); ++i) {
			d.put(s[off + i]);
		}
		for (; i < l; i++)
			d.put(SPACE);
	}

	/**
	 * Copies up to l bytes from src's remaining region using absolute gets, so src's position is
	 * unchanged, then pads with spaces to l bytes. main uses this to pad a 22-byte text out to 128
	 * bytes.
	 */
	public static void putString(ByteBuffer buf, ByteBuffer src, int l) {
		int i = 0, p = src.position(), limit = src.limit() - p;
		while (i < l && i < limit)
			buf.put(src.get(p + i++));
		for (; i < l; i++)
			buf.put(SPACE);
	}

	/**
	 * Skips leading spaces, takes one optional minus, then reads digits until a non-digit appears
	 * or len runs out; trailing text is ignored. For " -42x" with len 5 the result is -42, and
	 * with no digits it is 0.
	 */
	public static short parseShort(byte[] buf, int off, int len) {
		// Strip leading white
		while (len > 0 && buf[off] == SPACE) {
			off++;
			len--;
		}

		// Handle the case we don't hit numbers right now
		// A negative sign is possible
		boolean isNegative = (len > 0 && buf[off] == MINUS);

		if (isNegative) {
			off++;
			len--;
		}

		// For each character convert
		short x = 0;
		while (len-- > 0 && buf[off] >= 0x30 && buf[off] <= 0x39)
			x = (short) (x * 10 + (buf[off++] - ZERO));

		// The sign is applied only after all digits are read.
		return (short) (isNegative ? -x : x);
	}

	/**
	 * Same scan as parseShort, but into an int; a plus sign is not accepted, so "+5" parses as 0.
	 */
	public static int parseInt(byte[] buf, int off, int len) {
		// Strip leading white
		while (len > 0 && buf[off] == SPACE) {
			off++;
			len--;
		}

		// Handle the case we don't hit numbers right now
		// A negative sign is possible
		boolean isNegative = (len > 0 && buf[off] == MINUS);

		if (isNegative) {
			off++;
			len--;
		}

		// For each character convert
		int x = 0;
		while (len-- > 0 && buf[off] >= 0x30 && buf[off] <= 0x39)
			x = x * 10 + (buf[off++] - ZERO);

		return (isNegative ? -x : x);
	}

	/**
	 * Reads the buffer's backing array starting at its position, so the buffer must be
	 * array-backed, and len counts from that position.
	 */
	public static int parseInt(ByteBuffer buf, int len) {
		int off = buf.position();
		byte[] ba = buf.array();

		// Strip leading white
		while (len > 0 && ba[off] == SPACE) {
			off++;
			len--;
		}

		// Handle the case we don't hit numbers right now
		// A negative sign is possible
		boolean isNegative = (len > 0 && ba[off] == MINUS);

		if (isNegative) {
			off++;
			len--;
		}

		// For each character convert
		int x = 0;
		while (len-- > 0 && ba[off] >= 0x30 && ba[off] <= 0x39)
			x = x * 10 + (ba[off++] - ZERO);
		// Moves the position to the first byte not consumed, so for "2534" with len 4 the position
		// ends at 4, as main checks.
		buf.position(off);
		return (isNegative ? -x : x);
	}

	/**
	 * Long version of parseInt(byte[], int, int), with the same rules for spaces, minus and
	 * stopping at a non-digit.
	 */
	public static long parseLong(byte[] buf, int off, int len) {
		// Strip leading white
		while (len > 0 && buf[off] == SPACE) {
			off++;
			len--;
		}

		// Handle the case we don't hit numbers right now
		// A negative sign is possible
		boolean isNegative = (len > 0 && buf[off] == MINUS);

		if (isNegative) {
			off++;
			len--;
		}

		// For each character convert
		long x = 0;
		while (len-- > 0 && buf[off] >= 0x30 && buf[off] <= 0x39)
			x = x * 10 + (buf[off++] - ZERO);

		return (isNegative ? -x : x);
	}

	/**
	 * Long version of parseInt(ByteBuffer, int); it also leaves the position just past the digits
	 * read.
	 */
	public static long parseLong(ByteBuffer buf, int len) {
		int off = buf.position();
		byte[] ba = buf.array();

		// Strip leading white
		while (len > 0 && ba[off] == SPACE) {
			off++;
			len--;
		}

		// Handle the case we don't hit numbers right now
		// A negative sign is possible
		boolean isNegative = (len > 0 && ba[off] == MINUS);

		if (isNegative) {
			off++;
			len--;
		}

		// For each character convert
		long x = 0;
		while (len-- > 0 && ba[off] >= 0x30 && ba[off] <= 0x39)
			x = x * 10 + (ba[off++] - ZERO);
		buf.position(off);
		return (isNegative ? -x : x);
	}

	/**
	 * Casts each remaining byte to char, and a negative byte is sign-extended, so 0xFF becomes
	 * U+FFFF. The position is put back afterwards, so the buffer can be read again.
	 */
	public static String toString(ByteBuffer buf) {
		ByteUtils.sb.setLength(0);

		int p = buf.position();

		while (buf.hasRemaining())
			ByteUtils.sb.append((char) buf.get());
		buf.position(p);
		return ByteUtils.sb.toString();
	}

	/**
	 * Returns null for a null or empty array without looking at offset or len; otherwise casts len
	 * bytes from offset to chars.
	 */
	public static String toString(byte[] buffer, int offset, int len) {
		if (buffer == null || buffer.length <= 0)
			return null;

		ByteUtils.sb.setLength(0);
		for (int i = offset; i < offset + len; i++)
			ByteUtils.sb.append((char) buffer[i]);
		return ByteUtils.sb.toString();
	}

	/**
	 * Control bytes below 0x1F are shown in caret form by adding them to '@', so byte 1 becomes
	 * ^A. Every character is followed by a space, and the position is restored at the end.
	 */
	public static String toPrintableString(ByteBuffer buf) {
		ByteUtils.sb.setLength(0);

		int p = buf.position();
		while (buf.hasRemaining()) {
			char c = (char) buf.get();
			if (c < '\u001F') {
				char ctrl = '@';
				ctrl += c;
				ByteUtils.sb.append("^").append(ctrl);
			} else
				ByteUtils.sb.append(c);
			ByteUtils.sb.append(" ");
		}
		buf.position(p);
		return ByteUtils.sb.toString();
	}

	/**
	 * Like the ByteBuffer form, but it masks each byte to 0..255 before the test and adds no
	 * separating spaces; it returns null for a null or empty array.
	 */
	public static String toPrintableString(byte[] buffer, int off, int len) {
		if (buffer == null || buffer.length <= 0)
			return null;

		ByteUtils.sb.setLength(0);
		for (int i = 0; i < len; i++) {
			int b = buffer[off + i] & 0xFF;
			if (b < 31)
				ByteUtils.sb.append('^').append((char) ('@' + b));
			else
				ByteUtils.sb.append((char) b);
		}
		return ByteUtils.sb.toString();
	}

	public static String toPrintableString(byte[] buffer) {
		return toPrintableString(buffer, 0, buffer.length);
	}

	/**
	 * Writes each remaining byte as two lowercase hex digits followed by a space, then restores
	 * the position.
	 */
	public static String toHexString(ByteBuffer buf) {
		ByteUtils.sb.setLength(0);

		int p = buf.position();

		while (buf.hasRemaining()) {
			byte c = buf.get();
			String hs = Integer.toHexString(c);
			int len = hs.length();
			// Negative bytes are sign-extended; keep the last two hex digits
			if (len > 2)
				hs = hs.substring(len - 2);
			// Integer.toHexString drops leading zeros, so byte 10 yields "a" and is padded here to
			// "0a".
			if (len < 2)
				hs = '0' + hs;
			ByteUtils.sb.append(hs);
			ByteUtils.sb.append(" ");
		}
		buf.position(p);
		return ByteUtils.sb.toString();
	}

	/**
	 * Array form of toHexString; it returns null for a null or empty array.
	 */
	public static String toHexString(byte[] buffer) {
		if (buffer == null || buffer.length <= 0)
			return null;

		ByteUtils.sb.setLength(0);
		for (int i = 0; i < buffer.length; i++) {
			String hs = Integer.toHexString(buffer[i]);
			int len = hs.length();
			// Negative bytes are sign-extended; keep the last two hex digits
			if (len > 2)
				hs = hs.substring(len - 2);
			if (len < 2)
				hs = '0' + hs;
			ByteUtils.sb.append(hs);
			ByteUtils.sb.append(" ");
		}
		return ByteUtils.sb.toString();
	}

	/**
	 * Compares len bytes as signed values and returns -1 or 1 at the first difference, so 0x80
	 * sorts before 0x01. A len of zero gives 0.
	 */
	public static int arrayCompare(byte[] x, int xOffset, byte[] y,
			int yOffset, int len) {
		while (len > 0) {
			byte a = x[xOffset];
			byte b = y[yOffset];

			if (a < b)
				return -1;
			else if (a > b)
				return 1;

			xOffset++;
			yOffset++;
			len--;
		}

		return 0;
	}

	/**
	 * Thin wrapper over System.arraycopy, which also handles overlapping ranges within one array.
	 */
	public static void arrayCopy(byte[] s, int sOffset, byte[] d, int dOffset,
			int len) {
		System.arraycopy(s, sOffset, d, dOffset, len);
	}

	/**
	 * Writes each char's low byte at the buffer's position with no padding, so the buffer needs
	 * s.length() bytes of room.
	 */
	public static void putString(ByteBuffer buf, String s) {
		for (int i = 0, end = s.length(); i < end; i++) {
			buf.put((byte) s.charAt(i));
		}
	}

	/**
	 * Checks prefix.length() bytes from off, last character first, comparing each byte against a
	 * char; an empty prefix always matches.
	 */
	public static boolean startsWith(byte[] string, int off, String prefix) {
		int end = prefix.length();
		int i = end;

		while (--i >= 0) {
			if (string[i + off] != prefix.charAt(i))
				return false;
		}
		return true;
	}

	public static boolean startsWith(ByteBuffer string, String prefix) {
		int end = prefix.length();
		int pos = string.position();
		int i;

		// A buffer with too few remaining bytes fails here, before anything is read.
		if (string.remaining() < end)
			return false;

		// Relative gets move the position while matching, so both exits put it back and the buffer
		// is left as it was.
		for (i = 0; i < end; i++) {
			if (string.get() != prefix.charAt(i)) {
				string.position(pos);
				return false;
			}
		}
		string.position(pos);
		return true;
	}

	/**
	 * Self-test that builds three buffers, checks startsWith, equal, parseInt and parseLong, and
	 * prints how many checks failed.
	 */
	public static void main(String[] args) {
		int errs = 0;

		ByteBuffer data = ByteBuffer.allocate(128);
		ByteBuffer data2 = ByteBuffer.allocate(128);
		ByteBuffer data3 = ByteBuffer.allocate(128);

		data.put("some stupid string xxx".getBytes());
		data.flip();

		// After the flip, data holds 22 text bytes; data2 receives them followed by spaces up to
		// 128 bytes, and data's position stays at 0.
		putString(data2, data, data.capacity());
		data2.flip();

		// Duplicate clipped down to 20 bytes
		putString(data3, data2.array(), 0, 20);

		if (!ByteUtils.startsWith(data, "some stupid")) {
			System.out.println("ERROR: Startswith didn't work");
			errs++;
		}

		if (!ByteUtils.startsWith(data2, "some stupid")) {
			System.out.println("ERROR: Startswith2 didn't work");
			errs++;
		}

		if (!ByteUtils.startsWith(data.array(), 0, "some stupid")) {
			System.out.println("ERROR: Startswith3 didn't work");
			errs++;
		}

		if (!ByteUtils.startsWith(data3.array(), 0, "some stupid")) {
			System.out.println("ERROR: Startswith4 didn't work");
			errs++;
		}

		if (!ByteUtils
				.equal(data.array(), 0, 10, data2.array(), 0, 10)) {
			System.out.println("ERROR: Equals didn't work");
			errs++;
		}

		// Changing a byte inside the first ten makes data3 differ from data, so the next equal
		// call must report false.
		data3.array()[3] = 'f';
		
		if (ByteUtils
				.equal(data.array(), 0, 10, data3.array(), 0, 10)) {
			System.out.println("ERROR: Equals2 didn't work");
			errs++;
		}

		// data's position is 0 here, so the digits overwrite its first four bytes, and flip then
		// limits data to those four.
		data.put("2534".getBytes());
		data.flip();
		
		int value = ByteUtils.parseInt(data, 4);
		
		if (value != 2534) {
			System.out.println("ERROR: parseInt didn't work");
			errs++;
		}

		// Resets the position to 0 with limit 4 after parseInt advanced it.
		data.flip();
		value = ByteUtils.parseInt(data.array(), 0, 4);
		
		if (value != 2534) {
			System.out.println("ERROR: parseInt2 didn't work");
			errs++;
		}

		
		long longValue = ByteUtils.parseLong(data, 4);
		
		if (longValue != 2534) {
			System.out.println("ERROR: parseLong didn't work");
			errs++;
		}
		
		// parseLong must leave the position just after the four digits.
		if (data.position()!=4) {
			System.out.println("ERROR: parseLong POS didn't work");
			errs++;			
		}
		
		data.flip();
		
		longValue = ByteUtils.parseLong(data.array(), 0, 4);
		
		if (longValue != 2534) {
			System.out.println("ERROR: parseLong2 didn't work");
			errs++;
		}
		
		
		System.out.println("Completed with " + errs + " errors");
	}
	
	/**
	 * Stores value big-endian in array[0..3], so 0x01020304 becomes 1, 2, 3, 4; the array needs at
	 * least four elements.
	 */
	public static void putInt(byte[] array, int value) {
	       array[0] = (byte)(value >>> 24);
	       array[1] = (byte)(value >>> 16);
	       array[2] = (byte)(value >>> 8);
	       array[3] = (byte)(value);
	}

}
