/*
 * Loads the file list for one browser category from the Android MediaStore as a ProgressWorker job
 * and reports when it is done. initHelper calls loadItems, which resets the counters, releases any
 * previous list and dispatches on the category ordinal to one of four query methods. Each query
 * builds an SQL selection, walks a cursor sorted newest first, skips rows whose file no longer
 * exists, and fills fileItems while adding up totalSize and counting items newer than baseTime.
 * The append helpers each add one more " and ( ... )" group to a selection under construction.
 * After loading, callers read getItems, getCount and getTotalSize.
 */
package com.lenovo.categorybrowser;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.IconRecycleThread;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class BaseFileLoader extends ProgressWorker {

	/**
	 * Sum of the MediaStore _size values of the rows kept by the last load; rows skipped because
	 * the file is missing are not added.
	 */
	protected long totalSize;
	/**
	 * Number of kept items whose formatted date is later than baseTime; getItems sets it back to
	 * zero.
	 */
	protected int itemCount;
	/**
	 * Ordinal of an AppState.BrowserCategory; loadItems and queryFiles compare it against ordinals
	 * to choose the query, extensions and icon.
	 */
	protected int category;
	protected List<FileItem> fileItems = new ArrayList<FileItem>();
	/**
	 * Threshold time from fbHelper.getModeTime for this category; it stays 0 when fbHelper is
	 * null.
	 */
	protected long baseTime = 0;
	protected boolean dirty = false;
	protected boolean loading = false;
	/**
	 * Both flags are set to null by onDone, so every access first checks for null.
	 */
	private AtomicBoolean cancelled = new AtomicBoolean(false);
	private AtomicBoolean stopped = new AtomicBoolean(false);

	public static final String[] apkExts = { "apk" };
	public static final String[] docExts = { "doc", "docx", "ppt", "pptx", "xls", "xlsx", "txt", "pdf" };
	public static final String[] compressExts = { "zip", "rar", "7z", "jar", "tar" };
	public static final String[] tempExts = { "tmp", "temp", "log", "msg" };

	public BaseFileLoader(boolean isScanned, int category) {
		this.category = category;
		Log.v("FileBrowser", "InitCategoryWorker oncreate");
	}

	/**
	 * Returns false once onDone has nulled the flag, so a finished loader reports not cancelled.
	 */
	public boolean isCancelled() {
		boolean bResult = false;
		if (cancelled != null) {
			bResult = cancelled.get();
		}
		return bResult;
	}

	/**
	 * Calling cancel marks the loader cancelled; every query loop checks this once per row and
	 * stops.
	 */
	@Override
	public void cancel() {
		Log.v("FileBrowser", "onCancel true");
		if (cancelled != null) {
			cancelled.set(true);
		}
	}

	/**
	 * After this, cancel no longer has any effect and isCancelled always returns false.
	 */
	@Override
	public void onDone() {
		cancelled = null;
		stopped = null;
		super.sendOver();
	}

	/**
	 * Posts the category ordinal as a string under the key "update_category_media", unless the
	 * load was cancelled.
	 */
	public void sendCategoryUpdate() {
		if (!isCancelled())
			super.sendData("update_category_media", String.valueOf(category));
	}

	public long getTotalSize() {
		return totalSize;
	}

	public int getCount() {
		if (fileItems != null)
			return fileItems.size();
		else
			return 0;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public boolean isDirty() {
		return dirty;
	}

	public boolean isLoading() {
		return loading;
	}

	/**
	 * Handing out the list also clears itemCount, so that count only holds until the items are
	 * first read.
	 */
	public List<FileItem> getItems() {
		itemCount = 0;
		return fileItems;
	}

	@Override
	public void initHelper(Context context) {
		loadItems(context);
	}

	/**
	 * The current list goes to an IconRecycleThread and the field becomes null, so getCount
	 * returns 0 until loadItems creates a new list.
	 */
	public void releaseItems() {
		IconRecycleThread recyclerThread = new IconRecycleThread(fileItems);
		recyclerThread.start();
		fileItems = null;
	}

	/**
	 * The column indices 0, 1 and 2 follow the projection built in loadItems: _data, date_modified
	 * and _size.
	 */
	private void queryAudio(Context context, String[] projection, String sort) {
		Cursor cursor = null;
		int fileNameColumn = 0;
		int dateColumn = 1;
		int sizeColumn = 2;

		StringBuilder audioWhereClause = new StringBuilder();
		// Only audio rows with a non-empty title are returned.
		audioWhereClause.append("title != ''");
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

		try {
			cursor = context.getContentResolver().query(audioUri, projection, audioWhereClause.toString(), null, sort);
			if (cursor == null) {
				return;
			}

			synchronized (cursor) {
				cursor.moveToFirst();
				int numImageItems = cursor.getCount();
				Log.v("FileBrowser", "initHome_media music mMusicItems.num = " + numImageItems);
				// Clears the empty list that loadItems has just created, then fills it in place
				// through the alias below.
				fileItems.clear();
				List<FileItem> mAudioItems = fileItems;

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					if (isCancelled()) {
						break;
					}

					String imagePath = cursor.getString(fileNameColumn);
					File file = new File(imagePath);

					// Rows whose path no longer exists on disk are skipped, so the list can hold
					// fewer items than getCount reported.
					if (file == null || !file.exists()) {
						continue;
					}

					long size = cursor.getLong(sizeColumn);
					totalSize += size;
					// date_modified is read as an int and then passed through
					// StorageUtils.formatDate before it is compared with baseTime and stored.
					long date = cursor.getInt(dateColumn);

					FileItem item = new FileItem(imagePath, FileIcons.audio);
					long formatDate = StorageUtils.formatDate(date);
					if (formatDate > baseTime) {
						itemCount++;
					}
					item.setTime(formatDate);
					item.setText(file.getName());
					item.setSize(size);

					mAudioItems.add(item);
				}
				Log.v("FileBrowser", "initHome_media music mMusicItems.size() = " + mAudioItems.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	private void queryImages(Context context, String[] projection, String sort) {
		StringBuilder whereClause = new StringBuilder();
		int fileNameColumn = 0;
		int dateColumn = 1;
		int sizeColumn = 2;

		whereClause.append("title != ''");
		// When fbHelper reports isShowSmallPic as true, images under 51200 bytes are left out of
		// the query.
		if (AppState.fbHelper != null && AppState.fbHelper.isShowSmallPic()) {
			whereClause.append(" AND _size>=51200");
		}
		Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uri, projection, whereClause.toString(), null, sort);
			if (cursor == null) {
				return;
			}

			synchronized (cursor) {
				cursor.moveToFirst();
				int numImageItems = cursor.getCount();

				fileItems.clear();
				List<FileItem> mImageItems = fileItems;

				Log.v("FileBrowser", "initHome_media mImageItems = " + numImageItems);

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					if (isCancelled()) {
						break;
					}

					String imagePath = cursor.getString(fileNameColumn);
					File file = new File(imagePath);

					if (file == null || !file.exists()) {
						continue;
					}

					long size = cursor.getLong(sizeColumn);
					totalSize += size;
					long date = cursor.getInt(dateColumn);

					FileItem item = new FileItem(imagePath, FileIcons.imageGridDefault);
					long formatDate = StorageUtils.formatDate(date);
					if (formatDate > baseTime) {
						itemCount++;
					}
					item.setTime(formatDate);

					item.setText(file.getName());
					item.setSize(size);

					mImageItems.add(item);
				}
				Log.v("FileBrowser", "initHome_media music mImageItems() = " + mImageItems.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void queryVideos(Context context, String[] projection, String sort) {
		StringBuilder whereClause = new StringBuilder();
		int fileNameColumn = 0;
		int dateColumn = 1;
		int sizeColumn = 2;

		// The title test is wrapped in parentheses so that the group appended by appendExcludeExts
		// joins it with a single "and".
		whereClause.append("( title != ''");
		whereClause.append(" )");
		// Leaves out videos whose _data ends in any FileUtils.datExts entry.
		appendExcludeExts(whereClause, FileUtils.datExts);

		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uri, projection, whereClause.toString(), null, sort);
			if (cursor == null) {
				return;
			}

			synchronized (cursor) {
				cursor.moveToFirst();
				int numVideoItems = cursor.getCount();

				fileItems.clear();
				List<FileItem> mVideoItems = fileItems;

				Log.v("FileBrowser", "initHome_media mVideoItems = " + numVideoItems);

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					if (isCancelled()) {
						break;
					}

					String imagePath = cursor.getString(fileNameColumn);
					File file = new File(imagePath);

					if (file == null || !file.exists()) {
						continue;
					}

					long size = cursor.getLong(sizeColumn);
					totalSize += size;
					long date = cursor.getInt(dateColumn);

					FileItem item = new FileItem(imagePath, FileIcons.video);
					long formatDate = StorageUtils.formatDate(date);
					if (formatDate > baseTime) {
						itemCount++;
					}
					item.setTime(formatDate);
					item.setText(file.getName());
					item.setSize(size);

					mVideoItems.add(item);
				}
				Log.v("FileBrowser", "initHome_media music mVideoItems() = " + mVideoItems.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Selects files by extension from the generic Files table and leaves out log directories; for
	 * documents it also leaves out temporary-looking names.
	 */
	private void queryFiles(Context context, String[] projection, String sort) {
		StringBuilder videoWhereClause = new StringBuilder();
		int fileNameColumn = 0;
		int dateColumn = 1;
		int sizeColumn = 2;
		videoWhereClause.append("( ");

		String[] exts = null;
		Drawable icon = null;

		// Any category other than app or document falls back to the archive extensions and the zip
		// icon.
		if (category == AppState.BrowserCategory.FB_APP.ordinal()) {
			exts = apkExts;
			icon = FileIcons.apk;
		} else if (category == AppState.BrowserCategory.FB_DOC.ordinal()) {
			exts = docExts;
			icon = FileIcons.text;
		} else {
			exts = compressExts;
			icon = FileIcons.zip;
		}

		String column = "_data";
		// On tablets the extension is matched against file_name instead of the full _data path.
		if (AppState.isTablet) {
			column = "file_name";
		}

		// The patterns are joined with "or". For the app category this produces "( _data like
		// '%.apk' )", and for documents eight such terms.
		for (int i = 0; i < exts.length; i++) {
			if (i != 0) {
				videoWhereClause.append(" or ");
			}

			videoWhereClause.append(column + " like ");
			DatabaseUtils.appendEscapedSQLString(videoWhereClause, "%." + exts[i]);
		}
		videoWhereClause.append(" )");
		appendPathFilter(videoWhereClause, context);
		if (category == AppState.BrowserCategory.FB_DOC.ordinal()) {
			appendTempFilter(videoWhereClause, context);
		}
		Uri uri = MediaStore.Files.getContentUri("external");

		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uri, projection, videoWhereClause.toString(), null, sort);
			if (cursor == null) {
				return;
			}

			synchronized (cursor) {

				cursor.moveToFirst();
				int numApkItems = cursor.getCount();

				Log.v("FileBrowser", "initHome_media apk num = " + numApkItems);

				fileItems.clear();
				List<FileItem> mVideoItems = fileItems;

				Resources res = context.getResources();

				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					if (isCancelled()) {
						break;
					}

					String imagePath = cursor.getString(fileNameColumn);
					File file = new File(imagePath);

					// Unlike the media queries, this one also skips directories, because the Files
					// table lists folders as rows too.
					if (file == null || file.isDirectory() || !file.exists()) {
						continue;
					}

					long size = cursor.getLong(sizeColumn);
					totalSize += size;
					long date = cursor.getInt(dateColumn);

					FileItem item;
					// For APKs the package label and a version string are loaded from the archive;
					// the version name is taken from apkInfo.path.
					if (category == AppState.BrowserCategory.FB_APP.ordinal()) {
						item = new FileItem(imagePath, icon);
						AppState.ListItemInfo apkInfo = new AppState.ListItemInfo();
						StorageUtils.loadItemInfo(context, imagePath, apkInfo, res, false);
						item.setLabelName(apkInfo.name);
						item.setVersionName(apkInfo.path);
					} else {
						item = new FileItem(imagePath, icon);
					}
					long formatDate = StorageUtils.formatDate(date);
					if (formatDate > baseTime) {
						itemCount++;
					}
					item.setTime(formatDate);
					item.setText(file.getName());
					item.setSize(size);
					mVideoItems.add(item);
				}

				Log.v("FileBrowser", "initHome_media fileExt = " + exts[0] + mVideoItems.size());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Restarts a load from scratch: counters and baseTime are reset before any query runs, so
	 * totals never carry over from an earlier load.
	 */
	protected void loadItems(Context context) {
		baseTime = 0;
		itemCount = 0;
		totalSize = 0;
		if (AppState.fbHelper != null)
			baseTime = AppState.fbHelper.getModeTime(AppState.BrowserCategory.fromOrdinal(category));
		String[] projection = { "_data", "date_modified", "_size" };
		Log.v("FileBrowser", "initHome_media begin ");

		// Any list from a previous load is passed to the icon recycler before a fresh list
		// replaces it.
		if (fileItems != null) {
			releaseItems();
		}

		// loading stays true for the duration of the query and is cleared on every return path
		// below.
		loading = true;
		fileItems = new ArrayList<FileItem>();

		String sort = "date_modified DESC";

		// A category matching none of these branches runs no query and ends with an empty list.
		if (category == AppState.BrowserCategory.FB_MUSIC.ordinal()) {
			queryAudio(context, projection, sort);
		} else if (category == AppState.BrowserCategory.FB_IMAGE.ordinal()) {
			if (isCancelled()) {
				loading = false;
				return;
			}
			queryImages(context, projection, sort);
		} else if (category == AppState.BrowserCategory.FB_VIDEO.ordinal()) {
			if (isCancelled()) {
				loading = false;
				return;
			}
			queryVideos(context, projection, sort);
		} else if (category == AppState.BrowserCategory.FB_APP.ordinal() || category == AppState.BrowserCategory.FB_DOC.ordinal()
				|| category == AppState.BrowserCategory.FB_COMPRESS.ordinal()) {
			if (isCancelled()) {
				loading = false;
				return;
			}
			queryFiles(context, projection, sort);
		}

		loading = false;
		// dirty is cleared and the update is sent only for loads that were not cancelled, so a
		// cancelled load leaves dirty unchanged.
		if (!isCancelled()) {
			Log.v("FileBrowser", "initHome_media end ");
			dirty = false;
			sendCategoryUpdate();
		}
	}

	/**
	 * Appends " and ( _data not like '%e1' and _data not like '%e2' ... )". The pattern has no
	 * dot, so any path that ends with the entry is excluded.
	 */
	protected void appendExcludeExts(StringBuilder videoWhereClause, String[] exts) {
		videoWhereClause.append(" and ");
		videoWhereClause.append("( ");
		int count = exts.length;
		for (int i = 0; i < count; i++) {
			if (i != 0) {
				videoWhereClause.append(" and ");
			}

			videoWhereClause.append("_data not like ");
			DatabaseUtils.appendEscapedSQLString(videoWhereClause, "%" + exts[i]);
		}

		videoWhereClause.append(" )");
	}

	protected void appendTempFilter(StringBuilder videoWhereClause, Context context) {
		videoWhereClause.append(" and ");
		videoWhereClause.append("( ");

		// The separator goes in before every term except the first, so the terms are joined with
		// "and" and a row stays only if it matches none of the temp patterns.
		boolean isAppanded = false;
		int count = tempExts.length;
		for (int i = 0; i < count; i++) {
			if (isAppanded) {
				videoWhereClause.append(" and ");
			}
			// On tablets the test uses file_name; otherwise it uses the title column.
			if (AppState.isTablet) {
				videoWhereClause.append("file_name not like ");
			} else {
				videoWhereClause.append("title not like ");
			}

			// The pattern matches the suffix after a dot anywhere in the name. A title such as
			// "catalog" does not match '%.log%' and is kept.
			DatabaseUtils.appendEscapedSQLString(videoWhereClause, "%." + tempExts[i] + "%");
			isAppanded = true;
		}
		videoWhereClause.append(" )");
	}

	/**
	 * Excludes every row under a FileCleaner.logDirNames folder on the native or external storage
	 * root. For root R and name N, the term is _data not like 'R/N%'.
	 */
	protected void appendPathFilter(StringBuilder videoWhereClause, Context context) {
		videoWhereClause.append(" and ");
		videoWhereClause.append("( ");

		// The flag is shared by both loops, so the first external term is also joined with "and"
		// when native terms came before it.
		boolean appended = false;
		int itemsSize = FileCleaner.logDirNames.length;
		String nativePath = StorageUtils.getNativePath(context);
		String externalPath = StorageUtils.getExternalPath(context);

		// A storage root that is empty or null adds no terms.
		if (!TextUtils.isEmpty(nativePath)) {
			for (int i = 0; i < itemsSize; i++) {
				if (appended) {
					videoWhereClause.append(" and ");
				}
				String path = nativePath + File.separator + FileCleaner.logDirNames[i];

				videoWhereClause.append("_data not like ");
				DatabaseUtils.appendEscapedSQLString(videoWhereClause, path + "%");

				appended = true;
			}

		}
		if (!TextUtils.isEmpty(externalPath)) {
			for (int i = 0; i < itemsSize; i++) {
				if (appended) {
					videoWhereClause.append(" and ");
				}

				String path = externalPath + File.separator + FileCleaner.logDirNames[i];
				videoWhereClause.append("_data not like ");
				DatabaseUtils.appendEscapedSQLString(videoWhereClause, path + "%");
				appended = true;
			}
		}

		videoWhereClause.append(" )");
	}
}
