/*
 * Holds a character string in a byte array, in a format given by the low seven bits of encoding.
 * Format 0 stores two big-endian bytes per character, and any nonzero format stores one byte per
 * character, with codes above 127 mapped to and from Unicode through CharsetMap. The top bit of
 * encoding marks a writable buffer: only the (capacity, reserved) constructor sets it, and append,
 * appendString, appendInt, setChar and setLength do nothing without it. format builds a new buffer
 * by substituting arguments for backslash escapes, and bulk copies go through copyChars.
 */
package unnamed;

public final class TextBuffer {
   /**
    * Characters start at data[offset], and length counts characters rather than bytes, so in
    * format 0 they span length * 2 bytes.
    */
   byte[] data;
   int offset;
   short length;
   byte encoding;
   private byte[] digits;
   private static String defaultValue = null;

   // copies count characters, widening 8-bit characters to 16-bit when the formats differ
   private static int copyChars(byte[] src, int srcPos, byte[] dest, int destPos, short count, int srcFmt, int destFmt) {
      // The return value is the number of destination bytes written: 3 characters into format 0
      // give 6, into a one-byte format 3.
      int bytesCopied = destFmt == 0 ? count << 1 : count;
      if (srcFmt != destFmt && (srcFmt != 1 || destFmt == 0)) {
         for(int i = srcPos; i < srcPos + count; ++i) {
            short ch;
            // Bytes up to 127 pass through unchanged; higher codes are converted by
            // CharsetMap.toUnicode before being split into two bytes.
            if ((ch = (short)(src[i] & 255)) > 127) {
               ch = CharsetMap.toUnicode(ch);
            }

            dest[destPos++] = (byte)(ch >> 8);
            dest[destPos++] = (byte)ch;
         }
      } else {
         System.arraycopy(src, srcPos, dest, destPos, bytesCopied);
      }

      return bytesCopied;
   }

   public TextBuffer() {
   }

   public TextBuffer(String text) {
      this.encoding = 1;
      this.offset = 0;
      this.length = (short)text.length();
      this.data = new byte[this.length];

      for(int i = 0; i < this.length; ++i) {
         // Each char keeps only its low byte, with no CharsetMap conversion, in one-byte format 1.
         this.data[i] = (byte)text.charAt(i);
      }

   }

   public TextBuffer(char[] chars, int start, int count) {
      this.encoding = 0;
      this.offset = 0;
      this.length = (short)count;
      this.data = new byte[count << 1];

      for(int i = 0; i < count; ++i) {
         int pos = i << 1;
         this.data[pos] = (byte)(chars[i] >> 8);
         this.data[pos + 1] = (byte)chars[i];
      }

   }

   public TextBuffer(int capacity, int reserved) {
      // -128 sets only the writable bit, so the format is 0 and capacity characters take capacity
      // * 2 bytes; nothing grows data, so appending past capacity throws
      // ArrayIndexOutOfBoundsException.
      this.encoding = (byte)-128;
      this.data = new byte[capacity << 1];
      this.offset = 0;
      this.length = 0;
   }

   private boolean isWritable() {
      // -128 is 0x80, the top bit of the byte.
      return (this.encoding & -128) != 0;
   }

   public final TextBuffer append(TextBuffer other) {
      if (!this.isWritable()) {
         return this;
      } else {
         byte fmt = (byte)(this.encoding & 127);
         byte otherFmt;
         // Mixed formats are accepted only when the other buffer is format 1 or this one is format
         // 0; any other mismatch silently drops the append.
         if ((otherFmt = (byte)(other.encoding & 127)) != fmt && otherFmt != 1 && fmt != 0) {
            return this;
         } else {
            // Converts the character length into a byte offset for the write position.
            int used = fmt == 0 ? this.length << 1 : this.length;
            copyChars(other.data, other.offset, this.data, this.offset + used, other.length, otherFmt, fmt);
            this.length += other.length;
            return this;
         }
      }
   }

   public final TextBuffer appendString(String s) {
      if (!this.isWritable()) {
         return this;
      } else {
         short idx = this.length;
         this.length = (short)(this.length + s.length());

         for(int i = 0; i < s.length(); ++i) {
            // setChar converts each char to this buffer's format, mapping codes above 127 through
            // CharsetMap in one-byte formats.
            this.setChar(idx + i, s.charAt(i));
         }

         return this;
      }
   }

