/*
 * Shows a three-page screen of junk found by an earlier scan (app caches, leftover items and five
 * groups of system files) and lets the user select and clean each kind. onCreate pulls the lists
 * from the RubbishInfoManager singleton. initViews then inflates one page per list, wraps each
 * list in an adapter subclass and hands the pages to a ViewPager linked to a tab strip. Each
 * adapter subclass calls back into the activity through onSelectionChanged and onCleanFinished,
 * which redraw that page's bottom bar: a left TextView with a highlighted count and a right
 * TextSwitcher whose TextViews come from makeView. After a clean, the freed size is added to a
 * running total kept in shared preferences.
 */
package com.lenovo.cleanmanager.allRubbish;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.galdevio.ui.CustomTabPage;
import com.lenovo.cleanmanager.AppCacheItem;
import com.lenovo.cleanmanager.CleanItem2;
import com.lenovo.cleanmanager.DeviceUtils;
import com.lenovo.cleanmanager.ResourceHelper;
import com.lenovo.cleanmanager.junk.JunkFileGroup;
import com.lenovo.cleanmanager.junk.RubbishCategory;
import com.lenovo.cleanmanager.junk.RubbishInfoManager;
import galdevio.span.ColoredText;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as its own ViewFactory, so the three bottom-bar TextSwitchers can ask it for their child
 * TextViews.
 */
public class AllRubbish extends Activity implements ViewSwitcher.ViewFactory {

	private ImageView mtitle_bar_back = null;

	/**
	 * Selects between the root and non-root variants of the cache page. Because it returns false,
	 * initViews inflates sysclear_cache, skips the cache select-all box and setupCacheList, and
	 * the clean button calls cleanAll rather than clearSelected.
	 */
	public boolean useRootLayout() {
		return false;
	}
	private LayoutInflater inflater;

