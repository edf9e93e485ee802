/*
 * Implements the transport over PTP/IP by opening two TCP connections to the same host and port: a
 * control connection for commands, data and responses, and an event connection. The expected order
 * is to set host, client identity and the event handler, then call connect(), then initialize().
 * initialize() sends the init command request on the control connection. The ack stores the host's
 * details and connection number, which are sent in an init event request on the event connection,
 * and the event ack marks the transport connected. Outgoing messages are framed by sendMessage,
 * and bytes from both connections are parsed by onTcpDataReceived and forwarded to the handler as
 * generic PTP messages.
 */
package com.cynofen.ptp.transport.ip;

import com.cynofen.ptp.PtpTransport;
import com.cynofen.ptp.PtpTransportEventHandler;
import com.cynofen.ptp.messages.PtpDataMessage;
import com.cynofen.ptp.messages.PtpDataStartMessage;
import com.cynofen.ptp.messages.PtpEventMessage;
import com.cynofen.ptp.messages.PtpOperationMessage;
import com.cynofen.ptp.messages.PtpResponseMessage;
import com.cynofen.ptp.transport.ip.messages.PtpIpCommandReq;
import com.cynofen.ptp.transport.ip.messages.PtpIpCommandRsp;
import com.cynofen.ptp.transport.ip.messages.PtpIpDataPacket;
import com.cynofen.ptp.transport.ip.messages.PtpIpEndDataPacket;
import com.cynofen.ptp.transport.ip.messages.PtpIpEvent;
import com.cynofen.ptp.transport.ip.messages.PtpIpInitCommandAck;
import com.cynofen.ptp.transport.ip.messages.PtpIpInitCommandReq;
import com.cynofen.ptp.transport.ip.messages.PtpIpInitEventAck;
import com.cynofen.ptp.transport.ip.messages.PtpIpInitEventReq;
import com.cynofen.ptp.transport.ip.messages.PtpIpMessage;
import com.cynofen.ptp.transport.ip.messages.PtpIpPackageType;
import com.cynofen.ptp.transport.ip.messages.PtpIpStartDataPacket;
import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.Guid;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

import java.io.IOException;

public class PtpOverIpTransport implements PtpTransport {

    /**
     * Volatile because these flags are written on the socket reader threads (acks, disconnects)
     * and read on the caller's thread; connecting stays true from initialize() until the event ack
     * or disconnect.
     */
    private volatile boolean connecting = false;
    private volatile boolean connected = false;

    private String host = null;
    /**
     * Default TCP port for both connections; setPort only takes effect if called before connect().
     */
    private int port = 15740;
    private Guid clientGuid = null;
    private String clientName = "Cynofen";

    /**
     * Filled from the init command ack and reset by disconnect, so they are only meaningful while
     * a handshake has progressed past that ack.
     */
    private Guid hostGuid = null;
    private String hostName = "";
    private int hostMajorVersion;
    private int hostMinorVersion;

    /**
     * Taken from the init command ack and sent back in the init event request; zero outside that
     * window.
     */
    private int connectionNumber = 0;

    private TcpClient controlClient = null;
    private TcpClient eventClient = null;

    private PtpTransportEventHandler handler;

    @Override
    public void connect() throws IOException {
        // Each TcpClient starts its own reader thread, so callbacks can arrive on either thread;
        // both connections use a 1000 ms connect timeout, and if the control connection throws,
        // the event client is never created.
        controlClient = new TcpClient(tcpClientHandler, host, port);
        controlClient.connect(1000);

        eventClient = new TcpClient(tcpClientHandler, host, port);
        eventClient.connect(1000);
    }

