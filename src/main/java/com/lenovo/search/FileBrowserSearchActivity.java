/*
 * Searches files by name through the media provider's external Files table and lets the user open
 * a result. An ACTION_SEARCH intent, the keyboard search key or the label next to the search box
 * calls search, which cancels any running SearchTask and starts a new one. The task queries the
 * provider on a worker thread, builds FileItem entries and hands them back through
 * publishProgress. On the main thread showResults sorts them into a fresh FileListAdapter and
 * updates the result count label. Tapping a row opens a directory in FileBrowserMain or a file
 * through a viewer, then finishes; an ACTION_VIEW launch opens its path directly without showing
 * the search screen.
 */
package com.lenovo.search;

import android.app.SearchManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore.Files;
import android.provider.MediaStore.MediaColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.FileBrowser.activities.FileBrowserMain;
import com.lenovo.FileBrowser.activities.FileListAdapter;
import com.lenovo.common.ui.BaseActivity;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.BitmapCache;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.drm.DrmManager;
import com.lenovo.imageview.ImagePreviewLauncher;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FileBrowserSearchActivity extends BaseActivity {
	private TextView resultView = null;
	/**
	 * Taken from the "current_path" extra in initViews and passed to every SearchTask.
	 */
	private String currentPath = null;
	private FileListAdapter adapter;
	/**
	 * The one task that may publish results; search cancels it before replacing it.
	 */
	private SearchTask searchTask = null;

	private TextView titleView;
	private ImageView backImage;
	/**
	 * Count shown in the result label, saved and restored under "search_total".
	 */
	private long resultCount = 0;
	private String searchQuery = null;
	private ListView listView;

	private TextView emptyView = null;
	/**
	 * Sorted list backing the adapter; click positions index into it.
	 */
	private List<FileItem> results;
	/**
	 * Unsorted items from the last task that finished without being cancelled.
	 */
	private List<FileItem> scannedItems;	
	private EditText searchEditText;
	private ImageView cancelIcon;
	private TextView cancelText;
	/**
	 * Kept from onCreate so initViews can restore the result label after recreation.
	 */
	private Bundle savedState = null;
	@Override
	protected void onDestroy() {
		// Pairs with BitmapCache.init in onCreate.
		BitmapCache.release();
		super.onDestroy();
	}
		
	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the stored intent so a later getIntent returns this one, not the launch intent.
		setIntent(intent);
		handleIntent(intent);		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Written only after a search has run; initViews reads both keys back.
		if (searchQuery != null) {						
			outState.putString("search_text", searchQuery);
			outState.putLong("search_total", resultCount);
		}
		super.onSaveInstanceState(outState);
	}
	
	private void handleIntent(Intent intent) {
		// A VIEW intent carries a location in its data URI, which StorageUtils.resolvePath turns
		// into a filesystem path; a SEARCH intent carries the query text.
		if (Intent.ACTION_VIEW.equals(intent.getAction())){
			String search_text = null;
			if (intent.getData() != null) {
				search_text = intent.getData().toString();
			}
			if (TextUtils.isEmpty(search_text)) {
				Log.v("FileBrowser", "handleIntent intent uri path == null");
			} else {
				String path = StorageUtils.resolvePath(this, search_text);
				openPath(path);
			}
		} else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String str = intent.getStringExtra(SearchManager.QUERY);
			search(str);
		}
	}
	
	private void openPath(String name)
	{
		File f=new File(name);
		if(AppState.trackingEnabled){
			AnalyticsTracker.getInstance().trackEvent("SearchActivity", "Open", null, 0);
		}
		// Directories open in the main browser with the path in "select_path"; anything else goes
		// to openFile.
		if(f.isDirectory())
		{			
			Intent i=new Intent(this,FileBrowserMain.class)
			.putExtra("select_path", name)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
		}
		else
		{
			openFile(name);
		}
	}
	
	private void search(String str) {
		// Null or empty queries do nothing, so the previous task and results stay.
		if (!TextUtils.isEmpty(str)) {
			if (searchTask != null) {
				// Cancelling makes the old task's cursor loop stop and skip publishProgress, so
				// its results never overwrite newer ones.
				searchTask.cancel(true);
			}			
			String nativePath = StorageUtils.getNativePath(this);
			String externelPath = StorageUtils.getExternalPath(this);
			// The toast only warns; the query still runs.
			if (TextUtils.isEmpty(nativePath) && TextUtils.isEmpty(externelPath)) {
				StorageUtils.ToastHelper.showToast(this, R.string.File_NoSdcard);
			}
			searchTask = new SearchTask(str, currentPath, getContentResolver());
			searchTask.execute();
			// Assigned after execute, but onProgressUpdate runs later on the main thread, so the
			// label already sees the new query.
			searchQuery = str;
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BitmapCache.init(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (AppState.trackingEnabled) {
			AnalyticsTracker.getInstance().initialize(this);
		}			
		// A VIEW launch finishes at once and only forwards the path, so no layout or views are
		// created.
		if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
			finish();
			handleIntent(getIntent());						
		} else {			
			savedState = savedInstanceState;
			setContentView(R.layout.search_main);
			FileIcons.initIcons(this);
			initViews();		
		}
	}

	@Override
	public void onPause(){
		if(AppState.trackingEnabled){
			AnalyticsTracker.getInstance().trackPause(this);
		}
		super.onPause();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(AppState.trackingEnabled){
			AnalyticsTracker.getInstance().trackResume(this);
		}
	}
	
	private void initViews()
	{	
	    StorageUtils.setupActionBar(this,null,false);
		titleView=(TextView)findViewById(R.id.title);
		titleView.setText(R.string.File_search);
		backImage=(ImageView)findViewById(R.id.actionbarBackImage);
		backImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		listView=(ListView)findViewById(R.id.list_view);
		emptyView = (TextView) findViewById(android.R.id.empty);
		results = new ArrayList<FileItem>();
		scannedItems = new ArrayList<FileItem>();
		if (listView != null) {
			listView.setVisibility(View.VISIBLE);
			listView.setDividerHeight(0);
			listView.setDivider(null);
			listView.setOnItemClickListener(itemClickListener);
		}
		resultView = (TextView) findViewById(R.id.search_result);
		searchEditText = (EditText) findViewById(R.id.searchviewex_text);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView textView, int actionId,
						KeyEvent keyEvent) {
					// Either the IME search action or an Enter key event triggers a search; the
					// event is consumed even when the text is empty.
					if ((actionId == EditorInfo.IME_ACTION_SEARCH)
							|| ((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
						String str = textView.getText().toString();
						if (!TextUtils.isEmpty(str)) {
							search(str);
							StorageUtils.hideSoftInput(FileBrowserSearchActivity.this);
						}
						return true;
					}
					return false;
				}
			});
		searchEditText.addTextChangedListener(textWatcher);
		cancelIcon = (ImageView) findViewById(R.id.searchviewex_icon_cancel);
		cancelIcon.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				if (searchEditText != null) {
					// The watcher is detached during setText so clearing does not fire it; the
					// icon and label are reset by hand instead.
					searchEditText.removeTextChangedListener(textWatcher);
					searchEditText.setText("");
					searchEditText.addTextChangedListener(textWatcher);
					cancelIcon.setVisibility(View.GONE);
					cancelText.setText(R.string.File_Cancel);
				}
			}
		});
		cancelText = (TextView) findViewById(R.id.searchCancelText);
		cancelText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// The icon is visible only while the box has text, so the label then acts as a
				// search button; otherwise it closes the activity.
				if (cancelIcon.getVisibility() != View.GONE 
						&& cancelIcon.getVisibility() != View.INVISIBLE) {
					String str = searchEditText.getText().toString();
					if (!TextUtils.isEmpty(str)) {
						search(str);
						StorageUtils.hideSoftInput(FileBrowserSearchActivity.this);
					}
				} else {
					finish();
				}
			}
		});
		Intent intent = getIntent();
		currentPath = intent.getStringExtra("current_path");
		if (currentPath == null) {
		}
		// Only the label text and count are restored; the list stays empty until a new search.
		if (savedState != null && resultView != null) {
			searchQuery = savedState.getString("search_text");
			if (!TextUtils.isEmpty(searchQuery)) {
				resultCount = savedState.getLong("search_total");
				resultView.setVisibility(View.VISIBLE);
				resultView.setText(getResources().getString(R.string.search_result,
						searchQuery, resultCount));
			}
		}
		// Runs last so every view used by search and showResults exists.
		handleIntent(intent);
	}

	public void openFile(String path)  {
		// Becomes false only when a DRM file has no original MIME type.
		boolean okToOpen = true;
		Intent i =new Intent();
		i.setAction(android.content.Intent.ACTION_VIEW);
		String mimeType = FileUtils.getMimeType(FileBrowserSearchActivity.this, path);
		// For DRM-wrapped content the type of the protected content is used to choose a viewer.
		if(StorageUtils.drmEnabled && mimeType.startsWith("application/vnd.oma.drm.content")){
			mimeType = DrmManager.getInstance(this).getOriginalMimeType(path);
			if(TextUtils.isEmpty(mimeType)){
				okToOpen = false;
				StorageUtils.ToastHelper.showToast(this, R.string.File_NoSuitableProgramToOpen);
			}
		}
		if(okToOpen){
			// Paths under neither root get "/mnt" prepended, for example "/sdcard/a.txt" becomes
			// "/mnt/sdcard/a.txt".
			if(!path.startsWith("/mnt") && !path.startsWith("/storage")){
				path = "/mnt" + path;
			}
			Uri uri = Uri.fromFile(new File(path));
			// Images go to the preview launcher at index 0; other types use ACTION_VIEW, with a
			// toast if no app handles it.
			if(FileUtils.isImage(mimeType)){
				ImagePreviewLauncher.openFilePreview(FileBrowserSearchActivity.this, path, 0, true);	
			}else{
				i.setDataAndType(uri, mimeType);
				try {
					startActivity(i);
				} catch (ActivityNotFoundException ex) {
					StorageUtils.ToastHelper.showToast(this, R.string.File_NoSuitableProgramToOpen);
				}
			}
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing "a" shows the clear icon and turns the label into a search button; deleting
			// the last character restores the cancel label.
			String inputStr = searchEditText.getText().toString();
			if (!TextUtils.isEmpty(inputStr)){
				cancelIcon.setVisibility(View.VISIBLE);
				cancelText.setText(R.string.File_search);
			} else {
				cancelIcon.setVisibility(View.GONE);
				cancelText.setText(R.string.File_Cancel);
			}
		}
	};
	
	private OnItemClickListener itemClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Clicks before any results arrive, or at positions past the list, are ignored.
			if (results == null || results.size() == 0) {
				return;
			}
			if(position<results.size()){
			FileItem item = results.get(position - (0));
			if (item != null) {
				openPath(item.getPath());
				if (adapter != null) {
					// The adapter is stopped before finishing, since the activity is leaving after
					// opening the item.
					adapter.stop();
				}
				adapter = null;
				FileBrowserSearchActivity.this.finish();
			}				
			}
		}
	};
	
	private void showResults() {
		// results is replaced with the sorted copy so click positions match the adapter's order.
		results = StorageUtils.sortItems(scannedItems);			
		if (adapter != null) {
			// The previous adapter is stopped before a new one is built for each result set.
			adapter.stop();
			adapter = null;
		}
		adapter = new FileListAdapter(this);
		adapter.setSimpleList(false);
		adapter.setCleanMode(false);
		adapter.setHideExtensions(false);
		adapter.setItems(results);	
		listView.setAdapter(adapter);
		adapter.setGridMode(false); 		
		emptyView.setVisibility(View.VISIBLE);
		// The list shows the empty view when the search found nothing.
		listView.setEmptyView(emptyView);
		listView.setFastScrollEnabled(true);
		if(AppState.trackingEnabled){
			AnalyticsTracker.getInstance().trackEvent("SearchActivity", "Enter", null, 0);
		}
	}
	
	/**
	 * doInBackground runs queryMedia, publishProgress reaches showProgress on the main thread, and
	 * onPostExecute adds nothing beyond the base call.
	 */
	class SearchTask extends AsyncTask<Integer, String, Integer> {
		private final String searchName;
		private final String searchPath;
		private final ContentResolver resolver;
		/**
		 * Volatile because the worker thread writes it and showProgress reads it on the main
		 * thread.
		 */
		private volatile List<FileItem> foundItems = null;
		
		public SearchTask(String searchStr, String path, ContentResolver resolver) {
			this.resolver = resolver;
			this.searchPath = path;
			this.searchName = searchStr;
		}
		
		protected void onPreExecute() {
			super.onPreExecute(); 
		}
		@Override		
		protected Integer doInBackground(Integer... params) {
			return queryMedia(params);
		}
		@Override
		protected void onProgressUpdate(String... progress) {
			showProgress(progress);
		}
		@Override
		protected void onPostExecute(Integer result) {
			handleResult(result);
		}
		protected Integer queryMedia(Integer... params) {
			// Indexes 2, 3 and 4 must match the projection order of _data, date_modified and
			// _size.
			Uri uri = Files.getContentUri("external");
			int result = 0;
			final int idPath = 2;
			final int idTime  = 3;
			final int idSize = 4;
			final String[] projection = new String[] { "_id", MediaColumns.TITLE, "_data", "date_modified", "_size" };
			final List<FileItem> items = new ArrayList<FileItem>();
			StringBuilder whereClause = new StringBuilder();
			// Tablets match against the file_name column, other devices against title.
			if (AppState.isTablet) {
				whereClause.append("file_name like ");
			} else {
				whereClause.append("title like ");
			}
			// The term is quoted and escaped, then wrapped in wildcards for a substring match, so
			// "doc" becomes '%doc%'.
			DatabaseUtils.appendEscapedSQLString(whereClause, "%" + searchName + "%");
			// Closes the provider's parenthesis to add a row limit and comments out the rest of the clause
			whereClause.append(") limit 1000 -- (");
			final String selection = whereClause.toString();
			Cursor cursor = null;
			try {
				// Any provider exception leaves cursor null, and the method returns null without
				// publishing.
				cursor = resolver.query(uri, projection, selection, null, null);
			} catch (Exception e) {
			}
			Log.v(getClass().getName(), "projection = " + projection[0]);
			Log.v(getClass().getName(), "selection = " + selection);
			if (cursor == null) {
				return null;
			} else {
				items.clear();
				cursor.moveToFirst();
				try {
					// Cancellation is checked per row, so a replaced task stops early; the finally
					// block closes the cursor either way.
					while (!cursor.isAfterLast() && !isCancelled()) {
						long modifiedData=cursor.getInt(idTime);
						String data = cursor.getString(idPath);
						long size=cursor.getLong(idSize);
						FileItem fi = new FileItem(data, null);
						fi.setTime(StorageUtils.formatDate(modifiedData));
						fi.setDir(new File(data).isDirectory());
						fi.setText(new File(data).getName());
						// Directory sizes come from StorageUtils.getFileSize rather than the
						// provider's _size column.
						if (fi.isDir()) {
							fi.setSize(StorageUtils.getFileSize(data, false));
						} else {
							fi.setSize(size);
						}
						items.add(fi);
						cursor.moveToNext();
					}
				} finally {
					cursor.close();
				}
				// Results travel through publishProgress, not the return value; the "test" string
				// is ignored by showProgress.
				if (!isCancelled()) {
					foundItems = items;
					publishProgress("test");
				}
			}
			return result;
		}
		protected void showProgress(String... progress) {
			super.onProgressUpdate(progress);
			Log.v("FileBrowser", "onProgressUpdate");
			// If nothing was stored, the previous scannedItems are shown again.
			if (foundItems != null) {
				scannedItems = foundItems;
			}
			showResults();
			if (resultView != null) {
				// The count comes from the sorted list the adapter shows.
				resultCount = results.size();
				resultView.setVisibility(View.VISIBLE);
				resultView.setText(getResources().getString(R.string.search_result,
						searchQuery, resultCount));
			}
		}
		protected void handleResult(Integer result) {
			super.onPostExecute(result);
		}
	}

}
