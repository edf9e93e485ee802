package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;

/**
 * Operation response, read-only: a 16-bit response code, the transaction id, then 32-bit
 * parameters to the end of the body.
 */
public class PtpIpCommandRsp extends PtpIpMessage {
    private int responseCode;
    private int transactionId;
    private int sessionId;
    private int[] parameters;

    public PtpIpCommandRsp(PtpIpBufferReader reader) {
        super(PtpIpPackageType.COMMAND_RESPONSE);
        bufferRead(reader);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        responseCode = reader.readUInt16();
        transactionId = reader.readInt32();
        parameters = PtpIpEvent.readParameters(reader);
    }

    public int getResponseCode() {
        return responseCode;
    }

    public int getTransactionId() {
        return transactionId;
    }

    public int getSessionId() {
        return sessionId;
    }

    public int[] getParameters() {
        return parameters;
    }
}
