package com.cynofen.ptp.utils;

/**
 * The 16 bytes of a PTP/IP GUID, kept in the order that they are written and read on the wire.
 */
public class Guid {
    private final byte[] bytes = new byte[16];

    public Guid() {
    }

    /**
     * Parses 32 hex digits, dashes allowed between them, each pair a byte in the order written.
     */
    public Guid(String text) {
        String hex = text.replace("-", "");
        if (hex.length() != 32) {
            throw new IllegalArgumentException("Invalid GUID: " + text);
        }
        for (int i = 0; i < 16; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
    }

    public byte getByte(int index) {
        return bytes[index];
    }

    public void setByte(int index, byte value) {
        bytes[index] = value;
    }
}