   public final TextBuffer appendInt(int number) {
      if (!this.isWritable()) {
         return this;
      } else {
         if (this.digits == null) {
            this.digits = new byte[11];
         }

         int start = 10;
         // Working in long lets Integer.MIN_VALUE negate to 2147483648 without overflow; its 10
         // digits leave one slot for the sign.
         long value = number;
         if (number < 0) {
            value = -value;
         }

         // digits are written right-aligned; start ends at the first non-zero digit
         for(int i = 10; i >= 0; --i) {
            // The remainder is below 10, so OR-ing with 48 gives the ASCII digit: 7 | 48 = 55,
            // which is '7'.
            this.digits[i] = (byte)(value % 10L | 48L);
            value /= 10L;
            if (this.digits[i] != 48) {
               // start ends at the leftmost nonzero digit. For 305, slots 8 to 10 hold '3', '0',
               // '5', so start is 8 and count is 3. For 0 no digit is nonzero, start stays 10 and
               // "0" is written.
               start = i;
            }
         }

         if (number < 0) {
            this.digits[--start] = 45;
         }

         short count = (short)(11 - start);
         byte fmt = (byte)(this.encoding & 127);
         int used = fmt == 0 ? this.length << 1 : this.length;
         // The digits are one-byte format 1, so copyChars widens them when this buffer is format
         // 0.
         copyChars(this.digits, start, this.data, this.offset + used, count, 1, fmt);
         this.length = (short)(this.length + count);
         return this;
      }
   }

   public final void setChar(int pos, char ch) {
      if (this.isWritable()) {
         byte fmt = (byte)(this.encoding & 127);
         short code = (short)ch;
         // In format 0 the char keeps its full 16 bits; one-byte formats map codes above 127
         // through CharsetMap.fromUnicode.
         if (code > 127 && fmt != 0) {
            code = CharsetMap.fromUnicode(code);
         }

         int bytePos = this.offset + (fmt == 0 ? pos << 1 : pos);
         if (fmt == 0) {
            this.data[bytePos++] = (byte)(code >> 8);
         }

         this.data[bytePos] = (byte)code;
      }
   }

   public final char charAt(int index) {
      short code;
      if ((code = this.charAtRaw(index)) > 127) {
         if ((this.encoding & 127) != 0) {
            return (char)CharsetMap.toUnicode(code);
         }
      }

      return (char)code;
   }

   final short charAtRaw(int index) {
      if ((this.encoding & 127) == 0) {
         int pos = this.offset + (index << 1);
         // Combines the two stored bytes big-endian into one 16-bit code.
         return (short)((this.data[pos] & 255) << 8 | this.data[pos + 1] & 255);
      } else {
         return (short)(this.data[this.offset + index] & 255);
      }
   }

