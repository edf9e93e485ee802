/*
 * Converts media store entries to JSON objects with "uri" and "data" keys and back, and turns JSON
 * arrays into string lists; the reverse conversion restores only the URI.
 */
package com.cynofen;

import android.net.Uri;

import com.cynofen.mediastore.MediaStoreEntry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONConverter {
    public static JSONArray toJson(List<MediaStoreEntry> entries) throws JSONException {
        JSONArray jsonEntries = new JSONArray();
        for (MediaStoreEntry entry : entries) {
            jsonEntries.put(toJson(entry));
        }
        return jsonEntries;
    }
    public static JSONObject toJson(MediaStoreEntry entry) throws JSONException {
        JSONObject jsonEntry = new JSONObject();
        jsonEntry.put("uri", entry.getUri().toString());
        jsonEntry.put("data", entry.getData());
        return jsonEntry;
    }
    /**
     * Only "uri" is read, so other fields of the entry keep their defaults; a missing "uri" key
     * throws JSONException.
     */
    public static MediaStoreEntry toMediaStoreEntry(JSONObject jsonObject) throws JSONException {
        MediaStoreEntry entry = new MediaStoreEntry();
        entry.setUri(Uri.parse(jsonObject.getString("uri")));
        return entry;
    }

    public static List<String> toStringList(JSONArray jsonArray) throws JSONException {
        // The list is presized to the array length, and each element is read with getString.
        List<String> list = new ArrayList<>(jsonArray.length());
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.getString(i));
        }
        return list;
    }
}
