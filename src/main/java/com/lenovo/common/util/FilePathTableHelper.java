package com.lenovo.common.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the known-folder database that FilePathDatabase copied from R.raw.filepath to
 * <dataDir>/databases/filepath.db. The tables come with the file; nothing is created here.
 */
public class FilePathTableHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "filepath.db";
	private static final int DATABASE_VERSION = 1;

	public FilePathTableHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
