/*
 * Fragment that shows total and free space for the native and external volumes and for up to two
 * OTG mounts. It also fills a category bar with per-type usage and offers two tab entries that
 * open the tools and clean activities. onAttach stores the activity and clears the detached flag,
 * and onActivityCreated then runs setupViews. setupViews binds the views in findViews before
 * updateCapacities reads them. updateCapacities can also be called later from outside and does
 * nothing while detached. A click on a tab view is resolved by its tag through the parallel
 * tabTags and tabActivities arrays.
 */
package com.lenovo.FileBrowser.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.categorybrowser.CategoryWorkers;
import com.lenovo.cleanmode.activity.FileCleanMainActivity;
import com.lenovo.common.ui.CategoryVolume;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.AppState.BrowserCategory;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.List;

public class FileBrowserStorageInfo extends Fragment {

    private View rootView;
    private Activity activity;

    private LinearLayout nativeCapacityLayout;
    private LinearLayout externalCapacityLayout;
    private LinearLayout otg1CapacityLayout;
    private LinearLayout otg2CapacityLayout;
	
    /**
     * Starts true, so updateCapacities does nothing until onAttach runs.
     */
    private boolean detached = true;
    private CategoryVolume categoryVolume;
    private TextView titleText;
    
    // tab
    final static String[] tabTags = { "tools", "clean"};
    /**
     * Parallel to tabTags: the activity at each index is launched for the tag at the same index.
     * The clean entry must stay last, because onClick tracks analytics only for the last index.
     */
    final static Class<?>[] tabActivities = { FileToolsMoreActivity.class,
            FileCleanMainActivity.class};
    
    /**
     * Creates the fragment with no arguments; all state comes from the attached activity.
     */
    public static FileBrowserStorageInfo newInstance() {
        FileBrowserStorageInfo fragment = new FileBrowserStorageInfo();
        return fragment;
    }
    
    public FileBrowserStorageInfo() {
    }

    @Override
    public void onAttach(Activity activity) {
          super.onAttach(activity);
          this.activity = activity;
          // Set until here and again in onDetach. updateCapacities checks it because it can be
          // called when no activity is attached, e.g. before the pending transaction attaches it.
          detached = false;
      	   Log.v ("FileBrowser", "FileBrowserStorageInfo onAttach " );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	   Log.v ("FileBrowser", "FileBrowserStorageInfo onCreate " );		
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The layout is inflated without attaching it to the container, as fragments require; its
        // child views are looked up later in findViews.
        rootView = inflater.inflate(R.layout.toolbox, container, false);
  	   Log.v ("FileBrowser", "FileBrowserStorageInfo onCreateView " );
        return rootView;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setupViews();

  	   Log.v ("FileBrowser", "FileBrowserStorageInfo onActivityCreated " );
    }

    private void setupViews () {
          // The order matters: findViews must bind the layouts and the category bar before
          // updateCapacities dereferences them.
          StorageUtils.setupActionBar (activity, rootView, false);
          findViews ();
          updateCapacities();
    }

    private void findViews () {
        nativeCapacityLayout = (LinearLayout) rootView
                .findViewById(R.id.native_capacity);
        externalCapacityLayout = (LinearLayout) rootView
                .findViewById(R.id.external_capacity);
        otg1CapacityLayout = (LinearLayout) rootView
                .findViewById(R.id.otg1_capacity);
        otg2CapacityLayout = (LinearLayout) rootView.findViewById(R.id.otg2_capacity);


        categoryVolume = (CategoryVolume) rootView.findViewById(R.id.categoryVolumeBar);
        // The drawable order must match the bar positions set in updateCapacities. Categories from
        // FB_APP to FB_COMPRESS take positions from 0 upward by ordinal, and the other bar takes
        // the next position, so this list needs one entry per category in that range plus one
        // more.
        int[] imgs = {R.drawable.category_bar_apk, R.drawable.category_bar_picture, R.drawable.category_bar_document,
                        R.drawable.category_bar_music, R.drawable.category_bar_video, R.drawable.category_bar_zip, 
                        R.drawable.category_bar_other};
        for (int img : imgs)
          categoryVolume.addCategory(img);
        // The tab entries carry their tabTags tag in the layout.
        for (String tag : tabTags) {
          // findViewWithTag returns a single view, so each tag should sit on one view only.
          rootView.findViewWithTag(tag).setOnClickListener(clickListener);
          rootView.findViewWithTag(tag).setOnTouchListener(touchListener);
        }
        
        titleText = (TextView) rootView.findViewById(R.id.title);
        titleText.setText(R.string.File_StorageInfo);
    }

