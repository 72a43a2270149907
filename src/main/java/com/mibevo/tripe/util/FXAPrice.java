/*
 * Represents a signed decimal number as a long of unscaled digits plus a short count of decimal
 * places, and does parsing, rescaling, arithmetic, comparison and formatting with BigDecimal's
 * integer rounding-mode constants. Long.MAX_VALUE in the value field stands for NaN: malformed
 * text, overflow and division by zero produce it, and the operations pass it through. Instance
 * arithmetic mutates the receiver and returns it; add, subtract, multiply and the two-argument
 * divide keep the receiver's scale. The static helpers clone the first operand so neither input
 * changes. Most work stays in longs with setScale doing the rescaling, while multiply and divide
 * fall back to BigDecimal text parsed back through valueOf; test and timing harnesses run from
 * main.
 */
package com.mibevo.tripe.util;

import java.math.BigDecimal;
import java.util.Random;

/**
 * Instances are mutable and arithmetic changes the object it is called on, so copy a shared value
 * with clone or the copy constructor before operating on it.
 */
@SuppressWarnings("all")
public class FXAPrice implements Cloneable {
  // scale is the number of decimal places kept: value == 12345 and scale == 2 gives 123.45
  public static short DEFAULT_PRECISION = 6;
  
  /**
   * Counts testRound and testAdd calls; when it reaches DumpInterval a progress line with the
   * multiply path counters is printed and it resets to zero.
   */
  private static int testCounter = 0;
  private static int DumpInterval = 1000000;
  
  /**
   * fastCtr, slowCtr and bigCtr count which multiply path ran (both magnitudes fit an int, the
   * product fits a long, or BigDecimal); they are shared statics with no synchronization and are
   * only read by test output.
   */
  private static int fastCtr = 0;
  private static int slowCtr = 0;
  private static int bigCtr = 0;
  
  /**
   * Equals Long.MAX_VALUE / 10; parsing and scale expansion compare against it before each
   * multiply by ten, and a larger magnitude turns the result into NaN.
   */
  static long MAXLONG_DIV10 = 922337203685477580L;
  /**
   * 19, the digit count of Long.MAX_VALUE; chopToFit treats it as the most digits a long can hold.
   */
  static int MAXLONG_DIGITS = String.valueOf(Long.MAX_VALUE).length();
  
  /**
   * scalePows[i] is 10^i; any scale passed to set or doubleValue must be a valid index here, or
   * the lookup throws.
   */
  static long[] scalePows = new long[20];

  static { // Initialize the powers-of-ten table
    for (int i = 0; i < scalePows.length; i++) {
      scalePows[i] = (long) Math.pow(10, i);
    }
  }
  
  /**
   * The static helpers default to ROUND_HALF_EVEN and operate on a clone of p1, so both arguments
   * stay unchanged and the result carries p1's scale.
   */
  public static FXAPrice add(FXAPrice p1, FXAPrice p2) { return add(p1, p2, BigDecimal.ROUND_HALF_EVEN); }

  public static FXAPrice add(FXAPrice p1, FXAPrice p2, int roundingMode) {
    return p1.clone().add( p2, roundingMode);
  }

  public static FXAPrice subtract(FXAPrice p1, FXAPrice p2) { return subtract(p1, p2, BigDecimal.ROUND_HALF_EVEN); }

  public static FXAPrice subtract(FXAPrice p1, FXAPrice p2, int roundingMode) {
    return p1.clone().subtract(p2, roundingMode);
  }

  public static FXAPrice multiply(FXAPrice p1, FXAPrice p2) { return multiply(p1, p2, BigDecimal.ROUND_HALF_EVEN); }

  public static FXAPrice multiply(FXAPrice p1, FXAPrice p2, int roundingMode) {
    return p1.clone().multiply(p2, roundingMode);
  }

  public static FXAPrice divide(FXAPrice p1, FXAPrice p2) { return divide(p1, p2, BigDecimal.ROUND_HALF_EVEN); }

  public static FXAPrice divide(FXAPrice p1, FXAPrice p2, int roundingMode) {
    return p1.clone().divide(p2, roundingMode);
  }

  /**
   * Stores value as already-unscaled digits, unlike the (long, short) constructor:
   * createFXAPrice(12345, (short) 2) is 123.45. No overflow check is made.
   */
  public static FXAPrice createFXAPrice(long value, short scale) {
    FXAPrice p = new FXAPrice();
    p.value = value;
    p.scale = scale;
    return p;
  }

  private long value;
  private short scale;

  /**
   * Zero at DEFAULT_PRECISION as it stands when the object is built, so changing that field
   * affects only later objects.
   */
  public FXAPrice() {
    value = 0;
    scale = DEFAULT_PRECISION;
  }

  /**
   * Parses s keeping p decimal places and rounds any extra digits half-even.
   */
  public FXAPrice(String s, int p) { set(s, p, BigDecimal.ROUND_HALF_EVEN); }

  /**
   * Takes as scale the count of characters after the first '.', so "1.250" keeps scale 3 and every
   * digit is stored exactly; text without a point gets scale 0.
   */
  public FXAPrice(String s) {
    int i = s.indexOf('.');
    int decimals = 0;
    if (i >= 0) decimals = s.length() - i - 1;
    set(s, decimals, BigDecimal.ROUND_HALF_EVEN); 
  }


  public FXAPrice(String s, int p, int bigDecimalRoundMode) {
    set(s, p, bigDecimalRoundMode);
  }
  
  /**
   * Treats value as whole units: new FXAPrice(5L, (short) 2) stores 500 at scale 2, which is 5.00.
   */
  public FXAPrice(long value, short scale) { set(value, scale); }

  /**
   * Copies the digits and scale of bd by reparsing its plain string at bd.scale().
   */
  public FXAPrice(BigDecimal bd) { this(bd.toPlainString(), bd.scale()); }

  /**
   * The scale is set first because valueOf rounds or pads the parsed digits to the current scale.
   */
  public void set(String s, int p, int bigDecimalRoundMode) {
    scale = (short) p;
    valueOf(s, bigDecimalRoundMode);
  }

  /**
   * Multiplies value by 10^scale and throws a RuntimeException instead of returning NaN on
   * overflow; the two sign checks catch a wrap that flips the sign, and the division check catches
   * one that keeps it. Example: set(3L, (short) 2) gives 300.
   */
  public void set(long value, short scale) {
    this.value = value * scalePows[ scale ];
    if (this.value < 0 && value > 0) throw new RuntimeException("FXAPrice: Overflowed value");
    if (this.value > 0 && value < 0) throw new RuntimeException("FXAPrice: Overflowed value");
    if (this.value / scalePows[ scale ] != value) throw new RuntimeException("FXAPrice: Overflowed value");
    this.scale = scale;
  }

  
  public FXAPrice(int value, short scale) { set(value,  scale); }
  
