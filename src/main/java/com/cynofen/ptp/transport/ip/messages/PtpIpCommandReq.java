package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferWriter;

/**
 * Operation request, write-only: data phase info, a 16-bit operation code, the transaction id,
 * then each parameter as 32 bits. The session id is kept but not written, as the packet has no
 * field for it.
 */
public class PtpIpCommandReq extends PtpIpMessage {
    private int operationCode;
    private int[] parameters;
    private int transactionId;
    private int sessionId;

    public PtpIpCommandReq() {
        super(PtpIpPackageType.COMMAND_REQUEST);
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        writer.writeInt32(1);
        writer.writeUInt16(operationCode);
        writer.writeInt32(transactionId);
        if (parameters != null) {
            for (int parameter : parameters) {
                writer.writeInt32(parameter);
            }
        }
    }

    public void setOperationCode(int operationCode) {
        this.operationCode = operationCode;
    }

    public void setParameters(int[] parameters) {
        this.parameters = parameters;
    }

    public void setTransactionId(int transactionId) {
        this.transactionId = transactionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId = sessionId;
    }
}
