package com.cynofen;

import androidx.appcompat.app.AppCompatActivity;

import com.cynofen.webviewbridge.WebSocketBridge;

import java.lang.reflect.Proxy;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.Robolectric;

/** Does Cordova's part for the tests: a PluginManager holding the feature, results kept per callback id. */
class CordovaHost {
    final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).get();
    final Map<String, BlockingQueue<PluginResult>> results = new ConcurrentHashMap<>();
    final PluginManager pluginManager;
    private int nextCallbackId = 1;

    CordovaHost() {
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CordovaWebView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendPluginResult")) {
                        queue((String) args[1]).add((PluginResult) args[0]);
                    }
                    return null;
                });
        pluginManager = new PluginManager(webView, new CordovaInterfaceImpl(activity),
                List.of(new PluginEntry("Cynofen", "com.cynofen.CynofenPlugin", false)));
    }

    private BlockingQueue<PluginResult> queue(String callbackId) {
        return results.computeIfAbsent(callbackId, k -> new LinkedBlockingQueue<>());
    }

    /** Runs cordova.exec("Cynofen", action, args) and answers the callback id. */
    String exec(String action, String jsonArgs) {
        String callbackId = "Cynofen" + nextCallbackId++;
        pluginManager.exec("Cynofen", action, callbackId, jsonArgs);
        return callbackId;
    }

    PluginResult next(String callbackId) throws InterruptedException {
        return queue(callbackId).poll(10, TimeUnit.SECONDS);
    }

    /** The message of the next result, which must have the given status. */
    String expect(String callbackId, PluginResult.Status status) throws InterruptedException {
        PluginResult result = next(callbackId);
        if (result == null || result.getStatus() != status.ordinal()) {
            throw new AssertionError("expected " + status + " on " + callbackId + ", got "
                    + (result == null ? "nothing" : result.getStatus() + " " + result.getMessage()));
        }
        return result.getStrMessage() != null ? result.getStrMessage() : result.getMessage();
    }

    /**
     * Starts the bridge and connects a WebSocket client to it, as the web app does. The bridge picks
     * its port at random, which may be taken: then the web app starts another one.
     */
    Bridge bridge() throws Exception {
        for (int attempt = 0; attempt < 5; attempt++) {
            String port = expect(exec("startWebsocketBridge", "[]"), PluginResult.Status.OK);
            for (int i = 0; i < 20; i++) {
                Bridge bridge = new Bridge(new URI("ws://127.0.0.1:" + port));
                if (bridge.connectBlocking()) {
                    return bridge;
                }
                Thread.sleep(100);
            }
        }
        throw new AssertionError("bridge unreachable");
    }

    /** Stops the plugin's bridge, so that a later test's bridge can't meet it on its port. */
    void close() throws Exception {
        WebSocketBridge bridge = ((CynofenPlugin) pluginManager.getPlugin("Cynofen")).getBridge();
        if (bridge != null) {
            bridge.stop();
        }
    }

    static class Bridge extends WebSocketClient {
        final BlockingQueue<ByteBuffer> messages = new LinkedBlockingQueue<>();

        Bridge(URI uri) {
            super(uri);
        }

        /** Sends the type id, then the int32 and byte[] parts little-endian, and String parts UTF-16LE zero-terminated. */
        void send(int typeId, Object... parts) {
            ByteBuffer out = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN).putInt(typeId);
            for (Object part : parts) {
                if (part instanceof Integer) {
                    out.putInt((Integer) part);
                } else if (part instanceof byte[]) {
                    out.put((byte[]) part);
                } else {
                    for (char c : (part + "\0").toCharArray()) {
                        out.putChar(c);
                    }
                }
            }
            out.flip();
            send(out);
        }

        /** The next message, positioned after its type id, which must be the given one. */
        ByteBuffer receive(int typeId) throws InterruptedException {
            ByteBuffer message = messages.poll(10, TimeUnit.SECONDS);
            if (message == null) {
                throw new AssertionError("no bridge message");
            }
            message.order(ByteOrder.LITTLE_ENDIAN);
            int type = message.getInt();
            if (type != typeId) {
                throw new AssertionError("expected bridge message " + typeId + ", got " + type);
            }
            return message;
        }

        static String string(ByteBuffer message) {
            StringBuilder s = new StringBuilder();
            for (char c = message.getChar(); c != 0; c = message.getChar()) {
                s.append(c);
            }
            return s.toString();
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            messages.add(bytes);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }
}