  /**
   * Same as the long version; the int is widened, so the product is computed in long arithmetic.
   */
  public void set(int value, short scale) {
    this.value = value * scalePows[ scale];
    if (this.value < 0 && value > 0) throw new RuntimeException("FXAPrice: Overflowed value");
    if (this.value > 0 && value < 0) throw new RuntimeException("FXAPrice: Overflowed value");
    if (this.value / scalePows[ scale ] != value) throw new RuntimeException("FXAPrice: Overflowed value");
    this.scale = scale;
  }
  
  public FXAPrice(FXAPrice p) {
    value = p.value;
    scale = p.scale;
  }
  
  /**
   * Converts p through its text and reparses it at the given scale with half-even rounding; a NaN
   * p prints "NaN", which parses back to NaN.
   */
  public FXAPrice(FXAPrice p, short scale) { this(p.toString(), scale); }

  public void set(FXAPrice p) {
    value = p.value;
    scale = p.scale;
  }

  /**
   * Builds a new object directly rather than calling Object.clone, so no
   * CloneNotSupportedException is involved and the copy shares no state.
   */
  public FXAPrice clone() {
    FXAPrice p = new FXAPrice();
    p.value = this.value;
    p.scale = this.scale;
    return p;
  }
  
  /**
   * These test the raw value, so NaN reports as positive and not as zero.
   */
  public boolean isZero()     { return value == 0;     }
  public boolean isNegative() { return value <  0;     }
  public boolean isPositive() { return value > 0;      }

  /**
   * Fixed buffers of spaces and zeros that toString, toFixString and padThai copy in blocks;
   * padThai repeats the copy for pads longer than a buffer.
   */
  static protected String padSpaceStr = "                                                                                ";
  static protected char      padSpace[] = padSpaceStr.toCharArray();
  static protected String    padZeroStr = "00000000000000000000000000000000000000000000000000000000000000000000000000000000";
  static protected char      padZero[] = padZeroStr.toCharArray();

  
  /**
   * Parses s into value at the current scale and returns this; scale is never changed. Null, a
   * lone sign, a second '.', an unexpected character before the scale is filled, or too many
   * digits give NaN, while blank text gives zero. The main loop builds the magnitude digit by
   * digit, skipping commas, and stops once scale fraction digits are read; the remaining digits
   * only steer rounding.
   */
  public FXAPrice valueOf(String s, int bigDecimalRoundMode) {
    
    if (s == null) {
      value = Long.MAX_VALUE;
      return this;
    }

    // Normalize a leading decimal point
    s = s.trim();
    // Prefixing "0" keeps the '.' off index 0, which matters because decPlace == 0 below means no
    // point has been seen yet.
    if (s.startsWith("."))       s = "0" + s;
    else if (s.startsWith("-.")) s = "-0" + s.substring(1);
    else if (s.startsWith("+.")) s = "0" + s.substring(1);

    int start = 0;
    int end   = s.length();
    
    // Text that trims to empty yields zero, not NaN.
    if ( (end - start) == 0) {
      value = 0;
      return this;
    }
    
    // The sign is stripped here and reapplied after rounding, so each rounding branch works on the
    // magnitude.
    boolean negative = false;
    char ch = s.charAt(start);
    if (ch == '-') {
      start++;
      if (start == end) { value = Long.MAX_VALUE; return this; }
      ch = s.charAt(start);
      negative = true;
    } else if (ch == '+') {
      start++;
      if (start == end) { value = Long.MAX_VALUE; return this; }
      ch = s.charAt(start);
    }
    
    // decPlace holds the index of the decimal point (0 until one is seen), digitCount counts the
    // fraction digits kept, and lastDigit is the last kept digit, used to break half-even ties.
    value = 0;
    int decPlace = 0;
    int digitCount = 0;
    int lastDigit = 0;
    boolean seenNonZero = false;
    while ( true ) {
      if (ch == '.') {
        if (decPlace > 0) {
          // Illegal double decimal!
          value = Long.MAX_VALUE;
          return this;
        }
        decPlace = start;
      } else if (ch == ',') {
        // skip commas
      } else if ( Character.isDigit(ch)) {
        if (ch == ',') {
          // Ignore ALL commas
        } else {
          int x = Character.digit(ch, 10);
          // Guard against overflow
          if (value > MAXLONG_DIV10) {
            value = Long.MAX_VALUE;
            return this;
          }
          value *= 10;
          value += x;
          lastDigit = x;
          if (x != 0) seenNonZero = true;
          // DOC: Leading zeroes within precision digits DO impact the precision. Beware.
          if (decPlace > 0 && !seenNonZero && x == 0) decPlace = this.scale;
          if (decPlace > 0) {
            digitCount++;
          }
        }
      } else {
        value = Long.MAX_VALUE;
        return this;
      }
      start++;
      if (start == end) break;
      // Stops once scale fraction digits are taken: "12.345" at scale 2 leaves value 1234 with
      // start at the "5". At scale 0 the loop stops right after the point.
      if (decPlace > 0) {
        if (digitCount == this.scale) break;
      }

      ch = s.charAt(start);
    }
    
    // Digits that accumulate exactly to Long.MAX_VALUE also read as NaN here.
    if (value == Long.MAX_VALUE) return this;
    
    // Any digits left past the desired scale decide the rounding
    
    int startDigit = -1;
    // startDigit is the first dropped digit, is500 stays true only when that digit is 5 followed
    // by zeros (an exact tie), and anyNonZero records whether anything nonzero is dropped. Dots
    // and commas are passed over, and any other character ends the scan without producing NaN.
    boolean is500 = true;
    
    boolean anyNonZero = false;
    while ( start < end ) {
      ch = s.charAt(start);
      if ( Character.isDigit(ch)) {
        int x = Character.digit(ch, 10);
        if (x > 0) anyNonZero = true;
        if (startDigit == -1) {
          startDigit = x;
          if (x != 5) is500 = false;
        } else if (x != 0) is500 = false;
        start++;
      } else if (ch == '.' || ch == ',') {
        // If they are still spitting commas and dots out, JUST KEEP GOING
        start++;
      }
      else {
        break;
      }
    }
    
    // Each mode rounds the magnitude, then restores the sign. For "12.345" at scale 2: value 1234,
    // startDigit 5, is500 true; HALF_UP gives 1235 (12.35), HALF_EVEN keeps 1234 because lastDigit
    // 4 is even, and DOWN keeps 1234.
    if ( startDigit != -1) {
      // value is correct at this point, we have to round it
      
      switch ( bigDecimalRoundMode) {
      
      case BigDecimal.ROUND_UP: 
        if (anyNonZero) {
          value += 1;
        }
        if (negative) {
          value = -value;
        }
        break;
        
      case BigDecimal.ROUND_DOWN: 
      // ROUND_UNNECESSARY is not checked here; it truncates like ROUND_DOWN.
      case BigDecimal.ROUND_UNNECESSARY:
        if (negative) {
          value = -value;
        }
        break;

      case BigDecimal.ROUND_CEILING:   // Round toward +infinity
        if (anyNonZero && !negative) {
          value += 1;
        }
        if (negative) {
          value = -value;
        }
        break;
      
      // Only negatives move: raising their magnitude pushes them toward negative infinity, while
      // positives are truncated.
      case BigDecimal.ROUND_FLOOR:     // Round toward -infinity
        if (negative) {
          if (anyNonZero) {
            value += 1;
          }
          value = -value;
        }
        break;

      case BigDecimal.ROUND_HALF_UP: 
        if (anyNonZero) {
          if (startDigit >= 5) value += 1;
        }
        if (negative) {
          value = -value;
        }
        break;

      case BigDecimal.ROUND_HALF_DOWN: 
      {
        if (anyNonZero) {
          if (startDigit > 5) {
            value += 1;
          } else if (startDigit == 5) {
            if (!is500) value += 1;
          }
        }
        if (negative) {
          value = -value;
        }
        break;
      }

      // "0.125" at scale 2 is a tie on 12, and the even last digit keeps 0.12; "0.135" gives 13,
      // which is odd, so it becomes 14 (0.14).
      case BigDecimal.ROUND_HALF_EVEN:
      {
        if (anyNonZero) {
          if (startDigit > 5) {
            value += 1;
          } else if (startDigit == 5) {
            if (is500) {
              if ( (lastDigit % 2) != 0) value += 1;
            } else {
              value += 1;
            }
          }
        }
        if (negative) {
          value = -value;
        }
        break;
      }
      
      default:
        // Not supported
        break;
      }
      
      
    } else {
      // Nothing was dropped, so only the sign is applied.
      if ( negative ) value = -value;
    }
    
    // digitCount is the number of digits up to this.scale past the decimal point
    // UNLESS it's less than this.scale, i.e, too few digits
        
    if (digitCount < this.scale) {
      // There's fewer than scale digits of precision here, so we need to expand it
      for (int i = digitCount; i < this.scale; i++) {
        // Pads with zeros up to the scale: "12.3" at scale 4 goes from 123 to 123000 (12.3000). A
        // magnitude too large for another factor of ten becomes NaN.
        if (value > MAXLONG_DIV10 || value < -MAXLONG_DIV10) {
          value = Long.MAX_VALUE;
          return this;
        } else {
          value *= 10;
        }
      }
    } else {
      // Surplus fraction digits are dropped by truncation, without rounding.
      for (;  digitCount > this.scale; digitCount--) {
        value /= 10;
      }
    }
    return this;
  }
  
