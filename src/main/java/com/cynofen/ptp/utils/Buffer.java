/*
 * Wraps a window of a byte array, given by an offset and a length, and reads and writes bytes and
 * little-endian 16-, 32- and 64-bit values at indices relative to that window. Each indexed access
 * calls checkIndex before it adds the offset. Sub-buffers, ByteBuffer views and the constructors
 * that take an array share that array, so writes through one are seen by the others, while copy
 * and concat make fresh arrays.
 */
package com.cynofen.ptp.utils;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Simple wrapper round a byte array with an offset
 */
public class Buffer {

    /**
     * Backing array, which may be shared with other Buffers; the window runs from data[dataOffset]
     * through data[dataOffset + dataLength - 1].
     */
    byte[] data;
    int dataOffset;
    int dataLength;

    public Buffer(int length) {
        data = new byte[length];
        dataOffset = 0;
        dataLength = length;
    }

    /**
     * The ByteBuffer must be array-backed, since array() throws otherwise; the window length comes
     * from limit(), not from the bytes remaining after position.
     */
    public Buffer(ByteBuffer buffer) {
        this.data = buffer.array();
        this.dataOffset = buffer.arrayOffset();
        this.dataLength = buffer.limit();
    }

    public Buffer(byte[] data, int dataOffset, int dataLength) {
        this.data = data;
        this.dataOffset = dataOffset;
        this.dataLength = dataLength;
        // Rejects windows that fall outside the array: for a 10-byte array, offset 8 with length 2
        // passes, while offset 8 with length 3 throws because 11 exceeds 10.
        if (dataOffset < 0 || dataOffset > data.length) {
            throw new IllegalArgumentException("Illegal offset: " + dataOffset);
        }
        if (dataLength < 0 || dataOffset + dataLength > data.length) {
            throw new IllegalArgumentException("Illegal length: " + dataLength);
        }
    }

    public Buffer(byte[] data) {
        this.data = data;
        this.dataOffset = 0;
        this.dataLength = data.length;
    }

    public static Buffer concat(Buffer buffer1, Buffer buffer2) {
        Buffer result = new Buffer(buffer1.length() + buffer2.length());
        result.setBytes(0, buffer1);
        result.setBytes(buffer1.length(), buffer2);
        return result;
    }

    public int length() {
        return dataLength;
    }

    public int getUInt8(int index) {
        checkIndex(index, 1);
        return data[dataOffset + index] & 0xFF;
    }

    public void setUInt8(int index, int value) {
        checkIndex(index, 1);
        data[dataOffset + index] = (byte) value;
    }

    public byte getByte(int index) {
        checkIndex(index, 1);
        return data[dataOffset + index];
    }

    public void setByte(int index, byte value) {
        checkIndex(index, 1);
        data[dataOffset + index] = value;
    }

    /**
     * Little-endian: bytes 0x34 then 0x12 give 0x1234, and the masks stop sign extension from
     * spilling into the high bits.
     */
    public int getUInt16LE(int index) {
        checkIndex(index, 2);
        index += dataOffset;
        return (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8);
    }

    public void setUInt16LE(int index, int value) {
        checkIndex(index, 2);
        index += dataOffset;
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
    }

    public char getCharLE(int index) {
        checkIndex(index, 2);
        index += dataOffset;
        return (char) ((data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8));
    }

    public void setCharLE(int index, char value) {
        checkIndex(index, 2);
        index += dataOffset;
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
    }

    /**
     * Assembles four bytes from low to high, so bytes 01 02 00 00 yield 513; a top byte of 0x80 or
     * more lands in the sign bit and makes the result negative.
     */
    public int getInt32LE(int index) {
        checkIndex(index, 4);
        index += dataOffset;
        return (data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8)
                | ((data[index + 2] & 0xFF) << 16) | ((data[index + 3] & 0xFF) << 24);
    }

    public void setInt32LE(int index, int value) {
        checkIndex(index, 4);
        index += dataOffset;
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
        data[index + 2] = (byte) (value >> 16);
        data[index + 3] = (byte) (value >> 24);
    }

    public void setInt64LE(int index, long value) {
        checkIndex(index, 8);
        index += dataOffset;
        data[index] = (byte) value;
        data[index + 1] = (byte) (value >> 8);
        data[index + 2] = (byte) (value >> 16);
        data[index + 3] = (byte) (value >> 24);
        data[index + 4] = (byte) (value >> 32);
        data[index + 5] = (byte) (value >> 40);
        data[index + 6] = (byte) (value >> 48);
        data[index + 7] = (byte) (value >> 56);
    }

    public void setBytes(int destIndex, byte[] data) {
        checkIndex(destIndex, data.length);
        System.arraycopy(data, 0, this.data, destIndex + dataOffset, data.length);
    }

    /**
     * The check covers only this buffer's side of the copy, so the source bounds are left to
     * System.arraycopy.
     */
    public void setBytes(int destIndex, byte[] data, int srcOffset, int srcLength) {
        checkIndex(destIndex, srcLength);
        System.arraycopy(data, srcOffset, this.data, destIndex + dataOffset, srcLength);
    }

    public void setBytes(int destIndex, Buffer data) {
        checkIndex(destIndex, data.dataLength);
        System.arraycopy(data.data, data.dataOffset, this.data, dataOffset + destIndex, data.dataLength);
    }

    public Buffer copy() {
        return new Buffer(Arrays.copyOfRange(data, dataOffset, dataOffset + dataLength));
    }

    /**
     * Returns a view that shares this array, with its offset set to this buffer's offset plus
     * index.
     */
    public Buffer getSubBuffer(int index, int length) {
        checkIndex(index, length);
        return new Buffer(data, dataOffset + index, length);
    }

    /**
     * Gets a raw byte array.<br/>
     * <br/>
     * WARNING: This should be used with extreme care
     */
    public byte[] getData() {
        return data;
    }

    /**
     * Gets the current offset on {@link #getData()} that belongs to this {@link Buffer}<br/>
     */
    public int getDataOffset() {
        return dataOffset;
    }

    public int getDataLength() {
        return dataLength;
    }

    /**
     * Ensures that index through index + length - 1 fits in the window: with dataLength 10, a
     * 4-byte read at index 6 passes and one at index 7 throws. A length larger than the window
     * makes every index fail.
     */
    private void checkIndex(int index, int length) {
        if (index < 0 || index > dataLength - length) {
            throw new IndexOutOfBoundsException();
        }
    }

    @Override
    public String toString() {
        // Produces two lowercase hex digits per byte with no separators; a byte of 0x0A comes out
        // as 0a because of the zero pad.
        StringBuilder ret = new StringBuilder(dataLength * 2);
        for (int i = dataOffset, dataEnd = i + dataLength; i < dataEnd; i++) {
            String hexVal = Integer.toString(data[i] & 0xFF, 16);
            if (hexVal.length() < 2) {
                ret.append('0');
            }
            ret.append(hexVal);
        }
        return ret.toString();
    }

    /**
     * The returned ByteBuffer shares this array, with position at dataOffset and limit at
     * dataOffset plus length, while its capacity still spans the whole array.
     */
    public ByteBuffer toByteBuffer() {
        return ByteBuffer.wrap(data, dataOffset, length());
    }

}
