/*
 * Drives the PTP connection actions as the web app does, against CameraStandIn listening on a
 * local port. open creates a connection, registers its event, close and error callbacks, and opens
 * it. Operations then travel over the bridge as PTP_OPERATION_CALL messages and come back as
 * PTP_OPERATION_RESULT or PTP_OPERATION_ERROR. stopCamera stops the plugin's bridge before the
 * camera.
 */
package com.cynofen;

import static com.cynofen.CynofenPlugin.PTP_OPERATION_CALL;
import static com.cynofen.CynofenPlugin.PTP_OPERATION_CANCELLATION;
import static com.cynofen.CynofenPlugin.PTP_OPERATION_ERROR;
import static com.cynofen.CynofenPlugin.PTP_OPERATION_RESULT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.apache.cordova.PluginResult.Status;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraStandIn;

/** The PTP connection actions, driven as the web app drives them, against the camera stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PtpActionsTest {
    CameraStandIn camera;
    /**
     * JUnit makes a new instance for each test, so each test gets its own host.
     */
    CordovaHost host = new CordovaHost();
    int id;
    String events;
    String closes;
    String errors;

    @Before
    public void startCamera() throws Exception {
        // The port it listens on is read back with getPort when connecting.
        camera = new CameraStandIn(0);
    }

    @After
    public void stopCamera() throws Exception {
        host.close();
        camera.close();
    }

    /** createPtpConnection, the callbacks, then ptpConnectionOpen answered after the handshake. */
    private void open() throws Exception {
        // The answer is the new connection's id, which later calls and bridge messages name.
        id = Integer.parseInt(host.expect(host.exec("createPtpConnection", "[{host: '127.0.0.1', port: " + camera.getPort()
                + ", clientName: 'test', clientGuid: '00112233-4455-6677-8899-aabbccddeeff'}]"), Status.OK));
        // These callbacks stay open and collect results as they arrive.
        events = host.exec("ptpConnectionSetEventCallback", "[" + id + "]");
        closes = host.exec("ptpConnectionSetCloseCallback", "[" + id + "]");
        errors = host.exec("ptpConnectionSetErrorCallback", "[" + id + "]");
        // The open action answers OK only after the handshake with the camera.
        host.expect(host.exec("ptpConnectionOpen", "[" + id + "]"), Status.OK);
    }

    /** PTP_OPERATION_CALL: connection id, operation id, code, parameters, data. */
    private static void call(CordovaHost.Bridge bridge, int connection, int operation, int code, int[] parameters, byte[] data) {
        // For parameters {1} and no data, the parts are connection, operation, code, 1, 1, 0 and
        // an empty array.
        Object[] parts = new Object[6 + parameters.length];
        parts[0] = connection;
        parts[1] = operation;
        parts[2] = code;
        parts[3] = parameters.length;
        for (int i = 0; i < parameters.length; i++) {
            parts[4 + i] = parameters[i];
        }
        parts[4 + parameters.length] = data.length;
        parts[5 + parameters.length] = data;
        bridge.send(PTP_OPERATION_CALL, parts);
    }

    /** Reads a PTP_OPERATION_RESULT of the given operation; answers its data, checks its code. */
    private static byte[] result(CordovaHost.Bridge bridge, int operation, int code, int... parameters) throws Exception {
        ByteBuffer result = bridge.receive(PTP_OPERATION_RESULT);
        result.getInt();
        assertEquals(operation, result.getInt());
        assertEquals(code, result.getInt());
        // The 32 bytes after the code are skipped unchecked.
        result.position(result.position() + 32);
        // Then come the parameter count, the parameters, the data length and the data.
        int[] received = new int[result.getInt()];
        for (int i = 0; i < received.length; i++) {
            received[i] = result.getInt();
        }
        assertArrayEquals(parameters, received);
        byte[] data = new byte[result.getInt()];
        result.get(data);
        return data;
    }

    private static String error(CordovaHost.Bridge bridge, int connection, int operation) throws Exception {
        ByteBuffer error = bridge.receive(PTP_OPERATION_ERROR);
        assertEquals(connection, error.getInt());
        assertEquals(operation, error.getInt());
        // The error text is a zero-terminated UTF-16LE string.
        return CordovaHost.Bridge.string(error);
    }

    @Test
    public void connectionOpensAfterTheHandshake() throws Exception {
        open();
    }

    @Test
    public void operationsRunOverTheBridge() throws Exception {
        open();
        CordovaHost.Bridge bridge = host.bridge();
        byte[] picture = new byte[5000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) i;
        }
        call(bridge, id, 1, 0x1002, new int[] {1}, new byte[0]);
        result(bridge, 1, 0x2001);
        // Storing 5000 bytes answers parameter 1, and fetching item 1 with 0x1009 returns the same
        // bytes. Asking for 7 answers 0x2009 instead of 0x2001.
        call(bridge, id, 2, 0x100D, new int[0], picture);
        result(bridge, 2, 0x2001, 1);
        call(bridge, id, 3, 0x1009, new int[] {1}, new byte[0]);
        assertArrayEquals(picture, result(bridge, 3, 0x2001));
        call(bridge, id, 4, 0x1009, new int[] {7}, new byte[0]);
        result(bridge, 4, 0x2009);
        // Connection 99 does not exist, so operation 5 fails with an error instead of a result.
        call(bridge, 99, 5, 0x1002, new int[0], new byte[0]);
        assertEquals("Invalid connectionId", error(bridge, 99, 5));
    }

    @Test
    public void cancelledOperationFailsWithTheReason() throws Exception {
        open();
        CordovaHost.Bridge bridge = host.bridge();
        call(bridge, id, 1, 0x100D, new int[0], new byte[0]);
        // The error for the cancelled operation carries the given reason, and the connection still
        // serves operation 2 afterwards.
        bridge.send(PTP_OPERATION_CANCELLATION, id, 1, "user cancelled");
        assertEquals("user cancelled", error(bridge, id, 1));
        call(bridge, id, 2, 0x1003, new int[0], new byte[0]);
        result(bridge, 2, 0x2001);
    }

    @Test
    public void deviceEventsReachTheEventCallback() throws Exception {
        open();
        CordovaHost.Bridge bridge = host.bridge();
        call(bridge, id, 1, 0x100D, new int[0], new byte[] {1, 2, 3});
        result(bridge, 1, 0x2001, 1);
        // After the data is sent, the camera raises event 0x4002 with parameter 1. It reaches the
        // event callback as JSON with eventCode and eventParameters.
        JSONObject event = new JSONObject(host.expect(events, Status.OK));
        assertEquals(0x4002, event.getInt("eventCode"));
        assertEquals("[1]", event.getJSONArray("eventParameters").toString());
    }

    @Test
    public void closeAnswersTheCloseCallback() throws Exception {
        open();
        host.exec("ptpConnectionClose", "[" + id + "]");
        // The close callback answers with the action's name; the result on the exec's own callback
        // is not checked.
        assertEquals("ptpConnectionClose", host.expect(closes, Status.OK));
    }

    @Test
    public void lostConnectionClosesAndFailsOpenOperations() throws Exception {
        open();
        CordovaHost.Bridge bridge = host.bridge();
        call(bridge, id, 1, 0x100D, new int[0], new byte[0]);
        call(bridge, id, 2, 0x1002, new int[] {1}, new byte[0]);
        // The ping round trip lets both calls reach the plugin before the connections drop.
        bridge.send(CynofenPlugin.BRIDGE_PING);
        bridge.receive(CynofenPlugin.BRIDGE_PONG);
        // Dropping the connection fires the close callback and fails each open operation with
        // "Disconnected", in call order.
        camera.dropConnections();
        host.expect(closes, Status.OK);
        assertEquals("Disconnected", error(bridge, id, 1));
        assertEquals("Disconnected", error(bridge, id, 2));
    }
}