    @Override
    public void initialize() {
        // Returns silently while a handshake is running or finished, so repeated calls never
        // resend the init request; connect() must have run first, otherwise sending fails and the
        // error path below disconnects.
        if (connecting || connected) {
            return;
        }

        connecting = true;

        try {
            PtpIpInitCommandReq msg = new PtpIpInitCommandReq();
            msg.setDeviceName(clientName);
            msg.setGuid(clientGuid);

            sendMessage(controlClient, msg);
        }
        catch(Exception ex) {
            handler.onError(ex.getMessage());
            disconnect("initialize: " + ex.getMessage());
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Second handshake step, run on the control connection's reader thread; a failure here tears
     * down both connections.
     */
    private void connectInitCommandAckReceived(PtpIpInitCommandAck packet) {
        try {

            this.connectionNumber = packet.getConnectionNumber();
            this.hostName = packet.getHostName();
            this.hostGuid = packet.getGuid();
            this.hostMajorVersion = packet.getMajorVersion();
            this.hostMinorVersion = packet.getMinorVersion();


            PtpIpInitEventReq eventMsg = new PtpIpInitEventReq();
            eventMsg.setConnectionNumber(this.connectionNumber);
            sendMessage(eventClient, eventMsg);
        }
        catch(Exception ex) {
            handler.onError(ex.getMessage());
            disconnect("connectInitCommandAckReceived:" + ex.getMessage());
        }

    }

    /**
     * Final handshake step: only after this does isConnected() report true and the handler hear
     * onConnected.
     */
    private void connectInitEventAckReceived(PtpIpInitEventAck packet) {
        connected = true;
        connecting = false;
        handler.onConnected();
    }

    @Override
    public void disconnect(String message) {

        // Captured before the reset so onDisconnected is only reported for a session that
        // completed the handshake; failures during the handshake produce onError but no
        // onDisconnected. Clients are null-checked, so a second call is harmless.
        boolean wasConnected = connected;

        if (eventClient != null) {
            eventClient.disconnect();
            eventClient = null;
        }

        if (controlClient != null) {
            controlClient.disconnect();
            controlClient = null;
        }

        hostGuid = null;
        hostName = "";
        hostMajorVersion = 0;
        hostMinorVersion = 0;
        connectionNumber = 0;
        connecting = false;
        connected = false;

        if(wasConnected) {
            handler.onDisconnected(message);
        }
    }

    /**
     * Copies the operation's code, parameters, session and transaction ids into a command request
     * sent on the control connection.
     */
    @Override
    public void sendOperationMessage(PtpOperationMessage msg) {

        PtpIpCommandReq cmdReq = new PtpIpCommandReq();
        cmdReq.setOperationCode(msg.getOperationCode());
        cmdReq.setParameters(msg.getParameters());
        cmdReq.setSessionId(msg.getSessionId());
        cmdReq.setTransactionId(msg.getTransactionId());

        sendMessage(controlClient, cmdReq);
    }

    /**
     * Sends the whole payload as a start packet announcing the total size followed by a single end
     * packet carrying all bytes, with no intermediate data packets; e.g. 10 bytes give a start
     * packet with total size 10 and an end packet holding those 10 bytes.
     */
    @Override
    public void sendDataMessage(PtpDataMessage msg) {

        PtpIpStartDataPacket startPacket = new PtpIpStartDataPacket();
        startPacket.setTransactionId(msg.getTransactionId());
        startPacket.setTotalSize(msg.getData().length());
        sendMessage(controlClient, startPacket);

        PtpIpEndDataPacket endPacket = new PtpIpEndDataPacket();
        endPacket.setTransactionId(msg.getTransactionId());
        endPacket.setData(msg.getData());
        sendMessage(controlClient, endPacket);

    }

    @Override
    public void setTransportEventHandler(PtpTransportEventHandler eventHandler) {
        handler = eventHandler;
    }

    @Override
    public PtpTransportEventHandler getTransportEventHandler() {
        return this.handler;
    }


    /**
     * Frames every packet as a 4-byte length, a 4-byte type, then the message body, where the
     * length counts the header too; a 12-byte body gives a length of 20.
     */
    private void sendMessage(TcpClient client, PtpIpMessage msg) {

        PtpIpBufferWriter writer = new PtpIpBufferWriter();

        writer.writeInt32(0); // Size Placeholder
        writer.writeInt32(msg.getType().getValue());

        msg.bufferWrite(writer);

        // Overwrites the placeholder at offset 0 now that the full length is known.
        writer.writeInt32(writer.length(),0); // Update Size

        // Send packet
        client.send(writer.getContent());
    }

    /**
     * Parses at most one packet per call and returns the bytes consumed, which TcpClient uses to
     * slice or keep its buffer. A return of 0 means the packet is incomplete and the bytes are
     * kept until more arrive. Otherwise it returns packetLength, e.g. a 30-byte buffer whose first
     * packet is 20 bytes returns 20, and TcpClient calls again with the remaining 10.
     */
    private int onTcpDataReceived(Buffer buffer) {
        PtpIpBufferReader reader = new PtpIpBufferReader(buffer);
        if (reader.getBytesLeft() < 4) {
            return 0;
        }

        int packetLength = reader.readInt32();

        // A length under 8 cannot hold even the header, and there is no way to find the next
        // packet boundary, so the whole buffered input is discarded.
        if (packetLength < 8) {
            handler.onError("Invalid ptp-ip packet length: " + packetLength);
            return buffer.length();
        }

        // Four bytes of the length were already read, so packetLength - 4 more must be present.
        if (reader.getBytesLeft() < (packetLength - 4)) {
            return 0;
        }

        int packetTypeValue = reader.readInt32();

        PtpIpPackageType packageType = PtpIpPackageType.fromValue(packetTypeValue);
        // The payload is read before the type is checked so that unknown or unhandled packets are
        // still skipped by returning packetLength.
        PtpIpBufferReader dataReader = reader.readBytesAsReader(packetLength - 8);

        if (packageType != null) {
            switch (packageType) {
                case INIT_COMMAND_ACK: {
                    connectInitCommandAckReceived(new PtpIpInitCommandAck(dataReader));
                    break;
                }
                case INIT_EVENT_ACK: {
                    connectInitEventAckReceived(new PtpIpInitEventAck(dataReader));
                    break;
                }
                case COMMAND_RESPONSE: {
                    onCommandResponse(new PtpIpCommandRsp(dataReader));
                    break;
                }
                case START_DATA_PACKET: {
                    onStartDataPackage(new PtpIpStartDataPacket(dataReader));
                    break;
                }
                // Both data and end packets deliver chunks through onDataReceived; the handler
                // receives the total size earlier via onDataStarted.
                case DATA_PACKET: {
                    onDataPackage(new PtpIpDataPacket(dataReader));
                    break;
                }
                case END_DATA_PACKET: {
                    onEndDataPackage(new PtpIpEndDataPacket(dataReader));
                    break;
                }
                case EVENT: {
                    onEvent(new PtpIpEvent(dataReader));
                    break;
                }
                default: {
                    handler.onError("Unhandled message type: " + packageType);
                    break;
                }
            }
        }
        else {
            handler.onError("Unknown ptp-ip package type: " + packetTypeValue);
        }

        return packetLength;
    }

    private void onEvent(PtpIpEvent event) {
        PtpEventMessage msg = new PtpEventMessage();
        msg.setEventCode(event.getEventCode());
        msg.setParameters(event.getParameters());
        handler.onEventReceived(msg);
    }

    private void onEndDataPackage(PtpIpEndDataPacket endDataPacket) {
        PtpDataMessage msg = new PtpDataMessage();
        msg.setData(endDataPacket.getData());
        msg.setTransactionId(endDataPacket.getTransactionId());
        handler.onDataReceived(msg);
    }

    private void onDataPackage(PtpIpDataPacket dataPacket) {
        PtpDataMessage msg = new PtpDataMessage();
        msg.setData(dataPacket.getData());
        msg.setTransactionId(dataPacket.getTransactionId());
        handler.onDataReceived(msg);
    }

    private void onStartDataPackage(PtpIpStartDataPacket startDataPacket) {
        PtpDataStartMessage msg = new PtpDataStartMessage();
        msg.setTotalSize(startDataPacket.getTotalSize());
        msg.setTransactionId(startDataPacket.getTransactionId());
        handler.onDataStarted(msg);
    }

    private void onCommandResponse(PtpIpCommandRsp commandRsp) {
        PtpResponseMessage msg = new PtpResponseMessage();
        msg.setParameters(commandRsp.getParameters());
        msg.setResponseCode(commandRsp.getResponseCode());
        msg.setSessionId(commandRsp.getSessionId());
        msg.setTransactionId(commandRsp.getTransactionId());
        handler.onResponseReceived(msg);
    }

    /**
     * Host details are only valid after the init command ack and revert after disconnect.
     */
    public Guid getHostGuid() {
        return hostGuid;
    }

    public String getHostName() {
        return hostName;
    }

    public int getHostMajorVersion() {
        return hostMajorVersion;
    }

    public int getHostMinorVersion() {
        return hostMinorVersion;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Guid getClientGuid() {
        return clientGuid;
    }

    public void setClientGuid(Guid clientGuid) {
        this.clientGuid = clientGuid;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    /**
     * One instance is shared by both connections, so packets from either land in the same parser,
     * and a disconnect of either connection tears down both.
     */
    private TcpClientHandler tcpClientHandler  = new TcpClientHandler() {

        @Override
        public int onData(Buffer buffer) {
            return onTcpDataReceived(buffer);
        }

        @Override
        public void onDisconnected(String message) {
            disconnect(message);
        }

        @Override
        public void onError(String message) {
            handler.onError(message);
        }

    };
}
