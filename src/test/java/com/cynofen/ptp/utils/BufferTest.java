/*
 * Tests Buffer, a bounds-checked window of offset and length over a byte array with little-endian
 * accessors. It also tests the PtpIpBufferReader and PtpIpBufferWriter that work on it.
 */
package com.cynofen.ptp.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class BufferTest {
    @Test
    public void bufferChecksItsWindowAndReadsLittleEndian() {
        byte[] bytes = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x34, 0x12, 0, 0, 0, 0};
        assertThrows(IllegalArgumentException.class, () -> new Buffer(bytes, 11, 0));
        // 4 + 7 ends past the 10-byte array.
        assertThrows(IllegalArgumentException.class, () -> new Buffer(bytes, 4, 7));
        // Window index 0 is array index 4, so 34 12 reads as 0x1234.
        Buffer window = new Buffer(bytes, 4, 6);
        assertEquals(0x1234, window.getUInt16LE(0));
        assertEquals(-1, new Buffer(bytes).getInt32LE(0));
        assertEquals(255, new Buffer(bytes).getUInt8(0));
        assertEquals(0, window.getInt32LE(2));
        assertThrows(IndexOutOfBoundsException.class, () -> window.getInt32LE(3));
        assertThrows(IndexOutOfBoundsException.class, () -> window.getByte(-1));
        // 1 + Integer.MAX_VALUE overflows int, yet it is still caught as out of range.
        assertThrows(IndexOutOfBoundsException.class, () -> window.getSubBuffer(1, Integer.MAX_VALUE));
        assertEquals(0, window.getSubBuffer(6, 0).length());
        // The sub-buffer writes through to the window's bytes.
        window.getSubBuffer(2, 2).setUInt16LE(0, 0xABCD);
        assertEquals("3412cdab0000", window.toString());
        assertEquals("ffff3412cdab0000", Buffer.concat(new Buffer(bytes, 2, 2), window).toString());
    }

    @Test
    public void readerStopsAtItsEnd() {
        PtpIpBufferReader reader = new PtpIpBufferReader(new Buffer(new byte[] {'a', 0, 'b', 0, 0, 0, 'c', 0, 'd'}));
        assertEquals("ab", reader.readString());
        // No terminator follows "c": reading stops when fewer than two bytes remain, leaving the
        // odd byte.
        assertEquals("c", reader.readString());
        assertEquals(1, reader.getBytesLeft());
        // A failed read consumes nothing.
        assertThrows(IndexOutOfBoundsException.class, reader::readInt32);
        assertEquals(1, reader.getBytesLeft());
        reader = new PtpIpBufferReader(new Buffer(new byte[] {1, 2, 3, 4, 5}));
        // The slice takes the next two bytes and moves the parent past them, so 3 comes next.
        PtpIpBufferReader slice = reader.readBytesAsReader(2);
        assertEquals("0102", slice.readRemainingBytes().toString());
        assertEquals(3, reader.readUInt8());
    }

    @Test
    public void writerGrowsAndKeepsWhatItHolds() {
        PtpIpBufferWriter writer = new PtpIpBufferWriter();
        writer.writeInt32(0);
        writer.writeString("ab");
        // Overwrites at offset 0 without moving the end, so the 0 written first becomes 7.
        writer.writeInt32(7, 0);
        writer.writeBytes(new Buffer(1020));
        writer.writeUInt16(0xBEEF);
        Buffer content = writer.getContent();
        // 4 + 6 + 1020 + 2 = 1032 bytes.
        assertEquals(1032, content.length());
        assertEquals("07000000610062000000", content.getSubBuffer(0, 10).toString());
        assertEquals(0xBEEF, content.getUInt16LE(1030));
    }
}
