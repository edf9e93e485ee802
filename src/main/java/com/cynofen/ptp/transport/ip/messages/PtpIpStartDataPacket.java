/*
 * Announces a data transfer by giving its transaction id and total size as 32-bit little-endian
 * values.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpStartDataPacket extends PtpIpMessage {
    private int transactionId;
    private int totalSize;

    public PtpIpStartDataPacket() {
        super(PtpIpPackageType.START_DATA_PACKET);
    }

    public PtpIpStartDataPacket(PtpIpBufferReader reader) {
        super(PtpIpPackageType.START_DATA_PACKET);
        bufferRead(reader);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        transactionId = reader.readInt32();
        // Only two fields are read, so when the body also holds the extra word that bufferWrite
        // emits, those four bytes stay unread in the reader.
        totalSize = reader.readInt32();
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        // The written body is 12 bytes, four more than bufferRead consumes; totalSize is a signed
        // int, so sizes above 2^31-1 do not fit.
        writer.writeInt32(transactionId);
        writer.writeInt32(totalSize);
        // trailing 32-bit zero field
        writer.writeInt32(0);
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public int getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(int totalSize) {
        this.totalSize = totalSize;
    }
}
