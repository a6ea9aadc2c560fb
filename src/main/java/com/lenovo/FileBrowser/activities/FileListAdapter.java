/*
 * Backs a file browser list or grid. getView builds or reuses a row, looks up the item's path in a
 * shared LRU cache of decoded item info, and binds the icon, title, size, time, label, bookmark
 * and selection state according to the mode flags set through the setters. When no usable icon is
 * cached, the row's position is added to decodeQueue and a semaphore permit is released. A single
 * low-priority worker thread takes each position, loads the item info, stores it in the cache and
 * posts the position to iconHandler. The handler then finds the row whose holder currently shows
 * that position and updates it. stop() sets the stop flag and wakes the worker so it can exit.
 */
package com.lenovo.FileBrowser.activities;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.FileBrowser.BookmarkManagerHolder;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.ImageViewEx2;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FilePathDatabase;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.BitmapCache;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * Each row or cell keeps a ViewHolder as its tag. The holder's position field links the view to
 * the adapter index it last showed, which the decode callback and the checkbox listener both read.
 */
public class FileListAdapter extends BaseAdapter
{
    private Context context = null;
    private LayoutInflater inflater;
    private Resources resources;
    private boolean gridMode = false;
    /**
     * Holds the entries to display and also serves as the monitor for the synchronized blocks.
     * setItems replaces the reference, so later blocks lock the new list.
     */
    private List<FileItem> items = new ArrayList<FileItem>();
    /**
     * FIFO of adapter positions waiting for background decoding, guarded by its own monitor.
     * Entries are taken from index 0.
     */
    private List<Integer> decodeQueue = new ArrayList<Integer>();
    /**
     * Starts with zero permits and is fair. Each queued position adds one permit, and stop() adds
     * one more so the worker can wake and see the stop flag.
     */
    private Semaphore decodeSemaphore = new Semaphore(0, true);
    /**
     * -1 means no override. getCount returns this value only when it is greater than zero.
     */
    private int fixedCount = -1;

    /**
     * Default position the worker starts each loop with. It is replaced whenever a queued entry is
     * taken.
     */
    private int prefetchPos;
    /**
     * Every row view this adapter has inflated, each added once when created. The decode handler
     * scans it to find the row showing a decoded position.
     */
    private List<View> viewList = new ArrayList<View>();
    /**
     * Created lazily by bindIcon the first time a decode is queued, so at most one worker runs per
     * adapter.
     */
    private Thread decodeThread = null;

    private CheckStateListener listener = null;

    private ListCallback callback = null;

    /**
     * FB_APP changes the list layouts, shows app state and switches how titles are built. The
     * default is FB_CARD.
     */
    private AppState.BrowserCategory viewType = AppState.BrowserCategory.FB_CARD;
    private String country;
    /**
     * Keys are lower-cased paths, so every lookup lower-cases the item path first. The map stays
     * null unless the path database was already loaded at construction.
     */
    private HashMap labelMap = null; // <String,NamedPathItem>
    /**
     * Enabled only for a TW or CN locale, and then only when StorageUtils does not report an
     * overseas build.
     */
    private boolean showLabels = false;
    private ForegroundColorSpan timeColorSpan = null;
    private boolean simpleList = false;
    private boolean selectMode = false;

    private boolean hideExtensions = false;

    private boolean noIconLoad = false;
    private boolean cleanMode = false;
    private boolean stopped = false;
    /**
     * The shared cache from BitmapCache, keyed by file path. The worker fills it and getView
     * reads, evicts and re-inserts entries.
     */
    private LruCache<String, AppState.ListItemInfo> iconCache;
    private boolean detailFragment = false;

