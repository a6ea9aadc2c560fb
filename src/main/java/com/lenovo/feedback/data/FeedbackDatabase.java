/*
 * Opens the SQLite database named "feedback" as one writable connection held in a static field,
 * which the DAO methods share through getDatabase. getDatabase returns null until init has run;
 * later init calls are ignored once the database exists. Table creation and schema upgrades happen
 * in the SQLiteOpenHelper callbacks, triggered by getWritableDatabase. Those callbacks create the
 * user, permission, topic and vote tables, or add tables and columns step by step according to the
 * old version.
 */
package com.lenovo.feedback.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lenovo.feedback.util.Logger;

public class FeedbackDatabase extends SQLiteOpenHelper {
	public static Context context;
	private static SQLiteDatabase database;
	/**
	 * Raising this runs onUpgrade on existing installs. Each new step needs its own oldVersion
	 * check there.
	 */
	public static int version = 7;

	public static synchronized void init(Context c) {
		if (database == null) {
			FeedbackDatabase dbHelper = new FeedbackDatabase(c);
			database = dbHelper.getWritableDatabase();
			// Only the context from the first successful init is kept.
			context = c;
		}
	}

	public static SQLiteDatabase getDatabase() {
		return database;
	}

	private FeedbackDatabase(Context context) {
		super(context, "feedback", null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createUserTable(db);
		createPermissionTable(db);
		FeedbackDao.createTopicTable(db);
		FeedbackDao.createVoteTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The checks are cumulative, not exclusive: a database at version 1 runs all four blocks
		// in order, while one at version 5 runs only the last two.
		if (oldVersion < 2) {
			upgradeUserTable(db);
			createPermissionTable(db);
		}
		if (oldVersion < 5) {
			// Column first, then table. If feedback_topic exists, the column is added and CREATE
			// fails harmlessly. If it does not exist, the ALTER fails and CREATE builds the table
			// with every column.
			addVoteSelfColumn(db);
			FeedbackDao.createTopicTable(db);
		}
		if (oldVersion < 6) {
			// When the table was just created in the block above, it already has belong, so this
			// ALTER fails and is only logged.
			addBelongColumn(db);
		}
		if (oldVersion < 7) {
			FeedbackDao.createVoteTable(db);
		}
	}

	private void createUserTable(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE user("
					+ "at INTEGER PRIMARY KEY,"
					+ "userid VARCHAR(32),"
					+ "name VARCHAR(32),"
					+ "token VARCHAR(64),"
					+ "phone VARCHAR(32),"
					+ "email VARCHAR(64),"
					+ "permission VARCHAR(32),"
					+ "version VARCHAR(4)"
					+ ");";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(getClass(), "createUserTable", e);
		}
	}

	private void upgradeUserTable(SQLiteDatabase db) {
		try {
			// Both statements share one try block, so if the first ALTER fails the second is
			// skipped.
			String sql = "ALTER TABLE user ADD COLUMN permission VARCHAR(32)";
			db.execSQL(sql);
			sql = "ALTER TABLE user ADD COLUMN version VARCHAR(4)";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(getClass(), "upgradeUserTable2", e);
		}
	}

	private void addVoteSelfColumn(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE feedback_topic ADD COLUMN voteSelf INTEGER";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(getClass(), "upgradeTopicTable5", e);
		}
	}

	private void addBelongColumn(SQLiteDatabase db) {
		try {
			String sql = "ALTER TABLE feedback_topic ADD COLUMN belong INTEGER";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(getClass(), "upgradeTopicTable6", e);
		}
	}

	private void createPermissionTable(SQLiteDatabase db) {
		try {
			String sql = "CREATE TABLE permission("
					+ "permission VARCHAR(4),"
					+ "name VARCHAR(32),"
					+ "introduce VARCHAR(64)"
					+ ");";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(getClass(), "createPermissionTable", e);
		}
	}
}
