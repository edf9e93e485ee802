/*
 * Connects a plugin layer to Android services: SSDP discovery, media store records and numbered
 * byte streams, reporting back through three abstract callbacks that a subclass implements. Every
 * opened stream takes the next id from one counter shared by input and output. Input streams are
 * pumped on the executor, delivering data chunks and then one EOF or error chunk through
 * onInputStreamData. Output streams are parked in outputStreams. writeToStream writes each data
 * chunk, and on an eof or error chunk it closes the stream and drops it.
 */
package com.cynofen.facade;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.cynofen.SsdpClient;
import com.cynofen.mediastore.CynofenMediaStore;
import com.cynofen.mediastore.MediaStoreEntry;
import com.cynofen.ptp.utils.Buffer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import nl.xservices.plugins.FileProvider;

import org.json.JSONObject;

public abstract class CynofenPluginFacade {

    private final Context context;
    private final Activity activity;
    private final SsdpClient ssdpClient;
    private final CynofenMediaStore mediaStore;
    private final ExecutorService executorService;

    /**
     * Open output streams by id; an entry stays until writeToStream receives an eof or error chunk
     * for it.
     */
    private final Map<Integer, OutputStream> outputStreams = new HashMap<>();
    /**
     * The first id issued is 1000, and every open of either kind takes one and increments it.
     */
    int nextStreamId = 1000;

    public CynofenPluginFacade(Activity activity, ExecutorService executorService) {
        this.context = activity.getApplicationContext();
        this.activity = activity;
        this.executorService = executorService;

        // Forwards the client's callbacks to the facade's abstract methods so subclasses handle
        // discovery results and errors.
        ssdpClient = new SsdpClient() {
            @Override
            public void onServiceFound(JSONObject serviceInfo) {
                CynofenPluginFacade.this.onSsdpServiceFound(serviceInfo);
            }

            @Override
            public void onError(String error) {
                CynofenPluginFacade.this.onError(error);
            }
        };
        ssdpClient.setWifiManager((WifiManager) this.context.getSystemService(Context.WIFI_SERVICE));
        mediaStore = new CynofenMediaStore(this.context);
    }

    public void searchUpnpService(String stType) throws IOException {
        ssdpClient.search(stType);
    }

    public List<MediaStoreEntry> findMediaEntries() {
        return mediaStore.findEntries();
    }

    public int getMediaEntryThumbnailInputStream(MediaStoreEntry entry) throws IOException {
        // A null stream, which the store returns for thumbnails before Android Q, is turned into
        // an IOException here.
        InputStream is = mediaStore.getThumbnailInputStream(entry);
        if (is == null) {
            throw new IOException("Can't create thumbnail input stream");
        }
        // Reading starts on the executor before the id is returned, so chunks can reach
        // onInputStreamData before the caller holds the id.
        int id = nextStreamId++;
        readStream(id, is);
        return id;
    }

    public int getMediaEntryContentInputStream(MediaStoreEntry entry) throws IOException {
        InputStream is = mediaStore.getContentInputStream(entry);
        if (is == null) {
            throw new IOException("Can't create content input stream");
        }
        int id = nextStreamId++;
        readStream(id, is);
        return id;
    }

    public MediaStoreEntry createPendingMediaEntry(String fileName, String mimeType) throws IOException {
        return mediaStore.createPendingEntry(fileName, mimeType);
    }

    public int getMediaEntryContentOutputStream(MediaStoreEntry entry) throws IOException {
        OutputStream os = mediaStore.getContentOutputStream(entry);
        if (os == null) {
            throw new IOException("Can't create content input stream");
        }
        int id = nextStreamId++;
        outputStreams.put(id, os);
        return id;
    }

    /**
     * Only the first URI is used; an empty collection makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public void editImages(Collection<String> uris) {
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (String uriString : uris) {
            fileUris.add(Uri.parse(uriString));
        }

        Intent intent  = new Intent(Intent.ACTION_VIEW);
        intent.setType("image/*");
        Uri uri = fileUris.get(0);
        // The file is exposed through a FileProvider whose authority is the package name plus
        // ".sharing.provider", which must match a provider declared for the app.
        Uri contentUri = FileProvider.getUriForFile(context, activity.getPackageName() + ".sharing.provider", new File(uri.getPath()));
        intent.setData(contentUri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // temporary permission for receiving app to read this file
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(Intent.createChooser(intent, "Edit Image"));
    }

    public void finishEntry(MediaStoreEntry entry) {
        mediaStore.finishEntry(entry);
    }

    public void deleteEntry(MediaStoreEntry entry) {
        mediaStore.deleteEntry(entry);
    }

    public void writeToStream(BridgeStreamData streamData) throws IOException {
        Log.w("CynofenStream", streamData.toString());
        OutputStream os = outputStreams.get(streamData.getStreamId());
        if (os == null) {
            throw new IOException("Unknown output stream " + streamData.getStreamId());
        }
        // Data takes precedence over eof and error. A chunk with data only writes, and a chunk
        // with none of the three does nothing.
        if (streamData.getData() != null) {
            Buffer src = streamData.getData();
            os.write(src.getData(), src.getDataOffset(), src.getDataLength());
        }
        else if (streamData.getError() != null || streamData.isEof()) {
            // Closing before removal means a failing close leaves the entry in the map; once
            // removed, any further chunk for that id throws.
            os.close();
            outputStreams.remove(streamData.getStreamId());
        }
    }

    private void readStream(int streamId, InputStream is) {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                int n = 0;
                try {
                    // The loop ends when read returns -1, and a read of 0 bytes sends nothing and
                    // reads again. For a 40000-byte stream where every read fills the array,
                    // chunks of 16384, 16384 and 7232 bytes go out, then EOF.
                    while (n >= 0) {
                        // A fresh array per read keeps a delivered chunk's bytes from being
                        // overwritten by the next read.
                        byte[] buffer = new byte[16384];
                        n = is.read(buffer);
                        if (n > 0) {
                            BridgeStreamData streamData = new BridgeStreamData();
                            streamData.setStreamId(streamId);
                            streamData.setData(new Buffer(buffer, 0, n));
                            onInputStreamData(streamData);
                        }
                    }
                    BridgeStreamData streamData = new BridgeStreamData();
                    streamData.setStreamId(streamId);
                    streamData.setEof(true);
                    onInputStreamData(streamData);
                }
                catch(Exception e) {
                    // Any failure, including one thrown from onInputStreamData, ends the pump with
                    // an error chunk.
                    BridgeStreamData streamData = new BridgeStreamData();
                    streamData.setStreamId(streamId);
                    // An exception without a message is named by its class, so the chunk is an error.
                    streamData.setError(e.getMessage() != null ? e.getMessage() : e.toString());
                    onInputStreamData(streamData);
                }
                finally {
                    // The input stream is closed on every path, whether the pump succeeded or
                    // failed.
                    try {
                        is.close();
                    }
                    catch (IOException x) {
                        Log.e("Stream error", x.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Runs on an executor thread for input chunks; each stream's chunks come from a single
     * runnable, in order.
     */
    protected abstract void onInputStreamData(BridgeStreamData streamData);
    protected abstract void onSsdpServiceFound(JSONObject serviceInfo);
    protected abstract void onError(String error);

}
