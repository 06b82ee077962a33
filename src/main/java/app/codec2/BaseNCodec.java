/*
 * Provides shared output buffering for block-based encoders and decoders. Subclasses implement
 * process to write into a CodecState buffer. decode calls process twice, first with the data and
 * then with length -1, and copies the output out through readFromBuffer. ensureCapacity and
 * growBuffer create or enlarge the per-call buffer, and available and readFromBuffer consume it
 * through the pos and readPos cursors. The constructor fixes the block sizes, pad byte and line
 * length used by subclasses.
 */
package app.codec2;

import java.util.Arrays;

import app.codec.CharsetUtil;

public abstract class BaseNCodec {

    /**
     * Mutable state for one operation, handed to process. pos marks the end of written output and
     * readPos the next byte to hand out, so pos minus readPos is what is still unread.
     */
    static class CodecState {
        int ibitWorkArea;
        long lbitWorkArea;
        byte[] buffer;
        int pos;
        int readPos;
        boolean eof;
        int currentLinePos;
        int modulus;

        public String toString() {
            return String.format("%s[buffer=%s, currentLinePos=%s, eof=%s, ibitWorkArea=%s, lbitWorkArea=%s, modulus=%s, pos=%s, readPos=%s]", new Object[]{getClass().getSimpleName(), Arrays.toString(this.buffer), Integer.valueOf(this.currentLinePos), Boolean.valueOf(this.eof), Integer.valueOf(this.ibitWorkArea), Long.valueOf(this.lbitWorkArea), Integer.valueOf(this.modulus), Integer.valueOf(this.pos), Integer.valueOf(this.readPos)});
        }
    }

    private final int encodedBlockSize;
    protected final int lineLength;
    private final int lineSeparatorLength;
    private final int decodedBlockSize;

    @Deprecated
    protected final byte PAD_DEFAULT = (byte) 61;
    protected final byte PAD;

    /**
     * With no buffer, it allocates one of the default size and resets both cursors. Otherwise it
     * doubles the length and copies the old bytes, so pos and readPos stay valid for the new
     * array.
     */
    private byte[] growBuffer(CodecState context) {
        byte[] b = context.buffer;
        if (b == null) {
            context.buffer = new byte[getDefaultBufferSize()];
            context.pos = 0;
            context.readPos = 0;
        } else {
            byte[] b2 = new byte[(b.length * 2)];
            System.arraycopy(b, 0, b2, 0, b.length);
            context.buffer = b2;
        }
        return context.buffer;
    }

    /**
     * Reads length bytes starting at offset into context. decode passes a negative length after
     * the data call to mark the end of input.
     */
    abstract void process(byte[] data, int offset, int length, CodecState context);

    protected BaseNCodec(int encodedBlockSize, int decodedBlockSize, int lineLength, int lineSeparatorLength) {
        this(encodedBlockSize, decodedBlockSize, lineLength, lineSeparatorLength, (byte) 61);
    }

    /**
     * The line length is rounded down to a whole multiple of decodedBlockSize, so 76 with a block
     * size of 3 becomes 75. It is forced to 0, which turns off line splitting, when either the
     * length or the separator length is not positive.
     */
    protected BaseNCodec(int encodedBlockSize, int decodedBlockSize, int lineLength, int lineSeparatorLength, byte pad) {
        int effectiveLineLength;
        boolean chunked = true;
        if (lineLength <= 0 || lineSeparatorLength <= 0) {
            lineLength = 0;
        } else {
            lineLength = (lineLength / decodedBlockSize) * decodedBlockSize;
        }
        this.PAD = pad;
        this.encodedBlockSize = encodedBlockSize;
        if (lineSeparatorLength <= 0 && lineLength <= 0) {
            chunked = false;
        }
        if (chunked) {
            effectiveLineLength = lineLength;
        } else {
            effectiveLineLength = 0;
        }
        this.lineLength = effectiveLineLength;
        this.lineSeparatorLength = lineSeparatorLength;
        this.decodedBlockSize = decodedBlockSize;
    }

    /**
     * Returns 0 once readFromBuffer has released the buffer, because pos is then stale.
     */
    int available(CodecState context) {
        return context.buffer != null ? context.pos - context.readPos : 0;
    }

    protected int getDefaultBufferSize() {
        return 8192;
    }

    protected abstract boolean isInAlphabet(byte b);

    /**
     * Returns true at the first byte that is either the pad byte or accepted by isInAlphabet. Null
     * input, or input with no such byte, gives false.
     */
    protected boolean containsBase64Data(byte[] octets) {
        if (octets == null) {
            return false;
        }
        for (byte octet : octets) {
            if (this.PAD == octet || isInAlphabet(octet)) {
                return true;
            }
        }
        return false;
    }

    public byte[] decodeString(String pArray) {
        return decode(CharsetUtil.toBytes(pArray));
    }

    public byte[] decode(byte[] octets) {
        // Null or empty input is returned as the same reference, not a new array.
        if (octets == null || octets.length == 0) {
            return octets;
        }
        CodecState context = new CodecState();
        process(octets, 0, octets.length, context);
        process(octets, 0, -1, context);
        // A fresh CodecState starts readPos at 0, so pos alone gives the size of the full output.
        byte[] result = new byte[context.pos];
        readFromBuffer(result, 0, result.length, context);
        return result;
    }

    /**
     * Keeps the current buffer when minCapacity more bytes fit after pos. Otherwise it grows once,
     * either doubling the array or creating an 8192-byte one.
     */
    protected byte[] ensureCapacity(int minCapacity, CodecState context) {
        byte[] cc = context.buffer;
        if (cc != null && cc.length >= context.pos + minCapacity) {
            return cc;
        }
        return growBuffer(context);
    }

    /**
     * With no buffer, it returns -1 if eof is set and 0 otherwise. It copies at most length bytes,
     * advances readPos, and drops the buffer once every written byte has been read.
     */
    int readFromBuffer(byte[] result, int offset, int length, CodecState context) {
        if (context.buffer == null) {
            return context.eof ? -1 : 0;
        }
        int len = Math.min(available(context), length);
        System.arraycopy(context.buffer, context.readPos, result, offset, len);
        context.readPos += len;
        if (context.readPos >= context.pos) {
            context.buffer = null;
        }
        return len;
    }
}
