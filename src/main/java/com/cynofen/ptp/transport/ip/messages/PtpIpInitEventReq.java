/*
 * Builds the event-channel init request, whose whole body is the 32-bit little-endian connection
 * number. It can be written but not read, because reading falls to the base class and throws.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpInitEventReq extends PtpIpMessage {

    private int connectionNumber;

    public PtpIpInitEventReq() {
        super(PtpIpPackageType.INIT_EVENT_REQUEST);
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        writer.writeInt32(this.connectionNumber);
    }

    public int getConnectionNumber() {
        return connectionNumber;
    }

    public void setConnectionNumber(int connNumber) {
        this.connectionNumber = connNumber;
    }

}