  /**
   * NaN maps to Double.NaN; otherwise the unscaled value is divided by 10^scale, so the result
   * carries double rounding.
   */
  public double doubleValue() { 
    if ( isNaN()) return Double.NaN;
    if (this.scale == 0  ) return value;
    return ((double) value) / scalePows[scale];
  }

  /**
   * Truncates toward zero through the double, so 2.99 gives 2.
   */
  public long longValue() { 
    return (long) doubleValue();
  }

  /**
   * NaN is the single raw value Long.MAX_VALUE at any scale; setNaN leaves the scale unchanged.
   */
  public boolean isNaN() { return this.value == Long.MAX_VALUE; }
  
  public void setNaN() {
    this.value = Long.MAX_VALUE;
  }
  
  public int getScale() {
    return scale;
  }

  public long getValue() {
    return value;
  }

  // Rescales the value so it keeps representing the same quantity; reducing the scale rounds
  public void setScale( int newScale, int roundingMode ) { 
    if ( isNaN() ) return;
    if ( this.scale == newScale) return;
    // Widening multiplies by ten per step and never rounds; overflow turns the value into NaN and
    // stops the loop.
    if ( this.scale < newScale ) {  // Scale is CURRENTLY smaller, going to a LARGER scale, expand it
      while (this.scale < newScale) {
        if (value > MAXLONG_DIV10 || value < -MAXLONG_DIV10) {
          value = Long.MAX_VALUE;
          return;
        }
        value *= 10;
        this.scale++;
      }
      return;
    }  // Scale is going to a smaller place, which means that we're going to lose some precision, use the roundingmode

    // Working on the magnitude keeps value % 10 nonnegative; each listed mode restores the sign
    // afterwards.
    boolean negative = false;
    if (value < 0) {
      negative = true;
      value = -value;
    }
    
    // The loop drops the least significant digit first, so at the end lopped holds the most
    // significant dropped digit, which the half modes test. Example: 12.345 (12345, scale 3) to
    // scale 1 drops 5, then 4, leaving value 123, lopped 4 and is500 false, so HALF_UP gives 12.3.
    // 1.250 to scale 1 drops 0, then 5, so is500 is true and value is 12; HALF_EVEN keeps 1.2 and
    // HALF_UP gives 1.3.
    long lopped = -1;
    boolean is500 = true;
    boolean anyNonZero = false;
    
    while ( scale > newScale ) {
      lopped = value % 10;
      if ( (scale - newScale) == 1) {   // For the most significant lopped digit, look for exactly 5
        if (lopped != 5) is500 = false;
      } else {                          // For other lopped digits (if more than one), look for 0
        if (lopped != 0) is500 = false;
      }
      if (lopped != 0) anyNonZero = true;
      value /= 10;
      scale--;
    }
    switch (roundingMode) {

    case BigDecimal.ROUND_UP:
      if (anyNonZero) {
        value += 1;
      }
      if (negative) {
        value = -value;
      }
      break;

    case BigDecimal.ROUND_DOWN:  case BigDecimal.ROUND_UNNECESSARY:
      if (negative) {
        value = -value;
      }
      break;
      
    case BigDecimal.ROUND_CEILING: // +infinity
      if (anyNonZero && !negative) {
        value += 1;
      }
      if (negative) {
        value = -value;
      }
      break;

      
    case BigDecimal.ROUND_FLOOR:  // Towards negative infinity
      if (negative) {
        if (anyNonZero) {
          value += 1;
        }
        value = -value;
      }
      break;

    case BigDecimal.ROUND_HALF_UP:   // Round up at .5 and above
      if (anyNonZero) {
        if (lopped >= 5) value += 1;
      }
      if (negative) {
        value = -value;
      }
      break;

    case BigDecimal.ROUND_HALF_DOWN:  // Round up only above .5
    {
      if (anyNonZero) {
        if (lopped > 5) value += 1;
        else if (lopped == 5) {
          if (!is500) value += 1;
        }
      }
      if (negative) {
        value = -value;
      }
      break;
    }
    // lastDigit is the last kept digit; on an exact tie an odd one moves up to the even neighbour.
    case BigDecimal.ROUND_HALF_EVEN: {  // For exactly .5, round to the even neighbour
      if (anyNonZero) {
        if (lopped > 5) value += 1;
        else if (lopped == 5) {
          if (is500) {
            long lastDigit = value % 10;
            if ( (lastDigit % 2) != 0) value += 1;
          } else value += 1;
        }
      }
      if (negative) {
        value = -value;
      }
      break;
    }
    default:
      break;
    } 
  }
  
