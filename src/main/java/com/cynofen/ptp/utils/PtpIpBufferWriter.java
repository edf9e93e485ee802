/*
 * Serialises values into a growing little-endian Buffer. Each append calls allocate to make room,
 * writes at the cursor and then advances it, and getContent returns the bytes written so far.
 */
package com.cynofen.ptp.utils;

public class PtpIpBufferWriter {
    int offset = 0;
    Buffer buffer = null;

    public void writeInt64(long val) {
        allocate(8);
        buffer.setInt64LE(offset, val);
        offset += 8;
    }

    /**
     * Overwrites eight bytes at an absolute position without growing the buffer or moving the
     * cursor, so that position must already be allocated; the int argument is widened to long.
     */
    public void writeInt64(int val, int offset) {
        buffer.setInt64LE(offset, val);
    }

    public void writeInt32(int val) {
        allocate(4);
        buffer.setInt32LE(offset, val);
        offset += 4;
    }

    public void writeInt32(int val, int offset) {
        buffer.setInt32LE(offset, val);
    }

    public void writeUInt16(int val) {
        allocate(2);
        buffer.setUInt16LE(offset, val);
        offset += 2;
    }

    public void writeBytes(Buffer val) {
        allocate(val.length());
        buffer.setBytes(offset, val);
        offset += val.length();
    }

    public void writeUInt8(int val) {
        allocate(1);
        buffer.setUInt8(offset, val);
        offset += 1;
    }

    public void writeByte(byte val) {
        allocate(1);
        buffer.setByte(offset, val);
        offset += 1;
    }

    public void writeString(String val) {
        int allocSize = (val.length() + 1) * 2;
        allocate(allocSize);
        for (int i = 0; i < val.length(); i++) {
            buffer.setCharLE(offset + (i * 2), val.charAt(i));
        }
        buffer.setCharLE(offset + allocSize - 2, (char) 0);
        offset += allocSize;
    }

    public Buffer getContent() {
        // The result shares the writer's array, so later writes through the absolute-position
        // methods show in it until a grow replaces that array.
        return buffer.getSubBuffer(0, offset);
    }

    private void allocate(int size) {
        // Returns early only when the new end stays strictly below capacity; otherwise capacity is
        // rounded up past offset + size to a multiple of 1024, so the first 4-byte write allocates
        // 1024 and reaching an end of 1100 allocates 2048.
        if (offset + size < (buffer != null ? buffer.length() : 0)) {
            return;
        }
        // grow the buffer in 1k steps, keeping the existing content
        int newSize = ((offset + size) / 1024 + 1) * 1024;
        Buffer oldBuffer = buffer;
        buffer = new Buffer(newSize);
        if (oldBuffer != null) {
            buffer.setBytes(0, oldBuffer);
        }
    }

    public int length() {
        return offset;
    }
}