   /**
    * Returns a new buffer that is never writable. If any argument's format differs from this one
    * and is not 1, the result is widened to format 0.
    */
   public final TextBuffer format(TextBuffer[] args) {
      byte srcFmt = (byte)(this.encoding & 127);
      TextBuffer result;
      (result = new TextBuffer()).encoding = srcFmt;
      result.offset = 0;
      int extra = 0;

      for(int i = 0; i < args.length; ++i) {
         if (args[i] != null) {
            // Each escape is two characters replaced by the argument. For "Hi \0!" (6 characters)
            // with "Bob", extra is 1, and the estimated 7 characters fit "Hi Bob!" exactly.
            extra += args[i].length - 2;
            byte argFmt;
            if ((argFmt = (byte)(args[i].encoding & 127)) != result.encoding && argFmt != 1) {
               result.encoding = 0;
            }
         }
      }

      int destShift = result.encoding == 0 ? 1 : 0;
      // Empty or short arguments can make extra negative, and it is clamped so the array size
      // never drops below the template's length.
      if (extra < 0) {
         extra = 0;
      }

      result.data = new byte[(extra + this.length) << destShift];
      int outPos = 0;
      int segmentStart = 0;
      int srcShift = srcFmt == 0 ? 1 : 0;

      // "\\" yields a backslash; a backslash followed by '0'..'Z' inserts args[character - '0']
      for(int i = 0; i < this.length; ++i) {
         int pos = this.offset + (i << srcShift);
         short ch;
         if (srcFmt == 0) {
            ch = (short)((this.data[pos] & 255) << 8 | this.data[pos + 1] & 255);
         } else {
            ch = (short)(this.data[pos] & 255);
         }

         if (ch == 92) {
            short count = (short)(i - segmentStart);
            // Character 92 is a backslash, so the literal text since segmentStart is flushed
            // first, growing data if the estimate is short.
            if (outPos + (count << destShift) > result.data.length) {
               byte[] grown = new byte[outPos + (count << destShift)];
               System.arraycopy(result.data, 0, grown, 0, outPos);
               result.data = grown;
            }

            outPos += copyChars(this.data, this.offset + (segmentStart << srcShift), result.data, outPos, count, srcFmt, result.encoding);
            // segmentStart points at the backslash and i moves to the escape character. A second
            // backslash restarts the segment there, so one backslash is kept. A code from '0' to
            // 'Z' inserts its argument and the segment resumes after it. Any other character, or a
            // backslash at the end, stays in the text literally.
            segmentStart = i++;
            if (i < this.length) {
               int nextPos = pos + (1 << srcShift);
               short next;
               if (srcFmt == 0) {
                  next = (short)((this.data[nextPos] & 255) << 8 | this.data[nextPos + 1] & 255);
               } else {
                  next = (short)(this.data[nextPos] & 255);
               }

               if (next == 92) {
                  segmentStart = i;
               } else if (next >= 48 && next <= 90) {
                  // '0' selects args[0] and 'A' (65) selects args[17]. The indexed argument must
                  // exist and be non-null, or an exception is thrown.
                  TextBuffer arg = args[next - 48];
                  if (outPos + (arg.length << destShift) > result.data.length) {
                     byte[] grown = new byte[outPos + (arg.length << destShift)];
                     System.arraycopy(result.data, 0, grown, 0, outPos);
                     result.data = grown;
                  }

                  outPos += copyChars(arg.data, arg.offset, result.data, outPos, arg.length, (byte)(arg.encoding & 127), result.encoding);
                  segmentStart = i + 1;
               }
            }
         }
      }

      short remaining = (short)(this.length - segmentStart);
      if (outPos + (remaining << destShift) > result.data.length) {
         byte[] grown = new byte[outPos + (remaining << destShift)];
         System.arraycopy(result.data, 0, grown, 0, outPos);
         result.data = grown;
      }

      int total;
      // total is the byte count actually written; when the estimate overshot, data is trimmed to
      // that size.
      if ((total = outPos + copyChars(this.data, this.offset + (segmentStart << srcShift), result.data, outPos, remaining, srcFmt, result.encoding)) < result.data.length) {
         byte[] trimmed = new byte[total];
         System.arraycopy(result.data, 0, trimmed, 0, total);
         result.data = trimmed;
      }

      // Converts the byte total back to characters.
      result.length = (short)(total >> destShift);
      return result;
   }

   public final String toString() {
      // Converts each character through charAt, so one-byte codes above 127 come out as Unicode.
      StringBuffer buffer = new StringBuffer(this.length);

      for(int i = 0; i < this.length; ++i) {
         buffer.append(this.charAt(i));
      }

      return buffer.toString();
   }

   public final TextBuffer copy() {
      TextBuffer empty = new TextBuffer("");
      byte fmt = (byte)(this.encoding & 127);
      byte emptyFmt = (byte)(empty.encoding & 127);
      TextBuffer result;
      (result = new TextBuffer()).length = (short)(this.length + empty.length);
      result.offset = 0;
      // The empty buffer is always format 1, so the copy keeps this buffer's format but loses the
      // writable bit and gets its own array.
      if (fmt != emptyFmt && emptyFmt != 1) {
         result.encoding = 0;
      } else {
         result.encoding = fmt;
      }

      result.data = new byte[result.encoding == 0 ? result.length << 1 : result.length];
      int written = copyChars(this.data, this.offset, result.data, 0, this.length, fmt, result.encoding);
      copyChars(empty.data, empty.offset, result.data, written, empty.length, emptyFmt, result.encoding);
      return result;
   }

   public final int length() {
      return this.length;
   }

   public final TextBuffer formatInt(int value) {
      // The number is converted to decimal text and substituted for the \0 escape.
      return this.format(new TextBuffer[]{new TextBuffer((new StringBuffer()).append("").append(value).toString())});
   }

   public final TextBuffer formatString(String str) {
      return this.format(new TextBuffer[]{new TextBuffer(str)});
   }

   public final TextBuffer formatWith(TextBuffer other) {
      return this.format(new TextBuffer[]{other});
   }

   public final void setLength(int newLen) {
      if (this.isWritable()) {
         // Only the count changes: shrinking to 0 lets later appends overwrite the old text, and
         // data is neither cleared nor bounds-checked.
         this.length = (short)newLen;
      }
   }
}