    public void updateCapacities() {
        if (detached) {
            return;
        }
        // Either path may be null when the volume is absent. Its row is then hidden and it adds
        // nothing to the totals.
        String nativePath = StorageUtils.getNativePath (activity);
        String externelPath = StorageUtils.getExternalPath (activity);
        // Running sums over all shown volumes; they feed the bar's full value and the size shown
        // as other.
        long fullFreeSize = 0, fullSize = 0;
        
        if (nativePath != null) {
            long free = StorageUtils.getAvailableSize (nativePath);
            long total = StorageUtils.getTotalSize (nativePath);
            fullFreeSize += free;
            fullSize += total;
            // Each label joins a string resource, a colon and a formatted size, for example the
            // short native name followed by that volume's total size.
            setTextById (R.id.sd_card_capacity,
                    joinText (getString (R.string.File_NativeMMCShort) + ": ",
                        FileUtils.formatFileSize(activity, total)));
            setTextById (R.id.sd_card_available,
                    joinText (getString (R.string.File_availsize) + ": ",
                        FileUtils.formatFileSize(activity, free)));
            nativeCapacityLayout.setVisibility (View.VISIBLE);
        } else {
            nativeCapacityLayout.setVisibility (View.GONE);
        }
        
        if (externelPath != null) {
            long free = StorageUtils.getAvailableSize (externelPath);
            long total = StorageUtils.getTotalSize (externelPath);
            fullFreeSize += free;
            fullSize += total;
            setTextById (R.id.sd_card2_capacity,
                    joinText (getString (R.string.File_ExternelMMCShort) + ": ",
                        FileUtils.formatFileSize(activity, total)));
            setTextById(R.id.sd_card2_available,
                    joinText (getString (R.string.File_availsize) + ": ",
                        FileUtils.formatFileSize(activity, free)));
            externalCapacityLayout.setVisibility(View.VISIBLE);
        } else {
            externalCapacityLayout.setVisibility(View.GONE);
        }
        
        // Only the first two OTG mounts are shown; any further paths in the list are left out of
        // both the display and the totals.
        List<String> mOtgMountPath = StorageUtils.getOtgMountPaths (activity);
        if (mOtgMountPath != null && mOtgMountPath.size() > 0) {
            String otgPath = mOtgMountPath.get(0);
            long free = StorageUtils.getAvailableSize (otgPath);
            long total = StorageUtils.getTotalSize (otgPath);
            fullFreeSize += free;
            fullSize += total;
            // String concatenation appends the digit after the resource text, so the label reads
            // as the external short name followed by 1 and a colon.
            setTextById (R.id.otg1_capacity_fullsize,
                    joinText (getString (R.string.File_ExternelMMCShort) + 1 + ": ",
                        FileUtils.formatFileSize(activity, total)));
            setTextById (R.id.otg1_capacity_freesize,
                    joinText (getString (R.string.File_availsize) + ": ",
                        FileUtils.formatFileSize(activity, free)));
            otg1CapacityLayout.setVisibility (View.VISIBLE);
        } else {
            otg1CapacityLayout.setVisibility (View.GONE);
        }
        
        // Checked separately from the first OTG mount, so the second row is hidden whenever fewer
        // than two mounts exist.
        if (mOtgMountPath != null && mOtgMountPath.size() > 1) {
            String otgPath = mOtgMountPath.get(1);
            long free = StorageUtils.getAvailableSize (otgPath);
            long total = StorageUtils.getTotalSize (otgPath);
            fullFreeSize += free;
            fullSize += total;
            setTextById (R.id.otg2_capacity_fullsize,
                    joinText (getString (R.string.File_ExternelMMCShort) + 2 + ": ",
                        FileUtils.formatFileSize(activity, total)));
            setTextById (R.id.otg2_capacity_freesize,
                    joinText (getString(R.string.File_availsize) + ": ", FileUtils
                    .formatFileSize(activity, free)));
            otg2CapacityLayout.setVisibility(View.VISIBLE);
        } else {
            otg2CapacityLayout.setVisibility(View.GONE);
        }
        
        // update category volume info
        categoryVolume.setFullValue(fullSize);
        long usedSize = 0;
        // Walks the categories by ordinal. Each size from CategoryWorkers goes to bar position i
        // minus FB_APP's ordinal and to its text label. If FB_APP had ordinal 3, ordinal 3 would
        // land at position 0 and ordinal 5 at position 2.
        for (int i = BrowserCategory.FB_APP.ordinal(); i <= BrowserCategory.FB_COMPRESS.ordinal(); i++) {
            long value = CategoryWorkers.getTotalSize(i);
            usedSize += value;
            setCategoryValueAt(i - BrowserCategory.FB_APP.ordinal(), value);
            updateCategoryLabel(i, value);
        }
        // Space that is neither free nor in a counted category counts as other. For example, 64 GB
        // total, 20 GB free and 30 GB in categories leave 14 GB.
        long otherSize = fullSize - usedSize - fullFreeSize;
        updateCategoryLabel(BrowserCategory.FB_OTHER.ordinal(), otherSize);
        // the "other" bar follows right after the last category in the loop
        setCategoryValueAt(BrowserCategory.FB_COMPRESS.ordinal() + 1 - BrowserCategory.FB_APP.ordinal(), otherSize);
        // The animation runs only when the bar is visible; a hidden bar still receives its values.
        if (categoryVolume.getVisibility() == View.VISIBLE)
          categoryVolume.startAnimation();
            
    }

