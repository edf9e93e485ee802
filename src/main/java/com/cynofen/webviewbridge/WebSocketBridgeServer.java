/*
 * Runs a WebSocket server on the loopback interface, on its own thread, for the bridge. Binary
 * frames from any client are wrapped in a Buffer and passed to the bridge, which hands them to its
 * handler. Text frames are only logged. Outgoing data from the bridge is broadcast to every open
 * connection.
 */
package com.cynofen.webviewbridge;

import android.util.Log;

import com.cynofen.ptp.utils.Buffer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class WebSocketBridgeServer extends WebSocketServer {


    private boolean started = false;
    private WebSocketBridge bridge = null;

    /**
     * This will create a WebSocket server listening on a randomly chosen port
     * @param bridge - the bridge where messages have to be sent to
     */
    public WebSocketBridgeServer(WebSocketBridge bridge) {
        // The port is drawn from 51345 to 52344; for example, a random value of 0.5 gives 51345 +
        // 500 = 51845.
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), (int)(Math.random() * 1000.0 + 51345)));
        this.bridge = bridge;
    }

    /**
     * Runs the server on a new thread so this call doesn't block
     */
    @Override
    public void start() {
        // The server's run loop blocks, so it gets its own thread and start returns at once.
        new Thread(this).start();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Log.i("WebviewBridge", "new connection to " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Log.i("WebviewBridge", "closed " + conn.getRemoteSocketAddress() + " with exit code " + code + " additional info: " + reason);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Log.i("WebviewBridge", "unawaited text message from "	+ conn.getRemoteSocketAddress() + ": " + message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer blob) {
        // The bridge reads the first four bytes as a little-endian command id.
        bridge.processMessage(new Buffer(blob));
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            Log.e("WebviewBridge", "an error occurred on connection " + conn.getRemoteSocketAddress()  + ":" + ex);
        } else {
            Log.e("WebviewBridge", ex.getMessage());
        }
    }

    @Override
    public void onStart() {
        Log.i("WebviewBridge", "server started successfully");
        // Stays false until the server is actually listening, so isStarted can report false right
        // after start().
        this.started = true;
    }

    public void sendMessage(ByteBuffer buffer) {
        this.broadcast(buffer);
    }

    public boolean isStarted() {
        return started;
    }

    @Override
    public void stop() {
        try {
            // Waits at most 1000 ms for connections to close.
            super.stop(1000);
        } catch (InterruptedException e) {
            Log.e("WebviewBridge", e.getMessage());
        }
    }
}
