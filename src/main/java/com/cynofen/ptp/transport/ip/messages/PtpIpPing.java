/*
 * Models the ping message, which has no body, so reading is a no-op; writing defers to the base
 * class, which throws UnsupportedOperationException.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpPing extends PtpIpMessage {
    public PtpIpPing() {
        super(PtpIpPackageType.PING);
    }

    public void bufferRead(PtpIpBufferReader reader) {
        // do nothing
    }

    public void bufferWrite(PtpIpBufferWriter writer) {
        super.bufferWrite(writer);
    }
}
