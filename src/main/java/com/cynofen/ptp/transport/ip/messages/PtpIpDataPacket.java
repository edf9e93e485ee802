/*
 * Holds one data packet of a PTP/IP transfer: a little-endian 32-bit transaction id followed by a
 * payload, decoded from a reader or encoded into a writer in that same order.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpDataPacket extends PtpIpMessage {
    int transactionId;
    Buffer data;

    public PtpIpDataPacket() {
        super(PtpIpPackageType.DATA_PACKET);
    }

    public PtpIpDataPacket(PtpIpBufferReader reader) {
        super(PtpIpPackageType.DATA_PACKET);
        bufferRead(reader);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        transactionId = reader.readInt32();
        // Everything still unread becomes the payload, so the reader passed in should end where
        // this packet ends; the result is a view over the reader's bytes, not a copy.
        data = reader.readRemainingBytes();
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        writer.writeInt32(transactionId);
        writer.writeBytes(data);
    }

    public int getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public Buffer getData() {
        return data;
    }

    public void setData(Buffer data) {
        this.data = data;
    }
}
