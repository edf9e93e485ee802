package com.cynofen.webviewbridge;

import com.cynofen.ptp.utils.PtpIpBufferWriter;

public interface BridgeMessage {

	/**
	 * writes the data that has to be sent
	 * @param out - the writer to send transfer
	 */
	public void write(PtpIpBufferWriter out);

}
