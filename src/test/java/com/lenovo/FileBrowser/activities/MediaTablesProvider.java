package com.lenovo.FileBrowser.activities;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;

/**
 * Test fixture: the media store's files table on authority "media", as the platform's provider
 * answers it: the images, audio and video tables are the rows of their media type, and the
 * selection goes into WHERE ( ... ).
 */
public class MediaTablesProvider extends ContentProvider {
    public static final int IMAGE = 1, AUDIO = 2, VIDEO = 3, NONE = 0;
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, title TEXT, file_name TEXT, _display_name TEXT,"
                + " _data TEXT, date_modified INTEGER, _size INTEGER, media_type INTEGER)");
        return true;
    }

    /** Adds the file as the media scanner would, with the given media type and size. */
    public void add(File file, int mediaType, long size) {
        String name = file.getName();
        ContentValues values = new ContentValues();
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("file_name", name);
        values.put("_display_name", name);
        values.put("_data", file.getPath());
        values.put("date_modified", file.lastModified() / 1000);
        values.put("_size", size);
        values.put("media_type", mediaType);
        db.insert("files", null, values);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("files");
        String path = uri.getPath();
        if (path.contains("/images/")) {
            builder.appendWhere("media_type = " + IMAGE);
        } else if (path.contains("/audio/")) {
            builder.appendWhere("media_type = " + AUDIO);
        } else if (path.contains("/video/")) {
            builder.appendWhere("media_type = " + VIDEO);
        }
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