    private String joinText (String begin, String end) {
        String str = (begin + end);
        return str;
    }
    
    private void setTextById (int id, String t) {
        TextView text = (TextView) rootView.findViewById(id);
        text.setText(t);
    }
    
    /**
     * Positions here are relative to FB_APP, not category ordinals.
     */
    private void setCategoryValueAt (int pos, long value) {
        categoryVolume.setCategoryValue(pos, value);
    }
    
    /**
     * Maps a category ordinal to its label view and short name. A category without a branch leaves
     * both ids at 0, and then no text is changed.
     */
    private void updateCategoryLabel(int category, long value) {
        int textId = 0;
        int resId = 0;
        if (category == BrowserCategory.FB_MUSIC.ordinal()) {
            textId = R.id.category_music_volume;
            resId = R.string.File_Audios_short;
        } else if (category == BrowserCategory.FB_VIDEO.ordinal()) {
            textId = R.id.category_video_volume;
            resId = R.string.File_Videos_short;
        } else if (category == BrowserCategory.FB_IMAGE.ordinal()) {
            textId = R.id.category_picture_volume;
            resId = R.string.File_Pictures_short;
        } else if (category == BrowserCategory.FB_DOC.ordinal()) {
            textId = R.id.category_document_volume;
            resId = R.string.File_Doc_short;
        } else if (category == BrowserCategory.FB_APP.ordinal()) {
            textId = R.id.category_apk_volume;
            resId = R.string.File_Applications_short;
        } else if (category == BrowserCategory.FB_COMPRESS.ordinal()) {
            textId = R.id.category_zip_volume;
            resId = R.string.File_Compression_short;
        } else if (category == BrowserCategory.FB_OTHER.ordinal()) {
            textId = R.id.category_other_volume;
            resId = R.string.File_Others_short;
        }
        if (textId != 0 && resId != 0) {
            // The labels use formatSizeText, while the volume rows use formatFileSize.
            setTextById(textId, joinText(getString(resId) + ":", FileUtils.formatSizeText(activity, value)));
        }
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener () {
        public boolean onTouch (View v, MotionEvent event) {
            String tag = null;
            
            // Masking drops the pointer-index bits, so the multi-touch forms of an action compare
            // equal to the base action.
            int action = event.getAction() & MotionEvent.ACTION_MASK;

            if (action != MotionEvent.ACTION_DOWN &&
                action != MotionEvent.ACTION_UP)
                return false;

            if (v instanceof LinearLayout) {
                tag = (String) ((LinearLayout) v).getTag();

                for (Integer i = 0, size = tabTags.length; i < size; i++) {
                    if (tag.equals(tabTags[i]))
                        break;
                }
            }

            // Returning false never consumes the event, so the view's own touch handling and the
            // click listener still run.
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            String tag = null;

            if (v instanceof LinearLayout) {
                tag = (String) ((LinearLayout) v).getTag();

                Class<?> className = null;
                int i = 0, size;
                // i is kept after the loop because the analytics check below needs the matched
                // index.
                for (i = 0, size = tabTags.length; i < size; i++) {
                    if (tag.equals(tabTags[i])) {
                        className = tabActivities[i];
                        break;
                    }
                }

                Intent intent = new Intent(activity, className);

                // The activity is started first. The event is then tracked only for the last tag,
                // "clean", and only when tracking is enabled.
                startActivity(intent);
                // Clean Analytic
                if (i == tabTags.length - 1 && AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent("CleanActivity",
                            "Enter", null, 0);
                }
            }
        }
    };

    public void onStart()
    {
        super.onStart();
        // Asks the host activity to rebuild its options menu each time this fragment starts.
        activity.invalidateOptionsMenu();
 	   Log.v ("FileBrowser", "FileBrowserStorageInfo onStart " );
    }

    public void onPause()
    {
 	   Log.v ("FileBrowser", "FileBrowserStorageInfo onPause " );
        super.onPause();
    }
	
     public void onResume() {
        super.onResume();
        
  	   Log.v ("FileBrowser", "FileBrowserStorageInfo onResume " );
     }
	 	
    @Override
    public void onStop() {
   	   Log.v ("FileBrowser", "FileBrowserStorageInfo onStop " );
        super.onStop();
    }

    public void onDetach() {
        super.onDetach();
        // Once set, later calls to updateCapacities return early, because no activity is attached.
        detached = true;
  	   Log.v ("FileBrowser", "FileBrowserStorageInfo onDetach " );
    }
    
    @Override
    public void onDestroy()
    {
   	   Log.v ("FileBrowser", "FileBrowserStorageInfo onDestroy " );
        super.onDestroy();
    }
}
