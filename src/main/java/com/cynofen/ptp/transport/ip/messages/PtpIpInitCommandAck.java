/*
 * Decodes the acknowledgement to a command-channel init request: a connection number, a 16-byte
 * GUID, a NUL-terminated UTF-16LE host name, then the minor and major version. Only reading is
 * implemented, because writing falls through to the base class and throws.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.Guid;
import com.cynofen.ptp.utils.PtpIpBufferReader;

public class PtpIpInitCommandAck extends PtpIpMessage {
    /**
     * Created up front so that bufferRead can fill it byte by byte; setGuid replaces the whole
     * instance.
     */
    private Guid guid = new Guid();
    private String hostName;
    private int majorVersion;
    private int minorVersion;
    private int connectionNumber;

    public PtpIpInitCommandAck() {
        super(PtpIpPackageType.INIT_COMMAND_ACK);
    }

    public PtpIpInitCommandAck(PtpIpBufferReader r) {
        super(PtpIpPackageType.INIT_COMMAND_ACK);
        bufferRead(r);
    }

    public void bufferRead(PtpIpBufferReader r) {
        connectionNumber = r.readInt32();
        // Exactly 16 single bytes are read, so the GUID begins four bytes into the body, right
        // after the connection number.
        for (int i = 0; i < 16; i++) {
            guid.setByte(i, r.readByte());
        }
        hostName = r.readString();
        // Minor comes before major in the byte order, so swapping these two reads would swap the
        // two fields.
        minorVersion = r.readUInt16();
        majorVersion = r.readUInt16();
    }

    public int getConnectionNumber() {
        return this.connectionNumber;
    }

    public void setConnectionNumber(int connNumber) {
        this.connectionNumber = connNumber;
    }

    public Guid getGuid() {
        return guid;
    }

    public void setGuid(Guid guid) {
        this.guid = guid;
    }

    public String getHostName() {
        return this.hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getMinorVersion() {
        return this.minorVersion;
    }

    public void setMinorVersion(int minorVersion) {
        this.minorVersion = minorVersion;
    }

    public int getMajorVersion() {
        return this.majorVersion;
    }

    public void setMajorVersion(int majorVersion) {
        this.majorVersion = majorVersion;
    }

}
