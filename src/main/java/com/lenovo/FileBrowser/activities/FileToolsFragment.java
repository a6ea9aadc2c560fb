/*
 * Shows a tools page with storage figures: capacity panels for internal, external and up to two
 * OTG storages, a stacked category bar, and tappable tool entries that start other activities.
 * Views are bound in onActivityCreated through setupViews. setupViews builds the bar's slots,
 * wires the tool entries, fills in the figures with refreshCapacity and starts the panels dimmed.
 * refreshCapacity sums total and free space over the mounted volumes, reads per-category sizes
 * from CategoryWorkers, and gives what is left to the "other" slot. The detached flag is set in
 * onDetach and cleared in onAttach, and it stops refreshCapacity from running while the fragment
 * has no host activity.
 */
package com.lenovo.FileBrowser.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.style.ForegroundColorSpan;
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
import com.lenovo.common.ui.LinearLayoutEx;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.AppState.BrowserCategory;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.util.List;

public class FileToolsFragment extends Fragment {
    private Activity activity = null;
    private View rootView = null;
    private LinearLayout nativeCapacityLayout = null, externalCapacityLayout = null, otg1CapacityLayout = null, otg2CapacityLayout = null;

    /**
     * Tool entry views, indexed like toolTags; they are filled in bindViews and enabled or
     * disabled by setSelectionMode.
     */
    private LinearLayoutEx[] categoryLayouts = null;
    private CategoryVolume categoryVolumeBar = null;
    /**
     * True between onDetach and the next onAttach; refreshCapacity does nothing while it is set.
     */
    private boolean detached = false;

    private ForegroundColorSpan sdcardTextSpan = null;
    private ForegroundColorSpan sdcardSizeSpan = null;

    /**
     * Current dim state of the capacity panels; only setDimmed changes it, and only once the
     * panels are bound.
     */
    private boolean dimmed = false;

    /**
     * Parallel to toolActivities: the entry tagged toolTags[i] opens toolActivities[i], so both
     * arrays must keep the same order and length. The click handler treats the last index as the
     * clean tool when it reports to analytics.
     */
    static final String[] toolTags =
        {
            "tools",
            "clean"
        };

