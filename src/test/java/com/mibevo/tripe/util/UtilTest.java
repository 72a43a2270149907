/*
 * Unit checks for the util classes. They cover ByteArray typed reads and writes, absolute access,
 * compaction, comparison, views and concurrent toString, plus ByteUtils parsing and comparison.
 * They also cover fixed-width space-padded fields, FXAPrice fixed-point arithmetic with its scale,
 * rounding and overflow handling, and CryptKey and Base64 round trips.
 */
package com.mibevo.tripe.util;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UtilTest {

    @Test
    public void byteArrayRoundTripsEachType() {
        ByteArray buf = ByteArray.allocate(128);
        // In UTF-8 the accented e takes 2 bytes and the euro sign 3, so this 6-character text is 9
        // bytes. getUTFLen gives that byte length for reading it back.
        String text = "caf\u00e9 \u20ac";
        buf.put((byte) -7).putChar('c').putShort((short) -300).putInt(-70000).putLong(1L << 40)
                .putFloat(1.5f).putDouble(-2.25).putString(text).put(new byte[] { 1, 2 });
        // An absolute put leaves the position alone, so flip sets the limit to 1+2+2+4+8+4+8+9+2 =
        // 40.
        buf.putInt(100, 42);
        buf.flip();
        assertEquals(-7, buf.get());
        assertEquals('c', buf.getChar());
        assertEquals(-300, buf.getShort());
        assertEquals(-70000, buf.getInt());
        assertEquals(1L << 40, buf.getLong());
        assertEquals(1.5f, buf.getFloat(), 0);
        assertEquals(-2.25, buf.getDouble(), 0);
        assertEquals(text, buf.getString(ByteArray.getUTFLen(text)));
        byte[] two = new byte[2];
        buf.get(two);
        assertArrayEquals(new byte[] { 1, 2 }, two);
        assertFalse(buf.hasRemaining());
        // An absolute read at offset 5 skips the byte (1), char (2) and short (2) to reach the
        // int.
        assertEquals(-70000, buf.getInt(5));
        String dump = buf.position(0).toHexString();
        // The dump starts F9 for -7, 00 63 for 'c' and FE D4 for -300, which shows big-endian
        // order.
        assertTrue(dump, dump.startsWith("ByteArray - pos:0 lim:40 cap:128\n00000000  F9 00 63 FE D4"));
    }

    @Test
    public void byteArrayCompactsAndCompares() {
        ByteArray a = ByteArray.allocate(16);
        // After flip, position 2 skips "xx". compact moves "abc" to the front, leaves the position
        // after it at 3 and sets the limit to the capacity of 16.
        a.putString("xxabc").flip();
        a.position(2);
        a.compact();
        assertEquals(3, a.position());
        assertEquals(16, a.limit());
        a.flip();
        ByteArray b = ByteArray.wrap("abc".getBytes());
        assertTrue(a.equals(b));
        assertEquals(0, a.compareTo(b));
        ByteArray longer = ByteArray.wrap("abcd".getBytes());
        // When one sequence is a prefix of the other, the shorter one compares less and is not
        // equal.
        assertTrue(a.compareTo(longer) < 0);
        assertFalse(a.equals(longer));
        assertTrue(ByteArray.wrap("abd".getBytes()).compareTo(a) > 0);
    }

    @Test
    public void byteArrayViewsReadTheBytesTheyCover() {
        // The offset and length make a view over "abc" of the backing array, starting at 'a'.
        ByteArray buf = ByteArray.wrap("xxabcd".getBytes(), 2, 3);
        assertEquals('a', buf.get());
        assertEquals(2, buf.remaining());
        // The duplicate has its own position, so reading 'b' from it doesn't move buf, and the
        // slice still starts at 'b'.
        assertEquals('b', buf.duplicate().get());
        ByteArray slice = buf.slice();
        assertEquals(2, slice.remaining());
        assertEquals('b', slice.get());
        assertEquals('c', slice.get());
    }

    @Test
    public void byteArraysPrintThemselvesOnTwoThreadsAtOnce() throws Exception {
        ByteArray left = ByteArray.wrap("left".getBytes());
        ByteArray right = ByteArray.wrap("right side".getBytes());
        // Expected texts are captured first. Each thread then prints its own buffer 20000 times,
        // and the test fails if either output ever differs from its expected text.
        String leftText = left.toString();
        String rightText = right.toString();
        CompletableFuture<Void> other = CompletableFuture.runAsync(() -> prints(left, leftText));
        prints(right, rightText);
        // get rethrows an assertion failure from the async thread, so that failure also fails the
        // test.
        other.get();
    }

    private static void prints(ByteArray buf, String expected) {
        for (int i = 0; i < 20000; i++) {
            assertEquals(expected, buf.toString());
        }
    }

    @Test
    public void byteUtilsParseAndCompare() {
        // Leading spaces are skipped and parsing stops at the 'x', giving -1234.
        byte[] number = "  -1234x".getBytes();
        assertEquals(-1234, ByteUtils.parseInt(number, 0, number.length));
        assertEquals(-1234L, ByteUtils.parseLong(number, 0, number.length));
        assertEquals((short) 12, ByteUtils.parseShort("0012".getBytes(), 0, 4));
        assertEquals(0, ByteUtils.arrayCompare("abc".getBytes(), 0, "zabc".getBytes(), 1, 3));
        assertTrue(ByteUtils.arrayCompare("abc".getBytes(), 0, "abd".getBytes(), 0, 3) < 0);
        assertTrue(ByteUtils.startsWith("soup://".getBytes(), 0, "soup"));
        assertEquals("bc", ByteUtils.toString("abcd".getBytes(), 1, 2));
        // An empty range yields null rather than an empty string.
        assertNull(ByteUtils.toString(new byte[0], 0, 0));
        assertTrue(ByteUtils.equal("abc".getBytes(), 0, 3, "zabc".getBytes(), 1, 3));
        ByteBuffer src = ByteBuffer.wrap("xxab".getBytes());
        src.position(2);
        ByteBuffer field = ByteBuffer.allocate(4);
        // Copies from src's position ("ab") and pads the 4-byte field with spaces.
        ByteUtils.putString(field, src, 4);
        assertEquals("ab  ", new String(field.array()));
    }

    @Test
    public void fieldsArePaddedWithSpacesToTheirWidth() {
        // Holds 8 bytes. Shorter text is space-padded and longer text truncated, and matches
        // compares only the first 8 bytes.
        StringByte user = new StringByte(8);
        assertTrue(user.isEmpty());
        user.setString("bob");
        assertEquals("bob     ", new String(user.toByteString()));
        assertTrue(user.matches("bob     extra".getBytes()));
        user.setString("longer than eight");
        assertEquals("longer t", new String(user.toByteString()));

        // Digits are left-aligned and space-padded to 6, so 42 prints as "42    ".
        IntByte seq = new IntByte(6);
        assertTrue(seq.isEmpty());
        seq.setInt(7);
        assertEquals(7, seq.getInt());
        seq.setInt(42);
        assertFalse(seq.isEmpty());
        assertEquals("42    ", new String(seq.toByteString()));
        assertEquals(42, seq.getInt());
        assertEquals("ab  ", StringPad.padRight("ab", 4));
        // padRight never truncates text that is already longer than the width.
        assertEquals("abcdef", StringPad.padRight("abcdef", 4));
    }

    @Test
    public void fxaPriceArithmeticScaleAndRounding() {
        // The value is stored as an unscaled long: 1.2345 at scale 4 is 12345.
        FXAPrice price = new FXAPrice("1.2345", 4);
        assertEquals(12345, price.getValue());
        assertEquals("1.23", new FXAPrice("1.2345", 2).toString());
        // Without a rounding mode, ties go to even in these cases: 1.2350 gives 1.24 and 1.2450
        // stays 1.24. HALF_UP turns 1.2450 into 1.25, and FLOOR moves -1.2301 down to -1.24.
        assertEquals("1.24", new FXAPrice("1.2350", 2).toString());
        assertEquals("1.24", new FXAPrice("1.2450", 2).toString());
        assertEquals("1.25", new FXAPrice("1.2450", 2, BigDecimal.ROUND_HALF_UP).toString());
        assertEquals("-1.24", new FXAPrice("-1.2301", 2, BigDecimal.ROUND_FLOOR).toString());
        assertTrue(new FXAPrice("1..2", 2).isNaN());

        // Results take the larger scale: 1.2345 + 2.5 = 3.7345. 1.2345 × 2.5 = 3.08625 rounds to
        // the even 3.0862, and 1.2345 / 2.5 = 0.4938. Division by zero gives NaN, and the operand
        // price is unchanged afterwards.
        assertEquals("3.7345", FXAPrice.add(price, new FXAPrice("2.5", 1)).toString());
        assertEquals("-1.2655", FXAPrice.subtract(price, new FXAPrice("2.5", 1)).toString());
        assertEquals("3.0862", FXAPrice.multiply(price, new FXAPrice("2.5", 1)).toString());
        assertEquals("0.4938", FXAPrice.divide(price, new FXAPrice("2.5", 1)).toString());
        assertTrue(FXAPrice.divide(price, new FXAPrice("0", 1)).isNaN());
        assertEquals("1.2345", price.toString());

        FXAPrice scaled = new FXAPrice("-1234567.125", 3);
        // Rounding -1234567.125 to 2 places with half-even gives -1234567.12. The first toString
        // flag adds thousands separators.
        scaled.setScale(2, BigDecimal.ROUND_HALF_EVEN);
        assertEquals("-1,234,567.12", scaled.toString(true, false));
        scaled.setScale(4, BigDecimal.ROUND_HALF_EVEN);
        assertEquals("-1234567.1200", scaled.toString());
        // Rescaling to 4 pads with zeros, and the second toString flag prints them without the
        // trailing zeros.
        assertEquals("-1234567.12", scaled.toString(false, true));
        // equalsTo compares numeric value across different scales.
        assertTrue(scaled.equalsTo(new FXAPrice("-1234567.12", 2)));
        assertEquals(1, price.compareTo(new FXAPrice("1.2", 1), BigDecimal.ROUND_HALF_EVEN));
        assertEquals("1.25", new FXAPrice("1.25").toString());
    }

    @Test
    public void fxaPriceOverflowIsNaNOrRefused() {
        // At scale 5 this number's unscaled value would be about 9.2e21, past the long range, so
        // the price is NaN. At scale 0 it fits, and setScale(5) then overflows to NaN.
        assertTrue(new FXAPrice("-92233720368547758", 5).isNaN());
        FXAPrice price = new FXAPrice("-92233720368547758", 0);
        price.setScale(5, BigDecimal.ROUND_HALF_EVEN);
        assertTrue(price.isNaN());
        try {
            // The long-and-scale constructor refuses this value with a RuntimeException rather
            // than yielding NaN.
            new FXAPrice(1L << 60, (short) 2);
            fail("overflow accepted");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void cryptKeyRoundTripsAndAWrongKeyFails() {
        // A fresh CryptKey with the same key decrypts the text, while a different key doesn't
        // return the clear text.
        String secret = new CryptKey("key").encrypt("clear text");
        assertEquals("clear text", new CryptKey("key").decrypt(secret));
        assertFalse("clear text".equals(new CryptKey("other").decrypt(secret)));
        assertArrayEquals("any".getBytes(), Base64.decode(Base64.encode("any".getBytes())));
    }
}