  /**
   * Shows no grouping and keeps every fraction digit the scale allows: value 500 at scale 2 prints
   * "5.00".
   */
  public String toString() { return toString(false, false); }

  public String toString(boolean addCommas, boolean trimTrailingZeros) {

    if (value == Long.MAX_VALUE) return "NaN";

    // At scale 0 commas go every three digits from the right: the first group takes length % 3
    // digits, or 3 when that is 0, so "1234567" prints "1,234,567".
    if (scale == 0) {
      if (!addCommas) return Long.toString(value);
      
      StringBuilder sb = new StringBuilder();
      String num;
      if (value < 0) {
        num = Long.toString(-value);
        sb.append('-');
      } else {
        num = Long.toString(value);
      }
      
      while (num.length() > 3) {
        // Mod by 3
        int mod = num.length() % 3;
        if (mod == 0) mod += 3;
        sb.append(num.substring(0, mod));
        sb.append(',');
        num = num.substring(mod);
      }
      sb.append(num);
      return sb.toString();
    }
    
    // Formats the magnitude and writes the sign separately.
    boolean neg = false;
    long rval = value;
    if (value < 0) {
      rval = -value;
      neg = true;
    }
    StringBuilder sb = new StringBuilder();
    String s = Long.toString(rval);
    // split is the number of integer digits: value -12345 at scale 2 splits "12345" at 3 into
    // "-123.45".
    int split = s.length() - scale;
    if (split > 0) {
      if (neg) sb.append('-');
      String beforeDot = s.substring( 0, split );
      String afterDot = s.substring( split );
      if (addCommas) {
        while (beforeDot.length() > 3) {
          // Mod by 3
          int mod = beforeDot.length() % 3;
          if (mod == 0) mod += 3;
          sb.append(beforeDot.substring(0, mod));
          sb.append(',');
          beforeDot = beforeDot.substring(mod);
        }
      }
      sb.append(beforeDot);
      // Trimming may remove every fraction digit, and then the point is left out too.
      if (trimTrailingZeros) {
        while (afterDot.endsWith("0")) {
          int clen = afterDot.length();
          afterDot = afterDot.substring(0, clen - 1);
        }
      }
      if (afterDot.length() > 0) {
        sb.append('.');
        sb.append(afterDot);
      }
      return sb.toString();
    } 
    
    // Special case, trip onto zero for later string append
    if (value == 0 && trimTrailingZeros) {
      return "0";
    }
    
    // Prepend zeroes out to fill
    sb.append( neg ? "-0." : "0.");

    // Puts -split zeros between the point and the digits: value 5 at scale 3 has s "5" and split
    // -2, giving "0.005". The gap must not exceed the length of padZero.
    sb.append(padZero, 0, -split);
    if (trimTrailingZeros) {
      while (s.endsWith("0")) { 
        int clen = s.length();
        s = s.substring( 0, clen - 1);
      }
    }
    sb.append(s);
    return sb.toString();
  }

  /**
   * Prints exactly prec fraction digits, with no commas or trimming. A different scale is first
   * applied to a clone with half-even rounding, and the recursive call then takes the equal-scale
   * path; if widening overflows, the clone is NaN and prints "NaN". Example: 1.25 (125, 2) with
   * prec 1 becomes 12 at scale 1 and prints "1.2".
   */
  public String toFixString(int prec) {

    if (value == Long.MAX_VALUE) return "NaN";

    if (prec != scale) {
      FXAPrice p = clone();
      p.setScale(prec, BigDecimal.ROUND_HALF_EVEN);
      return p.toFixString(prec);
    }

    if (scale == 0) {
      return Long.toString(value);
    }
    
    boolean neg = false;
    long rval = value;
    if (value < 0) {
      rval = -value;
      neg = true;
    }
    StringBuilder sb = new StringBuilder();
    String s = Long.toString(rval);
    int split = s.length() - scale;
    if (split > 0) {
      if (neg) sb.append('-');
      String beforeDot = s.substring( 0, split );
      String afterDot = s.substring( split );
        sb.append(beforeDot);
      
      sb.append('.');
      sb.append(afterDot);
      return sb.toString();
    } 
    
    
    sb.append( neg ? "-0." : "0.");

    sb.append(padZero, 0, -split);
    sb.append(s);
    return sb.toString();
  }

  
  
  /**
   * Raw form, for example "12345:2" for 123.45; NaN shows its raw number.
   */
  public String dump() {
    return Long.toString(value) + ":" + scale;
  }

  public FXAPrice add(FXAPrice p) { return add(p, BigDecimal.ROUND_HALF_EVEN); }

  /**
   * The result keeps this object's scale. The overflow test uses the stored unscaled values before
   * any rescaling, and its >= also rejects a positive sum equal to Long.MAX_VALUE, which would
   * read as NaN.
   */
  public FXAPrice add(FXAPrice p, int roundingMode) {
    
    if (isNaN()) return this;
    if (p.isNaN()) {
      this.setNaN();
      return this;
    }
    
    boolean pneg = p.value < 0;
    boolean tneg = this.value < 0;

    // Overflow is only possible when both operands have the same sign
    if (pneg == tneg) {
      if (pneg) {
        if (value <=  Long.MIN_VALUE - p.value) {
          this.value = Long.MAX_VALUE;
          return this;
        }
      } else {
        if (value >=  Long.MAX_VALUE - p.value) {
          this.value = Long.MAX_VALUE;
          return this;
        }
      }
    }

    if (scale == p.scale) {
      value += p.value;
    } else {
      // When p is finer, this is widened to p's scale, added exactly, then rounded back with
      // roundingMode: 1.25 (125, 2) plus 0.125 (125, 3) becomes 1250 + 125 = 1375 at scale 3,
      // which rounds half-even to 1.38.
      if ( p.scale > scale ) {
        int keepScale = this.scale;

        // There may be overflow on the new scale for expanded values now LARGER than Long.MAX_VALUE.  But if that's really precise enough, then so be it
        this.setScale(p.scale, roundingMode);
        value += p.value;
        this.setScale(keepScale, roundingMode);
      } else {
        
        // When p is coarser, its value is widened to this scale, so no rounding is needed: 1.250
        // plus 2.5 adds 2500 to 1250.
        int ns = p.scale;
        long nv = p.value;
        while (ns < this.scale) {
          nv *= 10;
          ns++;
        }
        value += nv;
      }
    }
    return this;
  }