	/**
	 * Order matters here: appContext must be set before the first ResourceHelper lookup, the
	 * no-title feature must be requested before setContentView, and the three lists must be filled
	 * before initViews builds adapters over them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		appContext = getBaseContext();
		// Only pads follow the sensor; other devices keep whatever orientation the activity
		// already has.
		if (DeviceUtils.getDeviceType(appContext) == DeviceUtils.DeviceType.DEVICE_PAD) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getResourceId(appContext, "layout",
				"rubbish_main"));
		ImageView title_set;

		title_set = (ImageView) findViewById(ResourceHelper.getResourceId(
				appContext, "id", "title_bar_set_btn"));
		mtitle_bar_back = (ImageView) findViewById(ResourceHelper
				.getResourceId(appContext, "id", "title_bar_back"));
		mtitle_bar_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				AllRubbish.this.finish();
			}
		});
		// The settings button in the shared title bar is hidden with INVISIBLE rather than GONE,
		// so it still takes up its space in the bar.
		title_set.setVisibility(View.INVISIBLE);
		
		// These replace the empty lists from the field initializers with the scan results held by
		// the singleton; the adapters built in initViews wrap these lists.
		cacheItems = RubbishInfoManager.getInstance().getApkInfos();
		remanentItems = RubbishInfoManager.getInstance().getSelectedItems();
		// The five groups are added in a fixed order (temp, thumbnail, log, lost, empty dir), and
		// SystemItemAdapter.onCleanFinished walks group indices 0 to 4 on the basis of this count.
		systemItems = new ArrayList<JunkFileGroup>();
		systemItems.add(new JunkFileGroup(RubbishCategory.CategoryType.TEMP_FILE, RubbishInfoManager
				.getInstance().getTempFiles()));
		
		systemItems.add(new JunkFileGroup(RubbishCategory.CategoryType.THUMB_FILE, RubbishInfoManager
				.getInstance().getThumbFiles()));
		
		systemItems.add(new JunkFileGroup(RubbishCategory.CategoryType.LOG_FILE, RubbishInfoManager
				.getInstance().getLogFiles()));
		
		systemItems.add(new JunkFileGroup(RubbishCategory.CategoryType.LOST_FILE, RubbishInfoManager
				.getInstance().getLostFiles()));
		
		systemItems.add(new JunkFileGroup(RubbishCategory.CategoryType.EMPTY_DIR, RubbishInfoManager
				.getInstance().getEmptyDirs()));
		
		Log.d("cleaner", "nnnnnn = " + cacheItems.size() + " empty num = " + RubbishInfoManager
				.getInstance().getEmptyDirs().size());
		// initViews reads inflater and baseContext, so both are set just before it runs.
		inflater = getLayoutInflater();
		baseContext = getBaseContext();
		initViews();
	}

	/**
	 * Redraws the cache bar, whose wording cacheTopText and cacheBottomText choose from optimized.
	 * If there is no adapter or it holds no items, the list area is swapped for the nocache view.
	 */
	private void refreshCacheView() {
		cacheBottomLeft.setText(cacheTopText());
		cacheBottomSwitcher.setText(cacheBottomText());
		if ((cacheAdapter != null) && (cacheAdapter.getCount() != 0)) {
			showCacheContent();
		} else {
			cachePage
					.findViewById(
							ResourceHelper.getResourceId(appContext, "id",
									"content")).setVisibility(View.GONE);
			cachePage
					.findViewById(
							ResourceHelper.getResourceId(appContext, "id",
									"nocache")).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Rewrites the system page bar: the left side shows the file count from systemAdapter with
	 * part of the text highlighted, and the right side shows the checked size text.
	 */
	private void refreshSystemView() {

		String tmp = getResources()

		.getString(
				ResourceHelper.getResourceId(appContext, "string",
						"sysclear_cate_scan_result"),
				systemAdapter.getFileCount());
		ColoredText colorText = new ColoredText(tmp);
		// The span is given start 5 and end tmp.length() - 1, so for a 20-character result the
		// bounds are 5 and 19 and the first five characters keep the normal color.
		colorText
				.setColorSpan(
						getResources()
								.getColor(
										ResourceHelper.getResourceId(
												appContext, "color",
												"highlight")), 5,
						tmp.length() - 1);
		final CharSequence text = colorText.getText();
		systemBottomLeft.setText(text);

		systemBottomSwitcher.setText(systemAdapter.getCheckedSizeText());
	}

	private CheckBox cacheSelectAll;

	/**
	 * Fires on any state change of the cache select-all box, including changes made in code, and
	 * redraws the rows and bar so they match the item states.
	 */
	private CompoundButton.OnCheckedChangeListener cacheCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			cacheAdapter.notifyDataSetChanged();
			refreshCacheView();

		}
	};
	/**
	 * Reads the box state once, then writes the inverse of that state to the box and to every
	 * cache item, so all items end up agreeing with the box.
	 */
	private View.OnClickListener cacheClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int cnt = cacheAdapter.getCount();
			boolean isChecked = cacheSelectAll.isChecked();

