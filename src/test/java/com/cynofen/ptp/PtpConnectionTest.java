/*
 * Tests how PtpConnection queues and runs transactions, with the transport and the upward event
 * handler both replaced by Recorder proxies. The handler that the connection hands its transport
 * is taken from the recorded arguments and then plays the device. Each test feeds responses, data
 * or a disconnect into the connection and reads the resulting calls in order. Each operation
 * passes its own id as its only request parameter, which ties each sent transaction to its
 * operation.
 */
package com.cynofen.ptp;

import static org.junit.Assert.assertEquals;

import com.cynofen.ptp.messages.PtpDataMessage;
import com.cynofen.ptp.messages.PtpDataStartMessage;
import com.cynofen.ptp.messages.PtpResponseMessage;
import com.cynofen.ptp.utils.Buffer;

import java.lang.reflect.Proxy;

import org.junit.Test;

public class PtpConnectionTest {
    final Recorder transportCalls = new Recorder();
    final Recorder connectionEvents = new Recorder();
    final PtpTransport transport = transportCalls.of(PtpTransport.class);
    /**
     * Built along with the test object, so this connection's first transport call is already
     * recorded before a test starts.
     */
    final PtpConnection connection = new PtpConnection(transport, connectionEvents.of(PtpConnectionEventHandler.class));
    PtpTransportEventHandler device;

    private static PtpOperationParameters parameters(int operationId) {
        PtpOperationParameters parameters = new PtpOperationParameters();
        parameters.setConnectionId(1);
        parameters.setOperationId(operationId);
        // Recorded as OperationCode=4105.
        parameters.setOperationCode(0x1009);
        parameters.setRequestParameters(new int[] {operationId});
        return parameters;
    }

    private void start(int operationId) {
        connection.startOperation(parameters(operationId));
    }

    private void respond(int transactionId) {
        PtpResponseMessage response = new PtpResponseMessage();
        response.setTransactionId(transactionId);
        response.setResponseCode(0x2001);
        device.onResponseReceived(response);
    }

    /** The handler that the connection gave its transport, through which the device answers. */
    private void openWithDevice() throws Exception {
        transportCalls.next();
        device = (PtpTransportEventHandler) transportCalls.arguments.get(0)[0];
    }

    @Test
    public void transactionsRunOneAtATimeInIdOrder() throws Exception {
        openWithDevice();
        start(10);
        start(11);
        start(12);
        // Only the first operation is sent. Transaction ids count from 0 whatever the operation
        // id, and 11 and 12 wait for response 0.
        assertEquals("sendOperationMessage { TransactionId=0 OperationCode=4105 Parameters=[10] }", transportCalls.next());
        assertEquals(0, transportCalls.calls.size());
        respond(0);
        assertEquals("sendOperationMessage { TransactionId=1 OperationCode=4105 Parameters=[11] }", transportCalls.next());
        assertEquals("onOperationFinished { OperationId=10 ResponseCode=8193 ResponseParameters=null }", connectionEvents.next());
        respond(1);
        assertEquals("sendOperationMessage { TransactionId=2 OperationCode=4105 Parameters=[12] }", transportCalls.next());
    }

    @Test
    public void operationStartedWhenConnectedKeepsItsTransaction() throws Exception {
        // The proxy starts operation 10 from inside onConnected and then forwards the call to a
        // recording handler. The test checks that an operation started during that callback still
        // gets transaction 0, ahead of 11.
        PtpConnectionEventHandler recorded = connectionEvents.of(PtpConnectionEventHandler.class);
        PtpConnection[] connected = new PtpConnection[1];
        connected[0] = new PtpConnection(transport, (PtpConnectionEventHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {PtpConnectionEventHandler.class}, (proxy, method, args) -> {
                    if (method.getName().equals("onConnected")) {
                        connected[0].startOperation(parameters(10));
                    }
                    return method.invoke(recorded, args);
                }));
        // One pending call comes from the field connection and one from connected[0], whose
        // handler is therefore at index 1.
        transportCalls.next();
        transportCalls.next();
        device = (PtpTransportEventHandler) transportCalls.arguments.get(1)[0];
        device.onConnected();
        connected[0].startOperation(parameters(11));
        assertEquals("sendOperationMessage { TransactionId=0 OperationCode=4105 Parameters=[10] }", transportCalls.next());
        respond(0);
        assertEquals("sendOperationMessage { TransactionId=1 OperationCode=4105 Parameters=[11] }", transportCalls.next());
    }

    @Test
    public void announcedAndReceivedDataSizesMustAgree() throws Exception {
        openWithDevice();
        start(10);
        // 10 bytes are announced but only 4 arrive, so the response fails the operation instead of
        // finishing it.
        PtpDataStartMessage dataStart = new PtpDataStartMessage();
        dataStart.setTotalSize(10);
        device.onDataStarted(dataStart);
        PtpDataMessage data = new PtpDataMessage();
        data.setData(new Buffer(new byte[4]));
        device.onDataReceived(data);
        respond(0);
        assertEquals("onOperationFailed { OperationId=10 Message=Received unexpected amount of data }", connectionEvents.next());
    }

    @Test
    public void cancelledTransactionsLateResponseIsDropped() throws Exception {
        openWithDevice();
        start(10);
        start(11);
        connection.cancelOperation(10, null);
        assertEquals("onOperationFailed { OperationId=10 Message=Cancelled }", connectionEvents.next());
        // Takes the still unread send of transaction 0. Transaction 1 comes straight after, which
        // shows the cancel made no transport call and freed the queue.
        transportCalls.next();
        assertEquals("sendOperationMessage { TransactionId=1 OperationCode=4105 Parameters=[11] }", transportCalls.next());
        // The late response to the cancelled transaction 0 raises no event; only 11 finishes.
        respond(0);
        respond(1);
        assertEquals("onOperationFinished { OperationId=11 ResponseCode=8193 ResponseParameters=null }", connectionEvents.next());
        assertEquals(0, connectionEvents.calls.size());
    }

    @Test
    public void disconnectFailsEveryOpenTransaction() throws Exception {
        openWithDevice();
        start(10);
        start(11);
        device.onDisconnected("gone");
        assertEquals("onDisconnected gone", connectionEvents.next());
        // Both the sent and the queued transaction fail after onDisconnected, and their order is
        // not checked.
        String failures = connectionEvents.next() + ", " + connectionEvents.next();
        assertEquals(true, failures.contains("OperationId=10 Message=Disconnected"));
        assertEquals(true, failures.contains("OperationId=11 Message=Disconnected"));
    }
}
