/*
 * Lists, opens, creates and removes image records through the ContentResolver, addressing each by
 * its content URI and recording its file path alongside. Writing a new image takes a fixed order:
 * createPendingEntry inserts a hidden record, the caller writes through getContentOutputStream,
 * then finishEntry clears the pending flag. deleteEntry can instead discard the record.
 * findEntries queries every external image, oldest first, and keeps those whose path mentions the
 * folder.
 */
package com.cynofen.mediastore;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Size;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Wraps ContentResolver access to images kept under DCIM/Cynofen.
 */
public class CynofenMediaStore {

    final Context context;

    /**
     * New records go under DCIM plus this name, while findEntries matches the lower-case text
     * "cynofen" rather than this constant.
     */
    static final String CYNOFEN_DIRECTORY  = "Cynofen";

    public CynofenMediaStore(Context context) {
        this.context = context;
    }

    public List<MediaStoreEntry> findEntries() {

        Uri uri;
        // Before Android Q there is no relative path column; the file path stands in for it.
        String relativePathColumnName = MediaStore.Images.Media.DATA;
        // On Android Q and later the query runs on the external volume and filters on
        // RELATIVE_PATH, for example "DCIM/Cynofen/"; earlier versions filter on the full file
        // path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            uri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL);
            relativePathColumnName = MediaStore.Images.Media.RELATIVE_PATH;
        } else {
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }

        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATE_TAKEN,
                relativePathColumnName,
                MediaStore.Images.Media.MIME_TYPE,
                MediaStore.Images.Media.DATA,
        };
        // There is no SQL filter. Folder filtering happens in the loop instead, on the relative
        // (or file) path and case-insensitively, so any path containing "cynofen" matches.
        String selection = null;

        // Sort by date taken, oldest first.
        String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " ASC";

        // try-with-resources closes the cursor on return or on exception.
        try (Cursor cursor = context.getContentResolver().query(
                uri,
                projection,
                selection,
                null,
                sortOrder
        )) {
            // Cache column indices.
            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            int mimeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Each getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks
            // that column.
            int relativePathColumn = cursor.getColumnIndexOrThrow(relativePathColumnName);

            List<MediaStoreEntry> entries = new ArrayList<>();

            while (cursor.moveToNext()) {
                // Here we'll use the column indexes that we found above.
                long id = cursor.getLong(idColumn);
                String name = cursor.getString(nameColumn);
                String mimeType = cursor.getString(mimeColumn);
                String relativePath = cursor.getString(relativePathColumn);
                String data = cursor.getString(dataColumn);

                // The URI is built on EXTERNAL_CONTENT_URI with the row id appended, whichever URI
                // was queried.
                Uri contentUri = ContentUris.withAppendedId(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

                // For example "DCIM/Cynofen/" and "Pictures/old_cynofen/" are both kept, while
                // "DCIM/Camera/" is skipped.
                if (!relativePath.toLowerCase().contains("cynofen")) {
                    continue;
                }

                MediaStoreEntry entry = new MediaStoreEntry(contentUri);
                entry.setData(data);
                entries.add(entry);

            }
            return entries;
        }

    }

    /**
     * Returns the DATA file path from the first row the URI resolves to.
     */
    public String getDataFromURI(Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(dataColumn);
        }
        finally {
            // The cursor is closed in finally even when the lookup throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Requests a 160 by 120 thumbnail and re-encodes it as JPEG at quality 75, so the returned
     * stream serves bytes from an in-memory array.
     */
    public InputStream getThumbnailInputStream(MediaStoreEntry entry) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Bitmap thumb = context.getContentResolver().loadThumbnail(entry.getUri(), new Size(160, 120), null);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 75, os);
            return new ByteArrayInputStream(os.toByteArray());
        } else {
            return null;
        }
    }

    public InputStream getContentInputStream(MediaStoreEntry entry) throws IOException {
        return context.getContentResolver().openInputStream(entry.getUri());
    }

    public OutputStream getContentOutputStream(MediaStoreEntry entry) throws IOException {
        return context.getContentResolver().openOutputStream(entry.getUri());
    }

    public MediaStoreEntry createPendingEntry(String fileName, String mimeType) throws IOException {

        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        contentValues.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        // Placing the entry in DCIM/Cynofen is what lets findEntries list it later.
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + File.separator + CYNOFEN_DIRECTORY);
        // Pending until finishEntry, so other apps don't see the item while it is written.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1);

        // insert yields null when the record can't be created, which leads to the IOException
        // below. On success, the new record's file path is read back into the entry.
        Uri newUri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (newUri != null) {
            MediaStoreEntry entry = new MediaStoreEntry(newUri);
            entry.setData(getDataFromURI(newUri));
            return entry;
        }

        throw new IOException("Failed to create new MediaStore record.");
    }

    /**
     * Clearing IS_PENDING makes the record visible; this is meant to follow writing the content
     * through getContentOutputStream.
     */
    public void finishEntry(MediaStoreEntry entry) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Images.Media.IS_PENDING, false);
        context.getContentResolver().update(entry.getUri(),contentValues, null,null);
    }

    /**
     * Removes the record by its URI; applied to a pending entry, it drops the unfinished image.
     */
    public void deleteEntry(MediaStoreEntry entry) {
        context.getContentResolver().delete(entry.getUri(), null, null);
    }

}
