/*
 * Stores feedback topics in the feedback_topic table and vote marks in feedback_vote, using the
 * single database that FeedbackDatabase.init opens. Every method except the two create methods
 * calls getDatabase(), so init must have run first. batchInsert turns each FeedbackInfo into
 * column values through toContentValues. loadTopics reverses that mapping, splits the stored image
 * list back into ImageInfo objects and asks isVoted about each topic. A belong column separates
 * the caller's own topics from the rest, and both loadTopics and deleteTopics filter on it;
 * failures are logged and swallowed rather than thrown.
 */
package com.lenovo.feedback.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.model.ImageInfo;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.api.TopicApi;

import java.util.ArrayList;

public class FeedbackDao {
	private static Object lock = new Object();

	// feedback_topic
	public static void createTopicTable(SQLiteDatabase db) {
		// Runs from FeedbackDatabase.onCreate and from upgrades below version 5. When the table
		// already exists, CREATE TABLE fails and the error is only logged.
		try {
			String sql = "CREATE TABLE feedback_topic("
					+ "_id INTEGER PRIMARY KEY,"
					+ "fid TEXT,"
					+ "fuid TEXT,"
					+ "ftime LONG,"
					+ "fmsg TEXT,"
					+ "ftype TEXT,"
					+ "fname TEXT,"
					+ "fphone TEXT,"
					+ "ffemailtime TEXT,"
					+ "appName TEXT,"
					+ "pkgName TEXT,"
					+ "versionCode INTEGER,"
					+ "versionName TEXT,"
					+ "model TEXT,"
					+ "hardwareVersion TEXT,"
					+ "ext TEXT,"
					+ "log TEXT,"
					+ "resolution TEXT,"
					+ "softwareVersion TEXT,"
					+ "fLoginType TEXT,"
					+ "fVersionName TEXT,"
					+ "latestReplyTime LONG,"
					+ "vote TEXT,"
					+ "voteSelf INTEGER,"
					+ "imageList TEXT,"
					+ "belong INTEGER"
					+ ");";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(FeedbackDao.class, "creatTopicTable", e);
		}
	}

	/**
	 * All rows go in one transaction. Null or empty input does nothing, and the finally block
	 * repeats the same test so that endTransaction is called only when beginTransaction was. If an
	 * exception escapes the loop, setTransactionSuccessful is skipped and endTransaction rolls
	 * back the whole batch.
	 */
	public static void batchInsert(ArrayList<FeedbackInfo> infoList, boolean belongToMe) {
		try {
			if (infoList != null && infoList.size() > 0) {
				FeedbackDatabase.getDatabase().beginTransaction();
				for (FeedbackInfo info : infoList) {
					ContentValues cv = toContentValues(info, belongToMe);
					FeedbackDatabase.getDatabase().insert("feedback_topic", null, cv);
				}
				FeedbackDatabase.getDatabase().setTransactionSuccessful();
			}
		} catch (Exception e) {
			Logger.logException(FeedbackDao.class, "batchInsert", e);
		} finally {
			if (infoList != null && infoList.size() > 0) {
				FeedbackDatabase.getDatabase().endTransaction();
			}
		}
	}

	/**
	 * Maps every stored field except voteSelf, which is never written here. belong becomes 1 or 0.
	 * imageList is left unset, and therefore null in the row, when the topic has no images.
	 */
	private static ContentValues toContentValues(FeedbackInfo info, boolean belongToMe) {
		ContentValues cv = new ContentValues();
		cv.put("fid", info.id);
		cv.put("fuid", info.userId);
		cv.put("ftime", info.time);
		cv.put("fmsg", info.message);
		cv.put("ftype", info.type);
		cv.put("fname", info.name);
		cv.put("fphone", info.phone);
		cv.put("ffemailtime", info.emailTime);
		cv.put("appName", info.appName);
		cv.put("pkgName", info.packageName);
		cv.put("versionCode", info.versionCode);
		cv.put("versionName", info.versionName);
		cv.put("model", info.model);
		cv.put("hardwareVersion", info.hardwareVersion);
		cv.put("ext", TopicApi.toLabel(info.extras));
		cv.put("log", info.log);
		cv.put("resolution", info.resolution);
		cv.put("softwareVersion", info.softwareVersion);
		cv.put("fLoginType", info.loginType);
		cv.put("fVersionName", info.feedbackVersionName);
		cv.put("latestReplyTime", info.latestReplyTime);
		cv.put("vote", info.vote);
		if (belongToMe) {
			cv.put("belong", 1);
		} else {
			cv.put("belong", 0);
		}
		if (info.images != null && info.images.size() > 0) {
			// image urls are stored space-separated in one column
			String urls = null;
			// Example: images with urls "a" and "b" give "a b"; the first url starts the string so
			// there is no leading space.
			for (ImageInfo image : info.images) {
				if (urls == null) {
					urls = image.url;
				} else {
					urls += " " + image.url;
				}
			}
			cv.put("imageList", urls);
		}
		return cv;
	}

	/**
	 * Thin wrapper with no grouping. The caller owns the returned cursor and must close it.
	 */
	public static Cursor queryTopics(String[] columns, String selection, String[] selectionArgs, String orderBy,
			String limit) {
		return FeedbackDatabase.getDatabase().query("feedback_topic", columns, selection, selectionArgs, null, null,
				orderBy, limit);
	}