  public FXAPrice divide(FXAPrice p) { return divide(p, BigDecimal.ROUND_HALF_EVEN); }

  /**
   * NaN inputs and a zero divisor give NaN. Both operands go to BigDecimal through their text, and
   * BigDecimal.divide(divisor, roundingMode) returns the quotient at the dividend's scale, so this
   * scale is kept: 1.00 divided by 3 gives 0.33. The quotient is parsed back, so one too large for
   * a long becomes NaN.
   */
  public FXAPrice divide(FXAPrice p, int roundingMode) {
    if (isNaN()) return this;
    if (p.isNaN()) {
      this.setNaN();
      return this;
    }
    if ( p.value == 0) {
      this.value = Long.MAX_VALUE;
      return this;
    }
    BigDecimal bdv = new BigDecimal(toString());
    bdv = bdv.setScale(scale, roundingMode);
    BigDecimal bdp = new BigDecimal(p.toString());
    bdp = bdp.setScale( p.scale,  roundingMode );
    bdv = bdv.divide(bdp, roundingMode);
    bdv = bdv.setScale(scale, roundingMode);
    valueOf(bdv.toPlainString(),  roundingMode);
    return this;
  }

  /**
   * Unlike the two-argument form, this changes the receiver's scale to divScale: 1 divided by 3
   * with divScale 4 gives 0.3333. The quotient text already has divScale fraction digits, so it is
   * parsed back with ROUND_UNNECESSARY.
   */
  public FXAPrice divide(FXAPrice divisor, int divScale, int roundingMode) {
    if (isNaN()) return this;
    if (divisor.isNaN()) {
      this.setNaN();
      return this;
    }
    if ( divisor.value == 0) {
      this.setNaN();
      return this;
    }
    BigDecimal bdv = new BigDecimal(toString());
    BigDecimal bdp = new BigDecimal(divisor.toString());
    bdv = bdv.divide(bdp,  divScale, roundingMode);
    this.scale = (short) bdv.scale();
    valueOf(bdv.toPlainString(),  BigDecimal.ROUND_UNNECESSARY);
    return this;
  }

  public FXAPrice multiply(FXAPrice p) { return multiply(p, BigDecimal.ROUND_HALF_EVEN, -1); }

  public FXAPrice multiply(FXAPrice p, int roundingMode) {
    return multiply(p, roundingMode, -1);
  }

  /**
   * A newscale of 0 or more rescales the receiver first, which also sets the result scale;
   * otherwise the receiver's scale is kept. A zero operand gives zero at the current scale.
   */
  public FXAPrice multiply(FXAPrice p, int roundingMode, int newscale) {
    if ( newscale >= 0 ) setScale(newscale, roundingMode);
    if (isNaN()) return this;
    if (p.isNaN()) {
      this.setNaN();
      return this;
    }

    long pv = p.value < 0 ? -p.value : p.value;
    long tv = value < 0 ? -value : value;
    
    if (pv == 0 || tv == 0) {
      this.value = 0;
      return this;
    }

    // Magnitudes that both fit an int multiply to less than 2^62, so the long cannot overflow. The
    // raw product has scale this.scale + p.scale, and setScale rounds it back: 1.5 (15, 1) times
    // 2.25 (225, 2) is 3375 at scale 3, which rounds half-even to 34, that is 3.4.
    if ( (Integer.MIN_VALUE <= tv && tv <= Integer.MAX_VALUE) && (Integer.MIN_VALUE <= pv && pv <= Integer.MAX_VALUE)) {
      fastCtr++;
      int keepScale = this.scale;
      this.value *= p.value;
      this.scale += p.scale;
      this.setScale(keepScale, roundingMode);
      return this;
    }
    
    // Same arithmetic for larger magnitudes whose product still fits; dividing Long.MAX_VALUE
    // avoids computing a product that would overflow.
    if (tv <= (Long.MAX_VALUE / pv)) {
      // tv * pv is still less than Long.MAX, we're clear for math. But we still want smallest values. Set the scale
      slowCtr++;
      int keepScale = this.scale;

      this.value *= p.value;
      this.scale += p.scale;
      this.setScale(keepScale, roundingMode);
      return this;
    }
    
    
    bigCtr++;
    
    // Otherwise the exact product is formed in BigDecimal, rounded to this scale and parsed back,
    // and becomes NaN if it still does not fit a long.
    BigDecimal bdv = new BigDecimal(toString());
    bdv = bdv.setScale(scale, roundingMode);
    BigDecimal bdp = new BigDecimal(p.toString());
    bdp = bdp.setScale( p.scale,  roundingMode );
    bdv = bdv.multiply(bdp);
    bdv = bdv.setScale(scale, roundingMode);
    valueOf(bdv.toPlainString(),  roundingMode);
    return this;
  }
  
  /**
   * Used when a plain decimal string is too large to fit in a long at the current scale. Keeps only the
   * upper digits that can fit under Long.MAX_VALUE, reducing the scale accordingly. Leaves the value as NaN
   * when the integer part alone cannot fit.
   *
   * @param s
   *          plain decimal string to be processed
   */
  public void chopToFit(String s) {
    // Start as NaN so a failure leaves it marked
    value = Long.MAX_VALUE;
    int decimalPos = s.indexOf('.');

    // Number contains more integer digits than would fit in a Long
    if (decimalPos > MAXLONG_DIGITS) return;   
    // Text without a point is handled as an integer of scale 0, with a point appended.
    if (decimalPos == -1) {
      // We have no decimals to strip, so no rounding to do
      if (s.length() > MAXLONG_DIGITS) return;  // Too many digits to fit
      
      if (s.length() <= MAXLONG_DIGITS) {
        s = s + '.';
        decimalPos = s.length() - 1;
      }
    } 

    
    // Keeps at most 19 digits plus the point; extra fraction digits are cut off, not rounded.
    // "12345678901234.567890123" becomes "12345678901234.56789", stored as 1234567890123456789 at
    // scale 5.
    if (s.length() > MAXLONG_DIGITS + 1) {
      s = s.substring(0, MAXLONG_DIGITS + 1);
    }
    
    String s2 = s.substring(0, decimalPos);
    String afterDecimals = "";
    short newScale = 0;
    if (decimalPos < s.length() - 1) {
      afterDecimals = s.substring(decimalPos + 1, s.length());
      s2 += afterDecimals;
      newScale = (short) afterDecimals.length();
    }
    // A 19-digit string of at least 9223372036854775807 would overflow or equal the NaN value;
    // dropping its last fraction digit and one step of scale brings it under.
    if (s2.length() == MAXLONG_DIGITS &&            // Exact match
        s2.charAt(0) == '9' &&                      // starts with a 9
        Long.valueOf(s2.substring(1, MAXLONG_DIGITS)) >= 223372036854775807l) {
        // At the extreme end of the exact match, we're *just* a bit over Long.MAX
        if (afterDecimals.length() <= 0) return;   // We have no digits, we overflowed, for real.
        s2 = s2.substring(0, s2.length() - 1);
        newScale--;
    }
    
    this.value = Long.valueOf(s2);
    this.scale = newScale;
  }

