/*
 * Provides a growable byte buffer with java.nio.ByteBuffer-style position, limit, capacity and
 * mark cursors over a plain byte[]. Relative get and put calls read or write at position and
 * advance it; absolute calls take an index and leave position alone; all multi-byte values are
 * big-endian. Strings are written as modified UTF-8 with no length prefix, so a reader must know
 * the byte count, which getUTFLen computes for the same encoding. A ByteBuffer view is created
 * lazily over the same array, and mapToByteBuffer and mapToByteArray copy the cursors from one
 * side to the other. grow enlarges the backing array up to a fixed ceiling.
 */
package com.mibevo.tripe.util;

import com.mibevo.tripe.tools.HexDump;

import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;
import java.util.Arrays;

/*
 * A java.nio.ByteBuffer-like wrapper around a plain byte array that reads and writes
 * the underlying byte[] directly.
 */
public class ByteArray implements Cloneable
{
  /**
   * Upper bound on the array size that grow may produce; a larger request makes grow return false
   * and leaves the buffer unchanged.
   */
  private static final int maxBufferSize = 10 * 1024 * 1024; // 10 MBytes
  /**
   * Extra bytes added on top of the requested amount each time grow is given a positive need.
   */
  private static int growFactor = 500;
  /**
   * Backing storage; every read and write indexes it directly, and duplicate, slice and wrap can
   * share it with other instances or callers.
   */
  protected byte[] array;

  /**
   * The result is a zero-filled array of exactly capacity bytes, with position 0 and limit equal
   * to capacity.
   */
  public static ByteArray allocate(int capacity)
  {
    return new ByteArray(capacity);
  }

  /**
   * Lazily created ByteBuffer view over array; it is dropped by grow (the old array is gone) and
   * by clear, so getByteBuffer re-wraps the current array on the next call.
   */
  protected ByteBuffer bb = null;

  protected int position = 0; // current position in buffer

  protected int capacity; // total size of buffer

  protected int limit;

  /**
   * A negative mark means no mark is set, and reset then throws; clear, flip, rewind and slice set
   * -1, but a new instance starts with 0.
   */
  protected int mark = 0;

  protected ByteArray(int capacity)
  {
    this.capacity = capacity;
    this.limit = capacity;
    this.array = new byte[capacity];
  }

  // View over an existing array, used by slice()
  private ByteArray(byte[] array, int mark, int pos, int limit, int capacity, int off)
  {
    // The view keeps the caller's limit and capacity, so indices stay absolute in the shared
    // array; only the position is taken from off, which slice passes as the source's position.
    this.array = array;
    this.mark = mark;
    this.position = pos + off;
    this.limit = limit;
    this.capacity = capacity;
    bb = getByteBuffer();
  }

  /**
   * The view's own position and limit are not synced here; call mapToByteBuffer before handing it
   * out and mapToByteArray after it has been used.
   */
  public ByteBuffer getByteBuffer()
  {
    if (bb == null) bb = ByteBuffer.wrap(array);
    return bb;
  }

  /**
   * The limit is set before the position because ByteBuffer.position rejects a value above the
   * current limit.
   */
  public void mapToByteBuffer()
  {
    if (bb == null) bb = ByteBuffer.wrap(array);
    bb.limit(limit);
    bb.position(position);
  }

  /**
   * Expects bb to exist already. The limit is applied first because limit() pulls position down to
   * it and position() then checks against the new limit.
   */
  public void mapToByteArray()
  {
    limit(bb.limit());
    position(bb.position());
  }

  /**
   * Example: a 100-byte array with needed 10 becomes 100 + 10 + 500 = 610 bytes; needed of 0 or
   * less doubles it to 200. Existing bytes are copied; position and mark are unchanged.
   */
  public boolean grow(int needed)
  {
    int newSize = array.length + (needed <= 0 ? array.length : (needed + growFactor));
    if (newSize > maxBufferSize)
    {
      return false;
    }
    byte[] temp = new byte[newSize];
    System.arraycopy(array, 0, temp, 0, array.length);
    array = temp;
    // A limit below capacity marks a region the caller is reading, so it is left alone; only a
    // limit at the old end moves to the new end.
    if (limit == capacity) limit = newSize;
    capacity = newSize;
    // The old view wraps the discarded array, so it must be rebuilt on demand.
    bb = null;
    return true;
  }

