/*
 * Opens a SQLite database with one table of rows holding a label, an install path and a package
 * name, and finds rows by install path. Creating the database builds the table, and an upgrade
 * drops it and builds it again. The query method takes an open database from the caller and turns
 * matching rows into RemnantItem objects.
 */
package com.lenovo.cleanmanager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.cleanmanager.RemnantItem;

import java.util.ArrayList;

public class RemnantDbHelper extends SQLiteOpenHelper {
	private static final String[] allColumns = { "pkglable", "pkginstallpath", "pkgname" };
	private static final String[] labelNameColumns = { "pkglable", "pkgname" };
	private static final String[] labelPathColumns = { "pkglable", "pkginstallpath" };
	
	public RemnantDbHelper(Context context) {
		super(context, "galdevio.opti.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE RemanetFileList (pkglable TEXT,pkginstallpath TEXT,pkgname TEXT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Every stored row is lost on upgrade, because the table is dropped before it is created
		// again.
		db.execSQL("drop table if exists RemanetFileList");
		onCreate(db);
	}

	public ArrayList<RemnantItem> queryRemnantItems(SQLiteDatabase db,
			String InstallPath) {
		
		Cursor cursor = null;
		ArrayList<RemnantItem> items = null;
		try {
			cursor = db.query("RemanetFileList",
					labelNameColumns, "pkginstallpath"
							+ "=?", new String[] { InstallPath }, null, null, null);
			if (cursor == null || cursor.getCount() == 0) {
				// When no rows match, the method returns null, not an empty list.
				return items;
			}
			int columnIndex1 = cursor.getColumnIndex(labelNameColumns[0]);
			int columnIndex2 = cursor.getColumnIndex(labelNameColumns[1]);
			items = new ArrayList<RemnantItem>();
			while (cursor.moveToNext()) {
				// Only label and package name are selected, so each item gets the queried install
				// path as its path.
				items.add(new RemnantItem(cursor.getString(columnIndex1),
						InstallPath, cursor.getString(columnIndex2)));
			}
			items.trimToSize();
			return items;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

}
