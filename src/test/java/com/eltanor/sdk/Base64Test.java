/*
 * Checks Base64Encoder and Base64OutputStream against known Base64 text. It covers padding of 1-
 * and 2-byte tails and line breaking with options 1 | 8, compared with the JDK MIME encoder. It
 * also covers decoding with option 0, which must skip white space and reject both a bad character
 * and an incomplete block.
 */
package com.eltanor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class Base64Test {

  @Test
  public void encodingPadsAShortLastBlockAndBreaksLinesAfter76Characters() throws IOException {
    assertEquals("TWFu", Base64Encoder.encode("Man".getBytes()));
    assertEquals("TWE=", Base64Encoder.encode("Ma".getBytes()));
    assertEquals("TQ==", Base64Encoder.encode("M".getBytes()));

    // 61 bytes make 21 blocks, or 84 characters, so the expected text has one "\n" after the 76th
    // character and none at the end.
    byte[] data = new byte[61];
    for (int i = 0; i < data.length; i++)
      data[i] = (byte) (i * 37);
    String expected = java.util.Base64.getMimeEncoder(76, "\n".getBytes()).encodeToString(data);
    assertEquals(expected, new String(stream(1 | 8, data), StandardCharsets.US_ASCII));
  }

  @Test
  public void decodingSkipsWhiteSpaceAndRejectsBadInput() throws IOException {
    // Padding inside the input ends each block, so three separately padded groups decode to
    // "ManMaM".
    byte[] text = "TWFu\nTWE=\r\n TQ==".getBytes();
    assertEquals("ManMaM", new String(stream(0, text), StandardCharsets.US_ASCII));
    assertThrows(IOException.class, () -> stream(0, "TW*u".getBytes()));
    assertThrows(IOException.class, () -> stream(0, "TWF".getBytes()));
  }

  private static byte[] stream(int options, byte[] data) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Base64OutputStream base64 = new Base64OutputStream(out, options);
    base64.write(data);
    base64.close();
    return out.toByteArray();
  }
}