  public final int capacity()
  {
    return capacity;
  }

  public final int position()
  {
    return position;
  }

  public final ByteArray position(int newPosition)
  {
    if ((newPosition > limit) || (newPosition < 0))
      throw new IllegalArgumentException();
    position = newPosition;
    // A mark beyond the new position can no longer be returned to, so it is discarded.
    if (mark > position) mark = -1;
    return this;
  }

  /**
   * No range check at all; the next relative get or put only compares position with limit.
   */
  public final void positionNoCheck(int newPosition)
  {
    position = newPosition;
  }

  public final int limit()
  {
    return limit;
  }

  public final ByteArray limit(int newLimit)
  {
    if ((newLimit > capacity) || (newLimit < 0))
      throw new IllegalArgumentException("Limit: " + newLimit + " Capacity: " + capacity);
    limit = newLimit;
    // Position and mark are kept within the new limit, the same way ByteBuffer handles them.
    if (position > limit) position = limit;
    if (mark > limit) mark = -1;
    return this;
  }

  public final ByteArray mark()
  {
    mark = position;
    return this;
  }

  public final ByteArray reset()
  {
    int m = mark;
    if (m < 0) throw new InvalidMarkException();
    position = m;
    return this;
  }

  /**
   * Only the cursors are reset; the bytes stay in the array and are overwritten by later puts.
   */
  public final ByteArray clear()
  {
    bb = null;
    position = 0;
    limit = capacity;
    mark = -1;
    return this;
  }

  public final ByteArray flip()
  {
    // Example: after writing 13 bytes, limit becomes 13 and position 0, so exactly those bytes can
    // be read back.
    limit = position;
    position = 0;
    mark = -1;
    return this;
  }

  public final ByteArray rewind()
  {
    position = 0;
    mark = -1;
    return this;
  }


  public final int remaining()
  {
    return limit - position;
  }

  public final boolean hasRemaining()
  {
    return position < limit;
  }

  public boolean isReadOnly()
  {
    return false;
  }

  public byte[] array()
  {
    return array;
  }

  /**
   * Moves the unread bytes to the front and readies the buffer for more writes. Example: position
   * 4, limit 10 copies bytes 4..9 to 0..5, then sets position 6 and limit to capacity. arraycopy
   * copes with the overlapping ranges.
   */
  public ByteArray compact()
  {
    System.arraycopy(this.array, position, this.array, 0, remaining());
    position(remaining());
    limit(capacity());
    return this;
  }

  /**
   * Compares the remaining bytes (position up to limit) of both buffers without moving either
   * position. At the first differing byte the signed difference is returned; if one range is a
   * prefix of the other, the longer range is greater.
   */
  public int compareTo(ByteArray other)
  {
    if (other == this)
      return 0;
    int tp = position();
    int op = other.position();
    for (; tp < limit() && op < other.limit(); tp++, op++)
    {
      if (array[tp] != other.array[op])
        return array[tp] - other.array[op];
    }
    int diff = limit() - position();
    int odiff = other.limit() - other.position();
    if (diff == odiff) return 0;
    else if (diff > odiff)
      return 1;
    else
      return -1;
  }

  /**
   * True when both remaining ranges hold the same bytes and have the same length, whatever their
   * positions or capacities; positions are not moved.
   */
  @Override
  public boolean equals(Object otherObject)
  {
    if (!(otherObject instanceof ByteArray)) return false;
    if (otherObject == this) return true;
    ByteArray other = (ByteArray) otherObject;
    int tp = position();
    int op = other.position();
    for (; tp < limit() && op < other.limit(); tp++, op++)
    {
      if (array[tp] != other.array[op]) return false;
    }
    int diff = limit() - position();
    int odiff = other.limit() - other.position();
    return diff == odiff;
  }

  @Override
  public int hashCode()
  {
    // Every instance returns the same value, so equal buffers always hash alike; with assertions
    // enabled the assert throws before the return.
    assert false : "hashCode not designed";
    return 42; // any arbitrary constant will do
  }