  /**
   * negate and abs leave NaN as it is.
   */
  public FXAPrice negate() {
    if ( isNaN()) return this;
    this.value = -this.value;
    return this;
  }

  public FXAPrice abs() {
    if ( isNaN() ) return this;
    if (this.value < 0) this.value = -this.value;
    return this;
  }
  
  public FXAPrice subtract(FXAPrice p) { return subtract(p, BigDecimal.ROUND_HALF_EVEN); }

  public FXAPrice subtract(FXAPrice p, int roundingMode) {
    if (isNaN()) return this;
    if (p.isNaN()) {
      this.setNaN();
      return this;
    }

    // Overflow is only possible when the operands have different signs
    boolean pneg = p.value < 0;
    boolean tneg = this.value < 0;
    
    long pv = p.value < 0 ? -p.value : p.value;
    long tv = value < 0 ? -value : value;
    
    // Compares magnitudes, so any pair of opposite signs whose magnitudes sum to Long.MAX_VALUE or
    // more becomes NaN; the test uses the stored values before rescaling.
    if ( tv >= Long.MAX_VALUE - pv && (pneg != tneg)) {
      this.value = Long.MAX_VALUE;
      return this;
    }

    if (scale == p.scale) {
      value -= p.value;
    } else {
      // Scale alignment mirrors add: a finer p forces a widen, subtract and round-back sequence,
      // while a coarser p is simply widened.
      if ( p.scale > scale ) {
        int keepScale = this.scale;

        // There may be overflow on the new scale for expanded values now LARGER than Long.MAX_VALUE.  But if that's really precise enough, then so be it
        this.setScale(p.scale, roundingMode);
        value -= p.value;
        this.setScale(keepScale, roundingMode);
      } else {
        
        int ns = p.scale;
        long nv = p.value;
        while (ns < this.scale) {
          nv *= 10;
          ns++;
        }
        value -= nv;
      }
    }
    return this;
  }

  /**
   * Structural equality: 1.0 and 1.00 differ because scale and raw value must both match, so use
   * equalsTo or compareTo for numeric equality. Any two NaN are equal, whatever their scales.
   */
  public boolean equals(Object obj) {
    if (obj == null || !(obj instanceof FXAPrice)) return false;
    FXAPrice p = (FXAPrice) obj;
    if (isNaN() && p.isNaN()) return true;
    return this == p || this.scale == p.scale && this.value == p.value;
  }

  /**
   * Keeps the low 32 bits of the raw value; objects that are equal under equals share the value
   * and so share the hash.
   */
  public int hashCode() {
    return (int) value;
  }

  public boolean equalsTo(FXAPrice p) { return equalsTo(p, BigDecimal.ROUND_HALF_EVEN); }

  /**
   * Numeric equality across scales, with zeros matching at any scale. The coarser side is widened
   * by powers of ten, which is exact, so roundingMode has no effect when widening succeeds; a text
   * copy of this is widened so the receiver is untouched.
   */
  public boolean equalsTo(FXAPrice p, int roundingMode) {
    if (isNaN() && p.isNaN()) return true;
    if (isNaN() || p.isNaN()) return false;
    if (value == 0 && p.value == 0) return true;
    if (scale == p.scale) {
      return value == p.value;
    }
    if ( p.scale > scale ) {
      FXAPrice scaled = new FXAPrice(this.toString(), this.scale);
      scaled.setScale(p.scale, roundingMode);
      return scaled.value == p.value;
    }
    
    int ns = p.scale;
    long nv = p.value;
    while (ns < this.scale) {
      nv *= 10;
      ns++;
    }
    return value == nv;
  }

  /**
   * NaN orders above every number and equals another NaN. Otherwise the coarser operand is widened
   * to the finer scale and the raw values are compared: 1.5 against 1.49 compares 150 with 149 and
   * returns 1.
   */
  public int compareTo(FXAPrice p, int roundingMode) {
    if (isNaN() && p.isNaN()) return 0;
    if (isNaN()) return 1;  // If this is NaN, it's value that is larger
    if (p.isNaN()) return -1; // If p is NaN, its value is larger
 
    if (scale == p.scale) {
      if (value > p.value) return 1;
      if (value < p.value) return -1;
      return 0;
    }
    if ( p.scale > scale ) {
      FXAPrice scaled = new FXAPrice(this.toString(), this.scale);
      scaled.setScale(p.scale, roundingMode);
      if (scaled.value > p.value) return 1;
      if (scaled.value < p.value) return -1;
      return 0;
    }
    
    int ns = p.scale;
    long nv = p.value;
    while (ns < this.scale) {
      nv *= 10;
      ns++;
    }
    if (value > nv) return 1;
    if (value < nv) return -1;
    return 0;
  } 
  
  /**
   * Prints the input, the raw dump and the formatted result of parsing s at scale.
   */
  public static void tester(String s, int scale ) {
    FXAPrice p = new FXAPrice( s, scale);
    System.out.println("TEST: " + s + "," + scale + ": " + p.dump() + " ==> " + p );
  }
  
  /**
   * The constants follow the order of BigDecimal's ROUND_ integers 0 to 6, so get(mode) turns a
   * mode into its name; ROUND_UNNECESSARY (7) has no entry, and get throws for it.
   */
  public enum RoundingMode {ROUND_UP, ROUND_DOWN, ROUND_CEILING, ROUND_FLOOR, ROUND_HALF_UP, ROUND_HALF_DOWN, ROUND_HALF_EVEN; 
    public static String get( int i ) { return values()[i].name(); }
    }
  
