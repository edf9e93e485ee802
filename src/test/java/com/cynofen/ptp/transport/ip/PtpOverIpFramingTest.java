/*
 * Tests how PtpOverIpTransport cuts an incoming byte stream into PTP/IP packets. A loopback
 * ServerSocket plays the camera, and the transport opens two connections to it without any reply.
 * The test writes raw packets on the first connection accepted and reads decoded events and errors
 * from a Recorder.
 */
package com.cynofen.ptp.transport.ip;

import static org.junit.Assert.assertEquals;

import com.cynofen.ptp.PtpTransportEventHandler;
import com.cynofen.ptp.Recorder;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** PTP/IP packet framing in TcpClient and PtpOverIpTransport, fed by a socket that the test writes. */
public class PtpOverIpFramingTest {
    final Recorder received = new Recorder();
    ServerSocket server;
    Socket control;
    Socket events;
    OutputStream device;

    @Before
    public void connect() throws Exception {
        server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        PtpOverIpTransport transport = new PtpOverIpTransport();
        transport.setHost("127.0.0.1");
        transport.setPort(server.getLocalPort());
        transport.setTransportEventHandler(received.of(PtpTransportEventHandler.class));
        transport.connect();
        control = server.accept();
        events = server.accept();
        device = control.getOutputStream();
    }

    @After
    public void close() throws Exception {
        control.close();
        events.close();
        server.close();
    }

    /** An EVENT packet: length, type 8, code 0x4002, transaction 5, parameter. */
    private static byte[] event(int parameter) {
        // 18 bytes: length 4, type 4, code 2, transaction 4 and parameter 4, all little-endian;
        // code 0x4002 is recorded as EventCode=16386.
        return ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN).putInt(18).putInt(8)
                .putShort((short) 0x4002).putInt(5).putInt(parameter).array();
    }

    private void write(byte[] bytes, int from, int to) throws Exception {
        device.write(bytes, from, to - from);
        device.flush();
        // The pause gives the reader time to take each chunk before the next is written, so chunks
        // tend to arrive as separate reads.
        Thread.sleep(200);
    }

    @Test
    public void packetsSplitOrJoinedAcrossReadsAreFramed() throws Exception {
        byte[] first = event(1);
        // Cuts fall at 3, inside the length, and at 11, inside the transaction id, so neither the
        // header nor the body arrives whole.
        write(first, 0, 3);
        write(first, 3, 11);
        write(first, 11, 18);
        assertEquals("onEventReceived { EventCode=16386 Parameters=[1] }", received.next());
        // Two whole packets in one write must come out as two events.
        ByteBuffer two = ByteBuffer.allocate(36).put(event(2)).put(event(3));
        write(two.array(), 0, 36);
        assertEquals("onEventReceived { EventCode=16386 Parameters=[2] }", received.next());
        assertEquals("onEventReceived { EventCode=16386 Parameters=[3] }", received.next());
    }

    @Test
    public void badLengthsAndTypesAreReportedAndDropped() throws Exception {
        byte[] shortLength = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(4).putInt(8).array();
        write(shortLength, 0, 8);
        // A length of 4 is shorter than the 8-byte header. After this and the unknown type 99, the
        // next event still decodes, so the stream stays in step.
        assertEquals("onError Invalid ptp-ip packet length: 4", received.next());
        byte[] unknown = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(8).putInt(99).array();
        write(unknown, 0, 8);
        assertEquals("onError Unknown ptp-ip package type: 99", received.next());
        write(event(4), 0, 18);
        assertEquals("onEventReceived { EventCode=16386 Parameters=[4] }", received.next());
    }
}
