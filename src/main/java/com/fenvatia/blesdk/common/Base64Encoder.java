/*
 * Encodes bytes as standard Base64 with "=" padding and inserts a space after every 15
 * four-character groups (60 characters).
 */
package com.fenvatia.blesdk.common;

public class Base64Encoder
  {
    private static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
      .toCharArray();

    public static String encode(byte[] b)
    {
      int i = 0;

      StringBuffer sb = new StringBuffer(b.length 
          * 3 / 2);

      int d = 0;
      // number of 4-character groups written since the last space
      int count = 0;

      // Each full 3-byte block becomes 24 bits in d, which are cut into four 6-bit alphabet
      // indexes.
      for (; i <= 
        b.length - 3; i += 3) {
        d = (b[i] & 0xFF) << 16 |
          (b[(i + 1)] & 0xFF) << 8 | 
          b[(i + 2)] & 0xFF;

        sb.append(ALPHABET[(d >> 18 & 0x3F)]);
        sb.append(ALPHABET[(d >> 12 & 0x3F)]);
        sb.append(ALPHABET[(d >> 6 & 0x3F)]);
        sb.append(ALPHABET[(d & 0x3F)]);

        // count reaches 14 at the 15th group, so a space follows groups 15, 30 and so on; an input
        // of 45 bytes ends with that space.
        if (count >= 14) {
          count = 0;
          sb.append(" ");
        } else {
          count++;
        }

      }

      // Two leftover bytes give three characters plus "=", and one leftover byte gives two
      // characters plus "==".
      if (i == 0 + b.length - 2) {
        d = (b[i] & 0xFF) << 16 |
          (b[(i + 1)] & 0xFF) << 8;

        sb.append(ALPHABET[(d >> 18 & 0x3F)]);
        sb.append(ALPHABET[(d >> 12 & 0x3F)]);
        sb.append(ALPHABET[(d >> 6 & 0x3F)]);

        sb.append("=");
      }
      else if (i == 0 + b.length - 1) {
        d = (b[i] & 0xFF) << 16;

        sb.append(ALPHABET[(d >> 18 & 0x3F)]);
        sb.append(ALPHABET[(d >> 12 & 0x3F)]);

        sb.append("==");
      }

      return sb.toString();
    }
  }
