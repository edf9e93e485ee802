/*
 * Acts as the Cordova plugin entry point, handling JavaScript actions in execute() and binary
 * messages from a WebSocket bridge in handleMessage(). execute() dispatches on the action name to
 * SSDP discovery, the PTP connection lifecycle, media store access and image editing, and answers
 * each call through its CallbackContext. PTP connections are kept in activeConnections by id: JS
 * creates one, sets its callbacks, opens it, and later closes it, which removes it from the map.
 * Operation calls, cancellations, stream writes and pings arrive over the bridge, and results,
 * errors, pongs and input stream data go back over it, so the bridge must be started before those
 * messages flow.
 */
package com.cynofen;

import android.util.Log;

import com.cynofen.facade.BridgeStreamData;
import com.cynofen.facade.CynofenPluginFacade;
import com.cynofen.mediastore.MediaStoreEntry;
import com.cynofen.ptp.PtpOperationError;
import com.cynofen.ptp.PtpOperationParameters;
import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.webviewbridge.BridgeMessageHandler;
import com.cynofen.webviewbridge.WebSocketBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CynofenPlugin extends CordovaPlugin implements BridgeMessageHandler {
    /**
     * Message type ids shared with the JavaScript side of the WebSocket bridge. handleMessage
     * accepts 1, 3, 6 and 7, and this plugin and its connections send 2, 4, 5 and 8.
     */
    public static final int BRIDGE_PING = 1;
    public static final int BRIDGE_PONG = 2;
    public static final int PTP_OPERATION_CALL = 3;
    public static final int PTP_OPERATION_RESULT = 4;
    public static final int PTP_OPERATION_ERROR = 5;
    public static final int PTP_OPERATION_CANCELLATION = 6;
    public static final int OUTPUT_STREAM_MESSAGE = 7;
    public static final int INPUT_STREAM_MESSAGE = 8;

    private static final String TAG = "CynofenPlugin";

    private CynofenPluginFacade facade;
    /**
     * Set by setUpnpServiceFoundCallback and setErrorCallback. While these are null, discovered
     * services are dropped, and errors are only logged.
     */
    private CallbackContext onUpnpServiceFoundCallbackContext = null;
    private CallbackContext onErrorCallbackContext = null;
    /**
     * Holds the connections created by createPtpConnection and not yet closed; both execute() and
     * handleMessage() look connections up here by id.
     */
    private Map<Integer, CordovaPtpConnection> activeConnections = new HashMap<>();
    private WebSocketBridge bridge = null;

    @Override
    public void initialize(final CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // The facade's abstract callbacks are forwarded to this plugin's methods, so discovery
        // results, errors and input stream data reach JS through the plugin's own delivery paths.
        facade = new CynofenPluginFacade(cordova.getActivity(), cordova.getThreadPool()) {
            @Override
            public void onSsdpServiceFound(JSONObject data) {
                CynofenPlugin.this.onSsdpServiceFound(data);
            }

            @Override
            public void onError(String message) {
                CynofenPlugin.this.onError(message);
            }

            @Override
            public void onInputStreamData(BridgeStreamData data) {
                CynofenPlugin.this.onInputStreamData(data);
            }
        };
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any exception thrown by an action is caught below and returned as an error result with
        // the exception message. This includes a JSONException from a missing argument.
        try {
            if(action.equals("searchUpnpService")) {
                String serviceName = args.getString(0);
                // success() reports only that the search was started; services that are found
                // arrive later through the callback set by setUpnpServiceFoundCallback.
                facade.searchUpnpService(serviceName);
                callbackContext.success();
                return true;
            }
            if(action.equals("setUpnpServiceFoundCallback")) {
                // No result is sent here, so the context stays pending; it is later used with
                // keepCallback for every service found.
                onUpnpServiceFoundCallbackContext = callbackContext;
                return true;
            }
            if(action.equals("setErrorCallback")) {
                onErrorCallbackContext = callbackContext;
                return true;
            }
            if(action.equals("createPtpConnection")) {
                JSONObject options = args.getJSONObject(0);
                String host = options.getString("host");
                int port = options.getInt("port");
                String clientName = options.getString("clientName");
                String clientGuid = options.getString("clientGuid");

                // The connection is registered after connect(), so only one whose id reaches JS
                // is kept.
                CordovaPtpConnection connection = new CordovaPtpConnection(this, host, port, clientName, clientGuid);
                // If connect() throws IOException, nothing is registered and the catch block
                // reports the message as an error.
                connection.connect();
                activeConnections.put(connection.getId(), connection);

                callbackContext.success(connection.getId());
                return true;
            }
            if (action.equals("ptpConnectionSetEventCallback")) {
                int connectionId = args.getInt(0);
                // For an unknown or closed id, get() returns null. The call on it then throws, and
                // the catch block reports that on this callback.
                CordovaPtpConnection connection = activeConnections.get(connectionId);
                connection.setOnEventCallbackContext(callbackContext);
                return true;
            }
            if (action.equals("ptpConnectionSetCloseCallback")) {
                int connectionId = args.getInt(0);
                CordovaPtpConnection connection = activeConnections.get(connectionId);
                connection.setOnCloseCallbackContext(callbackContext);
                return true;
            }
            if (action.equals("ptpConnectionSetErrorCallback")) {
                int connectionId = args.getInt(0);
                CordovaPtpConnection connection = activeConnections.get(connectionId);
                connection.setOnErrorCallbackContext(callbackContext);
                return true;
            }
            if(action.equals("ptpConnectionOpen")) {
                int connectionId = args.getInt(0);
                CordovaPtpConnection connection = activeConnections.get(connectionId);
                // A second open on the same connection is rejected because the stored open context
                // is resolved only once, when the connection reports it is connected.
                if(connection.getOnOpenCallbackContext() != null) {
                    callbackContext.error("open already called on this connection");
                    return true;
                }
                // The open context is stored before initialize() so that it is already in place
                // when the connection reports it is connected.
                connection.setOnOpenCallbackContext(callbackContext);
                connection.initialize();
                return true;
            }
            if(action.equals("ptpConnectionClose")) {
                int connectionId = args.getInt(0);
                CordovaPtpConnection connection = activeConnections.get(connectionId);
                // No result is sent on this callbackContext. After removal, bridge messages for
                // this id get an "Invalid connectionId" error.
                connection.disconnect("ptpConnectionClose");
                activeConnections.remove(connectionId);
                return true;
            }
            // Each call stops the previous bridge, creates a new one and replaces the stored
            // reference. The port returned by start() is passed back to JS.
            if(action.equals("startWebsocketBridge")) {
                if(bridge != null) {
                    bridge.stop();
                }
                bridge = new WebSocketBridge(this);
                int port = bridge.start();
                callbackContext.success(port);
                return true;
            }
            if(action.equals("findMediaEntries")) {
                List<MediaStoreEntry> entries = facade.findMediaEntries();
                // Each entry becomes an object with "uri" and "data" keys.
                JSONArray json = JSONConverter.toJson(entries);
                callbackContext.success(json);
                return true;
            }

            if(action.equals("createPendingMediaEntry")) {
                JSONObject jsonOptions = args.getJSONObject(0);
                String displayName = jsonOptions.getString("displayName");
                String mimeType = jsonOptions.getString("mimeType");
                MediaStoreEntry entry = facade.createPendingMediaEntry(displayName, mimeType);
                JSONObject jsonEntry = JSONConverter.toJson(entry);
                callbackContext.success(jsonEntry);
                return true;
            }
            if(action.equals("getMediaEntryThumbnailInputStream")) {
                // Only the "uri" field of the passed object is read back into the entry.
                MediaStoreEntry entry = JSONConverter.toMediaStoreEntry(args.getJSONObject(0));
                callbackContext.success(facade.getMediaEntryThumbnailInputStream(entry));
                return true;
            }
            if(action.equals("getMediaEntryContentInputStream")) {
                MediaStoreEntry entry = JSONConverter.toMediaStoreEntry(args.getJSONObject(0));
                callbackContext.success(facade.getMediaEntryContentInputStream(entry));
                return true;
            }
            if(action.equals("getMediaEntryContentOutputStream")) {
                MediaStoreEntry entry = JSONConverter.toMediaStoreEntry(args.getJSONObject(0));
                callbackContext.success(facade.getMediaEntryContentOutputStream(entry));
                return true;
            }

            if(action.equals("finishEntry")) {
                MediaStoreEntry entry = JSONConverter.toMediaStoreEntry(args.getJSONObject(0));
                facade.finishEntry(entry);
                callbackContext.success();
                return true;
            }
            if(action.equals("deleteEntry")) {
                MediaStoreEntry entry = JSONConverter.toMediaStoreEntry(args.getJSONObject(0));
                facade.deleteEntry(entry);
                callbackContext.success();
                return true;
            }
            if(action.equals("editImages")) {
                // Every element of the first argument is read as a string.
                List<String> imageFileIdentifiers = JSONConverter.toStringList(args.getJSONArray(0));
                facade.editImages(imageFileIdentifiers);
                callbackContext.success();
                return true;
            }

        }catch (Exception ex) {
            callbackContext.error(ex.getMessage());
            return true;
        }
        // Returning false tells Cordova that this plugin does not handle the action name.
        return false;
    }

    @Override
    public void handleMessage(int typeId, Buffer data) {
        try {
            // Every payload is decoded through a PtpIpBufferReader. There is no per-call callback
            // here, so any exception is reported through onError.
            PtpIpBufferReader reader = new PtpIpBufferReader(data);
            if(typeId == PTP_OPERATION_CALL) {
                PtpOperationParameters parameters = new PtpOperationParameters();
                parameters.read(reader);

                CordovaPtpConnection connection = activeConnections.get(parameters.getConnectionId());
                if(connection != null) {
                    connection.startOperation(parameters);
                } else {
                    // The error carries the same connection and operation ids as the call, so the
                    // JS side can match it to its pending operation.
                    PtpOperationError error = new PtpOperationError();
                    error.setConnectionId(parameters.getConnectionId());
                    error.setOperationId(parameters.getOperationId());
                    error.setMessage("Invalid connectionId");
                    getBridge().sendMessage(PTP_OPERATION_ERROR, error);
                }
            } else if(typeId == PTP_OPERATION_CANCELLATION) {
                // The cancellation payload is read in this order: connection id as int32,
                // operation id as int32, then the reason string.
                int connectionId = reader.readInt32();
                int operationId = reader.readInt32();
                String reason = reader.readString();

                CordovaPtpConnection connection = activeConnections.get(connectionId);
                if(connection != null) {
                    connection.cancelOperation(operationId, reason);
                } else {
                    PtpOperationError error = new PtpOperationError();
                    error.setConnectionId(connectionId);
                    error.setOperationId(operationId);
                    error.setMessage("Invalid connectionId");
                    getBridge().sendMessage(PTP_OPERATION_ERROR, error);
                }
            } else if(typeId == OUTPUT_STREAM_MESSAGE) {
                BridgeStreamData streamData = new BridgeStreamData();
                streamData.read(reader);

                // The decoded stream chunk is passed to the facade, which performs the write.
                facade.writeToStream(streamData);
            } else if(typeId == BRIDGE_PING) {
                // A ping is answered with a pong that has no payload.
                bridge.sendMessage(BRIDGE_PONG);
            } else {
                // Unknown message types are logged and otherwise ignored.
                Log.w("WebsocketBridge", "Unknown Message Type: " + typeId);
            }
        } catch (Exception ex) {
            onError(ex.getMessage());
        }
    }

    /**
     * Each discovered service is sent with keepCallback, so one registration receives every later
     * service; with no registration the data is dropped.
     */
    public void onSsdpServiceFound(JSONObject data) {
        if(onUpnpServiceFoundCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, data);
            result.setKeepCallback(true);
            onUpnpServiceFoundCallbackContext.sendPluginResult(result);
        }
    }
    public void onError(String message) {
        // A null message, as from an exception without a message, is replaced by an empty string
        // before it is sent and logged.
        if(message == null) {
            message = "";
        }
        if(onErrorCallbackContext != null) {
            PluginResult result = new PluginResult(PluginResult.Status.OK, message);
            result.setKeepCallback(true);
            onErrorCallbackContext.sendPluginResult(result);
        }
        // Logged whether or not a JS error callback is registered.
        Log.e("Cynofen", message);
    }
    public void onInputStreamData(BridgeStreamData data) {
        // Forwards data read by the facade to JS as an INPUT_STREAM_MESSAGE over the bridge.
        bridge.sendMessage(INPUT_STREAM_MESSAGE, data);
    }



    /**
     * Null until startWebsocketBridge runs; each run of that action replaces the instance.
     */
    public WebSocketBridge getBridge() {
        return bridge;
    }
}