    static final Class<?>[] toolActivities =
        {
            FileToolsMoreActivity.class,
            FileCleanMainActivity.class
        };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Kept for the StorageUtils and FileUtils calls in refreshCapacity and as the Intent
        // context when tools are launched.
        this.activity = activity;
        detached = false;
        Log.v("FileBrowser", "FileToolsFragment onAttach ");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("FileBrowser", "FileToolsFragment onCreate ");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.toolbox, container, false);
        Log.v("FileBrowser", "FileToolsFragment onCreateView ");

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound here, after onCreateView has stored rootView, so every method that uses
        // the bound fields needs this call to have run first.
        setupViews();
        Log.v("FileBrowser", "FileToolsFragment onActivityCreated ");

    }

    private void setupViews() {
        // Must exist before bindViews, which fills one slot per toolTags entry.
        categoryLayouts = new LinearLayoutEx[toolTags.length];
        sdcardTextSpan = new ForegroundColorSpan(getResources().getColor(R.color.toolbox_sdcard_volume_text));
        sdcardSizeSpan = new ForegroundColorSpan(getResources().getColor(R.color.toolbox_sdcard_volume_size));

        bindViews();
        refreshCapacity();

        // Runs after bindViews so the layout check in setDimmed passes; the panels start at 0.7
        // alpha.
        setDimmed(true);
    }

    // Fades the storage capacity panels when dimmed
    public void setDimmed(boolean dim) {
        // Does nothing when the state is unchanged or before bindViews has set the layouts. In the
        // second case dimmed stays false, so a later call with true still takes effect.
        if (dimmed != dim) {
            if (otg2CapacityLayout != null) {
                dimmed = dim;

                // Alpha is 1.0 when not dimmed and 0.7 when dimmed, applied to all four panels
                // alike.
                double start = 1.0;
                double end = 0.7;

                nativeCapacityLayout.setAlpha((float)(dimmed ? end:start));
                externalCapacityLayout.setAlpha((float)(dimmed ? end:start));
                otg1CapacityLayout.setAlpha((float)(dimmed ? end:start));
                otg2CapacityLayout.setAlpha((float)(dimmed ? end:start));
            }
        }
    }

    private void bindViews() {
        nativeCapacityLayout = (LinearLayout) rootView.findViewById(R.id.native_capacity);
        externalCapacityLayout = (LinearLayout) rootView.findViewById(R.id.external_capacity);
        otg1CapacityLayout = (LinearLayout) rootView.findViewById(R.id.otg1_capacity);
        otg2CapacityLayout = (LinearLayout) rootView.findViewById(R.id.otg2_capacity);
        categoryVolumeBar = (CategoryVolume) rootView.findViewById(R.id.categoryVolumeBar);
        int[] imgs =
            {
                R.drawable.category_bar_apk,
                R.drawable.category_bar_picture,
                R.drawable.category_bar_document,
                R.drawable.category_bar_music,
                R.drawable.category_bar_video,
                R.drawable.category_bar_zip,
                R.drawable.category_bar_other
            };
        // Slots are added in this order: slot 0 is apk and slot 6 is other. refreshCapacity writes
        // values by the same slot indices.
        for(int i = 0, size = imgs.length; i < size; i++)
            categoryVolumeBar.addCategory(imgs[i]);
        // The tool entries carry their toolTags tag in the layout.
        for(int i = 0, size = toolTags.length; i < size; i++) {
            // findViewWithTag returns a view whose tag equals the string; every entry shares the
            // same click and touch listeners.
            categoryLayouts[i] = (LinearLayoutEx) rootView.findViewWithTag(toolTags[i]);
            categoryLayouts[i].setOnClickListener(clickListener);
            categoryLayouts[i].setOnTouchListener(touchListener);
        }
    }

    /**
     * Recomputes every panel and the category bar from the current storage state, so it can be
     * called again when mounts or sizes change. It needs bindViews to have run, because it writes
     * the bound layouts and the bar.
     */
    public void refreshCapacity() {
        if (!detached) {

            // Either path may be null; a null path hides its panel and keeps that volume out of
            // the totals.
            String mNativePath = StorageUtils.getNativePath(activity);
            String mExternalPath = StorageUtils.getExternalPath(activity);
            // totalAll and totalFree add up over every volume that is shown, and they drive the
            // bar's full value and the other slot.
            long availableSize, totalSize, totalAll = 0, totalFree = 0;

            if (mNativePath != null) {
                availableSize = StorageUtils.getAvailableSize(mNativePath);
                totalSize = StorageUtils.getTotalSize(mNativePath);

                totalFree += availableSize;
                totalAll += totalSize;

                setTextById(R.id.sd_card_capacity, joinLabel(getString(R.string.File_NativeMMCShort) + ": ", FileUtils.formatFileSize(activity, totalSize)));
                setTextById(R.id.sd_card_available, joinLabel(getString(R.string.File_availsize) + ": ", FileUtils.formatFileSize(activity, availableSize)));

                nativeCapacityLayout.setVisibility(View.VISIBLE);
            } else {
                nativeCapacityLayout.setVisibility(View.GONE);
            }

            if (mExternalPath != null) {
                availableSize = StorageUtils.getAvailableSize(mExternalPath);
                totalSize = StorageUtils.getTotalSize(mExternalPath);
                totalFree += availableSize;
                totalAll += totalSize;

                setTextById(R.id.sd_card2_capacity, joinLabel(getString(R.string.File_ExternelMMCShort) + ": ", FileUtils.formatFileSize(activity, totalSize)));
                setTextById(R.id.sd_card2_available, joinLabel(getString(R.string.File_availsize) + ": ", FileUtils.formatFileSize(activity, availableSize)));
                externalCapacityLayout.setVisibility(View.VISIBLE);
            } else {
                externalCapacityLayout.setVisibility(View.GONE);
            }

            List<String> mOtgMountPath;

            mOtgMountPath = StorageUtils.getOtgMountPaths(activity);

            // Only the first two OTG mount paths are shown and counted; any further paths are
            // ignored. The OTG labels reuse the external short string with a 1 or 2 suffix.
            if (mOtgMountPath != null && mOtgMountPath.size() > 0) {
                String dirPath = mOtgMountPath.get(0);

                availableSize = StorageUtils.getAvailableSize(dirPath);
                totalSize = StorageUtils.getTotalSize(dirPath);
                totalFree += availableSize;
                totalAll += totalSize;

                setTextById(R.id.otg1_capacity_fullsize, joinLabel(getString(R.string.File_ExternelMMCShort) + "1: ", FileUtils.formatFileSize(activity, totalSize)));
                setTextById(R.id.otg1_capacity_freesize, joinLabel(getString(R.string.File_availsize) + ": ", FileUtils.formatFileSize(activity, availableSize)));
                otg1CapacityLayout.setVisibility(View.VISIBLE);
            } else {
                otg1CapacityLayout.setVisibility(View.GONE);
            }

            if (mOtgMountPath != null && mOtgMountPath.size() > 1) {
                String dirPath = mOtgMountPath.get(1);

                availableSize = StorageUtils.getAvailableSize(dirPath);
                totalSize = StorageUtils.getTotalSize(dirPath);
                totalFree += availableSize;
                totalAll += totalSize;

                setTextById(R.id.otg2_capacity_fullsize, joinLabel(getString(R.string.File_ExternelMMCShort) + "2: ", FileUtils.formatFileSize(activity, totalSize)));
                setTextById(R.id.otg2_capacity_freesize, joinLabel(getString(R.string.File_availsize) + ": ", FileUtils.formatFileSize(activity, availableSize)));
                otg2CapacityLayout.setVisibility(View.VISIBLE);
            } else {
                otg2CapacityLayout.setVisibility(View.GONE);
            }

            // The bar's full scale is the summed capacity of all counted volumes; for example, 32
            // GB internal plus 64 GB external gives 96 GB.
            categoryVolumeBar.setFullValue(totalAll);

            long categoryAll = 0;
            // Walks enum ordinals from FB_APP to FB_COMPRESS. Each size goes to bar slot ordinal
            // minus FB_APP's ordinal, so the first category lands in slot 0, while
            // setCategoryLabel takes the raw ordinal. i is declared outside the loop because its
            // final value is used below.
            int i = BrowserCategory.FB_APP.ordinal();
            for(int last = BrowserCategory.FB_COMPRESS.ordinal(); i <= last; i++) {
                long size = CategoryWorkers.getTotalSize(i);

                categoryAll += size;
                setCategorySize(i - BrowserCategory.FB_APP.ordinal(), size);
                setCategoryLabel(i, size);
            }

            // Whatever is neither free nor in a known category counts as "other"
            long otherSize = totalAll - categoryAll - totalFree;
            setCategoryLabel(BrowserCategory.FB_OTHER.ordinal(), otherSize);
            // After the loop, i is one past FB_COMPRESS's ordinal, so other takes the bar slot
            // right after the last category. Example: 96 GB total, 40 GB free and 50 GB in
            // categories leaves 6 GB as other.
            setCategorySize(i - BrowserCategory.FB_APP.ordinal(), otherSize);

            // The fill animation only starts when the bar is visible.
            if(categoryVolumeBar.getVisibility() == View.VISIBLE)
                categoryVolumeBar.startAnimation();
        }
    }

    private String joinLabel(String label, String value) {
        return label + value;
    }

    /**
     * The id must resolve to a TextView inside rootView for the cast and setText to succeed.
     */
    private void setTextById(int id, String text) {
        TextView textView = (TextView) rootView.findViewById(id);
        textView.setText(text);
    }

    private void setCategorySize(int ordinal, long size) {
        categoryVolumeBar.setCategoryValue(ordinal, size);
    }

    /**
     * Maps a category ordinal to its size TextView and short label, then writes the label, a colon
     * and the size formatted with formatSizeText. An ordinal that matches no branch leaves both
     * ids at 0, and nothing is written.
     */
    private void setCategoryLabel(int index, long volume) {
        int vid = 0, lid = 0;

        if (index == BrowserCategory.FB_MUSIC.ordinal()) {
            vid = R.id.category_music_volume;
            lid = R.string.File_Audios_short;

        } else if (index == BrowserCategory.FB_VIDEO.ordinal()) {
            vid = R.id.category_video_volume;
            lid = R.string.File_Videos_short;

        } else if (index == BrowserCategory.FB_IMAGE.ordinal()) {
            vid = R.id.category_picture_volume;
            lid = R.string.File_Pictures_short;

        } else if (index == BrowserCategory.FB_DOC.ordinal()) {
            vid = R.id.category_document_volume;
            lid = R.string.File_Doc_short;

        } else if (index == BrowserCategory.FB_APP.ordinal()) {
            vid = R.id.category_apk_volume;
            lid = R.string.File_Applications_short;

        } else if (index == BrowserCategory.FB_COMPRESS.ordinal()) {
            vid = R.id.category_zip_volume;
            lid = R.string.File_Compression_short;

        } else if (index == BrowserCategory.FB_OTHER.ordinal()) {
            vid = R.id.category_other_volume;
            lid = R.string.File_Others_short;

        }

        if (vid != 0 && lid != 0) {
            setTextById(vid, joinLabel(getString(lid) + ":", FileUtils.formatSizeText(activity, volume)));
        }

    }

    /**
     * Passing true disables every bound tool entry through setEnabledEx and passing false enables
     * them again; null slots are skipped.
     */
    public void setSelectionMode(boolean selMode) {
        for(int i = 0, size = categoryLayouts.length; i < size; i++) {
            if (categoryLayouts[i] != null) {
                categoryLayouts[i].setEnabledEx(!selMode);
            }
            Log.v("FileBrowser", "enterSelDirMode b = " + selMode);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Asks the host to rebuild its options menu each time this page starts.
        activity.invalidateOptionsMenu();

        Log.v("FileBrowser", "FileToolsFragment onStart ");
    }

    @Override
    public void onPause() {
        Log.v("FileBrowser", "FileToolsFragment onPause ");
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // While a zip or cut is in progress the tool entries are disabled; this method only ever
        // turns selection mode on.
        if (AppState.isZipping || AppState.isCutting) {
            setSelectionMode(true);
        }

        Log.v("FileBrowser", "FileToolsFragment onResume ");
    }

    @Override
    public void onStop() {
        Log.v("FileBrowser", "FileToolsFragment onStop ");
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Keeps later refreshCapacity calls from using the activity after it is gone.
        detached = true;
        Log.v("FileBrowser", "FileToolsFragment onDetach ");
    }

    @Override
    public void onDestroy() {
        Log.v("FileBrowser", "FileToolsFragment onDestroy ");
        super.onDestroy();
    }

    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // ACTION_MASK strips the pointer index bits, so pointer-specific variants of an action
            // compare equal.
            int action = event.getAction() & MotionEvent.ACTION_MASK;
            if ((action == MotionEvent.ACTION_DOWN || action ==MotionEvent.ACTION_UP) && v instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) v;
                String tag = (String) layout.getTag();
                int i = 0, size = toolTags.length;
                for (; i < size; i++) {
                    if (tag.equals(toolTags[i]))
                        break;
                }
            }
            // Returning false leaves the event unconsumed, so the view still handles it and the
            // click listener fires.
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v instanceof LinearLayout) {
                LinearLayout layout = (LinearLayout) v;
                String tag = (String) layout.getTag();

                // Finds the tag's index in toolTags and takes the activity at the same index in
                // toolActivities.
                int i = 0, size = toolTags.length;
                Class<?> className = null;
                for (; i < size; i++) {
                    if (tag.equals(toolTags[i])) {
                        className = toolActivities[i];
                        break;
                    }
                }

                Intent intent = new Intent(activity, className);
                startActivity(intent);

                // After a match, i is that entry's index. The last index is the clean entry, and
                // its launch is reported to the tracker when tracking is on.
                if (i == size-1 && AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent("CleanActivity","Enter",null,0);
                }
            }
        }
    };

}
