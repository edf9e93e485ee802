/*
 * Callbacks TcpClient uses to deliver data and report failures; onData returns the bytes consumed,
 * with 0 meaning wait for more.
 */
package com.cynofen.ptp.transport.ip;

import com.cynofen.ptp.utils.Buffer;

public interface TcpClientHandler {
    int onData(Buffer buffer);
    void onDisconnected(String message);
    void onError(String message);
}
