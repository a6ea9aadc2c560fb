/*
 * Shows the six-row clean-up list for the crash clean mode and drives it from the shared static
 * FileCleaner.currentState. Whenever a scan starts, ends or a clean finishes, initItemList
 * rebuilds the rows from the cleanManager counts and setupAdapter binds them to listView. The
 * first three rows open FileCleanDetailActivity, and its result comes back through
 * onActivityResult to refresh that row. Other rows toggle their selection directly. Every
 * selection change keeps selectedCount in step and then calls setTipText and updateCleanButton, so
 * the header totals and the clean button track the checked rows.
 */
package com.lenovo.cleanmode.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.FileCleaner.CleanState;
import com.lenovo.cleanmode.FileItem;
import com.lenovo.common.util.FileUtils;

import java.util.ArrayList;

import static com.lenovo.cleanmode.FileCleaner.currentState;

public class FileCleanCrashFragment extends FileCleanBaseFragment implements CleanListAdapter.SelectionListener
{
    /**
     * Loaded in initCrashViews before the first list build, because each add...Item method passes
     * one of them to a new FileItem.
     */
    private Drawable appCrashIcon, appCacheIcon, emptyFolderIcon, recordFileIcon, thumbnailIcon, uninstallIcon;
    
    /**
     * Row clicks count only once a scan has ended; in idle, scanning or cleaning states they are
     * ignored. totalSize here holds the time of the last accepted click, not a size.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id)
        {
            if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END.ordinal())
            {
	            // ignore a second click within 200 ms
	            if(totalSize != 0 && System.currentTimeMillis() - totalSize < 200)
	            {
	                // Clearing the stamp means only one click per burst is dropped: a click at
	                // 1000 ms is accepted, one at 1150 ms is ignored and resets the stamp, one at
	                // 1180 ms is accepted again.
	                totalSize = 0;
	                return;
	            }
	            // Guards against a click arriving before the list is built or after it was rebuilt
	            // shorter.
	            if(fileItems==null || fileItems.size()==0 || position>=fileItems.size())
	            {
	                return;
	            }
	            totalSize = System.currentTimeMillis();
	            int pos=position;
                // the first three items open the detail view, the others toggle their selection
                if(pos<=2)
                {
                    // The row position travels as the "cleandetail_type" extra. Request code 100
                    // brings the result back to onActivityResult, which reads the same extra to
                    // find the row.
                    Intent previewIntent = new Intent(activity, FileCleanDetailActivity.class);
                    previewIntent.putExtra("cleandetail_type", pos);
                    startActivityForResult(previewIntent, 100);
                }
                else
                {
	                // A toggle moves selectedCount by exactly one, so the count stays equal to the
	                // number of checked rows as long as every change goes through here,
	                // onSelectionChanged or setAllSelected.
	                boolean b=fileItems.get(pos).isSelected();
	                fileItems.get(pos).setSelected(!b);
	                if(b)
	                {
	                    selectedCount--;
	                }
	                else
	                {
	                    selectedCount++;
	                }
	                if(fileAdapter != null)
	                {
	                    fileAdapter.notifyDataSetChanged();
	                }
	                setTipText("");
	                updateCleanButton();
                }
            }
        }
    };
    
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        Log.v("FileBrowser", "FileCleanCrashFragment onAttach");
    }
    
    @Override
    public void onDetach()
    {
        super.onDetach();
        Log.v("FileBrowser", "FileCleanCrashFragment onDetach");
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // currentState is static and shared with FileCleaner, so a new fragment always starts from
        // idle whatever state an earlier instance left.
        FileCleaner.currentState = FileCleaner.CleanState.CLEAN_STATE_IDLE;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        // initCrashViews sets listeners on listView and scanButton, so it runs after the base
        // onCreateView.
        initCrashViews();
        return rootView;
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    }
    
    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
    }

    public static FileCleanCrashFragment newInstance(long postID)
    {
        FileCleanCrashFragment fragmentIns = new FileCleanCrashFragment();
        return fragmentIns;
    }

    private void initCrashViews()
    {
        // The icons must exist before onScanStarted below, because that call builds the rows that
        // use them.
        appCrashIcon = activity.getResources().getDrawable(R.drawable.clean_app);
        appCacheIcon = activity.getResources().getDrawable(R.drawable.clean_cache);
        emptyFolderIcon = activity.getResources().getDrawable(R.drawable.clean_emptyfolder);
        recordFileIcon = activity.getResources().getDrawable(R.drawable.clean_log);
        thumbnailIcon = activity.getResources().getDrawable(R.drawable.clean_thumb);
        uninstallIcon = activity.getResources().getDrawable(R.drawable.clean_uninstallfolder);

        // Tells the base class which clean mode this fragment reports under.
        callback=FileCleaner.CleanMode.CLEAN_MODE_CRASH;
        listView.setOnItemClickListener(itemClickListener);
        // Builds the initial row list and adapter in the current state, which is idle after
        // onCreate.
        onScanStarted();
        scanButton.setOnClickListener(new View.OnClickListener(){
    		@Override
    		public void onClick(View v) {
                // In idle the button hands control to the listener to switch to the crash mode.
                // After a scan it starts cleaning. In any other state a press does nothing.
                if(currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
                {
            		if (listener != null) {
            			listener.onCleanModeChanged(FileCleaner.CleanMode.CLEAN_MODE_CRASH);
            		}
                }
                else if(currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
                {
                    startClean();
                }
    		}
    	});
        // Progress updates arrive as Bundles. Only the first key present among update_msg,
        // update_max, update_value and update_over is acted on, in that order. Max and value are
        // decimal strings parsed to long.
        handler = new Handler(){
            @Override
            public void handleMessage(Message message)
            {
                long j;
                String str;
                Bundle localBundle = message.getData();
                // Once the fragment is detached, messages are dropped so no view or dialog is
                // touched.
                if (!detached)
                {
                    if ((str = localBundle.getString("update_msg")) != null)
                    {
                        loadingDialog.setProgressText(str,0);
                    }
                    else
                    {
                        if ((str = localBundle.getString("update_max")) != null)
                        {
                            j = Long.parseLong(str);
                            if(loadingDialog!=null)loadingDialog.setMaxValue(j);
                        }
                        else
                        {
                            if ((str = localBundle.getString("update_value")) != null)
                            {
                                j = Long.parseLong(str);
                                if(loadingDialog!=null)loadingDialog.setProgress(j);
                            }
                            else
                            {
                                if (localBundle.getString("update_over") != null)
                                {
                                    Log.v("FileBrowser", "handleMessage UPDATE_OVER");
                                    // At the end of an operation the dialog closes and the whole
                                    // list is rebuilt from the fresh counts before cleaning is
                                    // cleared.
                                    if(loadingDialog!=null)loadingDialog.dismissDialog(false);
                                    initViews();
                                    cleaning = false;
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A detached fragment has no list to update, so the result is dropped.
        if (!detached)
        {
            Log.v("FileBrowser", "FileCleanCrashFragment onActivityResult resultCode = "+resultCode);
            if (resultCode == Activity.RESULT_OK && data!= null)
            {
	            // The type echoed back by the detail screen is used both as the row index and as
	            // the cleanManager type, so this relies on rows 0–2 having been launched with
	            // their own position.
	            int typeOrdinal = data.getIntExtra("cleandetail_type", 0);
	            FileItem listItem = fileItems.get(typeOrdinal);
	            boolean bChecked=listItem.isSelected();
	            String itemHint = getItemHint(typeOrdinal);
	            int num = cleanManager.getCount(typeOrdinal);
	            listItem.setFileNum(num);
	            // The detail screen may have removed files. If a checked row now has 0 files, the
	            // count drops by one; if an unchecked row now has files, it rises by one. The row
	            // is then checked exactly when it has files.
	            if (num <=0 && bChecked)
                {
	                selectedCount--;
                }
	            else if (num > 0 && !bChecked)
                {
	                selectedCount++;
                }
	            listItem.setSelected(num > 0 ? true : false);
	            int numbegin = cleanManager.getPrevCount(typeOrdinal);
	            listItem.setPrevFileNum(numbegin);
	            listItem.setSummary(itemHint);
	            fileAdapter.notifyDataSetChanged();
	            setTipText("");
	            updateCleanButton();
            }
        }
    }
    
    @Override
    public void setTipText(String str)
    {
        super.setTipText(str);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            // The loop walks indices 0 through the SCAN_FILE_EMPTY ordinal, treating each index
            // both as a row in fileItems and as a cleanManager type.
            int num = 0, size = FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal();
            long fileSize = 0;
            // foundCount is recomputed on each call as the total of all types, checked or not. num
            // and fileSize cover only the checked rows.
            foundCount = 0;
            if (fileItems != null)
            {
                for (int i = 0; i <= size; i++)
                {
                    FileItem listItem = fileItems.get(i);
                    if (listItem != null && listItem.isSelected())
                    {
                        num += cleanManager.getCount(i);
                        fileSize += cleanManager.getSize(i);
                    }
                    foundCount += cleanManager.getCount(i);
                }
                // cachedCount keeps the first positive checked total after a scan and is not
                // overwritten while it is positive, so it records that something was found.
                if(cachedCount <=0)
                {
                    cachedCount = num;
                }
            }

            String headStr;
            // Something was found earlier but nothing remains now, for example cachedCount 12 and
            // foundCount 0 after a clean, so the success tip replaces the count and size line.
            if(cachedCount>0 && foundCount<=0)
            {
    			headStr = getResources().getString(R.string.File_CleanCrash_Success_Tip);    
            }
            else
            {
                String sFormat = getResources().getString(R.string.File_CleanScanPre);
                headStr = String.format(sFormat, num);
                // Non-Chinese locales get a space between the formatted count text and the size,
                // for example "... 12" + " " + "3.4 MB".
                if (!chineseLocale)
                {
                    headStr += " ";
                }
                headStr += FileUtils.formatFileSize(activity, fileSize);
            }
            tipView.setText(headStr);
        }
    }
    
    @Override
    public void updateCleanButton()
    {
        super.updateCleanButton();
    }

    @Override
    public void onScanStarted()
    {
        // The base handler runs first, then the rows are rebuilt for whatever currentState now is
        // and bound to a fresh adapter.
        super.onScanStarted();
        initItemList();
        setupAdapter();
    }
    
    @Override
    public void onScanFinished()
    {
        super.onScanFinished();
        initViews();
    }
    
    public void initViews()
    {
        // Reuses onScanStarted to rebuild the rows and adapter, then refreshes the tip, the clean
        // button and the select-all button from the new counts.
        onScanStarted();
        setTipText("");
        updateCleanButton();
        updateSelectAllButton();
    }
    
    private void setupAdapter()
    {
        // The old adapter's decoding is stopped before it is replaced, so no work keeps running on
        // an adapter that is no longer shown.
        if (fileAdapter != null)
        {
            fileAdapter.stopDecoding();
            fileAdapter = null;
        }
        fileAdapter = new CleanListAdapter(activity);
        fileAdapter.setItems(fileItems);
        fileAdapter.setMode(FileCleaner.CleanMode.CLEAN_MODE_CRASH);
        // The adapter gets a snapshot of currentState at build time, which is why every state
        // change goes through a rebuild.
        fileAdapter.setState(currentState);
        fileAdapter.setListener(this);
        listView.setAdapter(fileAdapter);
    }

    /**
     * With files present, the hint is the count, and the size too except for empty folders. With
     * none, the hint is a per-type "none found" text after a scan, a scanning text during a scan,
     * and null otherwise.
     */
    private String getItemHint(int typeOrdinal)
    {
        String hint = null;
        int num = cleanManager.getCount(typeOrdinal);
        long fileSize = cleanManager.getSize(typeOrdinal);
        if (num <= 0)
        {
            if (currentState == CleanState.CLEAN_STATE_SCAN_END)
            {
                if (typeOrdinal == FileCleaner.ScanType.SCAN_APP_CACHE.ordinal())
                {
                    hint = getString(R.string.File_NoAppCache);
                }
                else if (typeOrdinal == FileCleaner.ScanType.SCAN_FILE_APP.ordinal())
                {
                    hint = getString(R.string.File_NoAppCrash);
                }
                else if (typeOrdinal == FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal())
                {
                    hint = getString(R.string.File_NoEmptyFolder);
                }
                else if (typeOrdinal == FileCleaner.ScanType.SCAN_FILE_LOG.ordinal())
                {
                    hint = getString(R.string.File_NoRecordFile);
                }
                else if (typeOrdinal == FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal())
                {
                    hint = getString(R.string.File_NoThumbnailCache);
                }
                else if (typeOrdinal == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal())
                {
                    hint = getString(R.string.File_NoAppUninstall);
                }
            }
            else if (currentState == CleanState.CLEAN_STATE_SCANING)
            {
                hint = getString(R.string.File_Scaning2);
            }
        }
        else
        {
            // Empty folders get no size part, for example "<File_Num> 4", while other types read
            // "<File_Num> 4, <File_SpaceSize> 1.2 MB".
            if(typeOrdinal==FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal())
            {
                hint = getString(R.string.File_Num)+" "+ num;
            }
            else
            {
                hint = getString(R.string.File_Num)+" "+ num +", "+ getString(R.string.File_SpaceSize) + " " + FileUtils.formatFileSize(activity, fileSize);
            }
        }
        return hint;
    }