  /**
   * Times a million parse-and-add rounds in BigDecimal, then in FXAPrice, and prints each elapsed
   * time and the last results. The FXAPrice loop uses the default half-even parse and add, so
   * roundingMode affects only the BigDecimal loop and the labels. Returns an empty string.
   */
  public static String speedTestBDvsFX_ADD( int roundingMode ) {
    int max = 1000000;
    String x = "";
    double dv = 0;
    String d = "123456.1238457";
    
    int precision = 2;
    BigDecimal r1 = null;
    FXAPrice   r2 = null;
    
    
    System.out.println("******* Running speed test for ADD: " + RoundingMode.get(roundingMode));
    try {Thread.sleep(500);} catch (InterruptedException e) { e.printStackTrace(); }
    
    long st1 = System.currentTimeMillis();
    for (int i = 0; i < max; i++) {
      BigDecimal bd1 = new BigDecimal (d);
      BigDecimal bd2 = new BigDecimal (d);
      bd1 = bd1.setScale(precision, roundingMode);
      bd2 = bd2.setScale(precision,  roundingMode);
      r1 = bd1.add(bd2);
      r1 = r1.setScale(precision,  roundingMode);
    }
    long diff1 = System.currentTimeMillis() - st1;
    System.out.println("BigDecimal." + RoundingMode.get(roundingMode) + ": " + diff1);

    long st2 = System.currentTimeMillis();
    for (int i = 0; i < max; i++) {
      FXAPrice p1 = new FXAPrice(d, precision);
      FXAPrice p2 = new FXAPrice(d, precision);
      r2 = p1.add(p2);
    }
    long diff2 = System.currentTimeMillis() - st2;
    System.out.println("FXAPrice." + RoundingMode.get(roundingMode) + ": " + diff2);
  
    System.out.println(r1.toString());
    System.out.println(r2.toString());
    
    System.out.println(dv);
    return x;
  }
  
  
  /**
   * Exact product whose scale is the sum of both scales, as BigDecimal.multiply gives, and nothing
   * is rounded while the product fits a long: 1.5 times 2.25 yields 3375 at scale 3.
   */
  public FXAPrice multiplyLikeBigDecimal(FXAPrice p) {
    if (isNaN()) return this;
    if (p.isNaN()) {
      this.setNaN();
      return this;
    }

    long pv = p.value < 0 ? -p.value : p.value;
    long tv = value < 0 ? -value : value;
    
    if (pv == 0 || tv == 0) {
      this.value = 0;
      return this;
    }

    boolean theWayBigDecimalDoes = true;
    
    if ( (Integer.MIN_VALUE <= tv && tv <= Integer.MAX_VALUE) && (Integer.MIN_VALUE <= pv && pv <= Integer.MAX_VALUE)) {
      fastCtr++;
      theWayBigDecimalDoes = false;
    }
    
    // The two tests only decide whether the long product fits; fastCtr and slowCtr just count.
    if (tv <= (Long.MAX_VALUE / pv)) {
      // tv * pv is still less than Long.MAX, we're clear for math
      slowCtr++;
      theWayBigDecimalDoes = false;
    }

    if (!theWayBigDecimalDoes) {
      // Exact product; the scales add up like BigDecimal.multiply
      this.value *= p.value;
      this.scale += p.scale;
    } else {
      bigCtr++;
    
      // For a product too large for the long path, the exact BigDecimal product already has the
      // summed scale and is parsed at it. If it overflows the long, chopToFit keeps the leading 19
      // digits and lowers the scale, truncating the rest.
      BigDecimal bdv = new BigDecimal(toString());
      BigDecimal bdp = new BigDecimal(p.toString());
      bdv = bdv.multiply(bdp);
      this.scale += p.scale;
      
      // We have now changed the scale, but the value stays the same
      String bdvStr = bdv.toPlainString();
      valueOf(bdvStr, BigDecimal.ROUND_UNNECESSARY);
      
      if (this.isNaN()) {
        // If we overflowed, chop the number to fit under Long.MAX
        chopToFit(bdvStr);
      }
    }
    return this;
  }
  
  /**
   * Checks parsing against BigDecimal.setScale with the same precision and mode, comparing both as
   * text; inputs whose Double.toString uses an exponent are skipped, and mismatches go to standard
   * error.
   */
  public static void testRound( double d, int prec, int rm, String mode ) {
    testCounter++;
    String val = Double.toString(d);
    if (val.contains("E")) return;
    BigDecimal expected = new BigDecimal(val);
    expected = expected.setScale(prec, rm);
    double bd = expected.doubleValue();
    FXAPrice p = new FXAPrice(val, prec, rm);
    
    // Both strings get trailing zeros to equal length so that "1.5" and "1.50" compare equal.
    String ds = Double.toString(bd);
    String rs = p.toString();
    
    while (ds.length() < rs.length()) ds += '0';
    while (rs.length() < ds.length()) rs += '0';
    
    if (!ds.equals(rs) ) {
      System.err.println("HEY: US: " + rs + " does not equal THEM: " + ds + " FROM " + val + " prec is " + prec + " mode is " + mode);
    }
    if ( testCounter >= DumpInterval) {
      System.out.println(fastCtr + " : " + slowCtr + " : " + bigCtr + " OK: us: " + rs + " them: " + ds + " val " + val + " prec is " + prec + " mode is " + mode);
      testCounter = 0;
    }
  }
  
  /**
   * op 1 to 4 picks add, subtract, multiply or divide. Each operand is first rounded to its own
   * precision, and the expected BigDecimal result is rounded to the first operand's precision,
   * which matches FXAPrice keeping the receiver's scale. Returns false only on a mismatch; inputs
   * in exponent form and zero divisors are skipped and return true.
   */
  public static boolean testAdd( double d1, double d2, int prec, int prec2, int rm, String mode, int op ) throws Exception {
    testCounter++;
    String val = Double.toString(d1);
    if (val.contains("E")) return true;
    BigDecimal expected = new BigDecimal(val);
    expected = expected.setScale(prec, rm);
    FXAPrice p = new FXAPrice(val, prec, rm);
    
    // 2nd number
    String val2 = Double.toString(d2);
    if (val2.contains("E")) return true;
    FXAPrice p2 = new FXAPrice(val2, prec2, rm);
    BigDecimal operand = new BigDecimal(val2);
    operand = operand.setScale(prec2, rm);
    String theOp = " add ";
    if (op == 1) {
      p.add(p2,  rm);
      expected = expected.add(operand);
    } else if (op == 2) {
      p.subtract(p2,  rm);
      expected = expected.subtract(operand);
      theOp = " sub ";
    } else if (op == 3) {
      p.multiply(p2,  rm);
      expected = expected.multiply(operand);
      theOp = " mult ";
    } else if (op == 4) {
      if ( p2.value == 0) return true;
      p.divide(p2, rm);
      try {
        // A failed BigDecimal division is reported, and the comparison still runs with the rounded
        // dividend left as the expected value.
        expected = expected.divide(operand, rm);
      } catch (Exception e)
      {
        System.out.println("Could not divide " + expected.toString() + " / " + operand.toString());
      }
      theOp = " divide ";
    }
    
    expected = expected.setScale(prec, rm);
    double bd = expected.doubleValue();
    
    String ds = Double.toString(bd);
    if (ds.contains("E")) return true;
    String rs = p.toString();
    
    // Right-padding with zeros to the longer length makes trailing-zero differences irrelevant.
    int max = Math.max(ds.length(), rs.length());
    ds = padThai(ds,  '0', max, true );
    rs = padThai(rs,  '0', max, true );
    
    if (!ds.equals(rs) ) {
      System.err.println("HEY: US: " + rs + " does not equal THEM: " + ds + " FROM " + val + theOp + val2 + " prec/prec2 is " + prec + "/" + prec2 + " mode is " + mode);
      return false;
    }
    if ( testCounter >= DumpInterval) {
      System.out.println(fastCtr + " : " + slowCtr + " : " + bigCtr + " OK: us: " + rs + " equals them: " + ds + " from " + val + theOp + val2 + " prec/prec2 is " + prec + "/" + prec2 + " mode is " + mode);
      testCounter = 0;
    }
    return true;
  }
  /**
   * Returns s unchanged when it already reaches size; otherwise pads to exactly size, after s when
   * append is true and before it when false: padThai("1.5", '0', 5, true) gives "1.500".
   */
  public static String padThai( String s, char ch, int size, boolean append ) {
    if (s.length() >= size) return s;
    StringBuilder sb = new StringBuilder();
    padThai( sb,  s,  ch, size, append );
    return sb.toString();
  }
  
