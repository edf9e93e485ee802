/*
 * Decodes an event body from the reader at construction: a 16-bit code, a 32-bit transaction id,
 * then one 32-bit parameter per whole four bytes left. PtpIpCommandRsp reuses readParameters for
 * its own body.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;

/**
 * Device event, read-only: a 16-bit event code, the transaction id, then 32-bit parameters to the
 * end of the body.
 */
public class PtpIpEvent extends PtpIpMessage {
    private int eventCode;
    private int transactionId;
    private int[] parameters;

    public PtpIpEvent(PtpIpBufferReader reader) {
        super(PtpIpPackageType.EVENT);
        bufferRead(reader);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        eventCode = reader.readUInt16();
        transactionId = reader.readInt32();
        parameters = readParameters(reader);
    }

    static int[] readParameters(PtpIpBufferReader reader) {
        // Bytes short of four are left unread: with 10 bytes left, this reads two parameters and
        // leaves 2 bytes.
        int[] parameters = new int[reader.getBytesLeft() / 4];
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = reader.readInt32();
        }
        return parameters;
    }

    public int getEventCode() {
        return eventCode;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int[] getParameters() {
        return parameters;
    }
}