    /**
     * Each add...Item method follows the same pattern for its own type. In idle it shows a fixed
     * hint. While scanning it shows the live hint. After a scan it also fills counts, selection
     * and the previous count.
     */
    private void addAppCacheItem(boolean bSel)
    {
        String itemHint = null;
        FileItem listItem = new FileItem(getResources().getString(R.string.File_AppCache), appCacheIcon);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
        {
            itemHint = getString(R.string.File_AppCacheHint);
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_APP_CACHE.ordinal());
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_APP_CACHE.ordinal());
            int num = cleanManager.getCount(FileCleaner.ScanType.SCAN_APP_CACHE.ordinal());
            listItem.setFileNum(num);
            // Only types with files count toward allCount, so select-all compares against rows
            // that can be cleaned.
            if(num > 0)
            {
                selectedCount++;
                allCount++;
            }
            // After a scan, a row starts checked only if it has files. This matches the
            // selectedCount increment just above.
            listItem.setSelected(bSel && num > 0);
            int numbegin = cleanManager.getPrevCount(FileCleaner.ScanType.SCAN_APP_CACHE.ordinal());
            Log.v("FileBrowser", "FileCleanCrashFragment initListDate SCAN_APP_CACHE numbegin = " + numbegin);
            listItem.setPrevFileNum(numbegin);
        }
        listItem.setSummary(itemHint);
        fileItems.add(listItem);
    }

    private void addUninstallItem(boolean bSel)
    {
        String itemHint = null;
        FileItem listItem = new FileItem(getResources().getString(R.string.File_AppUninstall), uninstallIcon);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
        {
            itemHint = getString(R.string.File_AppUninstallHint);
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal());
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal());
            int num = cleanManager.getCount(FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal());
            listItem.setFileNum(num);
            if(num > 0)
            {
                selectedCount++;
                allCount++;
            }
            listItem.setSelected(bSel && num > 0);
            int numbegin = cleanManager.getPrevCount(FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal());
            listItem.setPrevFileNum(numbegin);
            Log.v("FileBrowser", "FileCleanCrashFragment initListDate SCAN_FILE_Uninstall numbegin = " + numbegin);
        }
        listItem.setSummary(itemHint);
        fileItems.add(listItem);
    }

    private void addAppCrashItem(boolean bSel)
    {
        String itemHint = null;
        FileItem listItem = new FileItem(getResources().getString(R.string.File_AppCrash), appCrashIcon);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
        {
            itemHint = getString(R.string.File_AppCrashHint);
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_APP.ordinal());
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_APP.ordinal());
            int num = cleanManager.getCount(FileCleaner.ScanType.SCAN_FILE_APP.ordinal());
            listItem.setFileNum(num);
            if(num > 0)
            {
                selectedCount++;
                allCount++;
            }
            listItem.setSelected(bSel && num > 0);
            int numbegin = cleanManager.getPrevCount(FileCleaner.ScanType.SCAN_FILE_APP.ordinal());
            listItem.setPrevFileNum(numbegin);
            Log.v("FileBrowser", "FileCleanCrashFragment initListDate SCAN_FILE_APP numbegin = " + numbegin);
        }
        listItem.setSummary(itemHint);
        fileItems.add(listItem);
    }

    private void addThumbnailItem(boolean bSel)
    {
        String itemHint = null;
        FileItem listItem = new FileItem(getResources().getString(R.string.File_ThumbnailCache), thumbnailIcon);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
        {
            itemHint = getString(R.string.File_ThumbnailCacheHint);
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal());
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal());
            int num = cleanManager.getCount(FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal());
            listItem.setFileNum(num);
            if(num > 0)
            {
                selectedCount++;
                allCount++;
            }
            listItem.setSelected(bSel && num > 0);
            int numbegin = cleanManager.getPrevCount(FileCleaner.ScanType.SCAN_FILE_THUMB.ordinal());
            listItem.setPrevFileNum(numbegin);
            Log.v("FileBrowser", "FileCleanCrashFragment initListDate SCAN_FILE_THUMB numbegin = " + numbegin);
        }
        listItem.setSummary(itemHint);
        fileItems.add(listItem);
    }
    
    private void addRecordItem(boolean bSel)
    {
        String itemHint = null;
        FileItem listItem = new FileItem(getResources().getString(R.string.File_RecordFile), recordFileIcon);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
        {
            itemHint = getString(R.string.File_RecordFileHint);
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_LOG.ordinal());
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_LOG.ordinal());
            int num = cleanManager.getCount(FileCleaner.ScanType.SCAN_FILE_LOG.ordinal());
            listItem.setFileNum(num);
            if(num > 0)
            {
                selectedCount++;
                allCount++;
            }
            listItem.setSelected(bSel && num > 0);
            int numbegin = cleanManager.getPrevCount(FileCleaner.ScanType.SCAN_FILE_LOG.ordinal());
            listItem.setPrevFileNum(numbegin);
            Log.v("FileBrowser", "FileCleanCrashFragment initListDate SCAN_FILE_LOG numbegin = " + numbegin);
        }
        listItem.setSummary(itemHint);
        fileItems.add(listItem);
    }

    private void addEmptyFolderItem(boolean bSel)
    {
        String itemHint = null;
        FileItem listItem = new FileItem(getResources().getString(R.string.File_EmptyFolder), emptyFolderIcon);
        if (currentState.ordinal() == CleanState.CLEAN_STATE_IDLE.ordinal())
        {
            itemHint = getString(R.string.File_EmptyFolderHint);
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCANING.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal());
        }
        else if (currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal())
        {
            itemHint = getItemHint(FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal());
            int num = cleanManager.getCount(FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal());
            listItem.setFileNum(num);
            if(num > 0)
            {
                selectedCount++;
                allCount++;
            }
            listItem.setSelected(bSel && num > 0);
            int numbegin = cleanManager.getPrevCount(FileCleaner.ScanType.SCAN_FILE_EMPTY.ordinal());
            listItem.setPrevFileNum(numbegin);
            Log.v("FileBrowser", "FileCleanCrashFragment initListDate SCAN_FILE_EMPTY numbegin = " + numbegin);
        }
        listItem.setSummary(itemHint);
        fileItems.add(listItem);
    }

    private void initItemList()
    {
        // Counts are reset here because each add...Item call adds to them. Rebuilding without this
        // reset would double them.
        fileItems = new ArrayList<FileItem>();
        selectedCount=0;
        allCount = 0;
        // Rows are preselected only when the list is built after a scan has ended.
        boolean bSel = currentState.ordinal() == CleanState.CLEAN_STATE_SCAN_END.ordinal() ? true : false;
        addAppCacheItem(bSel);
        addUninstallItem(bSel);
        addAppCrashItem(bSel);
        addThumbnailItem(bSel);
        addRecordItem(bSel);
        addEmptyFolderItem(bSel);
    }
    
    @Override
    protected void setAllSelected(boolean bIsSel)
    {
        // Every row gets the flag, but only rows with files are counted. Selecting all with 6 rows
        // of which 4 have files leaves selectedCount at 4, equal to allCount.
        selectedCount=0;
        int fileListSize = fileItems.size();
        for (int i = 0; i < fileListSize; i++)
        {
            fileItems.get(i).setSelected(bIsSel);
            if(bIsSel && fileItems.get(i).getFileNum()>0)
            {
                selectedCount++;
            }
        }
    }

    @Override
    public void onSelectionChanged(boolean check)
    {
        // Called by the adapter when a row's checkbox changes, so the count moves by one and the
        // header, clean button and select-all button are refreshed.
        if(check)selectedCount++;else selectedCount--;
        setTipText("");
        updateCleanButton();
        updateSelectAllButton();
    }

    @Override
    public boolean canClean()
    {
        // Acts as a select-all toggle: when every row with files is checked (selectedCount equals
        // allCount), all rows are cleared; otherwise all rows are checked. It returns false only
        // when no adapter is bound yet.
        if (fileAdapter != null)
        {
            if (selectedCount  == allCount)
            {
                setAllSelected(false);
            }
            else
            {
                setAllSelected(true);
            }
            fileAdapter.notifyDataSetChanged();
            setTipText(null);
            updateCleanButton();
            updateSelectAllButton();
            return true;
        }
        return false;
    }

}
