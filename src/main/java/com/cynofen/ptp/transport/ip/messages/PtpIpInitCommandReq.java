package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.Guid;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

/**
 * Opens the command channel. Write-only, the mirror of PtpIpInitCommandAck: 16 GUID bytes, the
 * zero-terminated UTF-16LE device name, then the protocol version, minor 0 before major 1.
 */
public class PtpIpInitCommandReq extends PtpIpMessage {
    private Guid guid = new Guid();
    private String deviceName = "";

    public PtpIpInitCommandReq() {
        super(PtpIpPackageType.INIT_COMMAND_REQUEST);
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        for (int i = 0; i < 16; i++) {
            writer.writeByte(guid.getByte(i));
        }
        writer.writeString(deviceName);
        writer.writeUInt16(0);
        writer.writeUInt16(1);
    }

    public void setGuid(Guid guid) {
        this.guid = guid;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
