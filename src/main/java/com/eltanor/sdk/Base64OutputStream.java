package com.eltanor.sdk;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that encodes data in Base64 notation or decodes it,
 * depending on the options passed to the constructor.
 *
 */
final class Base64OutputStream extends FilterOutputStream {

    private boolean breakLines;
    private boolean encode;
    private byte[] buffer;
    private int bufferPos;
    private int lineLength;
    private byte[] outBuffer;
    private int bufferSize;
    private byte[] alphabet;
    private int options;

    /**
     * Constructs a {@link Base64OutputStream} in DECODE or ENCODE mode.
     *
     * @param out the <code>OutputStream</code> to which data will be written.
     * @param options Options to use in encoding.
     */
    public Base64OutputStream(OutputStream out, int options) {
        super(out);
        // Bit 8 turns on line breaks and bit 1 selects encoding. Without bit 1 the stream decodes.
        this.breakLines = (options & 8) != 0;
        this.encode = (options & 1) != 0;
        // Encoding collects 3 raw bytes per 4-character block. Decoding collects 4 characters per
        // block of up to 3 bytes.
        this.bufferSize = encode ? 3 : 4;
        this.buffer = new byte[bufferSize];
        this.bufferPos = 0;
        this.lineLength = 0;
        // Four bytes is enough for one encoded block or for the up-to-3 bytes a decoded block
        // yields.
        this.outBuffer = new byte[4];
        this.options = options; // Record for later.
        this.alphabet = Base64Encoder.createAlphabet(options);
    }  // end constructor

    /**
     * Flushes and closes (I think, in some cases) the stream.
     */
    @Override
    public final void close() throws IOException {
        // 1. Ensure that pending characters are written
        if (bufferPos > 0) {
            // Encodes the final partial block of 1 or 2 bytes, passing the real count in
            // bufferPos.
            if (encode) {
                out.write(Base64Encoder.encodeBlock(this.outBuffer, this.buffer, bufferPos, options));
                bufferPos = 0;
            } // end if: encoding
            else {
                // Decoding needs exactly 4 characters per block, so 1 to 3 leftover characters are
                // an error. The wrapped stream is still flushed and closed first.
                super.close();
                throw new IOException("Base64 input not properly padded.");
            }  
        } // end if: buffer partially filled

        // 2. Actually close the stream
        // Base class both flushes and closes.
        super.close();
        // Any write after close fails with a NullPointerException on the nulled buffer.
        buffer = null;
        out = null;
    }  // end close

    /**
     * Writes a single byte, encoding or decoding it as configured.
     *
     * @param theByte the byte to write
     * @throws IOException if there's an error.
     */
    @Override
    public final void write(int theByte) throws IOException {
        if (encode) {
            // Keeps only the low 8 bits of theByte.
            buffer[bufferPos++] = (byte) theByte; // Too bad Java doesn't have unsigned types
            if (bufferPos >= bufferSize) // Enough to encode.
            {
                out.write(Base64Encoder.encodeBlock(outBuffer, buffer, bufferSize, options));

                // Each 3-byte block gives 4 characters, so with breakLines a newline follows every
                // 19 blocks (19 * 4 = 76).
                lineLength += 4;
                if (breakLines && lineLength >= 76) {
                    out.write('\n');
                    lineLength = 0;
                } // end if: end of line

                bufferPos = 0;
            } // end if: enough to output
        } // end if: encoding
        // Else, Decoding
        else {
            // Meaningful Base64 character?
            if (alphabet[theByte & 0x7f] > -5) {
                // Only bytes whose alphabet entry is above -5 get here. The 0x7f mask keeps the
                // index within 0..127.
                buffer[bufferPos++] = (byte) theByte;
                if (bufferPos >= bufferSize) // Enough to output.
                {
                    // len is the number of bytes the block decoded to, and only that many are
                    // written.
                    int len = Base64Encoder.decodeBlock(buffer, outBuffer, options);
                    out.write(outBuffer, 0, len);
                    bufferPos = 0;
                } // end if: enough to output
            } // end if: meaningful base64 character
            else if (alphabet[theByte & 0x7f] != -5) {
                // An entry of exactly -5 is skipped silently. Any other entry of -5 or below fails
                // here.
                throw new IOException("Invalid character in Base64 data.");
            } // end else: not white space either
        }  // end else: decoding
    }  // end write

    /**
     * Calls {@link #write(int)} repeatedly until <var>len</var>
     * bytes are written.
     *
     * @param theBytes   source byte array
     * @param off   starting position in byte array
     * @param len   how many bytes to write
     * @throws IOException on error
     */
    @Override
    public final void write(byte[] theBytes, int off, int len) throws IOException {
        // Goes through write(int) byte by byte so block and line state stay consistent across
        // calls.
        for (int i = 0; i < len; i++) {
            write(theBytes[off + i]);
        }  // end for: each byte written
    }  // end write
}