  /**
   * The copy shares the backing array but has its own cursors, so writes through either instance
   * are visible in both.
   */
  public ByteArray duplicate()
  {
    ByteArray fbb = new ByteArray(capacity());
    fbb.array = array;
    fbb.bb = null;
    fbb.position = position;
    fbb.capacity = capacity;
    fbb.mark = mark;
    fbb.limit = limit;
    return fbb;
  }

  /**
   * Copies all capacity bytes into a fresh array, not just the remaining ones. The view is
   * re-created only if this instance had one, because duplicate leaves it null.
   */
  @Override
  public ByteArray clone()
  {
    // this should be equiv to a "deep" clone and return a full duplicate
    ByteArray fbb = duplicate();
    fbb.array = new byte[capacity];
    System.arraycopy(array, 0, fbb.array, 0, capacity);
    if (bb != null) fbb.getByteBuffer();
    return fbb;
  }


  public byte get()
  {
    if (position >= limit) throw new BufferUnderflowException();
    return array[position++];
  }

  /**
   * Reads the final element of the backing array, ignoring position, limit and capacity.
   */
  public byte getLastByteIAmDangerous()
  {
    return array[array.length - 1];
  }

  /**
   * The index is checked against limit and not against position, so bytes already consumed can
   * still be read.
   */
  public byte get(int index)
  {
    if ((index < 0) || (index >= limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    return array[index];
  }

  public ByteArray get(byte[] dst)
  {
    return get(dst, 0, dst.length);
  }

  public ByteArray get(byte[] destination, int offset, int length)
  {
    // ORing the four values gives a negative result when any one is negative, including an int
    // overflow of offset + length. Example: offset 2, length 5 and a 6-byte destination gives 6 -
    // 7 = -1, so it throws.
    if ((offset | length | (offset + length) | (destination.length - (offset + length))) < 0)
      throw new IndexOutOfBoundsException("Offset: " + offset + " Length: " + length);
    if (length > remaining()) throw new BufferUnderflowException();
    System.arraycopy(this.array, position(), destination, offset, length);
    position(position() + length);
    return this;
  }

  // copies into another ByteArray instead of a plain array
  public ByteArray get(ByteArray dst, int offset, int length)
  {
    // Writes at absolute offset into dst's array, bounded by dst's capacity rather than its limit,
    // and leaves dst's position unchanged; only this buffer advances.
    if ((offset | length | (offset + length) | (dst.capacity() - (offset + length))) < 0)
      throw new IndexOutOfBoundsException("Offset: " + offset + " Length: " + length);
    if (length > remaining()) throw new BufferUnderflowException();
    System.arraycopy(this.array, position(), dst.array, offset, length);
    position(position() + length);
    return this;
  }

  /**
   * Big-endian: bytes 0x12 0x34 decode to the char 0x1234. Masking with 0xFF stops sign extension
   * of the bytes.
   */
  public char getChar()
  {
    if ((position + 2) > limit) throw new BufferUnderflowException();
    int ch1 = array[position] & 0xFF;
    int ch2 = array[position + 1] & 0xFF;
    position += 2;
    return (char) ((ch1 << 8) + (ch2));
  }

  public char getChar(int index)
  {
    if ((index < 0) || ((index + 2) > limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    int ch1 = array[index] & 0xFF;
    int ch2 = array[index + 1] & 0xFF;
    return (char) ((ch1 << 8) + (ch2));
  }

  /**
   * A first byte of 0x80 or higher shifts into the sign bit, which yields the correct negative
   * two's-complement int.
   */
  public int getInt()
  {
    if ((position + 4) > limit) throw new BufferUnderflowException();
    int ch1 = array[position] & 0xFF;
    int ch2 = array[position + 1] & 0xFF;
    int ch3 = array[position + 2] & 0xFF;
    int ch4 = array[position + 3] & 0xFF;
    position += 4;
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
  }

  public int getInt(int index)
  {
    // Position is untouched; running past limit is reported as BufferUnderflowException, not the
    // IndexOutOfBoundsException that the other absolute getters throw.
    if ((index + 4) > limit) throw new BufferUnderflowException();
    int ch1 = array[index] & 0xFF;
    int ch2 = array[index + 1] & 0xFF;
    int ch3 = array[index + 2] & 0xFF;
    int ch4 = array[index + 3] & 0xFF;
    return (ch1 << 24) + (ch2 << 16) + (ch3 << 8) + ch4;
  }

  public double getDouble()
  {
    return Double.longBitsToDouble(getLong());
  }

  public double getDouble(int index)
  {
    return Double.longBitsToDouble(getLong(index));
  }

  /**
   * Consumes 10 bytes in this order: an 8-byte long value followed by a 2-byte short scale, which
   * are passed to FXAPrice.createFXAPrice.
   */
  public FXAPrice getPrice()
  {
    long value = getLong();
    short scale = getShort();
    return FXAPrice.createFXAPrice(value, scale);
  }

  public long getLong()
  {
    // Java evaluates left to right, so the first getInt reads the high word. The second is masked
    // with 0xFFFFFFFFL; without that mask a low word of -1 would sign-extend and subtract from the
    // result.
    return (((long) getInt()) << 32) + (getInt() & 0xFFFFFFFFL);
  }

  public long getLong(int index)
  {
    return (((long) getInt(index)) << 32) + (getInt(index + 4) & 0xFFFFFFFFL);
  }

  public float getFloat()
  {
    return Float.intBitsToFloat(getInt());
  }

  public float getFloat(int index)
  {
    return Float.intBitsToFloat(getInt(index));
  }

  public short getShort()
  {
    if ((position + 2) > limit) throw new BufferUnderflowException();
    int ch1 = array[position] & 0xFF;
    int ch2 = array[position + 1] & 0xFF;
    position += 2;
    return (short) ((ch1 << 8) + (ch2));
  }

  public short getShort(int index)
  {
    if ((index < 0) || ((index + 2) > limit))
      throw new IndexOutOfBoundsException();
    int ch1 = array[index] & 0xFF;
    int ch2 = array[index + 1] & 0xFF;
    return (short) ((ch1 << 8) + (ch2));
  }


  public boolean isDirect()
  {
    return false;
  }

  public ByteArray put(byte b)
  {
    if (position >= limit) throw new BufferOverflowException();
    array[position++] = b;
    return this;
  }

  /**
   * Writes only the low 8 bits of the char as a single byte; putChar writes both bytes.
   */
  public ByteArray put(char b)
  {
    if (position >= limit) throw new BufferOverflowException();
    array[position++] = (byte) b;
    return this;
  }

  public ByteArray put(int index, byte b)
  {
    if ((index < 0) || (index >= limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    array[index] = b;
    return this;
  }

  public ByteArray put(byte[] src)
  {
    return put(src, 0, src.length);
  }

  public ByteArray put(byte[] src, int offset, int length)
  {
    if ((offset | length | (offset + length) | (src.length - (offset + length))) < 0)
      throw new IndexOutOfBoundsException("Offset: " + offset + " Length: " + length + " SrcLen: " + src.length);
    if (length > remaining()) throw new BufferOverflowException();
    System.arraycopy(src, offset, this.array, position(), length);
    position(position() + length);
    return this;
  }

  public ByteArray put(ByteArray src)
  {
    // Copying a buffer into itself is rejected.
    if (src == this) throw new IllegalArgumentException();
    int n = src.remaining();
    // The overflow check comes before any copy, so on failure neither buffer's position moves.
    if (n > remaining()) throw new BufferOverflowException();
    System.arraycopy(src.array, src.position(), this.array, position(), n);
    src.position(src.position() + n);
    position(position() + n);
    return this;
  }

  public ByteArray putChar(char value)
  {
    if ((position + 2) > limit) throw new BufferOverflowException();
    array[position++] = (byte) ((value >>> 8) & 0xFF);
    array[position++] = (byte) (value);
    return this;
  }

  public ByteArray putChar(int index, char value)
  {
    if ((index < 0) || ((index + 2) > limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    array[index] = (byte) ((value >>> 8) & 0xFF);
    array[index + 1] = (byte) (value);
    return this;
  }


  public ByteArray putDouble(double value)
  {
    putLong(Double.doubleToLongBits(value));
    return this;
  }

  public ByteArray putDouble(int index, double value)
  {
    putLong(index, Double.doubleToLongBits(value));
    return this;
  }

  public ByteArray putFloat(float value)
  {
    putInt(Float.floatToIntBits(value));
    return this;
  }

  public ByteArray putFloat(int index, float value)
  {
    putInt(index, Float.floatToIntBits(value));
    return this;
  }

  public ByteArray putInt(int value)
  {
    if ((position + 4) > limit) throw new BufferOverflowException();
    array[position] = (byte) (value >>> 24);
    array[position + 1] = (byte) (value >>> 16);
    array[position + 2] = (byte) (value >>> 8);
    array[position + 3] = (byte) (value);
    position += 4;
    return this;
  }

  public ByteArray putInt(int index, int value)
  {
    if ((index < 0) || ((index + 4) > limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    array[index] = (byte) (value >>> 24);
    array[index + 1] = (byte) (value >>> 16);
    array[index + 2] = (byte) (value >>> 8);
    array[index + 3] = (byte) (value);
    return this;
  }

  public ByteArray putLong(long value)
  {
    if ((position + 8) > limit) throw new BufferOverflowException();
    array[position] = (byte) (value >>> 56);
    array[position + 1] = (byte) (value >>> 48);
    array[position + 2] = (byte) (value >>> 40);
    array[position + 3] = (byte) (value >>> 32);
    array[position + 4] = (byte) (value >>> 24);
    array[position + 5] = (byte) (value >>> 16);
    array[position + 6] = (byte) (value >>> 8);
    array[position + 7] = (byte) (value);
    position += 8;
    return this;
  }


  public ByteArray putLong(int index, long value)
  {
    if ((index < 0) || ((index + 8) > limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    array[index] = (byte) (value >>> 56);
    array[index + 1] = (byte) (value >>> 48);
    array[index + 2] = (byte) (value >>> 40);
    array[index + 3] = (byte) (value >>> 32);
    array[index + 4] = (byte) (value >>> 24);
    array[index + 5] = (byte) (value >>> 16);
    array[index + 6] = (byte) (value >>> 8);
    array[index + 7] = (byte) (value);
    return this;

  }

  public ByteArray putShort(short value)
  {
    if ((position + 2) > limit) throw new BufferOverflowException();
    array[position] = (byte) (value >>> 8);
    array[position + 1] = (byte) (value);
    position += 2;
    return this;

  }

  public ByteArray putShort(int index, short value)
  {
    if ((index < 0) || ((index + 2) > limit))
      throw new IndexOutOfBoundsException("Index: " + index + " Limit: " + limit);
    array[index] = (byte) (value >>> 8);
    array[index + 1] = (byte) (value);
    return this;
  }

  // Writes the string as modified UTF-8 bytes, without a length prefix
  public ByteArray putString(String str)
  {
    // Each character goes through the relative put, so an overflow partway leaves the bytes
    // written so far in place, with position advanced past them.
    int c, i, strlen = str.length();
    for (i = 0; i < strlen; i++)
    {
      c = str.charAt(i);
      // The range starts at 1, so char 0 goes to the two-byte branch and is written as 0xC0 0x80;
      // no zero byte appears in the output.
      if ((c >= 0x0001) && (c <= 0x007F))
        put((byte) c);
      else if (c > 0x07FF)
      {
        // Example: 0x0800 becomes 0xE0, 0xA0, 0x80. A surrogate char is encoded on its own as
        // three bytes.
        put((byte) (0xe0 | ((c >> 12) & 0x0f)));
        put((byte) (0x80 | ((c >> 6) & 0x3F)));
        put((byte) (0x80 | ((c >> 0) & 0x3F)));
      }
      else
      {
        // Example: the yen sign 0x00A5 becomes 0xC2 0xA5.
        put((byte) (0xc0 | ((c >> 6) & 0x1F)));
        put((byte) (0x80 | ((c >> 0) & 0x3F)));
      }
    }
    return this;
  }

  // Writes the chars as modified UTF-8 bytes, without a length prefix
  public ByteArray putChars(char[] chars)
  {
    // Same encoding as putString, byte for byte, for a char array.
    int c, i, strlen = chars.length;
    for (i = 0; i < strlen; i++)
    {
      c = chars[i];
      if ((c >= 0x0001) && (c <= 0x007F))
        put((byte) c);
      else if (c > 0x07FF)
      {
        put((byte) (0xe0 | ((c >> 12) & 0x0f)));
        put((byte) (0x80 | ((c >> 6) & 0x3F)));
        put((byte) (0x80 | ((c >> 0) & 0x3F)));
      }
      else
      {
        put((byte) (0xc0 | ((c >> 6) & 0x1F)));
        put((byte) (0x80 | ((c >> 0) & 0x3F)));
      }
    }
    return this;
  }

  /**
   * strLen is a byte count, normally taken from getUTFLen; see getChars.
   */
  public final String getString(int strLen) throws RuntimeException
  {
    char[] chararr = getChars(strLen);
    return new String(chararr);
  }

  /**
   * strLen counts encoded bytes, not chars; the array is sized for the worst case of one char per
   * byte and trimmed at the end. A pure-ASCII fast loop runs first, then a general decoder handles
   * one-, two- and three-byte forms. Malformed input throws RuntimeException with position left
   * partway through.
   */
  public final char[] getChars(int strLen) throws RuntimeException
  {
    char[] chararr = new char[strLen];
    int c, char2, char3;
    int chararr_count = 0;
    // From here on, strLen holds the end position, not a length.
    strLen += position;
    while (position < strLen)
    {
      c = get() & 0xff;
      if (c > 127)
      {
        // Steps back so the general loop below decodes the multi-byte lead byte.
        position--;
        break;
      }
      chararr[chararr_count++] = (char) c;
    }
    while (position < strLen)
    {
      c = get() & 0xff;
      // The high nibble selects the sequence length: 0-7 is one byte, 12-13 two bytes, 14 three
      // bytes.
      switch (c >> 4)
      {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          chararr[chararr_count++] = (char) c;
          break;
        case 12:
        case 13:
          // Example: 0xC2 0xA5 gives ((0x02) << 6) | 0x25 = 0xA5.
          char2 = get() & 0xff;
          if ((char2 & 0xC0) != 0x80)
            throw new RuntimeException("malformed input (1) around byte " + position);
          chararr[chararr_count++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
          break;
        case 14:
          char2 = get() & 0xff;
          char3 = get() & 0xff;
          if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80))
            throw new RuntimeException("malformed input (2) around byte " + (position - 1));
          chararr[chararr_count++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6) |
                  ((char3 & 0x3F) << 0));
          break;
        // Nibbles 8-11 are continuation bytes with no lead byte before them, and 15 is no form
        // this decoder accepts.
        default:
          throw new RuntimeException("malformed input (3) around byte " + position);
      }
    }
    char[] copyarr;
    // Example: the 2 bytes 0xC2 0xA5 decode to one char, so a 1-element copy is returned.
    if (chararr_count != chararr.length)
    {
      copyarr = new char[chararr_count];
      System.arraycopy(chararr, 0, copyarr, 0, chararr_count);
      return copyarr;
    }
    return chararr;
  }

  public boolean hasArray()
  {
    return true;
  }

  public static ByteArray wrap(byte[] array)
  {
    return wrap(array, 0, array.length);
  }

  /**
   * The array is used as is, not copied. Position is set to offset and limit to offset + length
   * while capacity is the whole array, so absolute indices are relative to the array start, not to
   * offset. The array allocated by the constructor is replaced at once.
   */
  public static ByteArray wrap(byte[] array, int offset, int length)
  {
    ByteArray nb = new ByteArray(length);
    nb.array = array;
    nb.position = offset;
    nb.limit = offset + length;
    nb.capacity = array.length;
    return nb;
  }

  public ByteArray slice()
  {
    // The slice shares the array, starts at this buffer's position, keeps the same limit and
    // capacity, and has no mark; index 0 still refers to the array start.
    return new ByteArray(this.array, -1, 0, this.limit, this.capacity, this.position());
  }

  @Override
  public String toString()
  {
    return toHexString();
  }

  /**
   * Always starts with the position, limit and capacity; the hex dump of the bytes from position
   * to limit is added only when some remain. A dump failure is printed and the header is still
   * returned.
   */
  public String toHexString()
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append("ByteArray - pos:").append(position);
    sb.append(" lim:").append(limit).append(" cap:").append(capacity);
    if (position < limit)
    {
      ByteArrayOutputStream sos = new ByteArrayOutputStream();
      try
      {
        HexDump.dump(array, 0L, sos, position, limit);
        sb.append('\n');
        sb.append(sos.toString());
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    return sb.toString();
  }


  /**
   * Counts the bytes putString would write: 1 for chars 1 through 0x7F, 3 above 0x7FF, otherwise
   * 2, including char 0. Example: "HI" plus the yen sign is 1 + 1 + 2 = 4.
   */
  public static final int getUTFLen(CharSequence s)
  {
    int c, i, strlen = s.length();
    int utfLen = 0;
    for (i = 0; i < strlen; i++)
    {
      c = s.charAt(i);
      if ((c >= 0x0001) && (c <= 0x007F))
        utfLen++;
      else if (c > 0x07FF)
        utfLen += 3;
      else
        utfLen += 2;
    }
    return utfLen;
  }

  /**
   * Same count for a char array, matching putChars.
   */
  public static final int getUTFLen(char[] chars)
  {
    int c, i, strlen = chars.length;
    int utfLen = 0;
    for (i = 0; i < strlen; i++)
    {
      c = chars[i];
      if ((c >= 0x0001) && (c <= 0x007F))
        utfLen++;
      else if (c > 0x07FF)
        utfLen += 3;
      else
        utfLen += 2;
    }
    return utfLen;
  }


  // runs self tests and a timing loop
  public static void main(String[] args)
  {
    // Self test: TEST1 writes one value of each type and reads them back in the same order, TEST2
    // uses the absolute forms, and TEST3 checks compareTo, equals and compact.
    System.out.println(System.getProperty("java.version"));
    char yen = 0x00a5;
    char aeAcute = 0x01fc;
    ByteArray fb = new ByteArray(100);
    fb.put((byte) 75); // test put and get
    fb.putChar('c');
    fb.putDouble(6.3);
    fb.putFloat((float) 6.3);
    fb.putInt(234);
    fb.putLong(23456);
    fb.putShort((short) 111);
    fb.putLong(-1);
    String xxx = new String(new char[]{yen});
    String yyy = new String(new char[]{aeAcute});
    xxx = "HI BOB" + xxx + "." + yyy + ".hehe";
    System.out.println(xxx);
    int slen = getUTFLen(xxx);
    fb.putString(xxx);
    // Switches from writing to reading, so the reads start at byte 0 and stop where the writes
    // ended.
    fb.flip();
    byte b = fb.get();
    char c = fb.getChar();
    double d = fb.getDouble();
    float f = fb.getFloat();
    int i = fb.getInt();
    long l = fb.getLong();
    short s = fb.getShort();
    long ll = fb.getLong();
    String ss = null;
    try
    {
      // slen is the UTF-8 byte count from getUTFLen; the yen sign and the other non-ASCII char
      // each take two bytes, so it is larger than the string's char count.
      ss = fb.getString(slen);
      System.out.println(ss);
    }
    catch (Exception e)
    {
    }
    // Scaling to an int and truncating avoids comparing floating-point values for exact equality.
    int id = (int) (d * 10);
    int iif = (int) (f * 10);
    if ((b == 75) && (c == 'c') && (id == 63) && (iif == 63) && (i == 234)
            && (l == 23456) && (s == 111) && xxx.equals(ss) && (ll == -1))
      System.out.println("TEST1 PASSED!!!");
    else System.out.println("TEST1 FAILED!!!");

    // Indices overlap between steps, but each value is read back right after it is written, so
    // later writes do not disturb the checks.
    fb.put(3, (byte) 75);
    b = fb.get(3);
    fb.putChar(3, 'c');
    c = fb.getChar(3);
    fb.putDouble(3, 6.3);
    d = fb.getDouble(3);
    fb.putFloat(3, (float) 6.3);
    f = fb.getFloat(3);
    fb.putInt(4, 234);
    i = fb.getInt(4);
    fb.putLong(3, 23456);
    l = fb.getLong(3);
    fb.putShort(2, (short) 111);
    s = fb.getShort(2);

    if ((b == 75) && (c == 'c') && ((int) (d * 100) == 630) && ((int) (f * 100) == 630) && (i == 234)
            && (l == 23456) && (s == 111) && xxx.equals(ss))
      System.out.println("TEST2 PASSED!!!");
    else System.out.println("TEST2 FAILED!!!");

    fb.clear();
    ByteArray fb2 = allocate(3773);
    fb.putInt(32);
    int savePos = fb.position();
    fb.putInt(38);
    fb2.putInt(38);
    fb.putDouble(34.43);
    fb2.putDouble(34.43);
    fb.putString("Hey Now!");
    fb2.putString("Hey Now!");
    fb.putChar('c');
    fb2.putChar('c');
    fb2.flip();
    fb.flip();
    // Skipping the leading int 32 leaves fb with the same remaining bytes as fb2, so both
    // comparisons should report equality.
    fb.position(savePos);
    int comp = fb.compareTo(fb2);
    boolean eq = fb.equals(fb2);
    int comp2 = fb2.compareTo(fb);
    boolean eq2 = fb2.equals(fb);
    // compact then flip moves fb's remaining bytes to index 0 without changing their content, so
    // fb2 should still compare equal.
    fb.compact();
    fb.flip();

    int comp3 = fb2.compareTo(fb);
    boolean eq3 = fb2.equals(fb);

    // Reopens both buffers for appending after their current data; the differing last ints 2 and 3
    // make fb compare lower (2 - 3 = -1 at the final byte) and not equal.
    fb.position(fb.limit());
    fb2.position(fb2.limit());
    fb.limit(fb.capacity());
    fb2.limit(fb2.capacity());
    fb.putInt(2);
    fb2.putInt(3);
    fb.flip();
    fb2.flip();

    int comp4 = fb.compareTo(fb2);
    boolean eq4 = fb.equals(fb2);

    if ((comp == 0) && (eq) && (comp2 == 0) && (eq2) && (comp3 == 0) && (eq3) && (comp4 < 0) && !eq4)
      System.out.println("TEST3 PASSED!!!");
    else System.out.println("TEST3 FAILED!!!");

    // Timing loop: each pass times a million rounds of put(byte[]) with String.getBytes, then the
    // same rounds using putString and getString; the sleep separates the passes.
    for (int k = 0; k < 3; k++)
    {
      System.out.println("Loop #" + (k + 1));
      try
      {
        Thread.sleep(2500);
      }
      catch (InterruptedException e)
      {
        e.printStackTrace();
      }
      int max = 1000000;
      ByteArray bb = allocate(1400);
      ByteArray fbb = allocate(1400);
      String testS = "This is a test";
      byte[] bytes = new byte[testS.length()];
      int e = 3;
      String bogus = "Old Shoes";
      long st1 = System.currentTimeMillis();
      for (i = 0; i < max; i++)
      {
        bb.clear();
        for (int j = 0; j < e; j++)
        {
          bb.put((byte) 12);
          bb.putShort((short) 127);
          bb.putInt(1234);
          bb.putLong(123456789);
          bb.putFloat((float) 123.45);
          bb.putDouble(123.45);
          bb.put(testS.getBytes());
        }
        bb.flip();
        for (int j = 0; j < e; j++)
        {
          bb.get();
          bb.getShort();
          bb.getInt();
          bb.getLong();
          bb.getFloat();
          bb.getDouble();
          bb.get(bytes);
          bogus = new String(bytes);
        }
      }
      long diff1 = System.currentTimeMillis() - st1;
      // bogus is printed so the decoded string is used after the loop.
      System.out.println("ByteArray: " + diff1 + " warning stopper " + bogus);

      int len = getUTFLen(testS);
      long st2 = System.currentTimeMillis();
      for (i = 0; i < max; i++)
      {
        fbb.clear();
        for (int j = 0; j < e; j++)
        {
          fbb.put((byte) 12);
          fbb.putShort((short) 127);
          fbb.putInt(1234);
          fbb.putLong(123456789);
          fbb.putFloat((float) 123.45);
          fbb.putDouble(123.45);
          fbb.putString(testS);
        }
        fbb.flip();
        for (int j = 0; j < e; j++)
        {
          fbb.get();
          fbb.getShort();
          fbb.getInt();
          fbb.getLong();
          fbb.getFloat();
          fbb.getDouble();
          fbb.getString(len);
        }
      }
      long diff2 = System.currentTimeMillis() - st2;
      System.out.println("ByteArray: " + diff2);
    }
  }

  /**
   * Lists every element of the backing array, ignoring position and limit.
   */
  public String printArray()
  {
    return Arrays.toString(array);
  }

}
