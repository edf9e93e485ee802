package com.cynofen.webviewbridge;

import com.cynofen.ptp.utils.Buffer;

public interface BridgeMessageHandler {

	/**
	 * this will be called if a command is sent from the web app
	 * @param commandId - a command to identify the message, use this to create like an "ajax call"
	 * @param buffer - the data that get's sent from the web app
	 */
	public void handleMessage(int commandId, Buffer buffer);

}
