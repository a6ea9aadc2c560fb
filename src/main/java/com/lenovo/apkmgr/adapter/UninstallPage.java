/*
 * Shows a page that lists APK archive files and lets the user check entries and delete their
 * files. An archive is listed when its package is not installed, when its version differs from the
 * installed one, or when the installed app is disabled. getPageView inflates the layout once,
 * looks up the views and starts LoadAppsTask. The task's background step filters, sorts and marks
 * the archives, and its UI step binds InstalledAppAdapter and attaches the click, delete and
 * select-all listeners. appList is shared by the adapter and the listeners, while selectedItems
 * mirrors the entries whose checked flag is set. Most resource lookups go through context3, which
 * only getPageView assigns, so getPageView must run before the other methods.
 */
package com.lenovo.apkmgr.adapter;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.format.Formatter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.DialogFactory;
import com.galdevio.ui.TextSwitcherEx;
import com.lenovo.apkmgr.ApkInfo;
import com.lenovo.apkmgr.ApkInfoManager;
import com.lenovo.cleanmanager.DeviceUtils;
import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.media.MediaPage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class UninstallPage extends MediaPage implements ViewSwitcher.ViewFactory {

	/**
	 * Bytes freed by the latest deleteSelectedApps run; reset to zero at its start and then passed
	 * to saveDeletedSize.
	 */
	private long deletedSize = 0;

	protected UninstallPage(Context context) {
		super(context);
	}

	/**
	 * Entries shown in the list. The same instance is handed to InstalledAppAdapter, which sorts
	 * it in place, so a list position indexes straight into it.
	 */
	private final List<ApkInfo> appList = new ArrayList<ApkInfo>();
	private Button deleteButton = null;
	private View rootView = null;

	/**
	 * Last text given to updateTopInfoRight, kept so an unchanged size is not set again.
	 */
	private String lastTopInfo = null;
	private TextView bottomLeftView = null;
	private TextSwitcherEx bottomRightView = null;
	private LinearLayout progressBar;

	/**
	 * Checked entries of appList. The item click listener, selectAll and deleteSelectedApps each
	 * keep it in step with the items' checked flags.
	 */
	private final List<ApkInfo> selectedItems = new ArrayList<ApkInfo>();

	private InstalledAppAdapter adapter;
	private ListView listView;
	private CheckBox selectAllBox;
	
	/**
	 * Created together with the page, so there is a single task for the page's single inflate in
	 * getPageView.
	 */
	private LoadAppsTask loadTask = new LoadAppsTask();

	
    /**
     * Assigned on every getPageView call. The ResourceHelper lookups in this class's own methods
     * read it.
     */
    private Context context3;

	/**
	 * Orders entries by ascending file size, so 2 MB comes before 5 MB. Comparing instead of
	 * subtracting avoids squeezing a long difference into the int result.
	 */
	public class SizeComparator implements Comparator {

		@Override
		public int compare(Object arg0, Object arg1) {
			ApkInfo info1 = (ApkInfo) arg0;
			ApkInfo info2 = (ApkInfo) arg1;
			return info1.getFileSize() > info2.getFileSize() ? 1 : (info1
					.getFileSize() < info2.getFileSize() ? -1 : 0);
		}
	}

	/**
	 * Loads the archive list off the UI thread, then binds it. AsyncTask runs once per instance,
	 * so getPageView executes it only while rootView is still unset.
	 */
	private class LoadAppsTask extends AsyncTask {

		/**
		 * Fills appList from the manager's archives. A match means both version names are equal
		 * (or either is null) and the version codes are equal; a match is kept only if the
		 * installed app is disabled, and a mismatch is always kept. For example, archive 1.2/12
		 * against installed 1.2/12 is listed only when that app is disabled, but against installed
		 * 1.3/13 it is listed.
		 */
		protected InstalledAppAdapter buildAdapter(Void... args) {

			List<ApkInfo> list = ApkInfoManager.getInstance().getApks();

			for (ApkInfo apk : list) {
				try {
					PackageInfo packageInfo = getContext()
							.getPackageManager().getPackageInfo(
									apk.getPackageName(),
									0);
					// Same version as the installed app: only list it when the app is disabled
					if ((apk.getVersionName() == null
							|| packageInfo.versionName == null
							|| apk.getVersionName().equals(
									packageInfo.versionName))
							&& apk.getVersionCode() == packageInfo.versionCode) {
						if (!packageInfo.applicationInfo.enabled) {
							appList.add(apk);
						}
					} else {
						appList.add(apk);
					}
				} catch (PackageManager.NameNotFoundException e) {

					e.printStackTrace();
					// A package that is not installed ends up here and is always listed.
					appList.add(apk);
				}

			}
			// This ascending sort is followed by the adapter constructor's descending sort, so
			// rows end up largest first.
			SizeComparator comparator = new SizeComparator();
			if (appList.size() > 1) {
				Collections.sort(appList, comparator);
			}
			// Statuses must be set before the adapter exists, because getView reads them to choose
			// each row's flag text.
			markUninstallStatus();
			return new InstalledAppAdapter(getContext(), appList);
		}

		protected void applyAdapter(InstalledAppAdapter result) {

			// Runs on the UI thread with the adapter built in the background, and wires every
			// listener that depends on the loaded list.
			progressBar.setVisibility(View.GONE);
			adapter = result;
			listView.setAdapter(adapter);
			// With no entries, the content area is hidden and the noaudio view is shown.
			// deleteSelectedApps makes the same swap when its last entry is deleted.
			if (adapter.getCount() == 0) {
				rootView.findViewById(
						ResourceHelper.getResourceId(context3,
								"id", "content")).setVisibility(
						View.GONE);
				rootView.findViewById(
						ResourceHelper.getResourceId(context3,
								"id", "noaudio"))
						.setVisibility(View.VISIBLE);
			}

			if (adapter.getCount() > 0) {
				// Starts with nothing checked and clears selectedItems through selectAll. On an
				// empty list this call is skipped.
				selectAll(false);
			}
			refreshBottomLeftText();
			refreshDeleteSummary();
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// appList is the adapter's own list, so the clicked position maps to the same
					// entry the row shows.
					ApkInfo item = appList.get(position);

					item.toggleChecked();
					if (item.isChecked()) {
						selectedItems.add(item);
					} else {
						selectedItems.remove(item);
					}
					// The select-all box follows the selection: it is checked only when every
					// entry is selected.
					if (selectedItems.size() == appList.size())
						selectAllBox.setChecked(true);
					else
						selectAllBox.setChecked(false);

					adapter.notifyDataSetChanged();
					refreshDeleteSummary();
				}
			});
			deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With an empty selection only a toast appears, so neither the dialog nor
					// deleteSelectedApps runs.
					if (selectedItems.size() == 0) {
						Toast toast = Toast.makeText(
								getContext(),
								ResourceHelper.getResourceId(
										context3,
										"string",
										"appmgr_no_target_to_delete"),
								Toast.LENGTH_LONG);
						toast.show();
					} else {
						createDeleteDialog().show();
					}
				}
			});
			selectAllBox.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					// The box is toggled here by hand on finger-up. Returning true consumes that
					// event, so the CheckBox's own click handling does not toggle it a second
					// time. Other actions return false and go on to the CheckBox.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						selectAllBox.setChecked(!selectAllBox.isChecked());
						selectAll(selectAllBox.isChecked());
						adapter.notifyDataSetChanged();
						refreshDeleteSummary();
					} else {
						return false;
					}
					return true;
				}
			});
		}

		@Override
		protected Object doInBackground(Object... params) {

			// The cast only works because getPageView passes a Void[]. Passing any other array type
			// here throws ClassCastException.
			return buildAdapter((Void[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {

			// buildAdapter's result arrives here typed as Object, so it is cast back before
			// binding.
			applyAdapter((InstalledAppAdapter) result);
		}
	}

	@Override
	public String getTitle() {
		// Title text comes from a string resource looked up through context3, so it needs
		// getPageView to have run.
		return getContext()
				.getResources()
				.getString(
						ResourceHelper.getResourceId(context3, "string",
								"appmgr_install_state_no_install"));
	}

	@Override
	public View makeView() {
		// Called by the bottom-right switcher once setFactory is given this page. Each view it
		// builds is right-aligned and drawn in the highlight color.
		TextView t = new TextView(getContext());
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getContext().getResources().getColor(ResourceHelper
				.getResourceId(context3, "color", "highlight")));
		return t;
	}

	/**
	 * Handles each selected entry that is checked and whose file still exists. It drops the path
	 * from ApkInfoManager, on API 14 and up removes the matching row from the external media files
	 * table, then deletes the file. Entries whose file is already gone are neither counted nor
	 * removed, so they stay listed and selected.
	 */
	private void deleteSelectedApps() {
		deletedSize = 0;
		Iterator<? extends ApkInfo> iterator = selectedItems.iterator();
		ArrayList<ApkInfo> tmplist = new ArrayList<ApkInfo>();
		while (iterator.hasNext()) {
			ApkInfo item = iterator.next();
			if (item.isChecked()) {
				File file = new File(item.getPath());
				if (file.exists()) {
					tmplist.add(item);
					deletedSize += item.getFileSize();
					ApkInfoManager.getInstance().removeApk(file.getAbsolutePath());
					
					// Build.VERSION.SDK is a string, so it is parsed to an int before being
					// compared with the ICE_CREAM_SANDWICH code.
					if(Integer.valueOf(Build.VERSION.SDK).intValue() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
					{
						Uri mUri = Uri.parse("content://media/external/file");
						getContext().getContentResolver().delete(
								mUri,
								MediaStore.MediaColumns.DATA + "=?",
								new String[] { file.getAbsolutePath() });
					}
					file.delete();
				}
			}
		}
		// Removal runs as a second pass over tmplist, because removing from selectedItems while
		// its iterator is open would throw ConcurrentModificationException.
		iterator = tmplist.iterator();
		while (iterator.hasNext()) {
			ApkInfo tmpItem = iterator.next();
			appList.remove(tmpItem);
			selectedItems.remove(tmpItem);
		}
		// The message gets the number of deleted files and the freed size as formatted text, for
		// example 3 and a size string such as 12 MB.
		String msg = getContext()
				.getResources()
				.getString(
						ResourceHelper
								.getResourceId(context3, "string",
										"appmgr_delete_opti_cache_tip"),
						tmplist.size(),
						Formatter.formatFileSize(getContext(), deletedSize));
		Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_LONG);
		toast.show();
		saveDeletedSize(deletedSize);
		tmplist.clear();
		// appList shrank under the adapter, so the ListView is told before the counters are
		// refreshed.
		adapter.notifyDataSetChanged();
		refreshBottomLeftText();
		refreshDeleteSummary();
		if (appList.size() == 0) {

			rootView.findViewById(
					ResourceHelper.getResourceId(context3, "id", "content"))
					.setVisibility(View.GONE);

			rootView.findViewById(
					ResourceHelper.getResourceId(context3, "id", "noaudio"))
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds the confirmation dialog. One specific SDK channel gets a platform AlertDialog with
	 * positive and negative buttons, and every other channel gets a DialogFactory dialog with left
	 * and middle buttons. Both show the selected count and call deleteSelectedApps only from the
	 * yes button.
	 */
	private Dialog createDeleteDialog() {
		Dialog dialog;
		if (DeviceUtils.getSdkChannel(context3).equals(
				"AQ200009")) {

			AlertDialog.Builder optimizerBuilder = new AlertDialog.Builder(
					context3);
			optimizerBuilder
					.setTitle(
							ResourceHelper.getResourceId(context3,
									"string",
									"appmgr_confirm_delete_title"))
					.setMessage(
							getContext()
									.getResources()
									.getString(
											ResourceHelper
													.getResourceId(
															context3,
															"string",
															"appmgr_popup_delete_confirm_message"),
											selectedItems.size()))
					.setPositiveButton(
							ResourceHelper.getResourceId(context3,
									"string", "dialog_yes"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The dialog is closed before the deletion work and its toast
									// begin.
									dialog.cancel();
									deleteSelectedApps();
								}
							})
					.setNegativeButton(
							ResourceHelper.getResourceId(context3,
									"string", "dialog_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			dialog = optimizerBuilder.create();
		} else {

			DialogFactory.DialogFactoryBuilder optimizerBuilder = new DialogFactory.DialogFactoryBuilder(
					context3);
			optimizerBuilder
					.setTitle(
							ResourceHelper.getResourceId(context3,
									"string",
									"appmgr_confirm_delete_title"))
					.setMessage(
							getContext()
									.getResources()
									.getString(
											ResourceHelper
													.getResourceId(
															context3,
															"string",
															"appmgr_popup_delete_confirm_message"),
											selectedItems.size()))
					.setLeftButton(
							ResourceHelper.getResourceId(context3,
									"string", "dialog_yes"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.cancel();
									deleteSelectedApps();
								}
							})
					.setMiddleButton(
							ResourceHelper.getResourceId(context3,
									"string", "dialog_cancel"),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
			dialog = optimizerBuilder.create();
		}
		return dialog;
	}

	/**
	 * Returns the installed versionCode, or -1 when the package is not installed.
	 * markUninstallStatus treats -1 as a reason to leave the status alone.
	 */
	private int getInstalledVersionCode(String packageName) {
		int version = -1;
		PackageManager manager = getContext()
				.getPackageManager();
		try {
			PackageInfo appInfo = manager.getPackageInfo(
					packageName, 0);
			if (appInfo != null) {
				version = appInfo.versionCode;
			}
		} catch (PackageManager.NameNotFoundException e) {
			// not installed
		}
		return version;
	}

	/**
	 * Sum of the selected file sizes in bytes; an empty selection gives 0.
	 */
	private long getSelectedSize() {
		long selectedSize = 0;

		for (int i = 0; i < selectedItems.size(); i++) {
			selectedSize += selectedItems.get(i).getFileSize();
		}

		return selectedSize;
	}

	/**
	 * Maps status 1, 2 and 3 to the new, old and damaged label ids. Any other value gives -1,
	 * which getView treats as no flag.
	 */
	private int getStatusTextResId(int status) {
		int resid = -1;
		if (status == 1) {
			resid = ResourceHelper.getResourceId(context3,
					"string", "appmgr_apks_manager_uninstall_new_version");
		} else if (status == 2) {
			resid = ResourceHelper.getResourceId(context3,
					"string", "appmgr_apks_manager_uninstall_old_version");
		} else if (status == 3) {
			resid = ResourceHelper.getResourceId(context3,
					"string", "appmgr_apks_manager_uninstall_damaged_version");
		}
		return resid;
	}

	/**
	 * The button text carries the selected count, and the right-hand text shows the selected
	 * total. For example, two 3 MB entries display about 6 MB.
	 */
	private void refreshDeleteSummary() {
		deleteButton.setText(
				getContext().getResources().getString(
						ResourceHelper.getResourceId(
								context3, "string", "appmgr_clear"),
						selectedItems.size()));
		updateTopInfoRight(Formatter.formatFileSize(getContext(), getSelectedSize()));
	}

	/**
	 * The text is set plainly and then again through setStyledText, whose SpannableStringBuilder
	 * copy replaces the first value.
	 */
	private void refreshBottomLeftText() {
		CharSequence bottom_bar_left_text = getContext()
				.getResources()
				.getString(
						ResourceHelper
								.getResourceId(context3, "string",
										"appmgr_install_title_no_install"),
						appList.size());
		bottomLeftView.setText(bottom_bar_left_text);
		setStyledText(bottom_bar_left_text, bottomLeftView);
	}

	/**
	 * A null package name marks status 3. Otherwise an installed code lower than the archive's
	 * marks 1 (installed 20, archive 25), and a higher one marks 2. Equal codes or a missing
	 * package leave the status unchanged.
	 */
	private void markUninstallStatus() {
		if (appList == null || appList.isEmpty())
			return;

		Iterator<ApkInfo> unInstalledIter = appList.iterator();
		while (unInstalledIter.hasNext()) {
			ApkInfo unInstalled = unInstalledIter.next();
			if (unInstalled.getPackageName() == null) {
				unInstalled.setStatus(3); // damaged
				continue;
			}

			int installVersion = getInstalledVersionCode(unInstalled
					.getPackageName());
			if (installVersion != -1) {
				if (installVersion < unInstalled.getVersionCode()) {
					unInstalled.setStatus(1); // new version
				} else if (installVersion > unInstalled.getVersionCode()) {
					unInstalled.setStatus(2); // old version
				}
			}
		}
	}

	private void setStyledText(CharSequence text, TextView textview) {
		SpannableStringBuilder style = new SpannableStringBuilder(text);
		textview.setText(style);
	}

	private void updateTopInfoRight(String text) {
		// Only changed text is handed to the switcher, so its slide animations run only when the
		// value actually changes.
		if (lastTopInfo == null || !lastTopInfo.equals(text)) {
			bottomRightView.setText(text);
		}
		lastTopInfo = text;
		Log.d("apkmgr", "in updateTopInfoRight text = " + text);
	}

	@Override
	public View getPageView(int position, ViewGroup parent) {
		// context3 is refreshed before the cached-view check on every call. Inflating, view
		// lookups and starting the load task happen only on the first call.
		context3 = getContext();
		if (rootView != null) {
			return rootView;

		}
		rootView = LayoutInflater.from(getContext()).inflate(
				ResourceHelper.getResourceId(context3, "layout",
						"apkmgr_page_app_uninstall_fragment"), null);
		progressBar = (LinearLayout) rootView.findViewById(ResourceHelper
				.getResourceId(context3, "id", "progress_bar"));
		progressBar.setVisibility(View.VISIBLE);
		bottomLeftView = (TextView) rootView.findViewById(ResourceHelper
				.getResourceId(context3, "id", "bottom_bar_text_left"));
		bottomRightView = (TextSwitcherEx) rootView
				.findViewById(ResourceHelper.getResourceId(context3,
						"id", "bottom_bar_text_right"));
		bottomRightView.setFactory(this);
		Animation in = AnimationUtils.loadAnimation(getContext(),
				ResourceHelper.getResourceId(context3, "anim",
						"slide_in_up"));
		Animation out = AnimationUtils.loadAnimation(getContext(),
				ResourceHelper.getResourceId(context3, "anim",
						"slide_out_down"));
		bottomRightView.setInAnimation(in);
		bottomRightView.setOutAnimation(out);
		deleteButton = (Button) rootView.findViewById(ResourceHelper
				.getResourceId(context3, "id", "btn_delete"));
		selectAllBox = (CheckBox) rootView
				.findViewById(ResourceHelper.getResourceId(context3,
						"id", "checkbox_select_all"));
		listView = (ListView) rootView.findViewById(ResourceHelper
				.getResourceId(context3, "id", "list"));
		// The task's UI step uses progressBar, listView, deleteButton, selectAllBox and both
		// bottom views, so all of them must be looked up before this call.
		loadTask.execute(new Void[0]);

		return rootView;
	}

	/**
	 * Binds ApkInfo entries to rows. It keeps the list reference it is given, so removals from
	 * appList show up after notifyDataSetChanged.
	 */
	public class InstalledAppAdapter extends BaseAdapter {
		protected Context context;
		protected LayoutInflater inflater;
		protected List<? extends ApkInfo> items;

		public InstalledAppAdapter(Context context,
				List<? extends ApkInfo> itemlist) {
			super();
			this.context = context;
			this.items = itemlist;
			this.inflater = LayoutInflater.from(context);

			// Sorts the caller's list in place with the largest file first, for example 5 MB
			// before 2 MB, reversing the earlier SizeComparator order.
			Collections.sort(items, new Comparator() {

				@Override
				public int compare(Object o, Object o1) {

					return compareByFileSize((ApkInfo) o, (ApkInfo) o1);
				}

				public int compareByFileSize(ApkInfo lhs, ApkInfo rhs) {

					return lhs.getFileSize() > rhs.getFileSize() ? -1
							: lhs.getFileSize() < rhs.getFileSize() ? 1 : 0;
				}

			});
		}

		public int getCount() {

			return items.size();
		}

		public Object getItem(int location) {

			return items.get(location);
		}

		public long getItemId(int location) {

			// The row position doubles as the item id.
			return location;
		}

		/**
		 * Holds a row's child views so that recycled rows skip repeated findViewById lookups.
		 */
		public class ViewHolder {
			ImageView iconView;
			ImageView newBadgeView;
			TextView nameView;
			TextView pathView;
			TextView sizeView;
			TextView flagView;
			CheckBox checkBox;
		}

		public View getView(int location, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// New rows are inflated and get their holder stored as the tag, while recycled rows
			// read the holder back from the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(
						ResourceHelper
								.getResourceId(context, "layout",
										"apkmgr_list_item_app_installed"),
						parent, false);
				holder.iconView = (ImageView) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "app_icon"));
				holder.nameView = (TextView) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "app_name"));
				holder.newBadgeView = (ImageView) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "new_small"));
				holder.pathView = (TextView) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "app_path"));
				holder.sizeView = (TextView) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "app_size"));
				holder.flagView = (TextView) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "app_flag"));
				holder.checkBox = (CheckBox) convertView
						.findViewById(ResourceHelper.getResourceId(context,
								"id", "checkbox_app_selected"));
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A position past the end returns the row without rebinding it.
			if (location < items.size()) {
				ApkInfo uninstallItem = items.get(location);
				holder.nameView
						.setText(uninstallItem.getLabel(getContext()));
				holder.iconView.setImageDrawable(uninstallItem
						.getIcon());
				holder.sizeView.setText(uninstallItem
						.getFormattedSize(getContext()));

				final String version = uninstallItem.getVersionName();
				// A version starting with V or v is shown as it is, for example v2.1. Any other
				// version, such as 2.1, is formatted through appmgr_app_version, and a null
				// version uses the appmgr_app_version_null text.
				if (version != null) {
					if (version.startsWith("V") || version.startsWith("v")) {
						holder.pathView.setText(version);
					} else {
						holder.pathView.setText(getContext().getString(
								ResourceHelper.getResourceId(context,
										"string",
										"appmgr_app_version"), version));
					}
				} else {
					holder.pathView
							.setText(getContext().getString(
									ResourceHelper
											.getResourceId(context,
													"string",
													"appmgr_app_version_null")));
				}

				int resid = getStatusTextResId(uninstallItem.getStatus());
				// Rows are recycled, so both branches set visibility and text, leaving no flag
				// from an earlier entry behind.
				if (resid == -1) {
					holder.flagView.setVisibility(View.GONE);
					holder.flagView.setText("");
				} else {
					holder.flagView.setVisibility(View.VISIBLE);
					// Damaged entries are drawn in red, while new and old entries use the
					// listitem_comment color.
					if (resid == ResourceHelper
							.getResourceId(context, "string",
									"appmgr_apks_manager_uninstall_damaged_version")) {
						holder.flagView.setTextColor(getContext()
								.getResources().getColor(
										ResourceHelper.getResourceId(context,
												"color", "red")));
					} else {
						holder.flagView.setTextColor(getContext()
								.getResources().getColor(
										ResourceHelper.getResourceId(context,
												"color", "listitem_comment")));
					}
					holder.flagView.setText(resid);
				}

				holder.checkBox.setTag(uninstallItem);
				// The checkbox only mirrors the model flag. This class sets no listener on it, and
				// selection changes come through the list's item click listener.
				holder.checkBox.setChecked(uninstallItem.isChecked());
			}
			return convertView;
		}

	}

	/**
	 * Sets every entry's flag and syncs selectedItems. True adds each entry not already present,
	 * and false clears the list. On an empty appList the loop never runs, so selectedItems is left
	 * as it was.
	 */
	private void selectAll(boolean isChecked) {

		for (int i = 0; i < appList.size(); i++) {
			appList.get(i).setChecked(isChecked);

			if (isChecked) {
				if (!selectedItems.contains(appList.get(i))) {
					selectedItems.add(appList.get(i));
				}
			} else {
				selectedItems.clear();
			}
		}
	}

	/**
	 * Adds the freed bytes to a running total under apk_size in a private preferences file, where
	 * mode 0 means MODE_PRIVATE. For example, 10 MB already stored plus 4 MB freed gives 14 MB.
	 */
	private void saveDeletedSize(Long allSize) {
		SharedPreferences sharedPreferences = getContext()
				.getSharedPreferences("Delete_Apk_Size", 0);
		Long apksize = sharedPreferences.getLong("apk_size", 0);
		SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
		prefsPrivateEditor.putLong("apk_size", allSize + apksize).commit();
	}
}
