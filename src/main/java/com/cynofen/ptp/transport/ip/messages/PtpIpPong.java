/*
 * Models the pong reply: reading consumes no bytes, while writing is passed up to the base class
 * and so throws UnsupportedOperationException.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpPong extends PtpIpMessage {
    public PtpIpPong() {
        super(PtpIpPackageType.PONG);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        // do nothing
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        super.bufferWrite(writer);
    }
}
