/*
 * A Robolectric content provider for the media authority that backs MediaStore queries and deletes
 * with an in-memory SQLite database. register creates it, onCreate makes four tables with the same
 * columns, and add seeds a file into its collection and into the files table. query and delete
 * pick the table from the URI path and run the caller's selection on it, while count lets a test
 * check rows directly.
 */
package com.lenovo.cleanmanager;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.io.File;

/**
 * The media provider the tests set up: one SQLite table per MediaStore collection of the external
 * volume (audio, video, images, files), queried and deleted with the caller's own SQL.
 */
public class FakeMediaProvider extends ContentProvider {
    /**
     * In-memory database made in onCreate; it lives only as long as this provider object.
     */
    private SQLiteDatabase db;

    public static FakeMediaProvider register() {
        ProviderInfo info = new ProviderInfo();
        // MediaStore URIs use the authority media, so resolver calls on them reach this provider.
        info.authority = "media";
        return Robolectric.buildContentProvider(FakeMediaProvider.class).create(info).get();
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database.
        db = SQLiteDatabase.create(null);
        for (String table : new String[] {"audio", "video", "images", "files"}) {
            db.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT,"
                    + " artist TEXT, _size INTEGER, mime_type TEXT, duration INTEGER)");
        }
        return true;
    }

    /**
     * Maps a URI path to a table by prefix, so /external/audio/media goes to audio and
     * /external/file also matches /external/files. Any other path throws, so an unexpected URI
     * fails the test.
     */
    private static String table(Uri uri) {
        String path = uri.getPath();
        if (path.startsWith("/external/audio")) return "audio";
        if (path.startsWith("/external/video")) return "video";
        if (path.startsWith("/external/images")) return "images";
        if (path.startsWith("/external/file")) return "files";
        throw new IllegalArgumentException(uri.toString());
    }

    /** A row for the file, in its collection and in the files table. */
    public void add(String collection, File file, String title, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("title", title);
        values.put("artist", "Someone");
        // The size is read when the row is added, so the file should be written first; a missing
        // file gives 0.
        values.put("_size", file.length());
        values.put("mime_type", mimeType);
        values.put("duration", 60000);
        db.insert(collection, null, values);
        // The same values go into both tables, but each table numbers its own _id, so the ids may
        // differ.
        db.insert("files", null, values);
    }

    public int count(String collection, File file) {
        // Counts rows whose _data equals the exact path; the cursor is closed before returning.
        Cursor c = db.query(collection, null, "_data=?", new String[] {file.getPath()}, null, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts and updates through the resolver throw; tests seed rows through add.
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
