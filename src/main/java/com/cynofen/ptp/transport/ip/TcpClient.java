/*
 * Blocking TCP client. connect() opens a socket with a timeout and starts a thread that reads up
 * to 1024 bytes at a time and feeds them to the handler. The handler reports how many bytes it
 * consumed, and leftover partial data is kept and prepended to the next read. send() writes on the
 * caller's thread, and a failure is reported as an error, then the socket is closed and a
 * disconnect is signalled.
 */
package com.cynofen.ptp.transport.ip;

import com.cynofen.ptp.utils.Buffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClient {

    Socket socket = null;
    String host = "";
    int port = 0;

    TcpClientHandler handler;

    /**
     * Bytes from earlier reads that the handler has not consumed yet; null when nothing is
     * pending.
     */
    Buffer unprocessedData = null;

    public TcpClient(TcpClientHandler _handler, String _host, int _port) {
        this.handler = _handler;
        this.host = _host;
        this.port = _port;
    }

    public void connect(int timeout) throws IOException {

        // A second connect while a socket exists does nothing, so only one reader thread runs per
        // socket.
        if(socket != null) {
            return;
        }

        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), timeout);

        startClientThread();
    }

    public void disconnect() {

        try {
            if (socket == null) {
                return;
            }
            if (!socket.isClosed()) {
                socket.close();
            }
        }
        catch(Exception ex) {
            handler.onError(ex.getMessage());
        }
        // Cleared even if close failed, so later sends throw IllegalStateException and are
        // reported through the handler.
        socket = null;
    }

    public void send(Buffer buffer) {
        try{
            if(socket == null) {
                throw new IllegalStateException("Tcp Connection closed");
            }

            OutputStream out = socket.getOutputStream();
            out.write(buffer.getData(), buffer.getDataOffset(), buffer.getDataLength());
            out.flush();
        }
        catch(Exception ex) {
            handler.onError(ex.getMessage());
            disconnect();
            handler.onDisconnected(ex.getMessage());
        }
    }

    /**
     * Calls the handler repeatedly until the buffer is used up or the handler returns 0 or less.
     * If the handler consumes everything, nothing is kept. A positive count smaller than the
     * buffer slices off the consumed part and loops. Otherwise the rest is saved for the next
     * read. E.g. 30 bytes consumed as 20 then 0 leaves 10 bytes pending.
     */
    private void processData(Buffer buffer) {

        if(unprocessedData != null) {
            buffer = Buffer.concat(unprocessedData, buffer);
        }

        do {
            int processedBytes = handler.onData(buffer);
            if (processedBytes == buffer.length()) {
                unprocessedData = null;
                break;
            }
            else if (processedBytes > 0) {
                buffer = buffer.getSubBuffer(processedBytes, buffer.length() - processedBytes);
            }
            else {
                unprocessedData = buffer;
                break;
            }

        } while (buffer.length() > 0);
    }

    private void startClientThread() {

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                clientThreadMain();
            }
        });
        thread.start();

    }

    private void clientThreadMain() {
        try {

            InputStream in = socket.getInputStream();
            while (true) {

                byte[] bytes = new byte[1024];
                int bytesRead = in.read(bytes);

                // A negative count means the peer closed the stream, so the loop ends after
                // reporting it.
                if (bytesRead < 0) {
                    handler.onDisconnected("Connection closed by the device");
                    break;
                }

                processData(new Buffer(bytes, 0, bytesRead));

            }

        }
        catch(Exception ex) {
            // Read failures, including the one caused when disconnect() closes the socket under
            // this thread, end the loop here.
            handler.onError(ex.getMessage());
            disconnect();
        }

    }
}
