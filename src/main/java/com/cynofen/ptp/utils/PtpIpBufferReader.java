/*
 * Reads a Buffer from front to back with a cursor, decoding little-endian integers, byte slices
 * and NUL-terminated UTF-16LE strings. Each read fetches its value before it advances the cursor,
 * so a read that runs out of range throws IndexOutOfBoundsException and leaves the cursor
 * unchanged.
 */
package com.cynofen.ptp.utils;

public class PtpIpBufferReader {
    int offset;
    Buffer buffer;

    public PtpIpBufferReader(Buffer buffer) {
        this.buffer = buffer;
        this.offset = 0;
    }

    public int getBytesLeft() {
        return buffer.length() - offset;
    }

    public int readUInt8() {
        int result = buffer.getUInt8(offset);
        offset += 1;
        return result;
    }

    public int readUInt16() {
        int result = buffer.getUInt16LE(offset);
        offset += 2;
        return result;
    }

    public int readInt32() {
        int result = buffer.getInt32LE(offset);
        offset += 4;
        return result;
    }

    public Buffer readRemainingBytes() {
        // Returns a view of the rest of the buffer, which is empty when nothing is left, and moves
        // the cursor to the end.
        Buffer result = buffer.getSubBuffer(offset, buffer.length() - offset);
        offset = buffer.length();
        return result;
    }

    public Buffer readBytes(int length) {
        Buffer result = buffer.getSubBuffer(offset, length);
        offset += length;
        return result;
    }

    public String readString() {
        StringBuilder result = new StringBuilder();
        // Consumes two bytes per char until it reaches a zero char or fewer than two bytes remain;
        // bytes 41 00 42 00 00 00 give "AB" and advance the cursor by six, and a lone odd trailing
        // byte is left unread.
        while (getBytesLeft() >= 2) {
            char currentVal = buffer.getCharLE(offset);
            offset += 2;
            if (currentVal == 0) {
                break;
            }
            result.append(currentVal);
        }
        return result.toString();
    }

    public PtpIpBufferReader readBytesAsReader(int length) {
        Buffer result = buffer.getSubBuffer(offset, length);
        offset += length;
        return new PtpIpBufferReader(result);
    }

    public byte readByte() {
        byte result = buffer.getByte(offset);
        offset += 1;
        return result;
    }
}
