/*
 * Converts between bytes and standard Base64 text in blocks of 3 bytes to 4 characters. A table
 * built once at class load maps each ASCII character back to its 6-bit value, or to a marker for
 * padding, white space or invalid input, and the block methods use that table and the alphabet.
 * Base64OutputStream calls the block methods. encode runs a whole array through that stream with
 * option 1 and closes it before reading the buffer.
 */
package com.eltanor.sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/** Base64 encoder used before Android 2.2, and the block rules of {@link Base64OutputStream}. */
final class Base64Encoder {
  /** The 64 characters of the standard alphabet. */
  private static final byte[] CHARS =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

  /**
   * The decoding values of the 128 ASCII characters: 0 to 63 for the alphabet, -1 for the '='
   * padding, -5 for white space (skipped) and -9 for anything else (invalid).
   */
  private static final byte[] VALUES = new byte[128];

  static {
    // Every entry starts as invalid. The loop and the two lines after it then overwrite only the
    // 64 alphabet entries, '=' and four white-space entries.
    Arrays.fill(VALUES, (byte) -9);
    for (int i = 0; i < CHARS.length; i++)
      VALUES[CHARS[i]] = (byte) i;
    VALUES['='] = -1;
    VALUES[' '] = VALUES['\t'] = VALUES['\n'] = VALUES['\r'] = -5;
  }

  /** No instances. */
  private Base64Encoder() {
  }

  /**
   * Gives the decoding values of the 128 ASCII characters, the same for all options.
   * @param options the stream options
   * @return the decoding values, not to be changed
   */
  static byte[] createAlphabet(int options) {
    return VALUES;
  }

  /**
   * Encodes 1 to 3 bytes into 4 characters, padding a short block with '='.
   * @param out      where the 4 characters go
   * @param in       the bytes
   * @param numBytes how many bytes of in to encode
   * @param options  the stream options
   * @return out
   */
  static byte[] encodeBlock(byte[] out, byte[] in, int numBytes, int options) {
    int bits = (in[0] & 0xff) << 16 | (numBytes > 1 ? (in[1] & 0xff) << 8 : 0)
      | (numBytes > 2 ? in[2] & 0xff : 0);
    // Shifts of 18, 12, 6 and 0 take the four 6-bit groups from the top. With n input bytes there
    // are n + 1 characters, and the rest are '='. For "Ma", bits is 0x4D6100, which gives 19, 22
    // and 4, so the result is "TWE" and one '='.
    for (int i = 0; i < 4; i++)
      out[i] = i <= numBytes ? CHARS[bits >> (18 - 6 * i) & 0x3f] : (byte) '=';
    return out;
  }

  /**
   * Decodes 4 characters into up to 3 bytes.
   * @param in      the 4 characters
   * @param out     where the bytes go
   * @param options the stream options
   * @return the count of bytes decoded: 1 or 2 when the block ends in padding, else 3
   */
  static int decodeBlock(byte[] in, byte[] out, int options) {
    int bits = 0;
    int len = 3;
    for (int i = 0; i < 4; i++) {
      byte value = VALUES[in[i] & 0x7f];
      // A negative value at position i caps the count at i - 1, so '=' at position 3 gives 2 bytes
      // and '=' at positions 2 and 3 gives 1. Such a character adds a 0 group, so the 24-bit
      // layout stays the same. For "TWE=", bits is 0x4D6100 and the bytes are 0x4D and 0x61.
      if (value < 0)
        len = Math.min(len, i - 1);
      bits = bits << 6 | (value < 0 ? 0 : value);
    }
    for (int i = 0; i < len; i++)
      out[i] = (byte) (bits >> (16 - 8 * i));
    return len;
  }

  /**
   * Encodes the bytes with '=' padding and no line breaks.
   * @param bytes the bytes
   * @return the Base64 text
   * @throws IOException if the stream fails
   */
  static String encode(byte[] bytes) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Base64OutputStream base64 = new Base64OutputStream(out, 1);
    base64.write(bytes, 0, bytes.length);
    base64.close();
    return out.toString("US-ASCII");
  }
}