    /**
     * 刷新视图
     */
    Handler iconHandler = new Handler()
    {
        // Runs on the looper of the thread that created the adapter, because the Handler is built
        // with no arguments. It reads the decoded position from the bundle and refreshes only a
        // visible row that still shows that position.
        public void handleMessage(Message msg)
        {
            int pos = msg.getData().getInt("set_icon_pos");

            // Skips positions past the current count. For example, with a count of 10, position 12
            // is ignored. Position 10 passes here but fails the items.size() check below.
            if (pos > getCount())
            {
                return;
            }

            synchronized (items)
            {
                int iSize = viewList.size();
                for (int i = 0; i < iSize; i++)
                {
                    View vPos = (View) viewList.get(i);

                    ViewHolder holder = (ViewHolder) vPos.getTag();
                    // Rows are recycled, so a view may now show a different item. Only the row
                    // whose holder.position equals the decoded position is updated; other rows
                    // keep their content.
                    if (pos == Integer.valueOf(holder.position).intValue() &&
                            pos < items.size())
                    {
                        FileItem item = items.get(pos);
                        AppState.ListItemInfo cache = iconCache.get(item.getPath());
                        Drawable currentIcon = null;
                        String text = null;
                        if (cache != null)
                        {
                            currentIcon = cache.icon;
                            text = cache.name;
                        }
                        // The grid placeholder is meant for grid cells. In list mode the plain
                        // image icon is shown instead.
                        if (currentIcon == FileIcons.imageGridDefault && !gridMode)
                        {
                            currentIcon = FileIcons.image;
                        }
                        holder.icon.setImageDrawable(currentIcon);
                        if (!TextUtils.isEmpty(text))
                        {
                            // The title changes only for app entries with a cached name. For
                            // example, name "A" with cache.path "B" becomes "A(B)". A name with an
                            // empty path is set as is.
                            if (viewType == AppState.BrowserCategory.FB_APP)
                            {
                                if (!TextUtils.isEmpty(cache.path))
                                {
                                    text = text + "(" + cache.path + ")";
                                }
                                holder.title.setText(text);
                            }
                        }
                    }

                }
            }
        }
    };

    /**
     * Reads the time color, the shared icon cache, the optional path-label map and the locale
     * country. It also refreshes the global date format pattern so rows format times with the
     * current setting.
     */
    public FileListAdapter(Context ctx)
    {
        this.context = ctx;
        this.inflater = LayoutInflater.from(context);
        this.resources = this.context.getResources();
        this.prefetchPos = 0;

        int color = context.getResources().getColor(R.color.list_item_time);
        this.timeColorSpan = new ForegroundColorSpan(color);

        this.iconCache = BitmapCache.getCache();
        if (FilePathDatabase.isLoaded())
        {
            this.labelMap = FilePathDatabase.loadFilePaths(context);
        }
        this.country = this.resources.getConfiguration().locale.getCountry();
        this.showLabels = country.equals("TW") || country.equals("CN");
        if (this.showLabels)
        {
            this.showLabels = !StorageUtils.isOverseasVersion();
        }

        AppState.dateFormat = FileUtils.getDateFormatPattern(context);
    }

    public void setItems(List<FileItem> items)
    {
        this.items = items;
    }

    public void setFixedCount(int cnt)
    {
        this.fixedCount = cnt;
    }

