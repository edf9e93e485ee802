// Stand-in for Android's media provider (authority "media"), which is part of the host and which
// Robolectric lacks: image rows in an SQLite table, each with a file under the app's files folder
// at relative_path/_display_name. The host registers it (Robolectric.setupContentProvider).
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Keeps image rows in an SQLite table and puts each row's file under the app's files folder, not
 * in shared storage as Android's media provider does; an update here changes only the row and
 * never moves or renames the file.
 */
public class MediaProviderStandIn extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = getContext().openOrCreateDatabase("media-stand-in.db", 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT,"
                + " datetaken INTEGER, relative_path TEXT, mime_type TEXT, _data TEXT, is_pending INTEGER DEFAULT 0)");
        return true;
    }

    /** One item's uri ends in its id; the collection's doesn't. */
    private static boolean isItem(Uri uri) {
        return uri.getLastPathSegment().matches("\\d+");
    }

    /** The selection, narrowed to the row that the uri names, if it names one. */
    private static String where(Uri uri, String selection) {
        if (!isItem(uri)) {
            return selection;
        }
        return selection == null ? "_id = ?" : "(" + selection + ") AND _id = ?";
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (!isItem(uri)) {
            return selectionArgs;
        }
        String[] args = selectionArgs == null ? new String[0] : selectionArgs;
        String[] all = Arrays.copyOf(args, args.length + 1);
        all[args.length] = uri.getLastPathSegment();
        return all;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        File file = new File(new File(getContext().getFilesDir(), values.getAsString("relative_path")),
                values.getAsString("_display_name"));
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        row.put("_data", file.getPath());
        if (!row.containsKey("datetaken")) {
            row.put("datetaken", System.currentTimeMillis());
        }
        return ContentUris.withAppendedId(uri, db.insert("images", null, row));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Rows with is_pending set come back like any other row, whereas Android's provider leaves
        // pending items out of queries unless asked to include them.
        return db.query("images", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update("images", values, where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = file(uri);
        if (file != null) {
            file.delete();
        }
        return db.delete("images", where(uri, selection), whereArgs(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return column(uri, "mime_type");
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = file(uri);
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    private File file(Uri uri) {
        String path = column(uri, "_data");
        return path == null ? null : new File(path);
    }

    private String column(Uri uri, String name) {
        try (Cursor cursor = db.query("images", new String[] {name}, where(uri, null), whereArgs(uri, null), null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }
}
