/*
 * Maps each PTP/IP package type to its numeric code, 1 through 14, and back again.
 */
package com.cynofen.ptp.transport.ip.messages;

public enum PtpIpPackageType {
    INIT_COMMAND_REQUEST(1),
    INIT_COMMAND_ACK(2),
    INIT_EVENT_REQUEST(3),
    INIT_EVENT_ACK(4),
    INIT_FAIL(5),
    COMMAND_REQUEST(6),
    COMMAND_RESPONSE(7),
    EVENT(8),
    START_DATA_PACKET(9),
    DATA_PACKET(10),
    CANCEL_TRANSACTION(11),
    END_DATA_PACKET(12),
    PING(13),
    PONG(14);

    private int value;
    /**
     * Cached once because values() returns a fresh array on every call.
     */
    private static PtpIpPackageType[] allVals = values();

    private PtpIpPackageType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Does a linear scan; for example fromValue(10) gives DATA_PACKET, while a code with no match,
     * such as 0, gives null, which callers must check.
     */
    public static PtpIpPackageType fromValue(int i) {
        for (PtpIpPackageType type : allVals) {
            if (type.getValue() == i) {
                return type;
            }
        }
        return null;
    }
}
