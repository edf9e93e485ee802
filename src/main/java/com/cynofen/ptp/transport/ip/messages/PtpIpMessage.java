/*
 * Base of the PTP/IP messages: it fixes the package type at construction and supplies read and
 * write defaults that throw UnsupportedOperationException, so each subclass overrides only the
 * directions it supports.
 */
package com.cynofen.ptp.transport.ip.messages;

import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class PtpIpMessage {

    private final PtpIpPackageType type;

    public PtpIpMessage(PtpIpPackageType type) {
        this.type = type;
    }

    public void bufferRead(PtpIpBufferReader r) {
        throw new UnsupportedOperationException();
    }

    public void bufferWrite(PtpIpBufferWriter w) {
        throw new UnsupportedOperationException();
    }

    public PtpIpPackageType getType() {
        return this.type;
    }
}
