package com.cynofen.mediastore;

import android.net.Uri;

/**
 * A media store row: its content URI and its file path (the DATA column).
 */
public class MediaStoreEntry {
    private Uri uri;
    private String data;

    public MediaStoreEntry() {
    }

    public MediaStoreEntry(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public void setUri(Uri uri) {
        this.uri = uri;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
