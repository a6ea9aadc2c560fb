package com.lenovo.search;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

/**
 * Test fixture: the MediaStore "files" table, as a provider on authority "media", answering
 * queries the way the platform's provider does (the selection goes into WHERE ( ... )).
 */
public class MediaFilesProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, title TEXT, file_name TEXT, _data TEXT,"
                + " date_modified INTEGER, _size INTEGER)");
        return true;
    }

    /**
     * Adds the file (or folder) as the media scanner would. A device's storage paths start with
     * /mnt or /storage; the host's storage is elsewhere, so rows name it through "/mnt/..".
     */
    public void add(File file) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("file_name", name);
        values.put("_data", "/mnt/.." + file.getPath());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("_size", file.length());
        db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        return builder.query(db, projection, selection, args, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
