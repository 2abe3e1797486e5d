/*
 * Reads binary fields from a byte array: big-endian values through DataInputStream, plus readers
 * for little-endian 32-bit values, 48-bit values, varints, zigzag ints and length-prefixed
 * strings. The array is wrapped in ExposedByteArrayStream so callers can see and change its
 * buffer, read position and end index. Positions and limits are absolute indexes into the whole
 * array, not counts from the constructor offset.
 */
package veldenia.ambi.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class DataReader extends DataInputStream {

    public DataReader(byte[] b) {
        this(b, 0, b.length);
    }

    public DataReader(byte[] b, int offset, int len) {
        super(new ExposedByteArrayStream(b, offset, len));
    }

    /**
     * Returns the bytes left before the end index, or 0 if available throws.
     */
    public int bytesAvailable() {
        try {
            return in.available();
        } catch(Exception ex) {
            return 0;
        }
    }

    /**
     * Hands len bytes starting at the read position to outputStream, then moves past them; it does
     * nothing when fewer than len remain.
     */
    public void writeBytesTo(ByteWriter outputStream, int len) throws IOException {
        if(available() >= len) {
            outputStream.write(getBuffer(), getOffset(), len);
            skipBytes(len);
        }
    }

    /**
     * Returns to the mark and skips a block of len bytes, so that reading goes on after the block
     * even when one of its fields could not be read. The byte array below fails at neither step.
     */
    public void skipBlockFromMark(int len) {
        try {
            // With no mark set, ByteArrayInputStream resets to the offset given at construction.
            reset();
            skip(len);
        } catch(IOException ex) {
            CasaLog.error("skipBlockFromMark " + ex, ex);
        }
    }

    /**
     * Returns an empty array and consumes nothing when len exceeds what is left.
     */
    public byte[] readBytes(int len) throws IOException {
        if(len <= available()) {
            byte[] bytes = new byte[len];
            readFully(bytes);
            return bytes;
        } else {
            return new byte[0];
        }
    }

    /**
     * Sets the absolute end index, so later reads stop at limit; it can shorten or widen the
     * readable range.
     */
    public void setLimit(int limit) {
        if(in instanceof ExposedByteArrayStream) {
            ExposedByteArrayStream stream1 = (ExposedByteArrayStream)in;
            stream1.setCount(limit);
        }
    }

    public byte[] getBuffer() {
        if(in instanceof ExposedByteArrayStream) {
            ExposedByteArrayStream stream1 = (ExposedByteArrayStream)in;
            return stream1.getBuffer();
        } else {
            return null;
        }
    }

    public int getOffset() {
        if(in instanceof ExposedByteArrayStream) {
            ExposedByteArrayStream stream1 = (ExposedByteArrayStream)in;
            return stream1.getPosition();
        } else {
            return 0;
        }
    }

    /**
     * Returns the next byte sign-extended to -128..127 without consuming it. It returns 0 when no
     * bytes remain, the same value a real zero byte gives.
     */
    public int peekByte() {
        if(in instanceof ExposedByteArrayStream) {
            ExposedByteArrayStream stream1 = (ExposedByteArrayStream)in;
            int remaining = stream1.getCount() - stream1.getPosition();
            if(remaining > 0) {
                return stream1.getBuffer()[stream1.getPosition()];
            }
        }

        return 0;
    }

    /**
     * Little-endian: Java evaluates the operands left to right, so the first byte read is the
     * lowest. Example: bytes 01 02 03 04 give 0x04030201.
     */
    public int readFixed32() throws IOException {
        return this.readByte() & 255 | (this.readByte() & 255) << 8 | (this.readByte() & 255) << 16 | (this.readByte() & 255) << 24;
    }

    // Reads a 48-bit big-endian unsigned value
    public long readUInt48() throws IOException {
        // Example: bytes 00 00 00 00 01 02 give 0x0102, which is 258.
        return ((long)this.readByte() & 255L) << 40 | ((long)this.readByte() & 255L) << 32 | ((long)this.readByte() & 255L) << 24 | ((long)this.readByte() & 255L) << 16 | ((long)this.readByte() & 255L) << 8 | (long)this.readByte() & 255L;
    }

    /**
     * Reads a varint, then maps it back to a signed value through UiUtils.decodeZigZag.
     */
    public int readZigZagInt() throws IOException {
        return UiUtils.decodeZigZag(this.readVarint32());
    }

    public int getCount() {
        return in instanceof ExposedByteArrayStream? ((ExposedByteArrayStream)in).getCount():0;
    }

    /**
     * Each byte carries seven value bits, lowest group first, and a clear top bit ends the value.
     * readByte is signed, but the masks with 127 and 128 still pick the right bits. Example: AC 02
     * gives 0x2C | (2 << 7) = 300.
     */
    public int readVarint32() throws IOException {
        int result = 0;

        int shift = 0;
        while(true) {
            int value = this.readByte();
            result |= (value & 127) << shift;
            if((value & 128) == 0) {
                return result;
            }

            shift += 7;
        }
    }

    public String readString() throws IOException {
        // The length prefix is a varint; readFully throws EOFException if fewer bytes remain.
        int len = readVarint32();
        byte[] bytes = new byte[len];
        readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * Copies from the read position to the end index without advancing.
     */
    public byte[] readRemaining() {
        if(in instanceof ExposedByteArrayStream) {
            ExposedByteArrayStream stream = (ExposedByteArrayStream)in;
            byte[] bytes = new byte[stream.getCount() - stream.getPosition()];
            System.arraycopy(stream.getBuffer(), stream.getPosition(), bytes, 0, bytes.length);
            return bytes;
        }

        return new byte[0];
    }

    /**
     * Subclass that only exposes ByteArrayInputStream's protected buf, pos and count.
     */
    private static class ExposedByteArrayStream extends ByteArrayInputStream {

        ExposedByteArrayStream(byte[] bytes, int offset, int len) {
            super(bytes, offset, len);
        }

        public void setCount(int len) {
            // The value is used as given as the absolute end index for read and available.
            count = len;
        }

        byte[] getBuffer() {
            return buf;
        }

        int getPosition() {
            return pos;
        }

        int getCount() {
            return count;
        }
    }
}
