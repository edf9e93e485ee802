/*
 * Tests the plugin's media store actions through CordovaHost against MediaProviderStandIn, and the
 * stream messages that carry file contents over the WebSocket bridge. Each test gets a fresh
 * provider and host in registerMediaProvider; stopBridge stops the plugin's bridge so a later test
 * cannot reach it on the same port. The helpers create a pending JPEG entry, run a one-argument
 * action that must answer OK, read an entry's is_pending column, and join an input stream's data
 * chunks until it ends.
 */
package com.cynofen;

import static com.cynofen.CynofenPlugin.BRIDGE_PING;
import static com.cynofen.CynofenPlugin.BRIDGE_PONG;
import static com.cynofen.CynofenPlugin.INPUT_STREAM_MESSAGE;
import static com.cynofen.CynofenPlugin.OUTPUT_STREAM_MESSAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.cynofen.facade.BridgeStreamData;
import com.cynofen.ptp.utils.Buffer;
import com.cynofen.ptp.utils.PtpIpBufferReader;
import com.cynofen.ptp.utils.PtpIpBufferWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.MediaProviderStandIn;

/** The media store actions against the media provider stand-in, streams over the bridge. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreActionsTest {
    /**
     * Replaced before every test, so callback ids and results never carry over between tests.
     */
    CordovaHost host;

    @Before
    public void registerMediaProvider() {
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        host = new CordovaHost();
    }

    @After
    public void stopBridge() throws Exception {
        host.close();
    }

    private JSONObject create(String name) throws Exception {
        // The keys are unquoted and the quotes single, which org.json reads leniently. The answer
        // is the entry as JSON; later steps read its uri and data fields.
        return new JSONObject(host.expect(host.exec("createPendingMediaEntry",
                "[{displayName: '" + name + "', mimeType: 'image/jpeg'}]"), Status.OK));
    }

    private String call(String action, Object argument) throws Exception {
        // Wraps the argument into the one-element args array. An empty string gives "[]", meaning
        // no arguments, and a JSONObject goes in as its JSON text.
        return host.expect(host.exec(action, "[" + argument + "]"), Status.OK);
    }

    private int pending(JSONObject entry) throws Exception {
        // Queries the row through the activity's resolver. Whether moveToFirst found the row is
        // not checked.
        try (Cursor row = host.activity.getContentResolver().query(Uri.parse(entry.getString("uri")),
                new String[] {"is_pending"}, null, null, null)) {
            row.moveToFirst();
            return row.getInt(0);
        }
    }

    /** The DATA chunks of an input stream up to its EOF. */
    private static byte[] read(CordovaHost.Bridge bridge, int stream) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        while (true) {
            ByteBuffer message = bridge.receive(INPUT_STREAM_MESSAGE);
            // Every message starts with the stream id, which must be this stream's.
            assertEquals(stream, message.getInt());
            // The next int, which the sends in storesAPictureSentInChunks number 0, 1, 2, is
            // skipped unchecked.
            message.getInt();
            // Kind 2 ends the stream with no body after it; any other kind is read as a
            // length-prefixed chunk.
            if (message.getInt() == 2) {
                return bytes.toByteArray();
            }
            // E.g. a length of 3 followed by the bytes 1, 2, 3 appends those three bytes.
            byte[] chunk = new byte[message.getInt()];
            message.get(chunk);
            bytes.write(chunk);
        }
    }

    @Test
    public void listsTheEntriesInTheCynofenFolder() throws Exception {
        JSONObject entry = create("a.jpg");
        ContentValues elsewhere = new ContentValues();
        elsewhere.put("_display_name", "b.jpg");
        elsewhere.put("relative_path", "Pictures/Other");
        // Inserted straight into the provider under another relative path, so it must not appear
        // in the listing.
        host.activity.getContentResolver().insert(Uri.parse("content://media/external/images/media"), elsewhere);
        JSONArray entries = new JSONArray(call("findMediaEntries", ""));
        assertEquals(1, entries.length());
        assertEquals(entry.toString(), entries.getJSONObject(0).toString());
        // The entry's file path ends in DCIM/Cynofen, the folder the listing is confined to.
        assertEquals(true, entry.getString("data").endsWith("DCIM/Cynofen/a.jpg"));
    }

    @Test
    public void storesAPictureSentInChunks() throws Exception {
        CordovaHost.Bridge bridge = host.bridge();
        JSONObject entry = create("a.jpg");
        // A freshly created entry stays pending (1) until finishEntry.
        assertEquals(1, pending(entry));
        int stream = Integer.parseInt(call("getMediaEntryContentOutputStream", entry));
        // Each output message is the stream id, a running number and kind 1 (data), then the byte
        // count and the bytes.
        bridge.send(OUTPUT_STREAM_MESSAGE, stream, 0, 1, 3, new byte[] {1, 2, 3});
        bridge.send(OUTPUT_STREAM_MESSAGE, stream, 1, 1, 2, new byte[] {4, 5});
        // Kind 2 closes the stream and carries no body.
        bridge.send(OUTPUT_STREAM_MESSAGE, stream, 2, 2);
        // Waiting for the pong lets the three stream messages be taken in before finishEntry runs,
        // given the bridge handles messages in the order sent.
        bridge.send(BRIDGE_PING);
        bridge.receive(BRIDGE_PONG);
        call("finishEntry", entry);
        assertEquals(0, pending(entry));
        // The two chunks land in the file joined in order.
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(new File(entry.getString("data")).toPath()));
    }

    @Test
    public void readsAPictureBack() throws Exception {
        CordovaHost.Bridge bridge = host.bridge();
        JSONObject entry = create("a.jpg");
        // All zero but the last byte, so a read that drops the tail fails the comparison.
        byte[] picture = new byte[40000];
        picture[39999] = 9;
        Files.write(new File(entry.getString("data")).toPath(), picture);
        int stream = Integer.parseInt(call("getMediaEntryContentInputStream", entry));
        assertArrayEquals(picture, read(bridge, stream));
    }

    @Test
    public void aFailedReadEndsTheStreamWithAnError() throws Exception {
        CordovaHost.Bridge bridge = host.bridge();
        Uri broken = Uri.parse("content://camera/broken");
        // Every read of this URI throws an IOException with no message.
        shadowOf(host.activity.getContentResolver()).registerInputStream(broken, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        });
        // An entry given only as its uri is enough for the action.
        int stream = Integer.parseInt(call("getMediaEntryContentInputStream", "{uri: '" + broken + "'}"));
        ByteBuffer message = bridge.receive(INPUT_STREAM_MESSAGE);
        assertEquals(stream, message.getInt());
        message.getInt();
        // Kind 3 carries an error: the exception's text as a zero-terminated UTF-16LE string.
        assertEquals(3, message.getInt());
        assertEquals("java.io.IOException", CordovaHost.Bridge.string(message));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void readsAThumbnailOfAtMost160x120() throws Exception {
        CordovaHost.Bridge bridge = host.bridge();
        JSONObject entry = create("a.jpg");
        try (FileOutputStream file = new FileOutputStream(entry.getString("data"))) {
            // The 640x480 source has the same 4:3 shape as the 160x120 limit.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, file);
        }
        byte[] jpeg = read(bridge, Integer.parseInt(call("getMediaEntryThumbnailInputStream", entry)));
        Bitmap thumbnail = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        // Both sides must fit; the exact size is not pinned.
        assertEquals(true, thumbnail.getWidth() <= 160 && thumbnail.getHeight() <= 120);
    }

    @Test
    public void deletesRowAndFile() throws Exception {
        JSONObject entry = create("a.jpg");
        call("deleteEntry", entry);
        assertFalse(new File(entry.getString("data")).exists());
        // After deletion the listing is an empty JSON array.
        assertEquals("[]", call("findMediaEntries", ""));
    }

    @Test
    public void editsTheFirstImageInAChooser() throws Exception {
        // execute is called directly so that its boolean return can be checked.
        CordovaPlugin plugin = host.pluginManager.getPlugin("Cynofen");
        assertEquals(true, plugin.execute("editImages", new JSONArray("[['/sdcard/DCIM/Cynofen/a.jpg', '/sdcard/b.jpg']]"),
                new CallbackContext("Cynofen0", plugin.webView)));
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Only the first path is used, appended to a content URI under the package's
        // ".sharing.provider" authority.
        assertEquals("content://" + host.activity.getPackageName() + ".sharing.provider/sdcard/DCIM/Cynofen/a.jpg",
                view.getData().toString());
        // An empty list of paths answers ERROR.
        assertEquals(Status.ERROR.ordinal(), host.next(host.exec("editImages", "[[]]")).getStatus());
    }

    @Test
    public void unknownOutputStreamIsReported() throws Exception {
        CordovaHost.Bridge bridge = host.bridge();
        // The error callback stays open and receives the plugin's error messages as OK results.
        String errors = host.exec("setErrorCallback", "[]");
        // Stream 5 was never opened; the message ends it with kind 2.
        bridge.send(OUTPUT_STREAM_MESSAGE, 5, 0, 2);
        assertEquals("Unknown output stream 5", host.expect(errors, Status.OK));
    }

    @Test
    public void streamDataIsReadAsItIsWritten() {
        BridgeStreamData data = new BridgeStreamData();
        data.setData(new Buffer(new byte[] {7, 8}));
        BridgeStreamData eof = new BridgeStreamData();
        eof.setEof(true);
        BridgeStreamData error = new BridgeStreamData();
        error.setError("broken");
        // Written with both an error and eof set.
        error.setEof(true);
        PtpIpBufferWriter writer = new PtpIpBufferWriter();
        for (BridgeStreamData message : new BridgeStreamData[] {data, eof, error}) {
            message.setStreamId(1000);
            message.write(writer);
        }
        PtpIpBufferReader reader = new PtpIpBufferReader(writer.getContent());
        BridgeStreamData read = new BridgeStreamData();
        read.read(reader);
        // The Buffer prints as hex, so bytes 7 and 8 show as "0708".
        assertEquals("0708", read.getData().toString());
        assertEquals(1000, read.getStreamId());
        read = new BridgeStreamData();
        read.read(reader);
        assertEquals(true, read.isEof());
        read = new BridgeStreamData();
        read.read(reader);
        assertEquals("broken", read.getError());
        // Read back, the error message reports isEof false.
        assertFalse(read.isEof());
        // Nothing is left over, so each read took exactly what its write put in.
        assertEquals(0, reader.getBytesLeft());
    }
}
