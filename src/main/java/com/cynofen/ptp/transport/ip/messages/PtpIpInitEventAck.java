/*
 * Represents the event-channel init acknowledgement, which has no body, so reading consumes
 * nothing and leaves the reader's offset where it was.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;

public class PtpIpInitEventAck extends PtpIpMessage {
    public PtpIpInitEventAck() {
        super(PtpIpPackageType.INIT_EVENT_ACK);
    }

    public PtpIpInitEventAck(PtpIpBufferReader reader) {
        super(PtpIpPackageType.INIT_EVENT_ACK);
        bufferRead(reader);
    }

    @Override
    public void bufferRead(PtpIpBufferReader reader) {
        // do nothing
    }
}