    @Override
    public int getCount()
    {
        // A fixed count of 0 or less falls back to the list size. getView still bounds positions
        // by items.size(), so positions at or past the list size get the passed convertView back
        // unchanged.
        if (fixedCount > 0)
        {
            return fixedCount;
        }

        synchronized (items)
        {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position)
    {
        synchronized (items)
        {
            // No bounds check is done here. An out-of-range position makes List.get throw
            // IndexOutOfBoundsException.
            return items.get(position);
        }
    }

    public void setViewType(AppState.BrowserCategory type)
    {
        viewType = type;
    }

    public void setGridMode(boolean isGridMode)
    {
        this.gridMode = isGridMode;
    }

    public void setSimpleList(boolean isSimpleList)
    {
        this.simpleList = isSimpleList;
    }

    public void setCleanMode(boolean cleanMode)
    {
        this.cleanMode = cleanMode;
    }

    public void setDetailFragment(boolean detailFragment)
    {
        this.detailFragment = detailFragment;
    }

    public void setHideExtensions(boolean hideExtensions)
    {
        this.hideExtensions = hideExtensions;
    }

    public void setSelectMode(boolean selectMode)
    {
        this.selectMode = selectMode;
    }

    @Override
    public long getItemId(int position)
    {
        // Uses the row position as the id, so ids are not stable across list changes.
        return position;
    }

    public void setNoIconLoad(boolean bEnable)
    {
        this.noIconLoad = bEnable;
    }

    public void setCheckStateListener(CheckStateListener checkListener)
    {
        listener = checkListener;
    }

    /**
     * The flag must be set before the release. The woken worker checks stopped right after acquire
     * and returns. The path database is released only if this adapter loaded the label map.
     */
    public void stop()
    {
        stopped = true;
        decodeSemaphore.release();

        if (this.labelMap != null)
        {
            FilePathDatabase.release();
        }
    }

    public void onPause()
    {
    }

    @Override
    public void notifyDataSetChanged()
    {
        // Re-reads the date format pattern on each data change, so formatted times follow the
        // current setting.
        super.notifyDataSetChanged();

        AppState.dateFormat = FileUtils.getDateFormatPattern(context);
    }

    /**
     * Picks the layout from gridMode, simpleList and viewType and fills the holder's view fields.
     * Grid cells get no checkbox or label. Simple lists get no size or time views, which is why
     * later code checks simpleList before touching holder.size and holder.time.
     */
    private View inflateItemView(ViewHolder holder)
    {
        View convertView;
        if (gridMode)
        {
            convertView = inflater.inflate(R.layout.gridview, null);
            holder.icon = (ImageViewEx2) convertView.findViewById(R.id.viewImage);
            holder.checkMark = (ImageView) convertView.findViewById(R.id.viewImageCheck);
            holder.checkShadow = (ImageView) convertView.findViewById(R.id.viewImageShadow);
        }
        else
        {
            if (simpleList)
            {
                if (viewType == AppState.BrowserCategory.FB_APP)
                {
                    convertView = inflater.inflate(R.layout.simplelistview_app, null);
                }
                else
                {
                    convertView = inflater.inflate(R.layout.simplelistview, null);
                }
            }
            else
            {
                if (viewType == AppState.BrowserCategory.FB_APP)
                {
                    convertView = inflater.inflate(R.layout.detaillistview_app, null);
                }
                else
                {
                    convertView = inflater.inflate(R.layout.detaillistview, null);
                }
                holder.size = (TextView) convertView.findViewById(R.id.viewSize);
                holder.time = (TextView) convertView.findViewById(R.id.viewTime);
            }

            // Rows shown outside the detail fragment get the category background. bindText later
            // sets its own background on list rows.
            if (!detailFragment)
            {
                convertView.setBackgroundResource(R.drawable.category_item_bg);
            }

            if (viewType == AppState.BrowserCategory.FB_APP)
            {
                holder.appState = (TextView) convertView.findViewById(R.id.appState_text);
            }

            holder.label = (TextView) convertView.findViewById(R.id.viewLabel);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.CheckBox01);
            // The checkbox's tag is set to the holder in bindText, so the listener gets the row
            // position from holder.position at the moment of the click.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    CheckBox mCheckBox01 = (CheckBox) buttonView;
                    ViewHolder checkHolder = (ViewHolder) mCheckBox01.getTag();
                    // Compares with the item's stored state so that setChecked during binding,
                    // which writes the same value the item already holds, does not notify the
                    // listener or change the highlight.
                    boolean bChange = items.get(checkHolder.position).isSelectable() != isChecked;
                    items.get(checkHolder.position).setSelectable(isChecked);
                    if (listener != null && bChange == true)
                    {
                        listener.OnUpdateCheckState(isChecked);
                        checkHolder.title.setSelected(isChecked);
                        checkHolder.title.setActivated(isChecked);
                        checkHolder.label.setActivated(isChecked);
                        if (!simpleList)
                        {
                            checkHolder.size.setActivated(isChecked);
                            checkHolder.time.setActivated(isChecked);
                        }
                    }
                }
            });
        }

        // These three views exist in every layout, so they are looked up after the branch. In grid
        // mode the icon is looked up a second time.
        holder.icon = (ImageViewEx2) convertView.findViewById(R.id.viewImage);
        holder.bookmarkMark = (ImageView) convertView.findViewById(R.id.viewImageBookmark);

        holder.title = (TextView) convertView.findViewById(R.id.viewTitle);

        return convertView;
    }

    /**
     * A cached icon wins unless the item is a quick directory. Otherwise a directory with its own
     * icon shows that icon, and is queued only if its lower-cased path has a label entry. Any
     * other item is queued. A queued row gets a placeholder until the worker's message arrives.
     */
    private void bindIcon(ViewHolder holder, AppState.ListItemInfo cache, FileItem myItem, int position)
    {
        Drawable currentIcon = null;
        boolean bIsNeedUpdateIcon = false;
        if (cache != null)
        {
            currentIcon = cache.icon;
        }
        if (currentIcon == FileIcons.imageGridDefault && !gridMode)
        {
            currentIcon = FileIcons.image;
        }
        if (currentIcon != null && !myItem.isQuickDir())
        {
            holder.icon.setImageDrawable(currentIcon);
        }
        else if (myItem.getIcon() != null && myItem.isDir())
        {
            holder.icon.setImageDrawable(myItem.getIcon());

            if (labelMap != null && !myItem.isQuickDir())
            {
                String filePath = myItem.getPath();
                filePath = filePath.toLowerCase();
                if (labelMap.containsKey(filePath))
                    bIsNeedUpdateIcon = true;
            }
        }
        else
        {
            bIsNeedUpdateIcon = true;
        }

        if (bIsNeedUpdateIcon)
        {
            // Queue the position for the background decoder and show a placeholder meanwhile
            synchronized (decodeQueue)
            {
                // Adds exactly one permit per queued position, so the worker's acquire count keeps
                // pace with the queue.
                decodeQueue.add(position);

                decodeSemaphore.release();

                // Placeholder order: the grid default in grid mode, then the item's own icon, then
                // the unknown icon.
                if (this.gridMode)
                {
                    holder.icon.setImageDrawable(FileIcons.imageGridDefault);
                }
                else if (myItem.getIcon() != null)
                {
                    holder.icon.setImageDrawable(myItem.getIcon());
                }
                else
                {
                    holder.icon.setImageDrawable(FileIcons.unknown);
                }

                // Checked and started under the queue lock, so two binds cannot both create a
                // worker.
                if (this.decodeThread == null)
                {
                    this.decodeThread = new Thread(new DecodeThread());
                    this.decodeThread.setPriority(Thread.MIN_PRIORITY);
                    this.decodeThread.start();
                }
            }
        }

        bindBookmark(holder, myItem);
        bindLabel(holder, myItem);
        // appState is set only for FB_APP list layouts, so other rows skip the app-state binding.
        if (holder.appState != null)
        {
            bindAppState(holder, myItem);
        }
    }

    /**
     * Shows the bookmark mark when the item's exact path, without lower-casing, is a key in the
     * bookmark map. If there is no bookmark manager or map, the mark is hidden.
     */
    private void bindBookmark(ViewHolder holder, FileItem myItem)
    {
        boolean bAddBookmark = false;
        if (BookmarkManagerHolder.instance != null)
        {
            HashMap<String, String> bookMarkList = BookmarkManagerHolder.instance.getItems();
            if (bookMarkList != null && bookMarkList.containsKey(myItem.getPath()))
            {
                bAddBookmark = true;
            }
        }

        if (bAddBookmark)
        {
            holder.bookmarkMark.setVisibility(View.VISIBLE);
        }
        else
        {
            holder.bookmarkMark.setVisibility(View.GONE);
        }
    }

    /**
     * List mode only. Builds the label from the directory child count and the optional label name.
     * For example, a folder with 5 entries and label "X" gives " (5)  X". A file with no label
     * gets an empty string and the label view is hidden.
     */
    private void bindLabel(ViewHolder holder, FileItem myItem)
    {
        if (!gridMode)
        {
            String str = "";
            if (myItem.isDir())
            {
                str = String.format(Locale.getDefault(), " (%d)", myItem.getCount());
            }

            if (showLabels && labelMap != null)
            {
                String filePath = myItem.getPath();
                filePath = filePath.toLowerCase();
                if (labelMap.containsKey(filePath))
                {
                    FilePathDatabase.NamedPathItem item = (FilePathDatabase.NamedPathItem) labelMap.get(filePath);
                    String label = item.chineseName;
                    if (!TextUtils.isEmpty(label))
                    {
                        str = str + "  " + label;
                    }
                }
            }

            if (TextUtils.isEmpty(str))
            {
                holder.label.setText("");
                holder.label.setVisibility(View.GONE);
            }
            else
            {
                holder.label.setText(str);
                holder.label.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compares the archive's version code (ch.count) with the installed version for its package
     * name (ch.summary). For example, 12 vs 10 shows can-update, 10 vs 10 shows installed, and 8
     * vs 10 shows old version. If either value is 0, it shows not installed.
     */
    private void bindAppState(ViewHolder holder, FileItem myItem)
    {
        if (!gridMode)
        {
            boolean bShow = false;
            String path = myItem.getPath();
            if (viewType == AppState.BrowserCategory.FB_APP && AppState.itemCache != null
                    && AppState.itemCache.containsKey(path))
            {
                AppState.ListItemInfo ch = AppState.itemCache.get(path);
                if (ch != null)
                {
                    String packageName = ch.summary;
                    int versionCode = ch.count;
                    int versionCodeInstall = 0;
                    if (AppState.helper != null)
                    {
                        HashMap<String, String> installMap = AppState.helper.getPackageVersions();
                        Log.v("FileBrowser", "FBListAdapter packageName = " + packageName);
                        String str = installMap.get(packageName);
                        if (!TextUtils.isEmpty(str))
                        {
                            // Integer.valueOf throws NumberFormatException if the stored version
                            // string is not numeric.
                            versionCodeInstall = Integer.valueOf(str);
                        }
                        Log.v("FileBrowser", "FBListAdapter versionCodeInstall = " + versionCodeInstall);
                    }

                    int textColor;
                    int textRes;
                    if (versionCodeInstall > 0 && versionCode > 0)
                    {
                        if (versionCode > versionCodeInstall)
                        {
                            textColor = R.color.appstate_color_canupdate;
                            textRes = R.string.File_AppCanUpdate;
                        }
                        else if (versionCode == versionCodeInstall)
                        {
                            textColor = R.color.appstate_color_hasinstall;
                            textRes = R.string.File_AppInstalled;
                        }
                        else
                        {
                            textColor = R.color.appstate_color_oldversion;
                            textRes = R.string.File_AppOldVersion;
                        }
                    }
                    else
                    {
                        textColor = R.color.appstate_color_noinstall;
                        textRes = R.string.File_AppNoInstall;
                    }
                    holder.appState.setText(textRes);
                    holder.appState.setTextColor(context.getResources().getColor(textColor));
                }
                bShow = true;
            }

            if (!bShow)
            {
                holder.appState.setVisibility(View.GONE);
            }
            else
            {
                holder.appState.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Used when icon loading is disabled. Nothing is queued, so the row shows the cached icon or a
     * placeholder. The bookmark mark and the label are always hidden, and app state is hidden only
     * for non-overseas builds.
     */
    private void bindIconFallback(ViewHolder holder, AppState.ListItemInfo cache, FileItem myItem, int position)
    {
        Drawable currentIcon = null;
        if (cache != null)
        {
            currentIcon = cache.icon;
        }
        if (currentIcon == FileIcons.imageGridDefault && !gridMode)
        {
            currentIcon = FileIcons.image;
        }
        if (currentIcon != null)
        {
            holder.icon.setImageDrawable(currentIcon);
        }
        else if (this.gridMode)
        {
            holder.icon.setImageDrawable(FileIcons.imageGridDefault);
        }
        else if (myItem.getIcon() != null)
        {
            holder.icon.setImageDrawable(myItem.getIcon());
        }
        else
        {
            holder.icon.setImageDrawable(FileIcons.unknown);
        }
        holder.bookmarkMark.setVisibility(View.GONE);

        if (!gridMode)
        {
            holder.label.setVisibility(View.GONE);
        }
        if (holder.appState != null && !gridMode && !StorageUtils.isOverseasVersion())
        {
            holder.appState.setVisibility(View.GONE);
        }
    }

    /**
     * Title priority for FB_APP rows is the label name plus version name, then the cached name
     * plus cache.path. All other rows, and app rows without either, fall back to the file name,
     * without its extension when hideExtensions is set.
     */
    private void bindText(View convertView, ViewHolder holder, AppState.ListItemInfo cache, FileItem myItem, int position)
    {
        boolean bSetText = false;
        if (viewType == AppState.BrowserCategory.FB_APP)
        {
            String textVer = myItem.getLabelName();
            if (!TextUtils.isEmpty(textVer))
            {
                String versionName = myItem.getVersionName();
                if (!TextUtils.isEmpty(versionName))
                {
                    textVer = textVer + "(" + versionName + ")";
                }
                holder.title.setText(textVer);
                bSetText = true;
            }
            if (!bSetText && cache != null && !TextUtils.isEmpty(cache.name))
            {
                textVer = cache.name;
                if (!TextUtils.isEmpty(cache.path))
                {
                    textVer = cache.name + "(" + cache.path + ")";
                }
                holder.title.setText(textVer);
                bSetText = true;
            }
        }

        if (!bSetText)
        {
            String str;
            if (this.hideExtensions)
                str = FileUtils.getNameWithoutExtension(myItem.getText());
            else
                str = myItem.getText();
            holder.title.setText(str);
        }

        if (!simpleList)
        {
            // Size is shown for files, or for every item in clean mode, followed by " | " as a
            // separator before the time. Directories otherwise get an empty size.
            if (cleanMode || !myItem.isDir())
            {
                holder.size.setText(FileUtils.formatFileSize(context, myItem.getSize()) + " | ");
            }
            else
            {
                holder.size.setText("");
            }
            holder.time.setText(FileUtils.formatDate(myItem.getTime()));
        }

        boolean bSel = myItem.isSelectable();
        if (selectMode)
        {
            // The position and tag are set before setChecked, because setChecked can fire the
            // listener on a recycled checkbox, and the listener must then read the item at this
            // position.
            holder.position = position;
            holder.checkBox.setTag(holder);
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setChecked(bSel);
            holder.title.setSelected(bSel);
        }
        else
        {
            holder.checkBox.setVisibility(View.GONE);
            holder.title.setSelected(false);
        }

        // The activated state follows the item's selection even when select mode is off, so styled
        // text still reflects it.
        holder.title.setActivated(bSel);
        holder.label.setActivated(bSel);
        if (!simpleList)
        {
            holder.size.setActivated(bSel);
            holder.time.setActivated(bSel);
        }

        // An item being copied gets the pressed background color. Every other row resets to the
        // list background, which matters for recycled views.
        if (myItem.isCopyNow())
        {
            convertView.setBackgroundColor(context.getResources().getColor(R.color.list_item_press_bg));
        }
        else
        {
            convertView.setBackgroundResource(R.drawable.filebrowser_list_bg);
        }

        if (myItem.isOpen())
        {
            holder.title.setTextColor(context.getResources().getColorStateList(R.drawable.detail_listtext_open_bg));
        }
        else
        {
            holder.title.setTextColor(context.getResources().getColorStateList(R.drawable.detail_listtext_bg));
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Invalid positions return the given view untouched, which can be null when nothing is
        // being recycled.
        if (position < 0 || items == null)
        {
            return convertView;
        }
        if (position >= items.size())
        {
            return convertView;
        }

        synchronized (items)
        {
            FileItem myItem = items.get(position);
            ViewHolder holder;
            if (convertView == null)
            {
                holder = new ViewHolder();
                convertView = inflateItemView(holder);
                convertView.setTag(holder);
                // Only newly inflated views are recorded, so each view appears once in viewList.
                viewList.add(convertView);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            AppState.ListItemInfo cache = (AppState.ListItemInfo) iconCache.get(myItem.getPath());
            if (cache != null)
            {
                // Entries flagged isEnabled are dropped and treated as missing, so bindIcon queues
                // the item for a fresh decode.
                if (cache.isEnabled)
                {
                    iconCache.remove(myItem.getPath());
                    cache = null;
                }
                else
                {
                    try
                    {
                        // Generic unknown or APK icons, and DRM files when DRM is enabled, are
                        // evicted so they get decoded again instead of being shown from the cache.
                        if (cache.icon != null && (cache.icon == FileIcons.unknown
                                || cache.icon == FileIcons.apk || (StorageUtils.IS_DRM_ENABLED && FileUtils.isDrmFile(myItem.getPath()))))
                        {
                            iconCache.remove(myItem.getPath());
                            cache = null;
                        }
                        else
                        {
                            // Re-insert the entry so it becomes the most recently used one
                            cache.isChecked = true;
                            iconCache.remove(myItem.getPath());
                            cache.isChecked = false;
                            iconCache.put(myItem.getPath(), cache);
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }

            if (!noIconLoad)
            {
                bindIcon(holder, cache, myItem, position);
            }
            else
            {
                bindIconFallback(holder, cache, myItem, position);
            }

            // Grid cells have no text views, so selection is shown only through the check mark and
            // shadow overlays.
            if (!gridMode)
            {
                bindText(convertView, holder, cache, myItem, position);
            }
            else
            {
                if (myItem.isSelectable())
                {
                    holder.checkShadow.setVisibility(View.VISIBLE);
                    holder.checkMark.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.checkShadow.setVisibility(View.GONE);
                    holder.checkMark.setVisibility(View.GONE);
                }
            }

            // Set last so the decode handler matches this row against the position it now shows.
            holder.position = position;
        }

        return convertView;
    }

    /**
     * Called with the new checked state, and only when a checkbox click actually changes an item's
     * stored selection.
     */
    public static interface CheckStateListener
    {
        void OnUpdateCheckState(boolean state);
    }

    /**
     * Fields not found in the chosen layout stay null. Size and time are null in simple lists and
     * grids, the checkbox and label are null in grids, and appState is null outside FB_APP lists.
     */
    public final class ViewHolder
    {
        public ImageViewEx2 icon;
        public TextView title;
        public TextView label;
        public TextView appState;
        public ImageView checkMark;
        public ImageView checkShadow;
        public ImageView bookmarkMark;
        public CheckBox checkBox;
        public int position;
        public TextView time;
        public TextView size;
    }

    public interface ListCallback
    {
    }

    /**
     * The single consumer of decodeQueue. It blocks on the semaphore, decodes one position per
     * permit, and ends when stopped is set or the thread is interrupted.
     */
    class DecodeThread implements Runnable
    {
        public DecodeThread()
        {
        }

        public void run()
        {
            try
            {
                while (true)
                {
                    int pos = prefetchPos;
                    FileItem myItem = null;

                    // Blocks until a position is queued or stop() releases a permit. The stop flag
                    // is checked right after waking so the thread exits without decoding.
                    decodeSemaphore.acquire();
                    if (stopped)
                        return;
                    synchronized (decodeQueue)
                    {
                        // The queue can be empty when a permit was not paired with an entry. In
                        // that case nothing is decoded this round.
                        if (decodeQueue.size() > 0)
                        {
                            pos = decodeQueue.get(0).intValue();

                            Log.v("FileBrowser", "FBListAdapter decodethread prepare decode pos = " + pos);

                            // The position is resolved against the current list at decode time. A
                            // position that is now out of range is dropped without decoding.
                            if (pos >= 0 && pos < items.size())
                            {
                                myItem = items.get(pos);
                            }
                            decodeQueue.remove(0);
                        }
                    }

                    if (myItem != null)
                    {
                        decodeIcon(myItem, pos);
                    }
                }
            }
            catch (InterruptedException e)
            {
            }
        }

        /**
         * Skips items that are already cached or whose path no longer exists. Otherwise it loads
         * the item info, caches it and posts the position so the UI thread can refresh that row.
         * On an exception the trace is printed, no message is sent, and the row keeps its
         * placeholder.
         */
        private void decodeIcon(FileItem fInfo, int position)
        {
            if (iconCache.get(fInfo.getPath()) == null && FileRouter.exists(fInfo.getPath()))
            {
                try
                {
                    Bundle bundle = new Bundle();
                    AppState.ListItemInfo cache = StorageUtils.loadItemInfo(context, fInfo.getPath(), fInfo.isDir());
                    Log.v("FileBrowser", "FBListAdapter mCache.put key = " + fInfo.getPath());
                    iconCache.put(fInfo.getPath(), cache);

                    bundle.putInt("set_icon_pos", position);


                    Message message = iconHandler.obtainMessage();
                    message.setData(bundle);
                    iconHandler.sendMessage(message);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }
    }
}
