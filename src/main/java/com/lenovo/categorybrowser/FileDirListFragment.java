/*
 * Builds a sidebar of storage and file-category entries, shows a count beside each category and
 * keeps one entry highlighted. onCreateView binds the views and tags each category entry. onStart
 * then fills every count and sets up the storage entries for the mounted volumes. A click records
 * the selection and reports the chosen mode to the hosting activity's listener. Search mode greys
 * out the category entries and stops non-storage clicks from being reported. Category counts come
 * from CategoryWorkers. Bookmark and history counts are taken by checking which saved paths still
 * exist.
 */
package com.lenovo.categorybrowser;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lenovo.FileBrowser.BookmarkManager;
import com.lenovo.FileBrowser.HistoryList;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.ui.LinearLayoutEx;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.StorageUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileDirListFragment extends Fragment
{
    private Activity            activity;
    private View                rootView;

    private TextView[]          countViews;
    private LinearLayoutEx[]    itemViews;
    private SimpleProgressDialog listLoader;
    /**
     * Stays null when the hosting activity does not implement the listener interface.
     */
    private BaseFragment.FileOperationListener listener;
    
    private AppState.BrowserCategory selectedMode = AppState.BrowserCategory.FB_CARD;
    /**
     * Index into itemViews of the highlighted entry: 0–3 for storage, 4 onward for categories.
     */
    private int                 selectedIndex = 0;
    // Category entries; their views start at index 4 of itemViews, after the four storage entries
    static final AppState.BrowserCategory[] modes = new AppState.BrowserCategory[] {
        AppState.BrowserCategory.FB_RECENTFILE,
        AppState.BrowserCategory.FB_APP,
        AppState.BrowserCategory.FB_IMAGE,
        AppState.BrowserCategory.FB_DOC,
        AppState.BrowserCategory.FB_MUSIC,
        AppState.BrowserCategory.FB_VIDEO,
        AppState.BrowserCategory.FB_COMPRESS,
        AppState.BrowserCategory.FB_BOOKMARK,
        AppState.BrowserCategory.FB_HISTORY,
        AppState.BrowserCategory.FB_STORAGEINFO,
        AppState.BrowserCategory.FB_GLOBALSEARCH
    };
    private boolean detached = false;
    private boolean searchMode = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        try {
            // The activity is cast to the listener type; on a ClassCastException the listener is
            // set to null and the failure is logged.
            listener = (BaseFragment.FileOperationListener) activity;
        } catch (ClassCastException e) {
            listener = null;
            Log.v("FileBrowser", "onAttach the activity is not implement the OnHomeListSelectedListener");
        }
        detached = false;
        Log.v("FileBrowser", "FileDirListFragment onAttach");
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detached = true;
        Log.v("FileBrowser", "FileDirListFragment onDetach");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.dirlist_phone, container, false);

        initViews();
        
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // FB_NULL refreshes every entry: all counts, enabled states and storage slots.
        refreshItems(AppState.BrowserCategory.FB_NULL);
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Re-applies search mode on resume, so a zip in progress or an earlier search keeps
        // category entries disabled and recounts everything.
        if(AppState.isZipping || searchMode)
            setSearchMode(true);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Dismisses the loading dialog before teardown.
        if(listLoader != null) {
            listLoader.dismissDialog(false);
        }
        
        StorageUtils.cleanDirectory(AppState.appDirectory);

        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Shared handler for every sidebar entry. It reads the DirListItem from the clicked view's
     * tag, so only views tagged in initViews or refreshItems behave as entries.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v instanceof LinearLayoutEx) {
                DirListItem myItem = (DirListItem) ((LinearLayoutEx) v)
                        .getTag();
                selectedMode = myItem.getMode();
                selectedIndex = myItem.getPosition();
                refreshSelection();

                // Storage entries pass the item itself, so the listener gets the volume path.
                // Categories pass null and are only reported outside search mode; in search mode
                // the click just moves the highlight.
                if (StorageUtils.isStorageMode(selectedMode)) {
                    listener.onFileListUpdated(selectedMode, myItem);
                } else if(!searchMode) {
                    listener.onFileListUpdated(selectedMode, null);
                }
            }
        }
    };

    private void initViews() {
        // Nine count views, one for each of the first nine modes (recent through history). Storage
        // info and global search have no count.
        countViews = new TextView[] {
            (TextView) rootView.findViewById(R.id.dirlistitem_text_recentnum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_apknum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_picnum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_docnum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_audionum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_videonum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_zipnum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_bookmarknum),
            (TextView) rootView.findViewById(R.id.dirlistitem_text_historynum),
            
        };

        // Fifteen views: four storage slots (native, external, two OTG) followed by the eleven
        // category entries, in the same order as modes.
        itemViews =  new LinearLayoutEx[] {
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_native),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_external),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_otg1),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_otg2),
            
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_recent),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_apk),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_pic),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_doc),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_audio),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_video),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_zip),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_bookmark),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_history),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_storageinfo),
            (LinearLayoutEx) rootView.findViewById(R.id.dirlist_globalsearch),
        };
        
        // Only category entries are tagged here. Storage slots are tagged in refreshItems because
        // their paths depend on what is mounted. Example: FB_IMAGE is modes[2], so it gets
        // position 6 and itemViews[6], the picture entry.
        for (int i = 0; i < modes.length; i++) {
            DirListItem item = new DirListItem(null, 0, 0);
            item.setMode(modes[i]);
            item.setPosition(i + 4);
            itemViews[i + 4].setTag(item);
            itemViews[i + 4].setOnClickListener(itemClickListener);
        }

        setHasOptionsMenu(true);
        
        View mFileStatueBar = rootView.findViewById(R.id.file_status_bar_dir);
        // The status bar spacer is shown only on KitKat and later, under a translucent status bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
        {
            // Made visible first, then hidden again when the activity has no translucent status
            // bar.
            mFileStatueBar.setVisibility(View.VISIBLE);
            
            if(!StorageUtils.isTranslucentStatusBar(activity)) mFileStatueBar.setVisibility(View.GONE);
        }
    }

    /**
     * Moves the highlight to a raw itemViews index without changing selectedMode.
     */
    public void selectIndex(int pos) {
        selectedIndex = pos;
        refreshSelection();
    }

    /**
     * Exactly one view is selected when selectedIndex is in range; an out-of-range index leaves
     * none selected.
     */
    private void refreshSelection() {
        for (int i = 0; i < itemViews.length; i++) {
            if (i == selectedIndex) {
                itemViews[i].setSelected(true);
            } else {
                itemViews[i].setSelected(false);
            }
        }
    }

    /**
     * Refreshes the entries for one mode, or for all of them when mode is FB_NULL, and then
     * re-applies the highlight.
     */
    private void refreshItems(AppState.BrowserCategory mode) {
        int count = 0;
        for (int i = 0; i < modes.length; i++) {
            if (mode == AppState.BrowserCategory.FB_NULL || mode == modes[i]) {
                // the last two count views (bookmarks, history) are filled below
                if (i < countViews.length - 2) {
                    count = CategoryWorkers.getCount(modes[i].ordinal());
                    countViews[i].setText("(" + count + ")");
                }
                // Every matching category entry, counted or not, is disabled while search mode is
                // on.
                itemViews[i + 4].setEnabledEx(!searchMode);
            }
        }
        count = 0;
        // The bookmark count includes only saved paths that still exist, so stale bookmarks are
        // not counted.
        if(mode == AppState.BrowserCategory.FB_NULL || mode == AppState.BrowserCategory.FB_BOOKMARK) {
            BookmarkManager mBOOKMARK = new BookmarkManager(activity);
            if(mBOOKMARK != null) {
                mBOOKMARK.loadBookmarks();
                  HashMap<String, String> bookMarkList = mBOOKMARK.getItems();
                  for(Iterator<Map.Entry<String,String>> iterator = bookMarkList.entrySet().iterator();
                              iterator.hasNext(); )
                    {
                      Map.Entry<String, String> iPItem = iterator.next(); 
                      String bookItem = iPItem.getKey();
                      if(FileRouter.exists(bookItem)) {
                          count++;
                      }
                    }
            }
            // The second-to-last count view is the bookmark count, matching modes[7].
            countViews[countViews.length-2].setText("("+count+")");
        }
        // History is counted the same way: only entries whose path exists.
        if(mode == AppState.BrowserCategory.FB_NULL || mode == AppState.BrowserCategory.FB_HISTORY) {
            count = 0;
            HistoryList mHISTORY = new com.lenovo.FileBrowser.HistoryList(activity);
            if(mHISTORY != null) {
                mHISTORY.load();
                  HashMap<String, String> historyList = mHISTORY.getItems();
                  for(Iterator<Map.Entry<String,String>> iterator = historyList.entrySet().iterator();
                              iterator.hasNext(); )
                    {
                      Map.Entry<String, String> iPItem = iterator.next(); 
                      String historyItem = iPItem.getKey();
                      if(FileRouter.exists(historyItem)) {
                          count++;
                      }
                    }
            }
            // The last count view is the history count, matching modes[8].
            countViews[countViews.length-1].setText("("+count+")");
        }
        // Storage slots are rebuilt on every full or FB_CARD refresh, so mounts and unmounts show
        // up. Each slot stays at a fixed index 0–3, even when earlier slots are hidden.
        if (mode == AppState.BrowserCategory.FB_NULL || mode == AppState.BrowserCategory.FB_CARD) {
            int index = 0;
            String nativePath = StorageUtils.getNativePath(activity);
            String externelPath = StorageUtils.getExternalPath(activity);
            // With neither internal nor external storage there is nothing to browse. The user gets
            // a toast, the activity is finished, and the method returns before refreshSelection.
            if (nativePath == null && externelPath == null) {
                String str = getString(R.string.File_NoSdcard);
                StorageUtils.ToastHelper.showToast(activity, str);
                activity.finish();
                return;
            }
            // Only the first two OTG paths are shown. A list that is null or short hides the
            // matching slots.
            List<String> mOtgMountPath = StorageUtils.getOtgMountPaths(activity);
            if (nativePath != null) {
                DirListItem item = new DirListItem(null, 0, 0);
                item.setPath(nativePath);
                item.setMode(AppState.BrowserCategory.FB_CARD);
                item.setPosition(index);
                itemViews[index].setVisibility(View.VISIBLE);
                itemViews[index].setOnClickListener(itemClickListener);
                itemViews[index].setTag(item);
            } else {
                itemViews[index].setVisibility(View.GONE);
            }

            index++;
            if (externelPath != null) {
                DirListItem item = new DirListItem(null, 0, 0);
                item.setPath(externelPath);
                item.setMode(AppState.BrowserCategory.FB_CARD2);
                item.setPosition(index);
                itemViews[index].setVisibility(View.VISIBLE);
                itemViews[index].setOnClickListener(itemClickListener);
                itemViews[index].setTag(item);
            } else {
                itemViews[index].setVisibility(View.GONE);
            }
            index++;
            if (mOtgMountPath != null && mOtgMountPath.size() > 0) {
                DirListItem item = new DirListItem(null, 0, 0);
                item.setPath(mOtgMountPath.get(0));
                item.setMode(AppState.BrowserCategory.FB_OTG1);
                item.setPosition(index);
                itemViews[index].setVisibility(View.VISIBLE);
                itemViews[index].setOnClickListener(itemClickListener);
                itemViews[index].setTag(item);
                TextView name = (TextView)rootView.findViewById(R.id.dirlistitem_text_otg1);
                // The number is appended as text, giving the external-storage label followed by 1.
                name.setText(getString(R.string.File_ExternelMMC) + 1);
            } else {
                itemViews[index].setVisibility(View.GONE);
            }
            index++;
            if (mOtgMountPath != null && mOtgMountPath.size() > 1) {
                DirListItem item = new DirListItem(null, 0, 0);
                item.setPath(mOtgMountPath.get(1));
                item.setMode(AppState.BrowserCategory.FB_OTG2);
                item.setPosition(index);
                itemViews[index].setVisibility(View.VISIBLE);
                itemViews[index].setOnClickListener(itemClickListener);
                itemViews[index].setTag(item);
                TextView name = (TextView)rootView.findViewById(R.id.dirlistitem_text_otg2);
                // Same as above, with 2 appended for the second OTG slot.
                name.setText(getString(R.string.File_ExternelMMC) + 2);
            } else {
                itemViews[index].setVisibility(View.GONE);
            }
        }
        refreshSelection();
    }
    /**
     * Public entry point for callers that need one mode's entry recounted, for example after its
     * files change.
     */
    public void refreshMode(AppState.BrowserCategory mode) {
        refreshItems(mode);
    }
    public void setSearchMode(boolean searchMode) {
        // The flag is stored before the full refresh, because refreshItems reads it to enable or
        // disable every category entry.
        this.searchMode = searchMode;
        refreshItems(AppState.BrowserCategory.FB_NULL);
    }
}
