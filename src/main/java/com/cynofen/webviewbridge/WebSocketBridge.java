package com.cynofen.webviewbridge;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

public class WebSocketBridge {

	WebSocketBridgeServer server = new WebSocketBridgeServer(this);
	BridgeMessageHandler handler;


	public WebSocketBridge(BridgeMessageHandler handler) {
		this.handler = handler;
	}

	/**
	 * the start method will start a new thread so this method is non-blocking
	 * @return the port that was used to listen on
	 */
	public int start() {
		server.start();
		return server.getPort();
	}

	public void stop() {
		server.stop();
	}

	public void processMessage(Buffer buffer) {
		int commandId = buffer.getInt32LE(0);
		Buffer messageBuffer = buffer.getSubBuffer(4, buffer.length() - 4);
		handler.handleMessage(commandId, messageBuffer);
	}

	/**
	 * Send a normal message
	 * @param command - a command to identify the message on the receiving end
	 * @param msg - a object that implements BridgeMessage
	 */
	public void sendMessage(int command, BridgeMessage msg) {
		PtpIpBufferWriter out = new PtpIpBufferWriter();
		out.writeInt32(command);
		msg.write(out);
		server.sendMessage(out.getContent().toByteBuffer());
	}

	/**
	 * send a simple message without additional data
	 * @param command - command to use
	 */
	public void sendMessage(int command) {
		PtpIpBufferWriter out = new PtpIpBufferWriter();
		out.writeInt32(command);
		server.sendMessage(out.getContent().toByteBuffer());
	}

}
