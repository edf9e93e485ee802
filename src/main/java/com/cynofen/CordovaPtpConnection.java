/*
 * Wraps one PTP-over-IP camera connection for the Cordova plugin, gives it a numeric id, and turns
 * its notifications into Cordova callback results or bridge messages. The plugin creates it, calls
 * connect(), stores it by id, registers the event, close and error callback contexts, then stores
 * the open context and calls initialize(). connectionHandler receives every notification from
 * PtpConnection. Events, connects, disconnects and errors go to the stored callback contexts,
 * while operation results and failures go to the plugin's WebSocket bridge.
 */
package com.cynofen;

import com.cynofen.ptp.PtpConnection;
import com.cynofen.ptp.PtpConnectionEventHandler;
import com.cynofen.ptp.PtpEvent;
import com.cynofen.ptp.PtpOperationError;
import com.cynofen.ptp.PtpOperationParameters;
import com.cynofen.ptp.PtpOperationResult;
import com.cynofen.ptp.transport.ip.PtpOverIpTransport;
import com.cynofen.ptp.utils.Guid;

import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class CordovaPtpConnection {
    /**
     * Shared by all instances: the first connection gets id 1, the next 2, and so on. Ids are not
     * reused after a connection is closed.
     */
    private static int nextConnectionId = 1;

    private CallbackContext onEventCallbackContext = null;
    private CallbackContext onCloseCallbackContext = null;
    private CallbackContext onOpenCallbackContext =  null;
    private CallbackContext onErrorCallbackContext = null;

    private PtpConnection connection;
    private int id;
    private CynofenPlugin cynofenPlugin = null;

    public CordovaPtpConnection(CynofenPlugin plugin, String host, int port, String clientName, String clientGuid) {
        this.cynofenPlugin = plugin;

        PtpOverIpTransport transport = new PtpOverIpTransport();
        transport.setHost(host);
        transport.setPort(port);
        transport.setClientName(clientName);
        // The GUID string is converted to a Guid before the transport is given it along with the
        // client name.
        transport.setClientGuid(new Guid(clientGuid));

        // connectionHandler is an instance field initializer, so it is already assigned when the
        // constructor body runs, even though it is declared further down.
        this.connection = new PtpConnection(transport, connectionHandler);
        this.id = nextConnectionId++;
    }

    public CallbackContext getOnEventCallbackContext() {
        return onEventCallbackContext;
    }

    public void setOnEventCallbackContext(CallbackContext onEventCallbackContext) {
        this.onEventCallbackContext = onEventCallbackContext;
    }

    public CallbackContext getOnCloseCallbackContext() {
        return onCloseCallbackContext;
    }

    public void setOnCloseCallbackContext(CallbackContext onCloseCallbackContext) {
        this.onCloseCallbackContext = onCloseCallbackContext;
    }

    public CallbackContext getOnOpenCallbackContext() {
        return onOpenCallbackContext;
    }

    public void setOnOpenCallbackContext(CallbackContext onOpenCallbackContext) {
        this.onOpenCallbackContext = onOpenCallbackContext;
    }

    public CallbackContext getOnErrorCallbackContext() {
        return onErrorCallbackContext;
    }

    public void setOnErrorCallbackContext(CallbackContext onErrorCallbackContext) {
        this.onErrorCallbackContext = onErrorCallbackContext;
    }

    public void connect() throws IOException {
        connection.connect();
    }

    public void initialize() {
        connection.initialize();
    }

    public void disconnect(String message) {
        connection.disconnect(message);
    }

    public int getId() {
        return id;
    }

    public void startOperation(PtpOperationParameters parameters) {
        connection.startOperation(parameters);
    }

    public void cancelOperation(int operationId, String reason) {
        connection.cancelOperation(operationId, reason);
    }


    /**
     * None of the callback contexts used here is checked for null, so each must be set before its
     * matching notification arrives.
     */
    PtpConnectionEventHandler connectionHandler = new PtpConnectionEventHandler() {
        @Override
        public void onEvent(PtpEvent event) {
            CordovaPtpConnection.this.onPtpEvent(event);
        }

        @Override
        public void onConnected() {
            // success() without keepCallback completes the open callback, so it resolves only
            // once.
            onOpenCallbackContext.success();
        }

        @Override
        public void onDisconnected(String message) {
            onCloseCallbackContext.success(message);
        }

        @Override
        public void onError(String message) {
            onPtpError(message);
        }

        @Override
        public void onOperationFailed(PtpOperationError error) {
            // Operation outcomes go over the WebSocket bridge rather than a Cordova callback, so
            // startWebsocketBridge must already have run.
            cynofenPlugin.getBridge().sendMessage(CynofenPlugin.PTP_OPERATION_ERROR, error);
        }

        @Override
        public void onOperationFinished(PtpOperationResult result) {
            cynofenPlugin.getBridge().sendMessage(CynofenPlugin.PTP_OPERATION_RESULT, result);
        }
    };

    /**
     * Builds {"eventCode": code, "eventParameters": [...]}; for example, parameters 1 and 2 give
     * [1,2], and a null parameter array gives an empty JSON array.
     */
    private void onPtpEvent(PtpEvent event) {
        try {
            JSONArray jsonParameters = new JSONArray();
            if (event.getEventParameters() != null) {
                for (int parameter : event.getEventParameters()) {
                    jsonParameters.put(parameter);
                }
            }

            JSONObject jsonEvent = new JSONObject();
            jsonEvent.put("eventCode", event.getEventCode());
            jsonEvent.put("eventParameters", jsonParameters);

            PluginResult result = new PluginResult(PluginResult.Status.OK, jsonEvent);
            // keepCallback leaves the JS event callback open, so the same context can deliver
            // every later event.
            result.setKeepCallback(true);
            onEventCallbackContext.sendPluginResult(result);
        } catch (Exception ex) {
            // Any failure while building or sending the event is reported through the error
            // callback instead of being thrown back into the PTP layer.
            onPtpError(ex.getMessage());
        }
    }

    private void onPtpError(String message) {
        // Errors are sent with OK status and keepCallback, so the JS error callback runs as a
        // normal success handler and stays registered for later errors.
        PluginResult result = new PluginResult(PluginResult.Status.OK, message);
        result.setKeepCallback(true);
        onErrorCallbackContext.sendPluginResult(result);
    }

    public CynofenPlugin getCynofenPlugin() {
        return cynofenPlugin;
    }

    public void setCynofenPlugin(CynofenPlugin cynofenPlugin) {
        this.cynofenPlugin = cynofenPlugin;
    }
}
