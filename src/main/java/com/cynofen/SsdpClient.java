/*
 * Sends SSDP M-SEARCH requests over UDP and reports each reply to the abstract onServiceFound
 * callback. search() sends at once when a live socket exists; otherwise it queues the service type
 * and starts a receive thread, which opens the socket, sends queued searches and loops receiving
 * replies. A socket counts as live only while it is open and a search happened within the last 30
 * seconds; otherwise the thread ends and a later search starts a new one. A WifiManager must be
 * set before the first search.
 */
package com.cynofen;

import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class SsdpClient {
    /**
     * The multicast address can be overridden through the system property "cynofen.ssdp.address".
     */
    private static final String SSDP_ADDR = System.getProperty("cynofen.ssdp.address", "239.255.255.250");
    private static final int SSDP_PORT = 1900;
    private static final int SSDP_MX = 3;
    /**
     * A reply longer than this many bytes is truncated by DatagramPacket.
     */
    private static final int PACKET_BUFFER_SIZE = 16536;
    /**
     * Serves both as the receive timeout and as the minimum gap, in milliseconds, between client
     * thread starts.
     */
    private static final int SSDP_RECEIVE_TIMEOUT = 5000;

    DatagramSocket activeSocket = null;
    /**
     * Starts at construction time, and each search() moves it forward, which keeps the socket
     * inside getActiveSocket's 30000 ms window.
     */
    long lastSearchTime =  System.currentTimeMillis();
    long lastClientStartTime = 0;
    List<String> delayedSearches = new ArrayList<>();
    WifiManager wifiManager = null;

    public synchronized void search(String serviceType) throws IOException {
        lastSearchTime =  System.currentTimeMillis();
        DatagramSocket socket = getActiveSocket();
        if(socket != null) {
            byte[] data = createRequestData(serviceType);

            SocketAddress addr = new InetSocketAddress(SSDP_ADDR, SSDP_PORT);

            DatagramPacket datagram = new DatagramPacket(data, data.length, addr);
            socket.send(datagram);
        } else {
            // The type stays queued until a client thread has a socket and calls
            // sendDelayedSearches.
            delayedSearches.add(serviceType);
            startClientThread();
        }
    }

    private synchronized void startClientThread() {
        // A thread starts at most once per 5000 ms. For example, with a start at t=0, a call at
        // t=3000 returns here, and its queued search waits for the running thread.
        if((System.currentTimeMillis() - lastClientStartTime) < SSDP_RECEIVE_TIMEOUT) {
            return;
        }
        lastClientStartTime = System.currentTimeMillis();
        Thread clientThread = new Thread() {
            @Override
            public void run() {
                clientThreadMain();
            }
        };
        clientThread.start();
    }
    private synchronized void sendDelayedSearches() throws IOException {
        // The list is swapped before iterating, so search() can add to delayedSearches if no
        // socket is available without altering the list being looped over; the nested synchronized
        // call re-enters the same monitor.
        List<String> searches = delayedSearches;
        delayedSearches = new ArrayList<>();

        for(String st : searches) {
            search(st);
        }
    }

    private synchronized DatagramSocket getActiveSocket() {
        if(activeSocket == null) {
            return null;
        }
        // For example, with the last search at t=0, a call at t=30001 drops the socket, which
        // makes the client thread's loop condition false.
        if((System.currentTimeMillis() - lastSearchTime) > 30000 ) {
            activeSocket = null;
            return null;
        }
        if(activeSocket.isClosed()) {
            activeSocket = null;
            return null;
        }
        return activeSocket;
    }

    private JSONObject waitForResponse(DatagramSocket socket) throws IOException, JSONException {
        byte[] buffer = new byte[PACKET_BUFFER_SIZE];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        // receive() blocks for up to 5000 ms and throws SocketTimeoutException when nothing
        // arrives; that exception ends the client thread loop through its catch block and reaches
        // onError.
        socket.setSoTimeout(SSDP_RECEIVE_TIMEOUT);
        socket.receive(packet);

        if(packet.getLength() > 0) {
            // The reply is decoded as UTF-8 and parsed, and only its USN, LOCATION and ST headers
            // are copied into the result.
            String response = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            SsdpMessage message = new SsdpMessage();
            message.parse(response);

            JSONObject jsonResult = new JSONObject();
            jsonResult.put("usn", message.getHeader("USN"));
            jsonResult.put("location", message.getHeader("LOCATION"));
            jsonResult.put("st", message.getHeader("ST"));

            return jsonResult;
        }
        return null;
    }
    private byte[] createRequestData(String serviceType) {
        String request = "M-SEARCH * HTTP/1.1\r\n";
        request += String.format("HOST: %s:%d\r\n", SSDP_ADDR, SSDP_PORT);
        request += String.format("ST: %s\r\n", serviceType);
        request += String.format("MAN: \"ssdp:discover\"\r\n");
        request += String.format("MX: %d\r\n", SSDP_MX);
        // The empty line ends the header block; MX tells responders the number of seconds over
        // which to spread their replies.
        request += "\r\n";

        return request.getBytes(StandardCharsets.US_ASCII);
    }

    private void clientThreadMain() {
        // The multicast lock is held so Wi-Fi delivers multicast traffic while listening; the
        // finally block releases it.
        WifiManager.MulticastLock lock = wifiManager.createMulticastLock("ssdp");
        DatagramSocket socket = null;
        try {
            lock.acquire();

            socket = new DatagramSocket();
            // Publishing the socket lets search() send directly. The loop runs until
            // getActiveSocket() no longer returns this socket.
            activeSocket = socket;
            while(getActiveSocket() == socket) {
                sendDelayedSearches();
                JSONObject response = waitForResponse(socket);
                if(response != null) {
                    onServiceFound(response);
                }
            }

        } catch (Exception ex) {
            onError(ex.getMessage());
        } finally {
            // The socket is closed only if it is still open, whether the loop ended normally or
            // through an exception.
            if(socket != null && !socket.isClosed()) {
                socket.close();
            }
            if(lock.isHeld()) {
                lock.release();
            }
        }
    }


    public abstract void onServiceFound(JSONObject service);
    public abstract void onError(String message);

    public WifiManager getWifiManager() {
        return wifiManager;
    }

    public void setWifiManager(WifiManager wifiManager) {
        this.wifiManager = wifiManager;
    }
}
