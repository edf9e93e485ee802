/*
 * Carries the closing data packet of a transaction, with the same layout as the plain data packet:
 * a little-endian 32-bit transaction id and then the payload bytes. Only the type tag it passes to
 * the base class differs.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpEndDataPacket extends PtpIpMessage {
    int transactionId;
    Buffer data;

    public PtpIpEndDataPacket() {
        super(PtpIpPackageType.END_DATA_PACKET);
    }

    public PtpIpEndDataPacket(PtpIpBufferReader reader) {
        super(PtpIpPackageType.END_DATA_PACKET);
        bufferRead(reader);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        transactionId = reader.readInt32();
        // The payload takes all bytes left in the reader and shares the reader's backing array.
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
