/*
 * Checks PTP/IP packet bodies both ways. Requests are written with PtpIpBufferWriter and compared
 * as hex, and replies are built from hex through PtpIpBufferReader and read back through their
 * getters. The expected bytes hold no length or type field.
 */
package com.cynofen.ptp.transport.ip.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.Guid;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

import org.junit.Test;

/** PTP/IP packet bodies against bytes written out by hand. */
public class PacketLayoutTest {
    private static String written(PtpIpMessage message) {
        PtpIpBufferWriter writer = new PtpIpBufferWriter();
        message.bufferWrite(writer);
        return writer.getContent().toString();
    }

    private static PtpIpBufferReader bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Two hex digits make each byte, so an odd last digit is dropped.
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return new PtpIpBufferReader(new Buffer(bytes));
    }

    @Test
    public void requestsAreWrittenAsTheProtocolLaysThemOut() {
        PtpIpInitCommandReq init = new PtpIpInitCommandReq();
        init.setGuid(new Guid("00112233-4455-6677-8899-AABBCCDDEEFF"));
        init.setDeviceName("ab");
        // GUID bytes go out in string order and the name as UTF-16LE with a two-byte terminator.
        // Then comes the 16-bit pair 0 and 1, which the ack below reads as minor 0, major 1.
        assertEquals("00112233445566778899aabbccddeeff" + "610062000000" + "0000" + "0100", written(init));
        assertThrows(IllegalArgumentException.class, () -> new Guid("0011"));

        PtpIpCommandReq command = new PtpIpCommandReq();
        command.setOperationCode(0x1009);
        command.setTransactionId(3);
        command.setSessionId(9);
        command.setParameters(new int[] {0x11223344});
        // A leading 1 comes first, then code 0x1009 as 0910, transaction 3 and the parameter, all
        // little-endian; the session id 9 is not written.
        assertEquals("01000000" + "0910" + "03000000" + "44332211", written(command));

        PtpIpStartDataPacket start = new PtpIpStartDataPacket();
        start.setTransactionId(3);
        start.setTotalSize(0x500);
        // The total size 0x500 takes 64 bits.
        assertEquals("03000000" + "00050000" + "00000000", written(start));
        PtpIpInitEventReq event = new PtpIpInitEventReq();
        event.setConnectionNumber(2);
        assertEquals("02000000", written(event));
    }

    @Test
    public void repliesAreReadAsTheProtocolLaysThemOut() {
        // Holds the connection number, 16 GUID bytes with 0xFF first, host name "C" as 4300 plus
        // terminator, then the minor and major version.
        PtpIpInitCommandAck ack = new PtpIpInitCommandAck(bytes("05000000" + "ff000000000000000000000000000001"
                + "43000000" + "0000" + "0100"));
        assertEquals(5, ack.getConnectionNumber());
        assertEquals((byte) 0xFF, ack.getGuid().getByte(0));
        assertEquals("C", ack.getHostName());
        assertEquals(1, ack.getMajorVersion());
        assertEquals(0, ack.getMinorVersion());

        // Parameters take whatever follows the code and transaction: two here, with ffffffff read
        // as the signed int -1.
        PtpIpCommandRsp response = new PtpIpCommandRsp(bytes("0120" + "03000000" + "01000000" + "ffffffff"));
        assertEquals(0x2001, response.getResponseCode());
        assertEquals(3, response.getTransactionId());
        assertArrayEquals(new int[] {1, -1}, response.getParameters());

        // With no bytes after the transaction, the parameters come out as an empty array, not
        // null.
        PtpIpEvent event = new PtpIpEvent(bytes("0240" + "07000000"));
        assertEquals(0x4002, event.getEventCode());
        assertEquals(7, event.getTransactionId());
        assertArrayEquals(new int[0], event.getParameters());

        PtpIpStartDataPacket start = new PtpIpStartDataPacket(bytes("03000000" + "00050000" + "00000000"));
        assertEquals(0x500, start.getTotalSize());
        PtpIpEndDataPacket end = new PtpIpEndDataPacket(bytes("03000000" + "aabb"));
        assertEquals(3, end.getTransactionId());
        assertEquals("aabb", end.getData().toString());
    }
}