  /**
   * A null s appends nothing. Spaces and zeros are copied from the prebuilt arrays in blocks no
   * longer than the array, so any size works, while other characters are appended one at a time.
   */
  public static void padThai( StringBuilder cb, String s, char ch, int size, boolean appendPadding) {
    if (s == null) return;
    int len = s.length();
    if (len >= size) {
      cb.append(s);
      return;
    }

    if (appendPadding) cb.append(s);
    if (ch == ' ' || ch == '0') {
      int diff;
      char padChars[] = (ch == ' ' ? padSpace : padZero);
      while (len < size) {
        diff = size - len;
        if (diff > padChars.length) diff = padChars.length;
        cb.append( padChars, 0, diff);
        len += diff;
      }
    } else {
      for (int i = len; i < size; i++) {
        cb.append(ch);
      }
    }

    if (!appendPadding) cb.append(s);
  }

  /**
   * Prints formatting and parsing samples and runs fixed cases. It then loops forever on random
   * values in [-1000, 1000) with precisions 1 to 9, printing OK after each round in which every
   * testAdd passes. An exception is printed, followed by a 100-second pause before returning.
   */
  public static void main(String[] args) {
    FXAPrice trailTest = new FXAPrice("23.00000", 5);
    System.out.println("TRAIL: " + trailTest.toString());
    FXAPrice trailTest2 = new FXAPrice("23.00300", 5);
    System.out.println("TRAIL: " + trailTest2.toString());
    
    // The text has a second '.', so it parses to NaN.
    FXAPrice rick2 = new FXAPrice("0.00.000.", 5);
    System.out.println("RICK 2 is " + rick2.isNaN() + " and " + rick2.toString());

    FXAPrice f[] = new FXAPrice[10];
    f[0] = new FXAPrice("0.0000", 5);
    f[1] = new FXAPrice("-999999.0030009", 5);
    f[2] = new FXAPrice("-99999.0030009", 5);
    f[3] = new FXAPrice("-9999.0030009", 5);
    f[4] = new FXAPrice("-999.0030009", 5);
    f[5] = new FXAPrice("-99.0030009", 5);
    f[6] = new FXAPrice("-0", 0);
    f[7] = new FXAPrice("0.0000", 5);
    
    // Rounded to scale 0 this becomes -220245, which prints with commas as "-220,245".
    f[8] = new FXAPrice("-220245.00000", 5);
    f[8].setScale(0, BigDecimal.ROUND_HALF_UP);
    System.out.println("COMMAS: " + f[8].toString() + " begat " + f[8].toString(true, true));
    System.out.println("COMMAS: " + f[8].toString() + " begat " + f[8].toString(true, false));
    
    for (int i = 0; i < 9; i++) {
       System.out.println("COMMAS: " + f[i].toString() + " begat " + f[i].toString(true, true));
      System.out.println("COMMAS: " + f[i].toString() + " begat " + f[i].toString(true, false));

    }
    
    
    Random rand = new Random();
    
    
    // Parses the same text at scales 0 to 9, rounding half-even to each precision.
    for (int i = 0; i < 10; i++) {
      FXAPrice p = new FXAPrice("123.4567890123456", i);
      System.out.println(p.doubleValue());
    }

    
    
    try {    
      testAdd( 417.0342424231544, 0.044343895573092595, 1, 1, BigDecimal.ROUND_HALF_EVEN, "HE", 4 );
      testAdd( 627.7432346228527, 677.1928030259144, 5, 3, BigDecimal.ROUND_HALF_DOWN, "HALF DOWN", 4 );
      testRound( -875.52684251, 8, BigDecimal.ROUND_HALF_DOWN, "HD");
      testRound( 76.24652022859757, 3, BigDecimal.ROUND_HALF_DOWN, "HALF_DOWN");
      for (int i = 0;i < 10; i ++) tester("123.4567", i);
      tester(" sdjfhdsjak", 6);
      tester("12.346", 2);
      tester("12.345", 3);
      tester("12.345", 4);
      tester("0.01234", 2);
      tester("0.01234", 4);
      tester("0.01234", 6);
      tester("0.0001234", 2);
      tester("0.0001234", 4);
      tester("0.0001234", 6);
      
      while (true) {
        int prec = rand.nextInt(9) + 1;
        double d = Math.random() * 2000.0 - 1000.0;
        
        testRound( d, prec, BigDecimal.ROUND_HALF_DOWN, "HALF_DOWN" );
        testRound( d, prec, BigDecimal.ROUND_DOWN, "DOWN" );
        testRound( d, prec, BigDecimal.ROUND_FLOOR, "FLOOR" );
        testRound( d, prec, BigDecimal.ROUND_HALF_EVEN, "HALF_EVEN" );
        testRound( d, prec, BigDecimal.ROUND_HALF_UP, "HALF_UP" );
        testRound( d, prec, BigDecimal.ROUND_UP, "UP" );
        
        int prec2 = rand.nextInt(9) + 1;
        double d2 = Math.random() * 2000.0 - 1000.0;
        
        boolean allPass = true;
        for (int op = 1; op <= 4; op++) {
          allPass &= testAdd( d, d2, prec, prec2, BigDecimal.ROUND_HALF_DOWN, "HALF_DOWN", op );
          allPass &= testAdd( d, d2, prec, prec2, BigDecimal.ROUND_DOWN, "DOWN",op );
          allPass &= testAdd( d, d2, prec, prec2, BigDecimal.ROUND_FLOOR, "FLOOR", op );
          allPass &= testAdd( d, d2, prec, prec2, BigDecimal.ROUND_HALF_EVEN, "HALF_EVEN", op );
          allPass &= testAdd( d, d2, prec, prec2, BigDecimal.ROUND_HALF_UP, "HALF_UP",op );
          allPass &= testAdd( d, d2, prec, prec2, BigDecimal.ROUND_UP, "UP", op );
        }
        
        if (allPass) System.out.println("OK");
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      try { 
        Thread.sleep(100000); 
      } catch (Exception e) {
        e.printStackTrace();
      };
      return;
    }
  }
}