	/**
	 * Reads topics newest first. A negative offset returns all rows. On failure the rows read so far
	 * are returned, and the result is never null.
	 */
	public static ArrayList<FeedbackInfo> loadTopics(Context context, int offset, String userid, boolean belongToMe) {
		Cursor c = null;
		ArrayList<FeedbackInfo> infos = new ArrayList<FeedbackInfo>();
		try {
			// belong is written into the clause as a literal 1 or 0; only the user id goes through
			// a bound argument.
			String where = "belong=" + (belongToMe ? 1 : 0);
			String[] whereArgs = null;
			String sortOrder = "ftime DESC";
			// The userid argument only switches the user filter on. The value actually bound is
			// the id that ContactsStorage returns or creates, not userid itself.
			if (!TextUtils.isEmpty(userid)) {
				String uid = ContactsStorage.getInstance(context).getOrCreateUserId();
				where += " AND fuid=?";
				whereArgs = new String[] { String.valueOf(uid) };
			}
			if (offset >= 0) {
				// the limit clause rides along in the order clause
				String limit = " LIMIT " + TopicApi.getInstance(context).getPageSize() +
						" OFFSET " + offset;
				// Example: with a page size of 20 and offset 3, the order clause becomes "ftime DESC
				// LIMIT 20 OFFSET 3".
				sortOrder += limit;
			}
			// The limit argument is null because any limit is already appended to sortOrder.
			c = FeedbackDao.queryTopics(null, where, whereArgs, sortOrder, null);
			if (c != null) {
				while (c.moveToNext()) {
					FeedbackInfo info = new FeedbackInfo();
					info.id = c.getString(c.getColumnIndex("fid"));
					info.userId = c.getString(c.getColumnIndex("fuid"));
					info.time = c.getLong(c.getColumnIndex("ftime"));
					info.message = c.getString(c.getColumnIndex("fmsg"));
					info.type = c.getString(c.getColumnIndex("ftype"));
					info.name = c.getString(c.getColumnIndex("fname"));
					info.phone = c.getString(c.getColumnIndex("fphone"));
					info.emailTime = c.getString(c.getColumnIndex("ffemailtime"));
					info.appName = c.getString(c.getColumnIndex("appName"));
					info.packageName = c.getString(c.getColumnIndex("pkgName"));
					info.versionCode = c.getInt(c.getColumnIndex("versionCode"));
					info.versionName = c.getString(c.getColumnIndex("versionName"));
					info.model = c.getString(c.getColumnIndex("model"));
					info.hardwareVersion = c.getString(c.getColumnIndex("hardwareVersion"));
					info.extras = TopicApi.parseLabel(c.getString(c.getColumnIndex("ext")));
					info.log = c.getString(c.getColumnIndex("log"));
					info.resolution = c.getString(c.getColumnIndex("resolution"));
					info.softwareVersion = c.getString(c.getColumnIndex("softwareVersion"));
					info.loginType = c.getString(c.getColumnIndex("fLoginType"));
					info.feedbackVersionName = c.getString(c.getColumnIndex("fVersionName"));
					info.latestReplyTime = c.getLong(c.getColumnIndex("latestReplyTime"));
					info.vote = c.getInt(c.getColumnIndex("vote"));
					// votedSelf comes from a separate feedback_vote lookup for each row, not from
					// the voteSelf column.
					info.votedSelf = isVoted(info.id);
					String imageUrls = c.getString(c.getColumnIndex("imageList"));
					// A null column, meaning the topic had no images when written, leaves
					// info.images unset. Otherwise each space-separated piece becomes one
					// ImageInfo; for example, "a b" gives two.
					if (imageUrls != null) {
						String[] urls = imageUrls.split(" ");
						if (urls != null && urls.length > 0) {
							info.images = new ArrayList<ImageInfo>();
							for (String url : urls) {
								info.images.add(new ImageInfo(url));
							}
						}
					}
					infos.add(info);
				}
			}
		} catch (Exception e) {
			Logger.logException(FeedbackDao.class, "query", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return infos;
	}

	/**
	 * Removes only one ownership group: passing false deletes every belong=0 row and leaves
	 * belong=1 rows untouched.
	 */
	public static void deleteTopics(boolean belongToMe) {
		try {
			FeedbackDatabase.getDatabase().delete("feedback_topic", "belong=?",
					new String[] { String.valueOf(belongToMe ? 1 : 0) });
		} catch (Exception e) {
			Logger.logException(FeedbackDao.class, "clear", e);
		}
	}

	// feedback_vote
	public static void createVoteTable(SQLiteDatabase db) {
		// Created in onCreate and when upgrading from below version 7. It holds the topic ids that
		// isVoted looks up.
		try {
			String sql = "CREATE TABLE feedback_vote("
					+ "fid TEXT"
					+ ");";
			db.execSQL(sql);
		} catch (Exception e) {
			Logger.logException(FeedbackDao.class, "creatVoteTable", e);
		}
	}

	/**
	 * True when at least one feedback_vote row has this fid. Any error, including the one a null
	 * fid raises when bound as a selection argument, yields false.
	 */
	public static boolean isVoted(String fid) {
		Cursor c = null;
		boolean ret = false;
		try {
			c = FeedbackDatabase.getDatabase().query("feedback_vote", null, "fid=?", new String[] { fid }, null, null,
					null);
			if (c.moveToFirst()) {
				ret = true;
			}
		} catch (Exception e) {
			Logger.logException(FeedbackDao.class, "isVoted", e);
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return ret;
	}
}