			cacheSelectAll.setChecked(!isChecked);
			for (int i = 0; i < cnt; ++i) {
				cacheAdapter.getCacheItem(i).setChecked(!isChecked);
			}
			cacheAdapter.notifyDataSetChanged();
			refreshCacheView();
		}
	};

	/**
	 * Reached only through the root-layout path. It looks up the clean button, labels it with the
	 * selected count and syncs the select-all box with the selection.
	 */
	private void setupCacheSelectAll() {
		int selected = cacheAdapter.countSelected(true);
		cacheCleanButton = (Button) cachePage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "clean_btn_all"));

		cacheCleanButton.setText(getResources().getString(
				ResourceHelper.getResourceId(appContext, "string",
						"sysclear_clear_one_key_process"), selected));

		// An empty list counts as not all checked: 0 of 0 clears the box, 3 of 3 checks it and 2
		// of 3 clears it.
		boolean allChecked = (selected == cacheAdapter.getCount())
				&& (selected != 0);
		cacheSelectAll.setChecked(allChecked);
		// On the first call the listeners are attached after setChecked, so that initial sync does
		// not fire cacheCheckListener.
		cacheSelectAll.setOnCheckedChangeListener(cacheCheckListener);
		cacheSelectAll.setOnClickListener(cacheClickListener);
	}

	private void showCacheContent() {
		if (useRootLayout()) {
			setupCacheSelectAll();
		}
		if ((cacheAdapter != null) && (cacheCleanButton == null)) {
		}
	}

	/**
	 * Redraws the leftover page. With items present, it fills the bar, relabels the clean button
	 * with the selected count and re-syncs the select-all box; with none, it hides the content
	 * view and shows the noremanent view.
	 */
	private void refreshRemanentView() {
		if ((remanentAdapter != null) && (remanentAdapter.getCount() != 0)) {
			String tmp = getResources().getString(
					ResourceHelper.getResourceId(appContext, "string",
							"sysclear_trash_total_file_num"),
					remanentAdapter.getCount());
			ColoredText colorText = new ColoredText(tmp);
			colorText
					.setColorSpan(
							getResources()
									.getColor(
											ResourceHelper.getResourceId(
													appContext, "color",
													"highlight")), 5,
							tmp.length() - 1);
			final CharSequence text = colorText.getText();
			remanentBottomLeft.setText(text);

			remanentBottomSwitcher.setText(remanentAdapter
					.getSelectedSizeText());

			int selected = remanentAdapter.getSelectedCount();
			Button mClearBtn = (Button) remanentPage
					.findViewById(ResourceHelper.getResourceId(appContext,
							"id", "clean_btn_all"));
			mClearBtn
					.setText(getResources().getString(
							ResourceHelper.getResourceId(appContext, "string",
									"sysclear_clear_one_key_process"),
							selected));

			// Same rule as the cache page: 4 of 4 checks the box, while 0 of 0 and 3 of 4 clear
			// it.
			boolean checkAll = (selected == remanentAdapter.getCount())
					&& (selected != 0);
			// setChecked fires remanentCheckListener only when the state actually changes, and
			// that listener calls back into this method. The nested call computes the same
			// checkAll, so it changes nothing and the recursion stops after one level.
			remanentSelectAll.setChecked(checkAll);
			// Listeners are reattached on every refresh; attaching the same objects again replaces
			// them with themselves.
			remanentSelectAll.setOnCheckedChangeListener(remanentCheckListener);
			remanentSelectAll.setOnClickListener(remanentClickListener);
		} else {
			remanentPage
					.findViewById(
							ResourceHelper.getResourceId(appContext, "id",
									"content")).setVisibility(View.GONE);
			remanentPage
					.findViewById(
							ResourceHelper.getResourceId(appContext, "id",
									"noremanent")).setVisibility(View.VISIBLE);
		}

	}

	private CheckBox remanentSelectAll;

	/**
	 * Reacts to any state change of the leftover select-all box by rebinding the list rows and
	 * redrawing the bar.
	 */
	private CompoundButton.OnCheckedChangeListener remanentCheckListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			remanentAdapter.notifyDataSetChanged();
			refreshRemanentView();

		}
	};

	/**
	 * Same inverse-of-current-state toggle as the cache box, applied to the leftover items through
	 * getRubbishItem.
	 */
	private View.OnClickListener remanentClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int cnt = remanentAdapter.getCount();
			boolean isChecked = remanentSelectAll.isChecked();

			remanentSelectAll.setChecked(!isChecked);
			for (int i = 0; i < cnt; ++i) {
				remanentAdapter.getRubbishItem(i).setChecked(!isChecked);
			}
			remanentAdapter.notifyDataSetChanged();
			refreshRemanentView();
		}
	};

	/**
	 * Right halves of the three bottom bars; each animates its text changes with the slide
	 * animations set in its init method.
	 */
	private TextSwitcher cacheBottomSwitcher;
	private TextSwitcher systemBottomSwitcher;
	private TextSwitcher remanentBottomSwitcher;
	private LinearLayout progressBar;
	private Context baseContext;
	private List<AppCacheItem> cacheItems = new ArrayList<AppCacheItem>();
	private CacheItemAdapter cacheAdapter;
	private Button cacheCleanButton;
	private View cachePage;
	/**
	 * False until the first cache clean finishes; from then on the cache bar shows the cleared
	 * count and size.
	 */
	private boolean optimized;
	private LinkedList<CleanItem2> remanentItems = new LinkedList<CleanItem2>();
	private RemanentItemAdapter remanentAdapter;
	private ListView cacheList;
	private ListView systemList;
	private SystemItemAdapter systemAdapter;
	private Button systemCleanButton;
	private View remanentPage;
	private View systemPage;
	/**
	 * Pages in tab order (cache, leftover, system), matching the title array given to tabGroup.
	 */
	private List<View> pageViews;
	private ListView remanentList;
	private List<JunkFileGroup> systemItems=null;
	private Context appContext;
	private Button remanentCleanButton;
	/**
	 * Tab strip above the pager; onConfigurationChanged rebuilds it at the new screen width.
	 */
	private CustomTabPage tabGroup;

	/**
	 * Binds the cache list and routes its events back into the activity's cache page refresh.
	 */
	public class CacheItemAdapter extends CacheAdapter {

		public CacheItemAdapter(Context context, List<AppCacheItem> list) {
			super(context, list);
		}

		@Override
		public void onCleanFinished() {
			// Set to true before the refresh so the bar shows the cleared count and size rather
			// than the scan wording and formatCacheSize.
			optimized = true;
			showCleanToast();
			cacheAdapter.notifyDataSetChanged();
			refreshCacheView();
		}



		/**
		 * Redraws the cache bar and the content/nocache state after a selection change.
		 */
		@Override
		public void onSelectionChanged() {
			refreshCacheView();

		}

	}

	/**
	 * Adapter for the leftover items list; its callbacks keep the leftover page bar and select-all
	 * box in step with the adapter.
	 */
	public class RemanentItemAdapter extends RubbishListAdapter {

		public RemanentItemAdapter(Context context, LinkedList<CleanItem2> list) {
			super(context, list);
		}

		/**
		 * Refreshes first so the page reflects the cleaned list. It then shows a toast built from
		 * the file count and size text and adds getCleanedSize to the saved total.
		 */
		@Override
		public void onCleanFinished() {
			refreshRemanentView();
			String tmp = getResources()

			.getString(
					ResourceHelper.getResourceId(appContext, "string",
							"sysclear_opti_cache_tip"),
					remanentAdapter.getFileCount());
			tmp += remanentAdapter.getSizeText();
			saveRubbishSize(remanentAdapter.getCleanedSize());
			Toast toast = Toast.makeText(getContext(), tmp, Toast.LENGTH_SHORT);
			toast.show();

		}

		@Override
		public void onSelectionChanged() {
			refreshRemanentView();

		}

	}

	/**
	 * Adapter for the five system junk groups; the system clean button starts work on them through
	 * startScan.
	 */
	public class SystemItemAdapter extends SystemRubbishAdapter {
		
		public SystemItemAdapter(Context context, List<JunkFileGroup> result) {
			super(context, result);
		}

		@Override
		public void onCleanFinished() {
			// Indices 0 to 4 are the five groups added in onCreate. Only checked groups have their
			// file lists emptied; unchecked groups keep their files for the redraw below.
			for(int i=0;i<5;i++){
				if(getGroup(i).isChecked()){
					getGroup(i).getFiles().clear();
				}
			}
			// Hides the progress bar shown by the system clean button, then redraws the rows and
			// bar from the emptied groups.
			progressBar.setVisibility(View.GONE);
			notifyDataSetChanged();
			refreshSystemView();
			
			String tmp = getResources()

			.getString(
					ResourceHelper.getResourceId(appContext, "string",
							"sysclear_opti_cache_tip"),
					systemAdapter.getCleanFileCount());

			tmp += systemAdapter.getSizeText();
			// Adds the adapter's total size to the running total in shared preferences.
			saveRubbishSize(systemAdapter.getTotalSize());

			Toast toast = Toast.makeText(getBaseContext(), tmp,
					Toast.LENGTH_SHORT);
			toast.show();

		}
		@Override
		public void onSelectionChanged() {
			refreshSystemView();
		}

	}

	/**
	 * Before any clean, this shows the adapter's formatted cache size; after onCleanFinished sets
	 * optimized, it shows the cleared size.
	 */
	private CharSequence cacheBottomText() {
		CharSequence text;
		if (optimized) {
			text = cacheAdapter.getClearedSizeText();
		} else
			text = cacheAdapter.formatCacheSize(useRootLayout());
		return text;
	}

	/**
	 * Builds the cache bar's left text. After a clean, it formats the cleared count with a
	 * highlight span from index 2 to tmp.length() - 1. Otherwise it formats the item count and
	 * passes the highlight color to the ColoredText constructor.
	 */
	private CharSequence cacheTopText() {
		CharSequence text;
		if (optimized) {
			String tmp = getResources().getString(
					ResourceHelper.getResourceId(appContext, "string",
							"sysclear_opti_cache_tip"),
					cacheAdapter.getClearedCount());
			ColoredText colorText = new ColoredText(tmp);
			colorText
					.setColorSpan(
							getResources()
									.getColor(
											ResourceHelper.getResourceId(
													appContext, "color",
													"highlight")), 2,
							tmp.length() - 1);
			text = colorText.getText();
		} else {
			String tmp = getResources()
					.getString(
							ResourceHelper.getResourceId(appContext, "string",
									"sysclear_cache_tips"),
							cacheAdapter.getCount());
			ColoredText colorText = new ColoredText(tmp, getResources()
					.getColor(
							ResourceHelper.getResourceId(appContext, "color",
									"highlight")));
			text = colorText.getText();
		}
		return text;
	}

	/**
	 * Root layout only: a row tap toggles that cache item and redraws the page, and the clean
	 * button is labelled with the selected count.
	 */
	private void setupCacheList() {
		cacheList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						cacheAdapter.getCacheItem(position).toggleChecked();
						cacheAdapter.notifyDataSetChanged();
						refreshCacheView();
					}

				});
		cacheCleanButton
				.setText(getResources().getString(
						ResourceHelper.getResourceId(appContext, "string",
								"sysclear_clear_one_key_process"),
						cacheAdapter.countSelected(true)));
	}

	private TextView cacheBottomLeft;
	private TextView systemBottomLeft;
	private TextView remanentBottomLeft;

	/**
	 * Looks up the cache bar views and prepares the switcher. Once setFactory has given the
	 * switcher its children, a later call skips the block.
	 */
	private void initCacheBottomBar() {
		if ((cacheBottomSwitcher == null)
				|| (cacheBottomSwitcher.getChildCount() == 0)) {
			cacheBottomLeft = (TextView) cachePage.findViewById(ResourceHelper
					.getResourceId(appContext, "id", "bottom_bar_text_left"));
			cacheBottomSwitcher = (TextSwitcher) cachePage
					.findViewById(ResourceHelper.getResourceId(appContext,
							"id", "bottom_bar_text_right"));
			Log.d("cleaner", "mbottom_bar_right = " + cacheBottomSwitcher);
			// Set the ViewFactory of the TextSwitcher that will create TextView
			// objects when asked
			cacheBottomSwitcher.setFactory(this);

			// Declare the in and out animations and initialize them
			Animation in = AnimationUtils.loadAnimation(getBaseContext(),
					ResourceHelper.getResourceId(appContext, "anim",
							"slide_in_up"));
			Animation out = AnimationUtils.loadAnimation(getBaseContext(),
					ResourceHelper.getResourceId(appContext, "anim",
							"slide_out_down"));

			// set the animation type of the TextSwitcher
			cacheBottomSwitcher.setInAnimation(in);
			cacheBottomSwitcher.setOutAnimation(out);
		}
	}

	/**
	 * Same one-time setup as initCacheBottomBar, for the system page's bar.
	 */
	private void initSystemBottomBar() {
		if ((systemBottomSwitcher == null)
				|| (systemBottomSwitcher.getChildCount() == 0)) {
			systemBottomLeft = (TextView) systemPage.findViewById(ResourceHelper
					.getResourceId(appContext, "id", "bottom_bar_text_left"));
			systemBottomSwitcher = (TextSwitcher) systemPage
					.findViewById(ResourceHelper.getResourceId(appContext,
							"id", "bottom_bar_text_right"));

			// Set the ViewFactory of the TextSwitcher that will create TextView
			// objects when asked
			systemBottomSwitcher.setFactory(this);

			// Declare the in and out animations and initialize them
			Animation in = AnimationUtils.loadAnimation(getBaseContext(),
					ResourceHelper.getResourceId(appContext, "anim",
							"slide_in_up"));
			Animation out = AnimationUtils.loadAnimation(getBaseContext(),
					ResourceHelper.getResourceId(appContext, "anim",
							"slide_out_down"));

			// set the animation type of the TextSwitcher
			systemBottomSwitcher.setInAnimation(in);
			systemBottomSwitcher.setOutAnimation(out);
		}
	}

	/**
	 * Same one-time setup, for the leftover page's bar.
	 */
	private void initRemanentBottomBar() {
		if ((remanentBottomSwitcher == null)
				|| (remanentBottomSwitcher.getChildCount() == 0)) {
			remanentBottomLeft = (TextView) remanentPage
					.findViewById(ResourceHelper.getResourceId(appContext,
							"id", "bottom_bar_text_left"));
			remanentBottomSwitcher = (TextSwitcher) remanentPage
					.findViewById(ResourceHelper.getResourceId(appContext,
							"id", "bottom_bar_text_right"));
			Log.d("cleaner", "mbottom_bar_right = " + cacheBottomSwitcher);
			// Set the ViewFactory of the TextSwitcher that will create TextView
			// objects when asked
			remanentBottomSwitcher.setFactory(this);

			// Declare the in and out animations and initialize them
			Animation in = AnimationUtils.loadAnimation(getBaseContext(),
					ResourceHelper.getResourceId(appContext, "anim",
							"slide_in_up"));
			Animation out = AnimationUtils.loadAnimation(getBaseContext(),
					ResourceHelper.getResourceId(appContext, "anim",
							"slide_out_down"));

			// set the animation type of the TextSwitcher
			remanentBottomSwitcher.setInAnimation(in);
			remanentBottomSwitcher.setOutAnimation(out);
		}

	}

	/**
	 * Toast for a finished cache clean: the cleared-count message followed by the cleared size
	 * text. It also adds getTotalSize to the saved total.
	 */
	private void showCleanToast() {
		String tmp = getResources().getString(
				ResourceHelper.getResourceId(appContext, "string",
						"sysclear_opti_cache_tip"),
				cacheAdapter.getClearedCount());

		tmp += cacheAdapter.getClearedSizeText();

		Log.d("cleaner", "cache size = " + tmp + " realsize "
				+ cacheAdapter.getTotalSize());
		saveRubbishSize(cacheAdapter.getTotalSize());
		Toast toast = Toast.makeText(getBaseContext(), tmp, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Keeps a running total in the private Delete_Rubbish_Size preferences, and a missing key
	 * counts as 0. For example, with 1000 stored and 500 passed in, rubbish_size becomes 1500.
	 */
	private void saveRubbishSize(Long allSize) {
		SharedPreferences sharedPreferences = getSharedPreferences(
				"Delete_Rubbish_Size", Context.MODE_PRIVATE);
		Long rubbishsize = sharedPreferences.getLong("rubbish_size", 0);
		SharedPreferences.Editor prefsPrivateEditor = sharedPreferences.edit();
		// allSize is unboxed for the addition, so it must not be null; commit writes synchronously
		// on the calling thread.
		prefsPrivateEditor.putLong("rubbish_size", allSize + rubbishsize)
				.commit();
	}

	/**
	 * Reads the new screen width and rebuilds the tabs at that width before passing the change on
	 * to the superclass.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics dm = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.i("cleaner", "onConfigurationChanged:" + dm.widthPixels);
		tabGroup.viewWidth = dm.widthPixels;
		tabGroup.removeAllViews();
		tabGroup.initTabs();
		super.onConfigurationChanged(newConfig);

	}
	/**
	 * If the cache adapter holds an app name, that package's cache is scanned again when the user
	 * returns. cacheAdapter is set by then, because onCreate, which runs initViews, runs before
	 * onResume.
	 */
	@Override
	protected void onResume() {
		Log.d("cleaner", "clear cache resume");
		if(cacheAdapter.getAppName() != null){		
			cacheAdapter.scanPackageCache(cacheAdapter.getAppName());
		}
		
		super.onResume();
	}

	private ViewPager viewPager;

	/**
	 * Serves the three pre-inflated pages; the same View objects are added and removed on each
	 * pass, so their checkbox and row states stay with them.
	 */
	class RubbishPagerAdapter extends PagerAdapter {
		@Override
		public void destroyItem(View collection, int position, Object object) {
			if (collection instanceof ViewPager) {
				((ViewPager) collection).removeView(pageViews.get(position));
			}
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		/**
		 * Adds the page at child index 0 with full-size layout params and returns the View itself
		 * as the page key.
		 */
		@Override
		public Object instantiateItem(View collection, int position) {

			if (collection instanceof ViewPager) {
				((ViewPager) collection).addView(pageViews.get(position), 0,
						new ViewGroup.LayoutParams(
								ViewGroup.LayoutParams.MATCH_PARENT,
								ViewGroup.LayoutParams.MATCH_PARENT));
			}
			return pageViews.get(position);
		}

		/**
		 * Identity comparison works because instantiateItem returns the page View as its key, so a
		 * page matches only itself.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
	}

	/**
	 * Builds each page in the same pattern: inflate, find the list, attach the adapter, set up the
	 * bottom bar before the first refresh, then wire the clean button and row taps. Finally it
	 * links the pages to the pager and tabs.
	 */
	private void initViews() {
		TextView topBar = (TextView) findViewById(ResourceHelper.getResourceId(appContext,
				"id", "title_bar_title"));
		topBar.setText(ResourceHelper.getResourceId(appContext, "string",
				"rubbish_clear"));

		if (useRootLayout()) {
			cachePage = inflater.inflate(ResourceHelper.getResourceId(
					appContext, "layout", "sysclear_cache_root"), null);
		} else {
			cachePage = inflater.inflate(ResourceHelper.getResourceId(
					appContext, "layout", "sysclear_cache"), null);
		}
		cacheList = (ListView) cachePage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "list"));

		cacheAdapter = new CacheItemAdapter(getBaseContext(), cacheItems);
		if (useRootLayout()) {
			cacheSelectAll = (CheckBox) cachePage.findViewById(ResourceHelper
					.getResourceId(appContext, "id", "checkbox_select_all"));
			cacheSelectAll.setChecked(true);
			cacheSelectAll.setVisibility(View.VISIBLE);
		}
		// initCacheBottomBar must run before refreshCacheView, which writes to the bar views it
		// looks up.
		initCacheBottomBar();
		refreshCacheView();

		cacheCleanButton = (Button) cachePage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "clean_btn_all"));
		cacheCleanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without the root layout, a clean starts only if countSelected(false) reports at
				// least one item, and it runs cleanAll. Completion comes back through
				// CacheItemAdapter.onCleanFinished.
				if (cacheAdapter.countSelected(useRootLayout()) > 0) {
					if (useRootLayout())
						cacheAdapter.clearSelected();
					else
						cacheAdapter.cleanAll(getBaseContext());
					refreshCacheView();
				}
			}
		});
		cacheList.setAdapter(cacheAdapter);

		if (useRootLayout()) {
			setupCacheList();
		}

		// remanent
		remanentPage = inflater.inflate(ResourceHelper.getResourceId(
				appContext, "layout", "sysclear_remanent"), null);
		remanentList = (ListView) remanentPage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "list"));

		remanentAdapter = new RemanentItemAdapter(getBaseContext(),
				remanentItems);
		remanentList.setAdapter(remanentAdapter);
		remanentSelectAll = (CheckBox) remanentPage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "checkbox_select_all"));
		// The leftover select-all box starts checked and visible; refreshRemanentView below
		// re-syncs it with the real selection count.
		remanentSelectAll.setChecked(true);
		remanentSelectAll.setVisibility(View.VISIBLE);
		initRemanentBottomBar();
		refreshRemanentView();

		remanentCleanButton = (Button) remanentPage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "clean_btn_all"));
		remanentCleanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// startClean begins the clean; the toast, saved total and bar update happen later
				// in RemanentItemAdapter.onCleanFinished.
				remanentAdapter.startClean();
				remanentAdapter.notifyDataSetChanged();

			}
		});
		// A row tap toggles that item, then redraws the rows and bar.
		remanentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				remanentAdapter.getRubbishItem(position).toggleChecked();
				remanentAdapter.notifyDataSetChanged();
				refreshRemanentView();
			}
		});

		// system
		systemPage = inflater.inflate(ResourceHelper.getResourceId(appContext,
				"layout", "sysclear_system"), null);
		systemList = (ListView) systemPage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "list"));
		systemAdapter = new SystemItemAdapter(getBaseContext(), systemItems);
		systemList.setAdapter(systemAdapter);
		// Bar setup comes before the first refresh, as on the other pages.
		initSystemBottomBar();
		refreshSystemView();

		// Shown by the clean button below and hidden again in SystemItemAdapter.onCleanFinished.
		progressBar = (LinearLayout) systemPage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "progress_bar"));
		systemCleanButton = (Button) systemPage.findViewById(ResourceHelper
				.getResourceId(appContext, "id", "clean_btn_all"));
		systemCleanButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				systemAdapter.startScan();

			}
		});
		systemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The row position is passed straight to getGroup as the group index.
				systemAdapter.getGroup(position).toggle();
				systemAdapter.notifyDataSetChanged();
				refreshSystemView();
			}

		});

		// Page order here sets the tab order and must match the title array passed to
		// setTitleResources below.
		pageViews = new ArrayList<View>();

		pageViews.add(cachePage);

		pageViews.add(remanentPage);
		pageViews.add(systemPage);

		viewPager = (ViewPager) findViewById(ResourceHelper.getResourceId(
				appContext, "id", "clearpager"));
		viewPager.setAdapter(new RubbishPagerAdapter());
		tabGroup = (CustomTabPage) findViewById(ResourceHelper.getResourceId(
				appContext, "id", "clear_tab_group"));
		tabGroup.setTitleResources(new int[] {
				ResourceHelper.getResourceId(appContext, "string",
						"sysclear_cache_title"),
				ResourceHelper.getResourceId(appContext, "string",
						"sysclear_trash_title"),
				ResourceHelper.getResourceId(appContext, "string",
						"sysclear_system_title") }, viewPager);
		// Keeps the highlighted tab in step when the user swipes between pages.
		viewPager
				.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
					@Override
					public void onPageSelected(int position) {
						tabGroup.selectTab(position);
					}
				});
	}

	/**
	 * Called by each TextSwitcher through setFactory. setText fills these right-aligned,
	 * highlight-colored TextViews on each bar's right side.
	 */
	@Override
	public View makeView() {
		TextView t = new TextView(getBaseContext());
		t.setGravity(Gravity.RIGHT);
		t.setTextColor(getResources().getColor(
				ResourceHelper.getResourceId(appContext, "color", "highlight")));
		return t;
	}

}
