package veldenia.ambi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Builds the byte layouts that DataReader reads back: big-endian ints and shorts, varints with 7
 * bits per byte and the low group first. The size given is the packet limit that remaining()
 * counts against; the buffer itself grows past it.
 */
public class ByteWriter extends DataOutputStream {
    private final int size;

    public ByteWriter(int size) {
        super(new Buffer(size));
        this.size = size;
    }

    private Buffer buffer() {
        return (Buffer) out;
    }

    /**
     * The backing array, valid up to getCount(); it changes when the buffer grows.
     */
    public byte[] getBuffer() {
        return buffer().array();
    }

    public int getCount() {
        return buffer().size();
    }

    public byte[] toByteArray() {
        return buffer().toByteArray();
    }

    public byte[] getBytes() {
        return toByteArray();
    }

    public void reset() {
        buffer().reset();
        written = 0;
    }

    public void clear() {
        reset();
    }

    /**
     * Bytes left before the size given at construction; negative once it is passed.
     */
    public int remaining() {
        return size - getCount();
    }

    public int bytesRemaining() {
        return remaining();
    }

    /**
     * The layout DataReader.readVarint32 reads: 300 gives AC 02.
     */
    public void writeVarint(int value) throws IOException {
        while((value & ~0x7f) != 0) {
            writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public void writeCompactInt(int value) throws IOException {
        writeVarint(value);
    }

    public void writeDuration(int value) throws IOException {
        writeVarint(value);
    }

    public void writeInterval(int value) throws IOException {
        writeVarint(value);
    }

    public void writeUInt16(int value) throws IOException {
        writeShort(value);
    }

    public void writeShortValue(int value) throws IOException {
        writeShort(value);
    }

    public void writeIntValue(int value) throws IOException {
        writeInt(value);
    }

    public void writeUnsignedByte(int value) throws IOException {
        writeByte(value);
    }

    /**
     * Overwrites one byte already written; the count stays as it is.
     */
    public void writeByteAt(int value, int position) {
        getBuffer()[position] = (byte) value;
    }

    public void writeAt(int value, int position) {
        writeByteAt(value, position);
    }

    public void patchByte(int value, int position) {
        writeByteAt(value, position);
    }

    /**
     * Overwrites two bytes already written, big-endian like writeShort.
     */
    public void writeShortAt(int value, int position) {
        writeByteAt(value >> 8, position);
        writeByteAt(value, position + 1);
    }

    /**
     * Copies the first length bytes of data over the bytes written from position on.
     */
    public void writeBytesAt(byte[] data, int position, int length) {
        System.arraycopy(data, 0, getBuffer(), position, length);
    }

    public void overwrite(byte[] data, int position, int length) {
        writeBytesAt(data, position, length);
    }

    public void append(ByteWriter other) throws IOException {
        write(other.getBuffer(), 0, other.getCount());
    }

    /**
     * Inserts the bytes before everything written so far.
     */
    public void prepend(byte[] data, int offset, int length) {
        buffer().insert(data, offset, length);
        written += length;
    }

    private static class Buffer extends ByteArrayOutputStream {
        Buffer(int size) {
            super(Math.max(size, 1));
        }

        byte[] array() {
            return buf;
        }

        void insert(byte[] data, int offset, int length) {
            byte[] tail = toByteArray();
            reset();
            write(data, offset, length);
            write(tail, 0, tail.length);
        }
    }
}
