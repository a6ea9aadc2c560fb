/*
 * Lists and manages files for one storage root or media category, and carries out the file
 * operations chosen from its panels and multi-select bar. Browsing flows from updataFileList or
 * refreshFileList into browseTo, which hands a directory listing to a ScanFolderTask. The
 * listing's completion message adds quick folders and starts a FileSortTask, and that sort's
 * update_over makes showFileList bind the sorted staging list to a fresh adapter. Copy, cut,
 * delete, zip and extraction run as ProgressWorkers whose progress and results come back as keyed
 * strings to mHandler on the UI thread, while selected rows reach those operations through
 * AppState.selectionList, clipboardList and resIdList. initCom, run from onActivityCreated, must
 * come before any browsing, and requests arriving earlier are stored and replayed then.
 */
package com.lenovo.FileBrowser.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.provider.MediaStore.Files;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.lenovo.FileBrowser.BookmarkManagerHolder;
import com.lenovo.FileBrowser.FileSettingActivity;
import com.lenovo.FileBrowser.HistoryHolder;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.archive.ZipTask;
import com.lenovo.categorybrowser.CategoryWorkers;
import com.lenovo.categorybrowser.DirListItem;
import com.lenovo.common.ui.AlertDialogHelper;
import com.lenovo.common.ui.BaseFragment;
import com.lenovo.common.ui.ExtendedProgressDialog;
import com.lenovo.common.ui.FileOptionDialog;
import com.lenovo.common.ui.FileTypeDialog;
import com.lenovo.common.ui.LinearLayoutEx;
import com.lenovo.common.ui.MultiOpeManager;
import com.lenovo.common.ui.OverwriteConfirmDialog;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.ui.SlidingDeleteListener;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.AppState.BrowserCategory;
import com.lenovo.common.util.AppState.OperationType;
import com.lenovo.common.util.FileComparator;
import com.lenovo.common.util.FileComparator.SortType;
import com.lenovo.common.util.FileCopier;
import com.lenovo.common.util.FileDeleter;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.FileRouter;
import com.lenovo.common.util.FileSortTask;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.IconRecycleThread;
import com.lenovo.common.util.MediaStoreHelper;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.ScanFolderTask;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.common.util.StorageUtils.ToastHelper;
import com.lenovo.drm.DrmManager;
import com.lenovo.imageview.ImagePreviewLauncher;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Detail list for storage, category, bookmark, history and global-search modes. Long work runs on
 * worker threads, each reporting back through mHandler. Started workers are queued in
 * mComplexOperationList, and the cancel listeners call cancel() on a queued worker. mFileListTmp
 * is always the staging list that showFileList swaps in.
 */
public class FileDetailListFragment extends BaseFragment implements TextWatcher,
        OnScrollListener, FileListAdapter.CheckStateListener,
        MultiOpeManager.MultiOpeClickListener, FileOptionDialog.OptionSelectListener,
        FileTypeDialog.OnUpdateTypeListener {
    /**
     * Bound to whichever of mListView or mGridView is showing. showFileList stops the old instance
     * and builds a new one for every list it displays, so a reference kept elsewhere goes stale
     * after each reload.
     */
    private FileListAdapter mFBListAdapter;

    /**
     * Number of rows flagged in multi-select. Row taps and OnUpdateCheckState move it by one,
     * selAllList sets it to the adapter count or 0, and updateMultiView compares it with the
     * adapter count to choose the select-all icon and with 1 to pass a single path to the
     * operation bar.
     */
    private int mCheckedCount = 0;

    /**
     * The list the adapter shows. showFileList replaces it rather than refilling it, and first
     * hands the old list to an IconRecycleThread, so code still holding the old list sees rows
     * whose icons are being released.
     */
    private List<FileItem> mFileList;
    /**
     * ScanFolderTask writes into this exact list through setResultItems, and FileTypeDialog
     * receives the same object as its source list, so replacing it while a scan runs leaves the
     * scanner filling a list that is no longer shown.
     */
    private List<FileItem> mFileListTmp;
    /**
     * Clones of mFileList used as the in-page search source. SearchThread builds it only when it
     * is empty, and reInitSearchText and browseTo clear it, so the first search after a reload
     * snapshots the new rows instead of searching the old ones.
     */
    private List<FileItem> mFileListSrc;
    /**
     * Output of the current SearchThread. On update_searchsimpleover it becomes mFileListTmp and a
     * fresh list takes its place, so the next search never clears the rows now on screen.
     */
    private List<FileItem> mFileListSearchResult;
    /**
     * Directory being shown. While an archive is browsed it holds the archive path or a path below
     * it, which browseTo recognises by the mCurrentZipPath prefix.
     */
    private String mCurrentDirectory;
    /**
     * The directory most recently left by upLevel or a breadcrumb jump; tapping the breadcrumb
     * slot of the current directory browses back to it if it still exists.
     */
    private String mPreViewDirectory;
    /**
     * Breadcrumb chain built by subDirListPrepare: index 0 is the current directory and the last
     * entry is the storage root, each with the scroll position to restore when that level is shown
     * again.
     */
    private List<SubDirItem> mSubDirList;
    /**
     * Root item passed by the host for storage modes; updataFileList browses to its path and then
     * overwrites that path with the path's mount point.
     */
    private DirListItem mHomeListItem = null;

    private PopupMenu mPopupMenu = null;
    /**
     * Scroll position applied at the next showFileList. showFileList and subDirListPrepare consume
     * it by resetting it to 0, so it has to be set shortly before the reload it is meant for.
     */
    private int mSelPosition;

    private ZipTask mFileZipWorker;
    /**
     * Thread running the current ZipTask for archive listing, opening or extraction; a new thread
     * is started for each request even when mFileZipWorker itself is reused.
     */
    private ProgressWorkerThread mFBProgressDialog;

    private ScanFolderTask mFileListWorker;
    private FileSortTask mFileSortWorker;
    private FileDeleter mFileDeleteWorker;
    private FileCopier mFileCopyWorker;
    private RelativeLayout mOptionPanelMain;
    /**
     * Indexed by the optionPanel constants; each view's tag holds its own index so the shared
     * optionPanelListener can tell the buttons apart.
     */
    private LinearLayoutEx[] mOptionPanelView;
    /**
     * Non-null until initButtonBarView first reveals the breadcrumb bar; it is then nulled so
     * later calls keep the slot arrays already built.
     */
    private View mButtonBarViewStub;

    /**
     * Seven breadcrumb slots, paired by index with mSubDirText. Each text slot's tag is read by
     * subDirButtonListener to find the entry it stands for, and is -1 in bookmark and history
     * views.
     */
    private ImageView[] mSubDirImage;
    private TextView[] mSubDirText;
    private HorizontalScrollView mDirButton;
    private FrameLayout mFileSearchMain;
    private EditText mEditText;

    /**
     * Holds the one common dialog; showAlertDiagCom dismisses the previous one before creating
     * another, and the Enter-key handlers dismiss it themselves.
     */
    private AlertDialogHelper myAlertDiagCom;
    /**
     * Detailed progress dialog with sizes and counts, used for copy, cut, delete, zip and non-RAR
     * extraction; mProDiag is the simpler one used for RAR extraction and archive browsing.
     */
    private ExtendedProgressDialog mProDiagEx;
    private SimpleProgressDialog mProDiag;
    /**
     * View of the open attributes dialog. FileSizeThread posts its result only while this is
     * non-null, and attributeOkListener clears it, so a size computed after the dialog closes is
     * dropped.
     */
    private View mDialogview;
    private ListView mListView;
    private GridView mGridView;
    private Activity mActivity;
    /**
     * Cancel listeners and completion handlers remove entries from either end: archive, copy and
     * delete handling use index 0, while listing and sort completion remove the last entry, so the
     * order of additions decides which worker each removal drops.
     */
    private List<ProgressWorker> mComplexOperationList;
    private View mSearchTextView;
    private EditText mSearchEditText;
    private ImageView mImageViewCancel;
    private LinearLayout mMulPasteButtonRoot;
    private LinearLayout mMulPasteButtonSel;
    private LinearLayout mMulPasteButtonBack;
    private LinearLayout mMulSureButtonRoot;
    private LinearLayout mMulSureButtonSel;
    private LinearLayout mMulSureButtonBack;
    private LinearLayout mMultiHeadViewMain;
    private ImageView mMultiHeadCancel;
    private ImageView mMultiHeadSelAll;
    private TextView mMultiHeadSelNum;
    private View mFileStatueBar = null;
    private View mFileNavigationBar = null;
    private MultiOpeManager mFBMultiOpeManager;
    private FileTypeDialog mFBTypeManager;
    private FileOptionDialog mFBOptionManager;
    /**
     * At most one in-page search runs at a time; each keystroke marks the previous thread
     * cancelled before starting a new one.
     */
    private SearchThread mFBSearchThread;
    /**
     * Size calculation for the attributes dialog; each new request cancels the previous thread.
     */
    private FileSizeThread mFBGetListSizeThread = null;
    private SlidingDeleteListener mSlidingWindowForMessageListener;
    /**
     * Host callbacks; null when the host activity does not implement FileOperationListener, in
     * which case intoMultiSelMode does nothing.
     */
    private FileOperationListener mFileBrowserInterface;

    /**
     * Indexes into mOptionPanelView and the tags read by optionPanelListener; optionPanelMore is
     * also the last index, so the setup loop runs through it inclusive.
     */
    public static final int optionPanelBack = 0;
    public static final int optionPanelRefresh = 1;
    public static final int optionPanelMulsel = 2;
    public static final int optionPanelNewfile = 3;
    public static final int optionPanelType = 4;
    public static final int optionPanelSort = 5;
    public static final int optionPanelMore = 6;

    /**
     * Time of the last accepted list tap; a tap within 200 ms of it is ignored and resets it to 0.
     */
    private long firstClick;

    /**
     * How the current list was reached. browseTo lists a folder in place only outside FB_BOOKMARK,
     * FB_QUICKDIR and FB_HISTORY, and showFileList uses it to pick simple or detailed rows and the
     * swipe label.
     */
    private BrowseMode mMode = BrowseMode.FB_HOME;
    /**
     * Category or storage shown; it stays FB_NULL until the first updataFileList, and onResume
     * does nothing while it is FB_NULL.
     */
    private BrowserCategory mTypeMode = BrowserCategory.FB_NULL;
    /**
     * Order for storage listings; mSortOrderCategory is used instead whenever
     * StorageUtils.isCategoryMode is true, and the sort dialog writes whichever one applies.
     */
    private SortType mSortOrder = SortType.fileCom_name;
    private SortType mSortOrderCategory = SortType.fileCom_time;
    /**
     * Name passed once to FileSortTask.setSelectedName; sortFileList clears it after use, so it
     * must be set before the sort that follows a reload.
     */
    private String mHighLightName;

    private String mZipDestPath = null;
    /**
     * Operation of the running archive task; unZiponProgressCancel removes the worker from the
     * queue only for unZipFun.
     */
    private ZipTask.Operation mZipOperation;
    /**
     * Path of the archive being browsed. While it is set and bIsUnZiping is true, browseTo sends
     * every path below it to the zip worker instead of the file system.
     */
    private String mCurrentZipPath;
    /**
     * Indeterminate modal shared by large-directory loading, archive start, zip-cancel waiting and
     * image preview preparation; each user dismisses and nulls any earlier one first.
     */
    private ProgressDialog mProgressDialog = null;
    private MediaSearchTask mSearchTask = null;

    /**
     * Size of the unfiltered list recorded by initFBTypeManager; refreshHandleButton uses it so
     * the type and multi-select buttons stay available when a type filter leaves the shown list
     * empty.
     */
    private int mFileListSrcSize = 0;
    /**
     * File handed to an outside viewer and its modification time at that moment; onResume asks the
     * media scanner to rescan it when the time differs, then clears the path.
     */
    private String mOpenFilePath;
    private long mOpenFileTime;
    /**
     * Paste start in whole seconds since the epoch; initCopyNowItems marks rows whose modification
     * time in seconds is at least this value.
     */
    private long mPasteTime = 0;
    /**
     * Entry count of the last directory listing; onResume compares it with a fresh count to detect
     * changes made while paused.
     */
    private int mFileNum = 0;

    /**
     * First visible row saved in onPause, or -1 for none. showFileList prefers it over
     * mSelPosition and resets it, and refreshFileList sets it to 0 to send a reload to the top.
     */
    private int mSelPosNow = -1;

    private boolean bIsSimpleList = false;
    private boolean bIsShowHiddenDirs = false;
    private boolean bIsHideFileExtensions = false;
    private boolean bIsHideSmallPic = true;
    private boolean bIsSelMode = false;
    /**
     * Ascending flag for storage sorts; bIsAsecImage is the flag used for category sorts.
     */
    private boolean bIsAsec = true;
    private boolean bIsAsecImage = false;
    /**
     * Set when the sort dialog picks an order different from the current one. If that sort's
     * loading dialog is cancelled, sortCancelListener stays in the directory; without the flag a
     * cancelled load goes up a level.
     */
    private boolean bIsSortModified = false;
    /**
     * Distinguishes a sort completion from an operation completion, since both arrive as
     * update_over.
     */
    private boolean bIsSorting = false;
    /**
     * While true, update_over and zip failure skip reloading the directory; update_over resets it.
     */
    private boolean bIsSearch = false;
    /**
     * While true, refreshFileList does not reload the directory; browseTo clears it.
     */
    private boolean bIsInSearchView = false;
    /**
     * True from the start of archive listing or extraction until it ends or is cancelled. It
     * reroutes browseTo, keeps the swipe listener in multi-select mode and hides the new-folder,
     * type and sort buttons.
     */
    private boolean bIsUnZiping = false;
    /**
     * Chooses the simple progress dialog and the x/y count text for extraction instead of the
     * detailed dialog.
     */
    private boolean bIsRar = false;
    /**
     * True while the user picks a paste target. It blocks openFile and long-press multi-select and
     * hides the multi-select button.
     */
    private boolean bIsMultiOperationState = false;
    /**
     * Set by preparePaste so the next listings mark freshly pasted rows; cleared when the user
     * navigates by tap, breadcrumb or upLevel.
     */
    private boolean bIsCopyNow = false;
    private boolean bIsZipState = false;
    /**
     * The list has the search box as header row 0, so list positions are one ahead of mFileList
     * indexes; the image grid has no header and is exempt.
     */
    private boolean bIsHasSearch = true;
    /**
     * Set on detach; the handler and onActivityResult then ignore everything, since mActivity and
     * the views may no longer be usable.
     */
    private boolean bIsDetached = false;
    /**
     * True between onActivityCreated and onDetach; before that updataFileList only records its
     * arguments and refreshFileList returns.
     */
    private boolean bIsAttachActivity = false;
    private boolean bNeedUpdate = false;
    /**
     * Set in onPause so onResume checks for outside changes only after a real pause.
     */
    private boolean bIsPaused = false;
    /**
     * True while the zip-name dialog is open; the input filter then caps names at 251 bytes
     * instead of 255, leaving 4 bytes for the ".zip" that disposeZipOk appends (251 + 4 = 255).
     */
    private boolean bIsPrepareZip = false;
    /**
     * True from the start of a delete until update_over or a cancelled confirmation. It blocks
     * updataFileList and refreshFileList, and in category views tells update_over to drop removed
     * rows by resIdList.
     */
    private boolean bIsDeleteing = false;
    /**
     * Guards against starting a second archive listing while one runs; the listing result clears
     * it.
     */
    private boolean bIsZipListing = false;
    /**
     * Guards against starting a second partial extraction while one runs.
     */
    private boolean bIsUnZipSubDiring = false;
    /**
     * True from listFileList until update_listover; refreshFileList does not reload while it is
     * set.
     */
    private boolean bIsListing = false;

    private MediaStoreHelper mMediaStoreHelper = null;

    /**
     * Locale captured at creation; update_max uses its language to place the slash for
     * right-to-left text.
     */
    private Locale mLocale;

    // Worker threads report progress and results through keyed bundle entries.
    private Handler mHandler = new Handler() {
        // Each message carries one key. The checks run in a fixed order, and the first key found
        // is handled and returns. Numeric values arrive as strings and are parsed here with
        // Long.parseLong or Integer.parseInt.
        @Override
        public void handleMessage(Message msg) {
            Bundle localBundle = msg.getData();
            if (bIsDetached) {
                return;
            }

            // During extraction update_msg swaps the loading dialog for a progress dialog;
            // otherwise it updates the progress tip text.
            String str = localBundle.getString("update_msg");
            if (str != null) {
                disposeHandleMsgUpdateMessage(str);
                return;
            }
            if (localBundle.getString("copy_error_subdir") != null) {
                ToastHelper.show(mActivity, R.string.File_paste_dir_warning);
                return;
            }
            if (localBundle.getString("copy_error") != null) {
                ToastHelper.show(mActivity, R.string.File_PasteError);
                return;
            }
            if (localBundle.getString("copy_filename_toolong") != null) {
                ToastHelper.show(mActivity, R.string.File_NameTooLong);
                return;
            }

            // RAR extraction shows a plain count: Arabic and Hebrew ("iw") put the slash after the
            // number so it reads correctly right to left, so a max of 120 gives "120/" there and
            // "/120" elsewhere.
            str = localBundle.getString("update_max");
            if (str != null) {
                long max = Long.parseLong(str);
                if (bIsUnZiping && bIsRar) {
                    if (mProDiag != null) {
                        mProDiag.setMaxValue(max);
                        String maxString;
                        if (mLocale != null
                                && (mLocale.getLanguage().equals("ar") || mLocale
                                        .getLanguage().equals("iw"))) {
                            maxString = max + "/";
                        } else {
                            maxString = "/" + max;
                        }
                        mProDiag.setMaxText(maxString);
                    }
                } else if (mProDiagEx != null) {
                    mProDiagEx.setTotalMaxSize(max);
                }
                return;
            }
            if (localBundle.getString("update_Encrypted_message") != null) {
                ToastHelper.show(mActivity, R.string.File_UnsupportEncryptedFile);
                return;
            }

            // For RAR the raw string is also shown as the completed text, so with a max of 120 and
            // a value of 35 the dialog reads 35 beside /120.
            str = localBundle.getString("update_value");
            if (str != null) {
                long value = Long.parseLong(str);
                if (bIsUnZiping && bIsRar) {
                    if (mProDiag != null) {
                        mProDiag.setProgress(value);
                        String completeString = str;
                        mProDiag.setCompleteText(completeString);
                    }
                } else if (mProDiagEx != null) {
                    mProDiagEx.setTotalCompleteSize(value);
                }
                return;
            }

            // The next four keys feed the detailed dialog: completed and total item counts, then
            // completed and maximum size of the current item.
            str = localBundle.getString("update_current_num");
            if (str != null) {
                int num = Integer.parseInt(str);
                if (mProDiagEx != null) {
                    mProDiagEx.setTotalCompleteNum(num);
                }
                return;
            }

            str = localBundle.getString("update_max_num");
            if (str != null) {
                int num = Integer.parseInt(str);
                if (mProDiagEx != null) {
                    mProDiagEx.setTotalMaxNum(num);
                }
                return;
            }

            str = localBundle.getString("update_current_SIZE");
            if (str != null) {
                long size = Long.parseLong(str);
                if (mProDiagEx != null) {
                    mProDiagEx.setCurrentCompleteSize(size);
                }
                return;
            }

            str = localBundle.getString("update_current_max_size");
            if (str != null) {
                long size = Long.parseLong(str);
                if (mProDiagEx != null) {
                    mProDiagEx.setCurrentMaxSize(size);
                }
                return;
            }

            // The completion keys below each hand their value to one dispose method; what the
            // string means differs by key.
            str = localBundle.getString("update_over");
            if (str != null) {
                disposeHandleMsgUpdateOver(str);
                return;
            }
            str = localBundle.getString("update_listover");
            if (str != null) {
                disposeHandleMsgUpdateListOver(str);
                return;
            }
            str = localBundle.getString("update_unzipover");
            if (str != null) {
                disposeHandleMsgUpdateUnzipOver(str);
                return;
            }
            str = localBundle.getString("update_zipFail");
            if (str != null) {
                disposeHandleMsgUpdateZipFail(str);
                return;
            }
            str = localBundle.getString("update_unzipFail");
            if (str != null) {
                disposeHandleMsgUpdateUnzipFail(str);
                return;
            }
            str = localBundle.getString("update_unzipfunlistover");
            if (str != null) {
                disposeHandleMsgUpdateUnZipListOver(str);
                return;
            }
            str = localBundle.getString("update_unzipfunsubtover");
            if (str != null) {
                disposeHandleMsgUpdateUnZipSubOver(str);
                return;
            }
            str = localBundle.getString("update_unzipfunopentover");
            if (str != null) {
                disposeHandleMsgUpdateUnZipOpenOver(str);
                return;
            }
            // unzip_alert opens an overwrite prompt bound to mFileZipWorker, the worker currently
            // running.
            if (localBundle.getString("copy_alert") != null) {
                ToastHelper.show(mActivity, R.string.File_paste_same_name_toast);
                return;
            }
            if (localBundle.getString("unzip_alert") != null) {
                new OverwriteConfirmDialog(mActivity, mFileZipWorker).show();
                return;
            }
            // Each search_path_item value is one path, appended as a row to the shown list.
            str = localBundle.getString("search_path_item");
            if (str != null) {
                disposeHandleMsgUpdateSearchPathItem(str);
                return;
            }
            str = localBundle.getString("update_searchsimpleover");
            if (str != null) {
                disposeHandleMsgUpdateSimpleSearchOver(str);
                return;
            }
            if (localBundle.getString("no_enoughmemory") != null) {
                ToastHelper.show(mActivity, R.string.File_NoMemory);
                return;
            }
            // Written only if the attributes dialog is still open; mDialogview is cleared when it
            // closes.
            str = localBundle.getString("update_getsizeover");
            if (str != null) {
                if (mDialogview != null) {
                    ((TextView) mDialogview.findViewById(R.id.attribute_size))
                            .setText(str);
                }
                return;
            }
            // Sent by the media scan callback or by the 3-second fallback after a rename; the
            // directory is reloaded from the top.
            if (localBundle.getString("update_rename_scan_over") != null) {
                browseTo(mCurrentDirectory, 0, false);
                return;
            }
            // Sent by ImageListThread for 1500 or more rows, before it builds the preview list.
            if (localBundle.getString("update_imageview_list_show_progress") != null) {
                mProgressDialog = ProgressDialog.show(mActivity, "",
                        getString(R.string.File_Loading), true, false);
                return;
            }
            str = localBundle.getString("update_imageview_list_over");
            if (str != null) {
                disposeHandleMsgUpdateImageViewListOver(str);
            }
        }
    };

    /**
     * Instances carry no arguments; content arrives later through updataFileList.
     */
    public static FileDetailListFragment newInstance() {
        FileDetailListFragment list = new FileDetailListFragment();
        return list;
    }

    /**
     * Root inflated in onCreateView; every view lookup goes through it.
     */
    private View mView;

    /**
     * Entry point from the host for switching to a storage root or category. OTG roots are treated
     * as FB_CARD2, requests are ignored while a delete runs, and categories after FB_GLOBALSEARCH
     * in enum order are ignored. Before attachment the request is only stored for
     * onActivityCreated to replay. Storage modes list asynchronously, media and recent categories
     * sort their items asynchronously, and bookmark and history build their lists immediately.
     */
    public void updataFileList(BrowserCategory mode, DirListItem filePath) {
        Log.v("FileBrowser", "debug updataFileList mode = " + mode);
        if (mode == BrowserCategory.FB_OTG1 || mode == BrowserCategory.FB_OTG2) {
            mode = BrowserCategory.FB_CARD2;
        }
        if (bIsDeleteing) {
            return;
        }
        if (mode.ordinal() > BrowserCategory.FB_GLOBALSEARCH.ordinal()) {
            return;
        }

        if (!bIsAttachActivity) {
            mTypeMode = mode;
            mHomeListItem = filePath;
            bNeedUpdate = true;
        } else {
            // Staying in the same category keeps the current scroll; switching starts at the top.
            if (!mTypeMode.equals(mode)) {
                mSelPosition = 0;
            } else {
                mSelPosition = getVisibalListView().getFirstVisiblePosition();
            }

            mTypeMode = mode;
            // Leave multi-select before the list is replaced so no flagged rows or counts carry
            // over.
            outMultiSelMode(true);

            // Search source and results belong to the old list.
            mFileListSrc.clear();
            mFileListSearchResult.clear();
            initSetting();
            mPreViewDirectory = null;
            bIsUnZiping = false;


            if (AppState.fbHelper != null) {
                AppState.fbHelper.setModeTime(mTypeMode, System.currentTimeMillis());
            }

            // The given home item is kept and its path replaced by its mount point afterwards, so
            // the listing opens at the requested path while the item remembers the storage root.
            if (StorageUtils.isStorageMode(mode)) {

                if (filePath != null) {
                    mHomeListItem = filePath;
                }
                mCurrentDirectory = null;
                if (mHomeListItem != null) {
                    mCurrentDirectory = mHomeListItem.getPath();
                
                }
                // A non-null directory here can only have come from mHomeListItem, so the item is
                // non-null when its path is updated.
                if (mCurrentDirectory != null) {
                    mHomeListItem.setPath(StorageUtils.getMountPoint(getActivity(),
                            mCurrentDirectory));
                }
                mMode = BrowseMode.FB_NATIVE;
                browseTo(mCurrentDirectory, 0, false);

            } else if (mode == BrowserCategory.FB_BOOKMARK) {
                mSortOrderCategory = SortType.fileCom_time;
                mMode = BrowseMode.FB_BOOKMARK;
                gotoBookMarkView();
                showCategorySubDirBtnTitle();
            } else if (mode == BrowserCategory.FB_RECENTFILE) {
                mSortOrderCategory = SortType.fileCom_time;
                mMode = BrowseMode.FB_RECENTFILE;
                mFileListTmp = CategoryWorkers.getItems(mode.ordinal());
                mCurrentDirectory = StorageUtils.getNativePath(mActivity);

                sortFileList();
                showCategorySubDirBtnTitle();

            } else if (mode == BrowserCategory.FB_HISTORY) {
                mSortOrderCategory = SortType.fileCom_time;
                mMode = BrowseMode.FB_HISTORY;
                gotoHistoryView();
                showCategorySubDirBtnTitle();
            } else if (mode == BrowserCategory.FB_GLOBALSEARCH) {
                mMode = BrowseMode.FB_NATIVE;
                mCurrentDirectory = StorageUtils.getNativePath(mActivity);

                showCategorySubDirBtnTitle();
                if (mSearchEditText != null) {
                    mSearchEditText.setText("");
                    mImageViewCancel.setVisibility(View.VISIBLE);
                }
                if (mFileList != null) {
                    mFileList.clear();
                }
                mFileListSrcSize = 0;
                showFileList();
            } else {
                mMode = BrowseMode.FB_NATIVE;
                mFileListTmp = CategoryWorkers.getItems(mode.ordinal());
                mCurrentDirectory = StorageUtils.getNativePath(mActivity);
                mSortOrderCategory = SortType.fileCom_time;
                sortFileList();
                showCategorySubDirBtnTitle();
            }

            // Point the type filter at the current staging list and record its unfiltered size.
            initFBTypeManager(true);

            if (mFBMultiOpeManager != null) {
                mFBMultiOpeManager.setMode(mTypeMode);
            }
            if (AppState.trackingEnabled) {
                AnalyticsTracker.getInstance().trackEvent(
                        StorageUtils.getTrackCategory(mTypeMode), "Enter", null, 0);
            }
            // Clears any search text without triggering a search, since the watcher is detached
            // while clearing.
            reInitSearchText();
            mActivity.invalidateOptionsMenu();

            Log.v("FileBrowser", "updataFileList out");
        }
    }

    /**
     * Category views have no folder path, so the breadcrumb bar is hidden.
     */
    private void showCategorySubDirBtnTitle() {

        if (mDirButton != null) {
            mDirButton.setVisibility(View.GONE);
        }
        if (mFileSearchMain != null) {
        }
    }

    /**
     * Keeps the activity for dialogs and intents, and clears bIsDetached so handler messages are
     * processed again.
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.v("FileBrowser", "FileDetailListFragment onAttach ");
        mActivity = activity;
        bIsDetached = false;

        try {
            mFileBrowserInterface = (FileOperationListener) activity;
        } catch (ClassCastException e) {
            mFileBrowserInterface = null;
            Log.v("FileBrowser",
                    "onAttach the activity is not implement the OnHomeListSelectedListener");

        }
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.v("FileBrowser", "FileDetailListFragment onCreate ");

    }

    /**
     * The header, panels and listeners are wired in initComView before MultiOpeManager is built on
     * the same root view.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.v("FileBrowser", "FileDetailListFragment onCreateView ");
        mView = inflater.inflate(R.layout.detailmain, container, false);
        initComView();
        mFBMultiOpeManager = new MultiOpeManager(mActivity, mView, this);
        return mView;
    }

    /**
     * initCom creates the lists every later method uses, so it runs before the deferred
     * updataFileList is replayed.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v("FileBrowser", "FileDetailListFragment onActivityCreated");
        initCom();
        loadBookMarkPreferences();
        loadHistoryPreferences();
        bIsAttachActivity = true;

        if (bNeedUpdate) {
            updataFileList(mTypeMode, mHomeListItem);
            bNeedUpdate = false;
        }

    }

    public void onStart() {
        super.onStart();
        Log.v("FileBrowser", "FileDetailListFragment onStart ");

    }

    /**
     * Only the list view's position is saved, even while the grid is showing.
     */
    public void onPause() {
        Log.v("FileBrowser", "FileDetailListFragment onPause ");
        bIsPaused = true;
        mSelPosNow = mListView.getFirstVisiblePosition();
        super.onPause();

    }

    /**
     * After a real pause, outside a search and with an adapter, checks whether the directory
     * changed while away. With no type filter selected in a storage mode it compares a fresh entry
     * count with mFileNum: if the folder had 10 entries and another app added one, 11 differs from
     * 10 and the directory is reloaded with the saved scroll; otherwise the rows are only redrawn.
     */
    public void onResume() {
        super.onResume();
        Log.v("FileBrowser", "FileDetailListFragment onResume ");
        // The saved position is consumed here and restored only when a reload follows.
        int selPosSaved = mSelPosNow;
        mSelPosNow = -1;
        if (mTypeMode == BrowserCategory.FB_NULL) {
            return;
        }

        int checkIndex = 0;

        if (mFBTypeManager != null) {
            checkIndex = mFBTypeManager.getSelectedIndex();
        }

        boolean bSearchMode = false;
        if (mSearchEditText != null
                && !TextUtils.isEmpty(mSearchEditText.getText())) {
            bSearchMode = true;
        }

        if (bIsPaused && !bSearchMode && (mFBListAdapter != null)) {

            if (StorageUtils.isStorageMode(mTypeMode)
                    && checkIndex == 0
                    && FileRouter.exists(mCurrentDirectory)
                    && FileRouter.isDirectory(mCurrentDirectory)) {
                File[] files = null;
                files = new File(mCurrentDirectory).listFiles();
                if (files != null && files.length != mFileNum) {
                    mSelPosNow = selPosSaved;
                    // bResume true makes browseTo skip directories of 1500 or more entries instead
                    // of showing a loading dialog on every return.
                    browseTo(mCurrentDirectory, 0, true);
                } else {
                    mFBListAdapter.notifyDataSetChanged();
                }
            } else {

                mFBListAdapter.notifyDataSetChanged();
            }
        }

        bIsPaused = false;
        // A file opened in another app is rescanned only if its modification time changed there.
        if (!TextUtils.isEmpty(mOpenFilePath) && mMediaStoreHelper != null) {
            long fileTime = FileRouter.lastModified(mOpenFilePath);
            if (mOpenFileTime != fileTime) {
                mMediaStoreHelper.scanPath(mOpenFilePath,
                        (MediaScannerConnection.OnScanCompletedListener) null);
            }
            mOpenFilePath = null;
        }

    }

    public void onStop() {
        Log.v("FileBrowser", "FileDetailListFragment onStop ");

        super.onStop();
    }

    /**
     * Later handler messages and activity results are ignored from here on.
     */
    public void onDetach() {
        super.onDetach();
        bIsDetached = true;
        bIsAttachActivity = false;

        Log.v("FileBrowser", "FileDetailListFragment onDetach bIsDetached = "
                + bIsDetached);
    }

    /**
     * Passed on so the operation bar and swipe rows can adjust to the new configuration.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v("FileBrowser", "FileDetailListFragment onConfigurationChanged:");
        if (mFBMultiOpeManager != null) {
            mFBMultiOpeManager.applyConfiguration(newConfig);
        }
        if (mSlidingWindowForMessageListener != null) {
            mSlidingWindowForMessageListener.onConfigChanged(newConfig);
        }
    }

    /**
     * Dismisses open progress dialogs and calls cancel() on the first queued worker, the same
     * call the progress cancel listeners make. It then stops the adapter, saves bookmarks and
     * history, and empties AppState.appDirectory.
     */
    public void onDestroy() {
        Log.v("FileBrowser", "FileDetailListFragment onDestroy ");

        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }

        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }

        if (mComplexOperationList != null && mComplexOperationList.size() > 0) {
            ProgressWorker progressWorker = mComplexOperationList.get(0);
            progressWorker.cancel();
        }
        if (mFBListAdapter != null) {
            mFBListAdapter.stop();
            mFBListAdapter.onPause();
            mFBListAdapter = null;
        }

        storeBookMarkPreferences();
        storeHistoryPreferences();
        StorageUtils.cleanDirectory(AppState.appDirectory);

        super.onDestroy();
    }

    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Reports every item as handled; panel and dialog choices arrive through optionMenuSelect
     * instead.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        return true;
    }

    /**
     * Enters multi-select. It needs both an adapter and a host. AppState.selectionList, which
     * carries the selection into operations, is emptied on entry.
     */
    public void intoMultiSelMode() {
        if (mFBListAdapter != null && mFileBrowserInterface != null) {
            bIsSelMode = true;

            if (!bIsSelMode) {
                selAllList(false);
            } else {
                AppState.selectionList.clear();
            }

            // The host is notified through onPanelToggled(true); outMultiSelMode sends false.
            mFileBrowserInterface.onPanelToggled(true);

            mOptionPanelMain.setVisibility(View.GONE);
            mMultiHeadViewMain.setVisibility(View.VISIBLE);
            mFBListAdapter.setSelectMode(bIsSelMode);
            updateMultiView(true);
            reInitSearchText();

            if (mFBListAdapter != null) {
                mFBListAdapter.notifyDataSetChanged();
            }
            mActivity.invalidateOptionsMenu();
            // Search stays disabled until outMultiSelMode re-enables it.
            mSearchEditText.setEnabled(false);
            if (mFBMultiOpeManager != null) {
                // The operation bar is told whether the selection lies inside an archive being
                // browsed.
                mFBMultiOpeManager
                        .setZipFlag(mCurrentZipPath != null && bIsUnZiping);
                mFBMultiOpeManager.animateMenu(true);
            }

            if (mSlidingWindowForMessageListener != null) {
                mSlidingWindowForMessageListener.setMultiSelectMode(true);
            }

            // The status bar takes the multi-select header colour; outMultiSelMode restores the
            // panel colour.
            mFileStatueBar
                    .setBackgroundColor(getResources().getColor(
                            R.color.multi_head_bg_color));

        }
    }

    /**
     * Leaves multi-select: clears every row flag and the count, restores the option panel and
     * re-enables search. bUpdateUI false skips redrawing the adapter, for callers that start other
     * work right after. Since the flags are cleared here, callers that act on the selection must
     * copy it into AppState.selectionList first.
     */
    private void outMultiSelMode(boolean bUpdateUI) {
        bIsSelMode = false;
        selAllList(false);
        mActivity.invalidateOptionsMenu();
        mFileBrowserInterface.onPanelToggled(false);
        mOptionPanelMain.setVisibility(View.VISIBLE);
        mMultiHeadViewMain.setVisibility(View.GONE);
        if (mFBListAdapter != null) {
            if (bUpdateUI) {
                mFBListAdapter.setSelectMode(false);
                mFBListAdapter.notifyDataSetChanged();
            }

        }
        updateMultiView(false);
        mCheckedCount = 0;
        reInitSearchText();
        mSearchEditText.setEnabled(true);
        if (mFBMultiOpeManager != null) {
            mFBMultiOpeManager.animateMenu(false);
        }
        // While an archive is browsed, swipe rows stay in multi-select mode, matching
        // showFileList, which sets it whenever bIsUnZiping is true.
        if (mSlidingWindowForMessageListener != null && !bIsUnZiping) {
            mSlidingWindowForMessageListener.setMultiSelectMode(false);
        }

        mFileStatueBar.setBackgroundColor(getResources().getColor(
                R.color.tools_fragment_bg));
    }

    /**
     * A long press enters multi-select instead of showing a menu, except during paste-target
     * selection. In the list, position 0 is the search header and is ignored; the image grid has
     * no header, so every position there counts.
     */
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (!bIsMultiOperationState) {
            AdapterContextMenuInfo viewMenuInfo = (AdapterContextMenuInfo) menuInfo;
            int iPos = viewMenuInfo.position;
            if (!bIsHasSearch || mTypeMode == BrowserCategory.FB_IMAGE
                    || iPos != 0) {
                intoMultiSelMode();
            }

            return;
        }

    }

    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        return true;
    }

    private void loadHistoryPreferences() {
        // The holders may be absent; loading and saving are then skipped.
        if (HistoryHolder.instance != null) {
            HistoryHolder.instance.load();
        }
    }

    private void storeHistoryPreferences() {
        if (HistoryHolder.instance != null) {
            HistoryHolder.instance.save();
        }
    }

    private void loadBookMarkPreferences() {
        if (BookmarkManagerHolder.instance != null) {
            BookmarkManagerHolder.instance.loadBookmarks();
        }
    }

    private void storeBookMarkPreferences() {
        if (BookmarkManagerHolder.instance != null) {
            BookmarkManagerHolder.instance.saveBookmarks();
        }
    }

    /**
     * The list and grid share one click and scroll listener, and showFileList shows the grid only
     * for images. The search box is added once as the list's first header before any adapter is
     * set, which is why list positions are offset by one.
     */
    private void initComView() {
        mListView = (ListView) mView.findViewById(R.id.myList);
        mListView.setVisibility(View.VISIBLE);
        mListView.setOnScrollListener(this);
        mListView.setOnItemClickListener(onItemClickListener);

        mListView.setDividerHeight(0);
        mListView.setDivider(null);
        registerForContextMenu(mListView);

        mGridView = (GridView) mView.findViewById(R.id.myGrid);
        mGridView.setVisibility(View.GONE);
        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(onItemClickListener);
        registerForContextMenu(mGridView);

        mSearchTextView = LayoutInflater.from(mActivity).inflate(
                R.layout.searchtext, null);

        mFileSearchMain = (FrameLayout) mSearchTextView
                .findViewById(R.id.fileSearchMain);
        mSearchEditText = (EditText) mSearchTextView
                .findViewById(R.id.fileSearchText);

        mSearchEditText.addTextChangedListener(this);
        // Returning false from onCreateActionMode cancels the text-selection action bar, so no
        // copy or paste menu appears in the search box.
        mSearchEditText
                .setCustomSelectionActionModeCallback(new android.view.ActionMode.Callback() {

                    @Override
                    public boolean onCreateActionMode(
                            android.view.ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onPrepareActionMode(
                            android.view.ActionMode mode, Menu menu) {
                        return false;
                    }

                    @Override
                    public boolean onActionItemClicked(
                            android.view.ActionMode mode, MenuItem item) {
                        return false;
                    }

                    @Override
                    public void onDestroyActionMode(android.view.ActionMode mode) {

                    }
                });

        mListView.addHeaderView(mSearchTextView);

        mImageViewCancel = (ImageView) mSearchTextView
                .findViewById(R.id.searchviewex_icon_cancel);
        // Clearing the text fires onTextChanged, which searches again with an empty keyword and so
        // lists every row.
        mImageViewCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                if (mSearchEditText != null) {
                    mSearchEditText.setText("");
                    mImageViewCancel.setVisibility(View.GONE);
                }

            }
        });

        initOptionPanelView();

        initMultiHeadView();

        bIsHasSearch = true;

        mButtonBarViewStub = mView.findViewById(R.id.buttonbarViewStub);

        setHasOptionsMenu(true);

        mMulPasteButtonRoot = (LinearLayout) mView
                .findViewById(R.id.multi_pastebutton_root);
        mMulPasteButtonSel = (LinearLayout) mView
                .findViewById(R.id.multi_paste_button_sel);
        mMulPasteButtonBack = (LinearLayout) mView
                .findViewById(R.id.multi_paste_button_cancel);
        // Pastes the clipboard into the current directory while a paste target is being picked.
        mMulPasteButtonSel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                preparePaste();
            }
        });
        mMulPasteButtonBack.setOnClickListener(cancelButtonListener);

        // Shown while AppState.isZipping is set: OK returns the current directory as the "download
        // path" extra with RESULT_OK and closes the activity.
        mMulSureButtonRoot = (LinearLayout) mView
                .findViewById(R.id.multi_surebutton_root);
        if (AppState.isZipping) {
            mMulSureButtonRoot.setVisibility(View.VISIBLE);
        }
        mMulSureButtonSel = (LinearLayout) mView
                .findViewById(R.id.multi_sure_button_sel);
        mMulSureButtonBack = (LinearLayout) mView
                .findViewById(R.id.multi_sure_button_cancel);
        mMulSureButtonSel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                Intent okIntent = new Intent();
                okIntent.putExtra("download path", mCurrentDirectory);
                mActivity.setResult(Activity.RESULT_OK, okIntent);
                mActivity.finish();
                AppState.isZipping = false;
            }
        });
        // Back closes the activity without setting a result.
        mMulSureButtonBack.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mActivity.finish();
            }
        });
        mFileStatueBar = mView.findViewById(R.id.file_status_bar_detail);

        // On KitKat and later the status bar strip is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mFileStatueBar.setVisibility(View.VISIBLE);

            if (StorageUtils.hasNavigationBar(mActivity)) {

            }
        }

        // Swipe to delete. arg1 is a list position that includes the search header, so arg1 - 1 is
        // the mFileList index; position 0 is clamped to item 0. The swiped item is cloned into
        // selectionList and passed to DeletePrepare. A failed clone is swallowed and leaves
        // selectionList empty.
        mSlidingWindowForMessageListener = new SlidingDeleteListener(
                mListView, new SlidingDeleteListener.ItemDeleteListener() {

                    @Override
                    public void onDeleteItem(View arg0, int arg1, boolean bLeft) {

                        if (arg1 < mListView.getAdapter().getCount()) {
                            int listSize = arg1 - 1;
                            if (listSize < 0) {
                                listSize = 0;
                            }
                            AppState.selectionList.clear();
                            try {
                                if (listSize >= 0 && listSize < mFileList.size()) {
                                    FileItem oldItem = mFileList.get(listSize);
                                    FileItem newItem = (FileItem) oldItem
                                            .clone();
                                    AppState.selectionList.add(newItem);
                                    prepareSelList(listSize);
                                }

                            } catch (Exception e) {
                            }
                            // Remember the scroll so the reload after the delete returns to it.
                            mSelPosition = getVisibalListView()
                                    .getFirstVisiblePosition();
                            DeletePrepare();
                        }

                    }
                });

        // The swipe listener also receives every touch on the list.
        mListView.setOnTouchListener(mSlidingWindowForMessageListener);

    }

    /**
     * Builds the seven bottom buttons; each gets its index as tag and the shared listener, and the
     * type and more dialogs are anchored to their buttons.
     */
    private void initOptionPanelView() {
        mOptionPanelMain = (RelativeLayout) mView
                .findViewById(R.id.optionpanel_common);

        mOptionPanelView = new LinearLayoutEx[7];

        mOptionPanelView[optionPanelBack] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_back);
        mOptionPanelView[optionPanelRefresh] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_refresh);
        mOptionPanelView[optionPanelMulsel] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_mulsel);
        mOptionPanelView[optionPanelNewfile] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_newfile);
        mOptionPanelView[optionPanelType] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_type);
        mOptionPanelView[optionPanelSort] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_sort);
        mOptionPanelView[optionPanelMore] = (LinearLayoutEx) mView
                .findViewById(R.id.optionpanel_more);

        // optionPanelMore is 6, the last index, so the inclusive loop covers all seven buttons.
        int itemsSize = optionPanelMore;
        for (int i = 0; i <= itemsSize; i++) {
            mOptionPanelView[i].setTag(i);
            mOptionPanelView[i].setOnClickListener(optionPanelListener);
        }

        mFBTypeManager = new FileTypeDialog(mActivity,
                mOptionPanelView[optionPanelType], this);
        mFBOptionManager = new FileOptionDialog(mActivity,
                mOptionPanelView[optionPanelMore], this);

    }

    /**
     * Select-all clears every flag when the checked count equals the adapter count and otherwise
     * flags all shown rows: with 5 rows and 5 checked a tap clears them, with 3 checked it selects
     * all 5.
     */
    private void initMultiHeadView() {
        mMultiHeadViewMain = (LinearLayout) mView
                .findViewById(R.id.multiHeadIDEdit);
        mMultiHeadCancel = (ImageView) mView.findViewById(R.id.multiHeadCancel);
        mMultiHeadSelAll = (ImageView) mView.findViewById(R.id.multiHeadSel);
        mMultiHeadSelNum = (TextView) mView.findViewById(R.id.multiHeadSelNum);
        mMultiHeadCancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                outMultiSelMode(true);
            }
        });
        mMultiHeadSelAll.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (mCheckedCount == mFBListAdapter.getCount()) {
                    selAllList(false);

                } else {
                    selAllList(true);
                }

                updateMultiView(true);
                mFBListAdapter.notifyDataSetChanged();
            }
        });

    }

    /**
     * Reveals the breadcrumb bar and builds its seven slots on first use; nulling the stub makes
     * later calls return early while the arrays remain.
     */
    private void initButtonBarView() {
        if (mButtonBarViewStub == null) {
            return;
        }
        mButtonBarViewStub.setVisibility(View.VISIBLE);
        mDirButton = (HorizontalScrollView) mView.findViewById(R.id.dirPosbutton);

        mSubDirText = new TextView[] {
                (TextView) mView.findViewById(R.id.dirbtn1),
                (TextView) mView.findViewById(R.id.dirbtn2),
                (TextView) mView.findViewById(R.id.dirbtn3),
                (TextView) mView.findViewById(R.id.dirbtn4),
                (TextView) mView.findViewById(R.id.dirbtn5),
                (TextView) mView.findViewById(R.id.dirbtn6),
                (TextView) mView.findViewById(R.id.dirbtn7)
        };
        mSubDirImage = new ImageView[] {
                (ImageView) mView.findViewById(R.id.dirbtnimage1),
                (ImageView) mView.findViewById(R.id.dirbtnimage2),
                (ImageView) mView.findViewById(R.id.dirbtnimage3),
                (ImageView) mView.findViewById(R.id.dirbtnimage4),
                (ImageView) mView.findViewById(R.id.dirbtnimage5),
                (ImageView) mView.findViewById(R.id.dirbtnimage6),
                (ImageView) mView.findViewById(R.id.dirbtnimage7)
        };

        int itemsSize = mSubDirText.length;
        for (int i = 0; i < itemsSize; i++) {
            mSubDirText[i].setOnClickListener(subDirButtonListener);
        }
        mButtonBarViewStub = null;
    }

    /**
     * update_over comes from both sorts and operations, and bIsSorting tells them apart. After an
     * operation it leaves paste state, empties the clipboard, hides the paste bar and reloads a
     * storage directory at the saved position; after a sort it shows the staged list. Either way
     * the newest queued worker is dropped.
     */
    private void disposeHandleMsgUpdateOver(String str) {
        Log.v("FileBrowser", "handleMessage UPDATE_OVER");
        if (!bIsSorting) {
            if (bIsMultiOperationState || bIsZipState) {
                enterMutilOperationState(false);
            }
            if (AppState.clipboardList != null) {
                AppState.clipboardList.clear();
                mActivity.invalidateOptionsMenu();
            }
            updateMultiPasteView(false);

            if (StorageUtils.isStorageMode(mTypeMode)) {
                if (!bIsSearch) {
                    browseTo(mCurrentDirectory, mSelPosition, false);
                }
            } else if (bIsDeleteing) {
                // Walking resIdList from the end keeps lower indexes valid: with [2, 5] row 5 goes
                // first, whereas removing 2 first would shift the row at 5 to 4. Only rows whose
                // file no longer exists are removed.
                synchronized (AppState.resIdList) {
                    for (int i = AppState.resIdList.size() - 1; i >= 0; i--) {
                        int pos = AppState.resIdList.get(i);
                        FileItem item = mFileList.get(pos);
                        if (!FileRouter.exists(item.getPath())) {
                            mFileList.remove(pos);
                        }
                    }
                    mFBListAdapter.notifyDataSetChanged();
                    AppState.resIdList.clear();
                }
            }

            if (mProDiag != null) {
                mProDiag.dismissDialog(false);
            }
            if (mProDiagEx != null) {
                mProDiagEx.dismissDialog(false);
            }
            bIsDeleteing = false;
        } else {
            bIsSorting = false;
            // The sort reports the highlighted row's index: "12" scrolls to row 12, while "0" or a
            // negative value keeps mSelPosition.
            int highLightSize = Integer.parseInt(str);
            if (highLightSize > 0) {
                mSelPosition = highLightSize;
            }
            initFBTypeManager(false);
            showFileList();
            mActivity.invalidateOptionsMenu();
            bIsSortModified = false;
        }

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        // The sort or operation that just finished was the last one added.
        if (mComplexOperationList.size() > 0) {
            mComplexOperationList.remove(mComplexOperationList.size() - 1);
        }
        bIsSearch = false;
    }

    /**
     * str is the extraction destination. From the compress category the host is sent to the
     * storage root that contains it; otherwise the mode is derived from its mount point and the
     * destination is browsed directly.
     */
    private void disposeHandleMsgUpdateUnzipOver(String str) {
        Log.v("FileBrowser", "handleMessage UPDATEUNZIP_OVER");
        if (mProgressDialog != null && bIsUnZiping) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }
        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }
        bIsUnZiping = false;

        if (mTypeMode == BrowserCategory.FB_COMPRESS) {
            String rootPath = StorageUtils.getMountPoint(mActivity, str);
            BrowserCategory mode = BrowserCategory.FB_CARD;
            DirListItem homeListItem = new DirListItem(null, 0, 0);
            String emmcPath = StorageUtils.getEmmcPath();

            if (!TextUtils.isEmpty(AppState.rootPathNative)
                    && rootPath.startsWith(AppState.rootPathNative)) {
                // When the eMMC path is "/mnt/sdcard" the native root gets FB_CARD and the native
                // label; otherwise the modes and labels of the native and external roots are
                // swapped.
                if (emmcPath.equals("/mnt/sdcard")) {
                    mode = BrowserCategory.FB_CARD;
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                } else {
                    mode = BrowserCategory.FB_CARD2;
                    homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                }
                homeListItem.setPath(str);
            } else if (!TextUtils.isEmpty(AppState.rootPathExternal)
                    && rootPath.startsWith(AppState.rootPathExternal)) {
                if (emmcPath.equals("/mnt/sdcard")) {
                    mode = BrowserCategory.FB_CARD2;
                    homeListItem.setText(getResources().getString(R.string.File_ExternelMMC));
                } else {
                    mode = BrowserCategory.FB_CARD;
                    homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                }
                homeListItem.setPath(str);
            } else {
                mode = BrowserCategory.FB_CARD;
                homeListItem.setText(getResources().getString(R.string.File_NativeMMC));
                homeListItem.setPath(AppState.rootPathNative);
            }

            if (mFileBrowserInterface != null) {
                mFileBrowserInterface.onFileListUpdated(mode, homeListItem);
            }
        } else {
            String rootPath = StorageUtils.getMountPoint(mActivity, str);
            if (!TextUtils.isEmpty(rootPath) && !TextUtils.isEmpty(AppState.rootPathNative)
                    && rootPath.startsWith(AppState.rootPathNative)) {
                mTypeMode = BrowserCategory.FB_CARD;
            } else if (!TextUtils.isEmpty(rootPath)
                    && !TextUtils.isEmpty(AppState.rootPathExternal)
                    && rootPath.startsWith(AppState.rootPathExternal)) {
                mTypeMode = BrowserCategory.FB_CARD2;
            } else {
                mTypeMode = BrowserCategory.FB_CARD;
            }
            ((FileBrowserMain) mActivity).currentMode = mTypeMode;
            mMode = BrowseMode.FB_NATIVE;
            browseTo(str, 0, false);
        }

        // The extraction worker sits at the front of the queue.
        if (mComplexOperationList.size() > 0) {
            mComplexOperationList.remove(0);
        }
    }

    /**
     * Closes every progress dialog, leaves zip state, reloads and drops the zip worker before
     * reporting the failure.
     */
    private void disposeHandleMsgUpdateZipFail(String str) {
        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }
        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }
        if (mProgressDialog != null && bIsUnZiping) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        enterMutilOperationState(false);
        if (!bIsSearch) {
            browseTo(mCurrentDirectory, mSelPosition, false);
        }
        if (mComplexOperationList.size() > 0) {
            mComplexOperationList.remove(0);
        }
        enterMutilOperationState(false);
        ToastHelper.show(mActivity, R.string.File_ZipFail);
    }

    /**
     * If the current directory is the archive itself, the failed request was a listing, so
     * browsing returns to the folder that holds it. The value "Encrypted" selects the
     * encrypted-file message; anything else reports a damaged file.
     */
    private void disposeHandleMsgUpdateUnzipFail(String str) {
        Log.v("FileBrowser", "handleMessage UPDATEUNZIP_FAIL");
        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }
        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (FileUtils.isZip(mCurrentDirectory) || FileUtils.isRar(mCurrentDirectory)) {
            upLevel();
        }
        if (mComplexOperationList.size() > 0) {
            mComplexOperationList.remove(0);
        }
        bIsUnZiping = false;
        if (!TextUtils.isEmpty(str) && str.equals("Encrypted")) {
            ToastHelper.show(mActivity, R.string.File_UnsupportEncryptedFile);
        } else {
            ToastHelper.show(mActivity, R.string.File_DamageFile);
        }
    }

    /**
     * A "cancel" result leaves the archive and drops its worker. Otherwise breadcrumbs are rebuilt
     * from the archive path and a copy of the worker's listing is shown; a null listing shows an
     * empty list.
     */
    private void disposeHandleMsgUpdateUnZipListOver(String str) {
        Log.v("FileBrowser", "handleMessage UPDATEUNZIPFUNLIST_OVER");
        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }
        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        bIsZipListing = false;
        if (str.equals("cancel")) {
            upLevel();
            if (mComplexOperationList.size() > 0) {
                mComplexOperationList.remove(0);
            }
        } else {
            subDirListPrepare(mCurrentDirectory, 0);
            showSubDirBtnTitle();
            if (mFileZipWorker != null) {
                List<FileItem> resultList = mFileZipWorker.getListResult();
                if (resultList != null) {
                    mFileListTmp = StorageUtils.copyItems(mFileZipWorker.getListResult());
                } else {
                    mFileListTmp.clear();
                }
            }
            showFileList();
        }
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Clearing the flag allows another partial extraction.
     */
    private void disposeHandleMsgUpdateUnZipSubOver(String str) {
        Log.v("FileBrowser", "handleMessage UPDATEUNZIPFUNSUB_OVER");
        bIsUnZipSubDiring = false;
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }
        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }
    }

    /**
     * The value is the path the worker reports for the opened entry, which openFile then handles;
     * "cancel" opens nothing.
     */
    private void disposeHandleMsgUpdateUnZipOpenOver(String str) {
        Log.v("FileBrowser", "handleMessage UPDATEUNZIPFUNOPEN_OVER");
        if (mProDiag != null) {
            mProDiag.dismissDialog(false);
        }
        if (mProDiagEx != null) {
            mProDiagEx.dismissDialog(false);
        }
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        if (!str.equals("cancel")) {
            openFile(str);
        }
    }

    /**
     * Builds a row from the path alone; size is read only for files and time for both.
     */
    private void disposeHandleMsgUpdateSearchPathItem(String str) {
        FileItem listItem = new FileItem(str, FileIcons.getIcon(mActivity, str));
        listItem.setText(FileRouter.getFileName(str));
        boolean bIsDir = FileRouter.isDirectory(str);
        listItem.setDir(bIsDir);
        if (!bIsDir) {
            listItem.setSize(FileRouter.getLength(str));
        }
        listItem.setTime(FileRouter.lastModified(str));
        mFileList.add(listItem);
        mFBListAdapter.notifyDataSetChanged();
    }

    /**
     * While the indeterminate loading dialog is up during extraction, the first update replaces it
     * with a progress dialog that has a cancel listener: the simple one for RAR, the detailed one
     * otherwise. Later updates set the tip text unless the dialog was cancelled.
     */
    private void disposeHandleMsgUpdateMessage(String str) {
        if (mProgressDialog != null && bIsUnZiping) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            if (bIsRar) {
                mProDiag = new SimpleProgressDialog(mActivity,
                        getString(R.string.File_UnZip));
                mProDiag.setCancelListener(unZiponProgressCancel);
                mProDiag.show();
            } else {
                mProDiagEx = new ExtendedProgressDialog(mActivity,
                        getString(R.string.File_UnZip));
                mProDiagEx.setCancelListener(unZiponProgressCancel);
                mProDiagEx.show();
            }
        } else {
            if (mProDiag != null && !mProDiag.isCancelled()) {
                mProDiag.setProgressText(str, 0);
            }
            if (mProDiagEx != null && !mProDiagEx.isCancelled()) {
                mProDiagEx.setCurrentTipText(str, 0);
            }
        }
    }

    /**
     * The scan was the last worker added. Quick folders are inserted before sorting, and the
     * sort's update_over then shows the list.
     */
    private void disposeHandleMsgUpdateListOver(String str) {
        if (mComplexOperationList.size() > 0) {
            mComplexOperationList.remove(mComplexOperationList.size() - 1);
        }
        bIsListing = false;
        addQuickDir();
        sortFileList();
    }

    /**
     * The result list becomes staging and a new list takes its place, so the next search cannot
     * clear what is on screen; focus then returns to the search header.
     */
    private void disposeHandleMsgUpdateSimpleSearchOver(String str) {
        mFileListTmp = mFileListSearchResult;
        mFileListSearchResult = new ArrayList<FileItem>();
        showFileList();
        mSearchTextView.requestFocus();
    }

    /**
     * The value is the tapped image's index within ImagePreviewLauncher.previewList.
     */
    private void disposeHandleMsgUpdateImageViewListOver(String str) {
        int pos = Integer.valueOf(str);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        ImagePreviewLauncher.openPreviewAt(mActivity, pos);
    }

    /**
     * Creates every list and the operation queue, and starts at the native root. The media helper
     * gets mHandler so its results reach handleMessage.
     */
    private void initCom() {
        initSetting();
        mFileList = new ArrayList<FileItem>();
        mFileListTmp = new ArrayList<FileItem>();
        mFileListSrc = new ArrayList<FileItem>();
        mFileListSearchResult = new ArrayList<FileItem>();
        mSubDirList = new ArrayList<SubDirItem>();
        mComplexOperationList = new ArrayList<ProgressWorker>();
        mCurrentDirectory = AppState.rootPathNative;
        mMediaStoreHelper = new MediaStoreHelper(mActivity, mHandler);
        mLocale = getResources().getConfiguration().locale;
    }


    /**
     * Handles back. Returns true when it left multi-select or moved to a parent folder; at a
     * storage root or in a category it resets to home state and returns false so the caller can
     * handle back itself.
     */
    public boolean upLevel() {
        boolean bRet = false;
        bIsCopyNow = false;

        if (mActivity == null) {
            return true;
        }

        if (bIsSelMode) {
            bIsSelMode = false;
            selAllList(false);
            outMultiSelMode(true);
            mCheckedCount = 0;

            mFBListAdapter.setSelectMode(bIsSelMode);
            mFBListAdapter.notifyDataSetChanged();
            bRet = true;
        } else if (mCurrentDirectory != null && StorageUtils.isStorageMode(mTypeMode)) {


            // At a storage root nothing is listed; modes that need it also hide the current view
            // and empty the list.
            if (FileUtils.isRootPath(mCurrentDirectory)) {
                mActivity.invalidateOptionsMenu();

                if (StorageUtils.needsListReset(mTypeMode)) {
                    getVisibalListView().setVisibility(View.GONE);
                    getUnvisibalListView().setVisibility(View.VISIBLE);
                    mFileList.clear();
                    if (mFBListAdapter != null) {
                        mFBListAdapter.notifyDataSetChanged();
                    }

                }
                mMode = BrowseMode.FB_HOME;
                mTypeMode = BrowserCategory.FB_CARD;

                mPreViewDirectory = null;

            } else {
                // Remember the folder being left so the current breadcrumb slot can return to it.
                mPreViewDirectory = mCurrentDirectory;
                if (FileRouter.getParentPath(mCurrentDirectory) != null) {


                    // The position passed is the scroll stored in the last breadcrumb entry, or 0
                    // when there are no breadcrumbs.
                    browseTo(
                            FileRouter.getParentPath(mCurrentDirectory),
                            mSubDirList.size() == 0 ? 0 : mSubDirList.get(mSubDirList
                                    .size() - 1).scrollPosition, false);
                }

                bRet = true;
            }
        } else {

            // Media and recent views empty their list before going home.
            if (mTypeMode == BrowserCategory.FB_MUSIC
                    || mTypeMode == BrowserCategory.FB_IMAGE
                    || mTypeMode == BrowserCategory.FB_VIDEO
                    || mTypeMode == BrowserCategory.FB_DOC
                    || mTypeMode == BrowserCategory.FB_APP
                    || mTypeMode == BrowserCategory.FB_COMPRESS
                    || mTypeMode == BrowserCategory.FB_RECENTFILE) {
                getVisibalListView().setVisibility(View.GONE);
                getUnvisibalListView().setVisibility(View.VISIBLE);
                mFileList.clear();
                if (mFBListAdapter != null) {
                    mFBListAdapter.notifyDataSetChanged();
                }

            }

            if (AppState.fbHelper != null) {
                AppState.fbHelper.setModeTime(mTypeMode, System.currentTimeMillis());
            }
            mMode = BrowseMode.FB_HOME;
            mCurrentDirectory = StorageUtils.getNativePath(mActivity);
            mTypeMode = BrowserCategory.FB_CARD;
      
            mActivity.invalidateOptionsMenu();

        }
        return bRet;
    }

    /**
     * Central navigation. Paths below the archive being browsed go to the zip worker, and any
     * other path ends archive state. Folders are listed in place in native mode or handed to the
     * host from bookmark, quick-folder, history and global-search views. Files open as an image
     * preview in the image category and through openFile elsewhere; anything else reports a
     * missing file. bResume marks a reload started by onResume.
     */
    private void browseTo(String filePath, int pos, boolean bResume) {
        if (filePath != null) {
            if (mCurrentZipPath != null && bIsUnZiping) {
                if (filePath.startsWith(mCurrentZipPath)) {
                    boolean bIsUpDir = false;
                    // A new path no longer than the current one means going up, as from
                    // "/d/a.zip/x/y" (12 characters) to "/d/a.zip/x" (10).
                    if (mCurrentDirectory.length() >= filePath.length()) {
                        bIsUpDir = true;
                    }
                    List<FileItem> zipPathList = new ArrayList<FileItem>();
                    FileItem newItem = new FileItem(filePath, null);
                    zipPathList.add(newItem);

                    reInitSearchText();

                    // Archive rows are told apart by the folder icon, since they do not exist on
                    // disk. Going up or into a folder relists; any other entry is opened, except a
                    // nested archive, which is ignored.
                    if (bIsUpDir
                            || mFileList.get(pos).getIcon() == FileIcons.folder) {

                        // A listing is already running; this request is dropped.
                        if (bIsZipListing) {
                            return;
                        }
                        mCurrentDirectory = filePath;

                        mFileZipWorker.setEntries(
                                ZipTask.Operation.listFun,
                                zipPathList, null);
                        bIsZipListing = true;

                    } else {
                        if (FileUtils.isZip(filePath)
                                || FileUtils.isRar(filePath)) {
                            return;
                        }

                        mFileZipWorker.setEntries(
                                ZipTask.Operation.openFile,
                                zipPathList, null);
                    }

                    mProDiag = new SimpleProgressDialog(mActivity,
                            getString(R.string.File_UnZip));
                    mProDiag.setCancelListener(unZiponProgressCancel);
                    mProDiag.show();
                    // A fresh thread runs the same worker for each request.
                    mFBProgressDialog = new ProgressWorkerThread(
                            mActivity.getApplicationContext(), mFileZipWorker);
                    mFBProgressDialog.start();

                    return;
                } else {
                    // The path is outside the archive, so archive browsing ends and its worker is
                    // dropped.
                    bIsUnZiping = false;
                    mCurrentZipPath = null;
                    if (mComplexOperationList.size() > 0) {
                        mComplexOperationList.remove(0);
                    }
                }
            }
            bIsSelMode = false;
            mOpenFilePath = null;

            if (StorageUtils.isStorageMode(mTypeMode) && mDirButton != null) {
                mDirButton.setVisibility(View.VISIBLE);
                mFileSearchMain.setBackgroundDrawable(null);
            }

            if (FileRouter.isDirectory(filePath)) {

                if (mMode != BrowseMode.FB_BOOKMARK
                        && mMode != BrowseMode.FB_QUICKDIR
                        && mMode != BrowseMode.FB_HISTORY
                        && mTypeMode != BrowserCategory.FB_GLOBALSEARCH) {
                    // listFiles can return null for an unreadable folder; reading its length then
                    // throws, the exception is swallowed, mFileNum keeps its old value and the
                    // scanner receives null.
                    File[] fileList = null;
                    Log.v("FileBrowser", "browseTo listFiles begin");
                    try {
                        fileList = new File(filePath).listFiles();
                        mFileNum = fileList.length;
                    } catch (Exception e) {

                    }

                    // Directories of 1500 or more entries get a loading dialog, which update_over
                    // dismisses when the sort ends. A reload from onResume is skipped entirely for
                    // them, so a folder of 2000 files is not rescanned on every return.
                    if (fileList != null && fileList.length >= 1500) {
                        if (bResume) {
                            return;
                        }
                        if (mProgressDialog != null) {
                            mProgressDialog.dismiss();
                            mProgressDialog = null;
                        }
                        mProgressDialog = ProgressDialog.show(
                                mActivity,
                                "",
                                getString(R.string.File_Loading),
                                true, false);
                    }

                    getVisibalListView().setFastScrollEnabled(false);
                    mCurrentDirectory = filePath;
                    bIsInSearchView = false;
                    reInitSearchText();
                    // Search data belongs to the previous directory.
                    mFileListSrc.clear();
                    mFileListSearchResult.clear();
                    listFileList(fileList);
                    subDirListPrepare(filePath, pos);
                    showSubDirBtnTitle();

                    // Inside this branch only FB_RECENTFILE can match, since the outer test
                    // excludes the other three; opening a folder from recent files switches to
                    // native browsing with the mode taken from the path.
                    if (mMode == BrowseMode.FB_BOOKMARK
                            || mMode == BrowseMode.FB_QUICKDIR
                            || mMode == BrowseMode.FB_HISTORY
                            || mMode == BrowseMode.FB_RECENTFILE) {
                        mMode = BrowseMode.FB_NATIVE;
                        mTypeMode = getSpecMode(mCurrentDirectory);
                        ((FileBrowserMain) mActivity).currentMode = mTypeMode;
                        mActivity.invalidateOptionsMenu();
                    }
                } else {
                    // These views browse through the host, which receives the path if it may be
                    // entered.
                    if (StorageUtils.canEnterPath(mActivity, filePath)) {
                        mFileBrowserInterface.onPathSelected(filePath);
                        mActivity.invalidateOptionsMenu();

                    } else {

                        ToastHelper.show(mActivity,
                                R.string.File_FileNoExist);
                    }

                }
            } else if (FileRouter.isFile(filePath)) {
                if (mTypeMode == BrowserCategory.FB_IMAGE) {
                    // With AppState.isCutting set, the file's Uri is returned as the activity
                    // result and the process exits.
                    if (AppState.isCutting) {

                        Uri uri = Uri.fromFile(new File(filePath));
                        mActivity.setResult(Activity.RESULT_OK, new Intent()
                                .setData(uri));
                        mActivity.finish();
                        System.exit(0);

                    } else {
                        ImagePreviewLauncher.openPreviewList(mActivity,
                                mFileList, pos);
                    }

                } else {
                    openFile(filePath);
                }

            } else {

                ToastHelper.show(mActivity,
                        R.string.File_FileNoExist);
            }
        }
    }

    /**
     * In native browsing an archive is listed in place: it becomes the only selection and the
     * current directory, a listFun task starts, and breadcrumbs follow the archive path. From
     * bookmarks, history, the compress category, global search and recent files the path goes to
     * the host instead.
     */
    private void openFileForZip(String filePath) {
        if (mMode != BrowseMode.FB_BOOKMARK
                && mMode != BrowseMode.FB_HISTORY
                && mTypeMode != BrowserCategory.FB_COMPRESS
                && mTypeMode != BrowserCategory.FB_GLOBALSEARCH
                && mTypeMode != BrowserCategory.FB_RECENTFILE) {
            AppState.selectionList.clear();
            FileItem newItem = new FileItem(filePath, null);
            AppState.selectionList.add(newItem);
            mCurrentDirectory = filePath;
            prepareUnZip(mCurrentDirectory, ZipTask.Operation.listFun);

            bIsZipListing = true;
            bIsUnZiping = true;
            mCurrentZipPath = filePath;
            subDirListPrepare(mCurrentZipPath, 0);
            showSubDirBtnTitle();

            if (mMode == BrowseMode.FB_BOOKMARK
                    || mMode == BrowseMode.FB_HISTORY
                    || mTypeMode == BrowserCategory.FB_COMPRESS) {
                mMode = BrowseMode.FB_NATIVE;
                mTypeMode = getSpecMode(mCurrentDirectory);
                ((FileBrowserMain) mActivity).currentMode = mTypeMode;
                mActivity.invalidateOptionsMenu();
            }
        } else {
            mFileBrowserInterface.onPathSelected(filePath);
            mActivity.invalidateOptionsMenu();
        }

    }

    /**
     * Opens a file unless a paste target is being picked. With AppState.isCutting set its Uri is
     * returned and the process exits; archives are browsed in place; other files go to a viewer
     * through ACTION_VIEW. DRM content is opened under its original MIME type, or refused with a
     * toast when none is known.
     */
    public void openFile(String filePath) {
        Log.v("FileBrowser", "openFile enter");
        if (!bIsMultiOperationState) {
            if (AppState.isCutting) {
                Uri uri = Uri.fromFile(new File(filePath));
                mActivity.setResult(Activity.RESULT_OK, new Intent()
                        .setData(uri));
                mActivity.finish();
                System.exit(0);
            } else {
                if (AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent(
                            StorageUtils.getTrackCategory(mTypeMode),
                            "Open", null, 0);
                }

                if (FileUtils.isZip(filePath) || FileUtils.isRar(filePath)) {
                    openFileForZip(filePath);
                } else {
                    Intent intent = new Intent();
                    intent.setAction(android.content.Intent.ACTION_VIEW);
                    String mimeType = FileUtils.getMimeType(mActivity, filePath);
                    boolean bIsDRM = false;
                    boolean bCanOpen = true;
                    if (StorageUtils.drmSupported) {
                        if (mimeType != null
                                && mimeType
                                        .startsWith("application/vnd.oma.drm.content")) {
                            mimeType = DrmManager.getInstance(mActivity)
                                    .getOriginalMimeType(filePath);
                            if (TextUtils.isEmpty(mimeType)) {
                                bCanOpen = false;
                                ToastHelper
                                        .show(mActivity,
                                                R.string.File_NoSuitableProgramToOpen);
                            }
                            bIsDRM = true;
                        }
                    }

                    if (bCanOpen) {
                        // Paths outside /mnt and /storage get a "/mnt" prefix, so "/sdcard/a.txt"
                        // becomes "/mnt/sdcard/a.txt".
                        if (!filePath.startsWith("/mnt") && !filePath.startsWith("/storage")) {
                            filePath = "/mnt" + filePath;
                        }
                        Uri uri = Uri.fromFile(new File(filePath));
                        if (!bIsUnZiping) {
                            prepareHistory(mCurrentDirectory);
                        }

                        // Outside an archive, images open in a preview list built on a worker
                        // thread from the shown rows; inside one, only the single file is
                        // previewed.
                        if (FileUtils.isImage(mimeType) && !bIsDRM) {
                            if (!bIsUnZiping) {
                                new ImageListThread(mActivity, mHandler,
                                        filePath).start();
                            } else {
                                mOpenFilePath = filePath;
                                mOpenFileTime = FileRouter
                                        .lastModified(filePath);
                                ImagePreviewLauncher.openFilePreview(mActivity,
                                        filePath, 1, false);
                            }

                        } else {

                            intent.setDataAndType(uri, mimeType);
                            try {
                                // Request code 1 is not acted on by onActivityResult, which
                                // handles only code 2. Outside archives the file and its time are
                                // remembered for the rescan check in onResume.
                                if (bIsUnZiping) {
                                    startActivityForResult(intent, 1);
                                } else {
                                    startActivity(intent);
                                    mOpenFilePath = filePath;
                                    mOpenFileTime = FileRouter
                                            .lastModified(filePath);

                                }

                            } catch (Exception e) {
                                // No app accepted the intent; the list is redrawn after the toast.
                                ToastHelper
                                        .show(mActivity,
                                                R.string.File_NoSuitableProgramToOpen);

                                if (mFBListAdapter != null) {
                                    mFBListAdapter.notifyDataSetChanged();
                                }

                            }
                        }

                    }
                }

            }
        }
    }

    /**
     * Code 2 follows the settings screen or the hidden-files toggle. Preferences are re-read;
     * storage views reload, other views are re-shown with their icons dropped, and a change to the
     * small-picture setting is broadcast.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (bIsDetached) {
            return;
        }

        if (requestCode == 2) {
            boolean bIsHideSmallPicOld = bIsHideSmallPic;

            initSetting();

            if (StorageUtils.isStorageMode(mTypeMode)) {
                browseTo(mCurrentDirectory, mSelPosition, false);
            } else {
                // The current list is reused as staging with its icons dropped, and an empty list
                // is put in its place because showFileList hands whatever mFileList holds to the
                // icon recycler.
                int itemsSize = mFileList.size();
                for (int i = 0; i < itemsSize; i++) {
                    mFileList.get(i).setIcon((Drawable) null);
                }

                mFileListTmp = mFileList;
                mFileList = new ArrayList<FileItem>();
                showFileList();
            }
            if (bIsHideSmallPicOld != bIsHideSmallPic) {
                mActivity.sendBroadcast(new Intent("FileBrowser_update_pic"));
            }

        }
    }

    /**
     * The scanner fills a new staging list, which the type filter also receives, while the old
     * shown list goes to the icon recycler. The scan runs at maximum thread priority and is queued
     * last, where update_listover expects it.
     */
    private void listFileList(File[] fileList) {
        bIsListing = true;

        mFileListWorker = new ScanFolderTask(bIsShowHiddenDirs,
                fileList);

        if (mFileList != null) {
            IconRecycleThread releaseFileListThread = new IconRecycleThread(
                    mFileList);
            releaseFileListThread.start();
        }

        mFileList = new ArrayList<FileItem>();
        mFileListTmp = new ArrayList<FileItem>();
        mFileListWorker.setResultItems(mFileListTmp);
        mFileListWorker.setHandler(mHandler);

        mComplexOperationList.add(mFileListWorker);

        if (mFBTypeManager != null) {
            mFBTypeManager.setSrcList(mFileListTmp);
        }

        ProgressWorkerThread thread = new ProgressWorkerThread(mActivity,
                mFileListWorker);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();

    }

    /**
     * Configures and starts the sort of mFileListTmp. In folder-size mode for storage with
     * detailed rows it sorts by size, largest first; in categories it uses the category order;
     * otherwise the storage order and highlight name. A loading dialog appears in folder-size mode
     * or for more than 1500 rows while the panel is open and no paste target is being picked, and
     * cancelling it runs sortCancelListener.
     */
    private void sortFileList() {
        bIsSorting = true;

        mFileSortWorker = new FileSortTask(mFileListTmp);

        if (((FileBrowserMain) mActivity).modeChangePending && !bIsSimpleList
                && StorageUtils.isStorageMode(mTypeMode)) {

            mFileSortWorker.setAscending(false);
            mFileSortWorker.setCleanMode(!bIsMultiOperationState);
            mFileSortWorker.setSortType(FileComparator.SortType.fileCom_size);

        } else if (StorageUtils.isCategoryMode(mTypeMode)) {

            mFileSortWorker.setSortType(mSortOrderCategory);
            mFileSortWorker.setAscending(bIsAsecImage);

        } else {

            if (!bIsMultiOperationState && !bIsSimpleList) {
                mFileSortWorker.setCleanMode(((FileBrowserMain) mActivity).modeChangePending);
            }
            mFileSortWorker.setSortType(mSortOrder);
            mFileSortWorker.setAscending(bIsAsec);
            mFileSortWorker.setSelectedName(mHighLightName);

        }
        // Cleared so a highlight applies to one sort only.
        mHighLightName = null;
        mFileSortWorker.setHandler(mHandler);

        // Queued last so sort completion and cancellation remove the right entry.
        mComplexOperationList.add(mFileSortWorker);

        if (((((FileBrowserMain) mActivity).modeChangePending && !bIsSimpleList
                && StorageUtils.isStorageMode(mTypeMode)) || mFileListTmp
                .size() > 1500)
                && bIsPanelOpend
                && !bIsMultiOperationState) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            int tipID = R.string.File_Loading;
            if (((FileBrowserMain) mActivity).modeChangePending) {
                tipID = R.string.File_Show_folder_Tip;
            }
            mProgressDialog = ProgressDialog.show(mActivity, "",
                    getString(tipID), true, false);

            mProgressDialog.setOnCancelListener(sortCancelListener);

        }

        new ProgressWorkerThread(mActivity, mFileSortWorker).start();

        Log.v("FileBrowser", "sortFileList out");

    }

    /**
     * At a storage root, inserts a quick-access folder row for each default folder name at the
     * front, in order, skipping "Bluetooth" when the device lacks it. With names A, B, Bluetooth,
     * C and no Bluetooth, rows A, B and C go to positions 0, 1 and 2; j counts insertions so
     * skipped names leave no gap.
     */
    private void addQuickDir() {
        Drawable[] quickDirDrawable = {FileIcons.download, FileIcons.picture,
                FileIcons.music, FileIcons.bluetooth, FileIcons.contact};

        if (mTypeMode == BrowserCategory.FB_CARD
                || mTypeMode == BrowserCategory.FB_CARD2) {

            HashMap<String, String> mQuickDirMap = AppState.DefaultFolderNames
                    .getNameMap();
            if (!TextUtils.isEmpty(mCurrentDirectory)
                    && (mCurrentDirectory.equals(AppState.rootPathNative) || mCurrentDirectory
                            .equals(AppState.rootPathExternal))
                    && mQuickDirMap != null) {
                int itemsSize = AppState.folderNames.length;
                boolean bSupportBT = StorageUtils.supportsBluetooth();
                int j = 0;
                for (int i = 0; i < itemsSize; i++) {
                    if (bSupportBT || !AppState.folderNames[i].equals("Bluetooth")) {

                        String name = AppState.folderNames[i];
                        String dirPath = mCurrentDirectory + File.separator
                                + name;
                        File file = new File(dirPath);
                        FileItem listItem = new FileItem(dirPath,
                                quickDirDrawable[i]);
                        // The drawable from the array is replaced by the folder icon for the path.
                        listItem.setIcon(StorageUtils.getFolderIcon(dirPath,
                                bIsShowHiddenDirs));
                        listItem.setText(name);
                        listItem.setTime(file.lastModified());
                        listItem.setDir(true);
                        listItem.setQuickDir(true);
                        mFileListTmp.add(j, listItem);
                        j++;
                    }
                }
            }
        }
    }

    /**
     * Makes the staging list the shown list under a new adapter. Detailed rows are allowed only in
     * native browsing outside archives and in recent files. Bookmark and history swipes are
     * labelled Cancel, since deleting there removes the entry rather than the file. Images use the
     * grid, and recent files get a fixed count of 50 when longer.
     */
    private void showFileList() {
        int selPos = 0;
        synchronized (mFileList) {
            IconRecycleThread releaseFileListThread = new IconRecycleThread(
                    mFileList);
            releaseFileListThread.start();
        }

        mFileList = mFileListTmp;

        if (mFBListAdapter != null) {
            mFBListAdapter.stop();
            mFBListAdapter = null;
        }

        mFBListAdapter = new FileListAdapter(mActivity);

        if (mMode == BrowseMode.FB_NATIVE && !bIsUnZiping
                || mMode == BrowseMode.FB_RECENTFILE) {
            mFBListAdapter.setSimpleList(bIsSimpleList);
        } else {
            mFBListAdapter.setSimpleList(true);
        }

        if (bIsCopyNow) {
            initCopyNowItems();
        }

        if (mMode == BrowseMode.FB_BOOKMARK
                || mMode == BrowseMode.FB_HISTORY
                || mMode == BrowseMode.FB_QUICKDIR
                || mMode == BrowseMode.FB_RECENTFILE) {
            mFBListAdapter.setCleanMode(false);
        } else {
            if (!bIsMultiOperationState && !bIsUnZiping) {

                mFBListAdapter.setCleanMode(((FileBrowserMain) mActivity).modeChangePending);
            }
        }

        mFBListAdapter.setHideExtensions(bIsHideFileExtensions);
        mFBListAdapter.setViewType(mTypeMode);
        mFBListAdapter.setSelectMode(bIsSelMode);

        if (mSlidingWindowForMessageListener != null) {
            if (mMode == BrowseMode.FB_BOOKMARK
                    || mMode == BrowseMode.FB_HISTORY) {
                mSlidingWindowForMessageListener
                        .setDeleteText(R.string.File_Cancel);
            } else {
                mSlidingWindowForMessageListener
                        .setDeleteText(R.string.File_delete);
            }
            if (!bIsSelMode && !bIsUnZiping) {
                mSlidingWindowForMessageListener.setMultiSelectMode(false);
            } else {
                mSlidingWindowForMessageListener.setMultiSelectMode(true);
            }
        }

        mFBListAdapter.setItems(mFileList);
        mFBListAdapter.setDetailFragment(true);

        Log.v("FileBrowser", "showFileList mFileList.size() = " + mFileList.size());

        mFBListAdapter.setCheckStateListener(this);

        if (mTypeMode == BrowserCategory.FB_IMAGE) {
            mGridView.setAdapter(mFBListAdapter);
            mFBListAdapter.setGridMode(true);
            mListView.setVisibility(View.GONE);
            mGridView.setVisibility(View.VISIBLE);
        } else {
            if (mTypeMode == BrowserCategory.FB_RECENTFILE
                    && mFileList.size() > 50) {
                mFBListAdapter.setFixedCount(50);
            }
            mListView.setAdapter(mFBListAdapter);
            mFBListAdapter.setGridMode(false);
            mListView.setVisibility(View.VISIBLE);
            mGridView.setVisibility(View.GONE);
        }

        // Scroll precedence is a position saved on pause, then mSelPosition, then the current
        // breadcrumb's stored scroll. With mSelPosNow -1 and mSelPosition 7 the list opens at row
        // 7, and 7 is stored back as mSelPosition.
        if (mSelPosNow >= 0) {
            selPos = mSelPosNow;
            mSelPosNow = -1;
        } else if (mSelPosition != 0) {
            selPos = mSelPosition;
            mSelPosition = 0;
        } else {
            if (mSubDirList.size() > 0) {
                selPos = mSubDirList.get(0).scrollPosition;
            }
        }
        getVisibalListView().setSelection(selPos);
        mSelPosition = selPos;
        refreshHandleButton();
    }

    /**
     * The back button shows only below the mount point: with mount point /storage/x it shows in
     * /storage/x/DCIM but not at /storage/x. Multi-select is offered when rows exist, disabled
     * when a filter hid them all, and hidden otherwise. Type, new-folder and sort buttons are
     * hidden in states where they do not apply.
     */
    private void refreshHandleButton() {
        if (StorageUtils.isStorageMode(mTypeMode)
                && !mCurrentDirectory.equals(StorageUtils.getMountPoint(mActivity, mCurrentDirectory))) {
            mOptionPanelView[optionPanelBack].setVisibility(View.VISIBLE);
        } else {
            mOptionPanelView[optionPanelBack].setVisibility(View.GONE);
        }
        if (mFileList.size() > 0 && !mTypeMode.equals(BrowserCategory.FB_CATEGORY)) {
            mOptionPanelView[optionPanelMulsel].setEnabled(true);

            mOptionPanelView[optionPanelMulsel]
                    .setVisibility((bIsMultiOperationState
                            || AppState.isZipping || AppState.isCutting) ? View.GONE
                            : View.VISIBLE);
        } else if (mFileListSrcSize > 0 && !mTypeMode.equals(BrowserCategory.FB_CATEGORY)) {
            mOptionPanelView[optionPanelMulsel].setEnabled(false);
        } else {
            mOptionPanelView[optionPanelMulsel].setVisibility(View.GONE);
        }
        if (!AppState.isZipping && mFileListSrcSize > 0 && !bIsUnZiping
                && mTypeMode != BrowserCategory.FB_BOOKMARK
                && mTypeMode != BrowserCategory.FB_HISTORY
                && mTypeMode != BrowserCategory.FB_GLOBALSEARCH
                && mTypeMode != BrowserCategory.FB_RECENTFILE && !mTypeMode.equals(BrowserCategory.FB_CATEGORY)) {
            mOptionPanelView[optionPanelType].setVisibility(View.VISIBLE);
        } else {
            mOptionPanelView[optionPanelType].setVisibility(View.GONE);
        }

        if (bIsUnZiping || StorageUtils.isCategoryMode(mTypeMode)) {
            mOptionPanelView[optionPanelNewfile].setVisibility(View.GONE);
        } else {
            mOptionPanelView[optionPanelNewfile].setVisibility(View.VISIBLE);
        }

        if (bIsUnZiping || ((FileBrowserMain) mActivity).modeChangePending
                || mTypeMode == BrowserCategory.FB_BOOKMARK
                || mTypeMode == BrowserCategory.FB_HISTORY
                || mTypeMode == BrowserCategory.FB_GLOBALSEARCH
                || mTypeMode == BrowserCategory.FB_RECENTFILE || mTypeMode.equals(BrowserCategory.FB_CATEGORY)) {
            mOptionPanelView[optionPanelSort].setVisibility(View.GONE);
        } else {
            mOptionPanelView[optionPanelSort].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Selecting flags as many rows as the adapter reports, from the top, while clearing walks the
     * whole list; if the adapter reports 50 for an 80-row list, rows 0 to 49 are flagged and 50 is
     * the count.
     */
    private void selAllList(boolean bIsSel) {
        int itemsSize = bIsSel ? mFBListAdapter.getCount() : mFileList.size();
        for (int i = 0; i < itemsSize; i++) {
            mFileList.get(i).setSelectable(bIsSel);
        }
        if (bIsSel) {
            mCheckedCount = mFBListAdapter.getCount();
        } else {
            mCheckedCount = 0;
        }

    }

    /**
     * With an index of 0 or more, selects that single row; with -1, selects every flagged row.
     * Clones go into selectionList and row indexes into resIdList, in ascending order. A failed
     * clone is swallowed and leaves partial lists.
     */
    private void prepareSelList(int listSize) {
        AppState.selectionList.clear();
        AppState.resIdList.clear();
        try {
            if (listSize >= 0) {
                FileItem oldItem = mFileList.get(listSize);
                FileItem newItem = (FileItem) oldItem.clone();
                AppState.selectionList.add(newItem);
                AppState.resIdList.add(listSize);
            } else {
                int itemsSize = mFileList.size();
                for (int i = 0; i < itemsSize; i++) {
                    if (mFileList.get(i).isSelectable()) {
                        FileItem oldItem = mFileList.get(i);
                        FileItem newItem = (FileItem) oldItem.clone();
                        AppState.selectionList.add(newItem);
                        AppState.resIdList.add(i);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copies the selection into clipboardList so later selections do not change what
     * gets pasted, then enters target-selection state.
     */
    private void prepareClipBoardList() {
        AppState.clipboardList.clear();

        try {
            int itemsSize = AppState.selectionList.size();
            for (int i = 0; i < itemsSize; i++) {
                FileItem oldItem = AppState.selectionList.get(i);
                FileItem newItem = (FileItem) oldItem.clone();
                AppState.clipboardList.add(newItem);
            }
        } catch (Exception e) {
        }

        enterMutilOperationState(true);
    }

    /**
     * Pastes the clipboard into the current directory. It is ignored while an earlier progress
     * dialog is still active. AppState.clipboardIsCut true means cut (OnMultiOpeClick 10), false
     * means copy.
     */
    private void preparePaste() {
        if (mProDiagEx != null && !mProDiagEx.isCancelled()) {
            return;
        }
        mFileCopyWorker = new FileCopier(AppState.clipboardIsCut);
        mFileCopyWorker.setItems(AppState.clipboardList);
        mFileCopyWorker.setDestFolder(mCurrentDirectory);
        // AppState.isCopying, set by enterMutilOperationState outside the card modes, is passed as
        // the single-target flag.
        mFileCopyWorker.setSingleTarget(AppState.isCopying);
        mFileCopyWorker.setHandler(mHandler);

        prepareHistory(mCurrentDirectory);
        mComplexOperationList.add(mFileCopyWorker);

        if (AppState.clipboardIsCut) {
            mProDiagEx = new ExtendedProgressDialog(mActivity,
                    getString(R.string.File_Cuting));
        } else {
            mProDiagEx = new ExtendedProgressDialog(mActivity,
                    getString(R.string.File_Copying));
        }

        mProDiagEx.setCancelListener(onProgressCancel);
        mProDiagEx.show();

        bIsCopyNow = true;

        // Whole seconds, matching initCopyNowItems: a paste started at 1000 s marks rows modified
        // at 1000 s or later.
        mPasteTime = System.currentTimeMillis() / 1000L;
        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent(
                    StorageUtils.getTrackCategory(mTypeMode),
                    "Copy",
                    null, 0);
        }

        new ProgressWorkerThread(mActivity, mFileCopyWorker).start();
    }

    /**
     * Bookmarks every selected path, saves the bookmarks and broadcasts so other views refresh.
     */
    private void prepareBookMark() {
        int itemsSize = AppState.selectionList.size();
        for (int i = 0; i < itemsSize; i++) {
            BookmarkManagerHolder.instance.addBookmark(
                    AppState.selectionList.get(i).getPath());

        }

        storeBookMarkPreferences();

        ToastHelper.show(mActivity, R.string.File_AddCollectionSuccess);

        mActivity.sendBroadcast(new Intent("FileBrowser_update_bookmark"));
        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent(
                    StorageUtils.getTrackCategory(mTypeMode),
                    "AddBookmark", null,
                    0);
        }
    }

    /**
     * Records the current directory in history for storage views only, then saves and broadcasts
     * the bookmark update action.
     */
    private void prepareHistory(String path) {
        if (path != null && StorageUtils.isStorageMode(mTypeMode)) {
            HistoryHolder.instance
                    .add(path);

            storeHistoryPreferences();
            mActivity.sendBroadcast(new Intent("FileBrowser_update_bookmark"));

        }
    }

    /**
     * Shares the selection. With several items only files are sent, up to 200, and if
     * DrmManager.checkOutputRights returns true for any DRM file nothing is sent. A single folder
     * is refused, and a single file of empty or unknown type goes out as application/zip.
     */
    private void prepareSend() {
        boolean forbid = false;
        Intent FileIntent = new Intent();

        if (AppState.selectionList.size() > 1) {
            Log.v("FileBrowser", "Share multiple files");

            ArrayList<Parcelable> sendList = new ArrayList<Parcelable>();

            int itemsSize = AppState.selectionList.size();

            for (int i = 0; i < itemsSize; i++) {
                if (!AppState.selectionList.get(i).isDir()) {
                    String filePath = new String(AppState.selectionList.get(i).getPath());
                    String mimeType = FileUtils.getMimeType(mActivity, filePath);

                    if (mimeType != null) {
                        if (StorageUtils.drmSupported) {
                            if (mimeType.startsWith("application/vnd.oma.drm.content")) {
                                if (DrmManager.getInstance(mActivity).checkOutputRights(filePath)) {
                                    forbid = true;
                                } else {
                                    mimeType = DrmManager.getInstance(mActivity).getOriginalMimeType(
                                            filePath);
                                }
                            }
                        }
                    }

                    sendList.add(Uri.fromFile(new File(filePath)));
                    // The 200th file ends the loop with a toast; the rest of the selection is not
                    // sent.
                    if (sendList.size() >= 200) {
                        ToastHelper.show(
                                mActivity,
                                getString(R.string.too_many_attachments,
                                200, 200));
                        break;
                    }
                }
            }

            // Every selected item was a folder.
            if (sendList.size() <= 0) {
                ToastHelper.show(mActivity,
                        R.string.File_SendFail_nofile);
                return;
            }

            if (!forbid) {
                FileIntent = new Intent();
                FileIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                FileIntent.setType(FileUtils.getCommonMimeType(mActivity,
                        AppState.selectionList));
                FileIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,
                        sendList);
                try {
                    startActivity(FileIntent);
                } catch (Exception e) {
                    Log.e("FileBrowser", "Cannot find any activity", e);
                }
            } else {
                ToastHelper.show(mActivity, R.string.drm_forwardforbidden_message);
            }

        } else {
            // Reached with one selected item; get(0) needs selectionList to be non-empty.
            String filePath = new String(AppState.selectionList.get(0).getPath());
            File file = new File(filePath);

            if (file.isDirectory()) {
                ToastHelper.show(mActivity,
                        R.string.File_SendFail_nofile);
                return;
            }

            Uri uri = Uri.fromFile(file);
            String mimeType = FileUtils.getMimeType(mActivity, filePath);

            if (mimeType != null) {
                if (StorageUtils.drmSupported) {
                    if (mimeType.startsWith("application/vnd.oma.drm.content")) {
                        if (DrmManager.getInstance(mActivity).checkOutputRights(filePath)) {
                            forbid = true;
                        } else {
                            mimeType = DrmManager.getInstance(mActivity).getOriginalMimeType(
                                    filePath);
                        }
                    }
                }
            }

            if (!forbid) {
                FileIntent.setAction(Intent.ACTION_SEND);
                if (TextUtils.isEmpty(mimeType)
                        || mimeType.equals("unknown_ext_null_mimeType")
                        || mimeType.equals("unknown_ext_mimeType")) {
                    mimeType = "application/zip";
                }
                FileIntent.setType(mimeType);
                FileIntent.putExtra(Intent.EXTRA_STREAM, uri);
                try {
                    startActivity(FileIntent);
                } catch (Exception e) {
                    ToastHelper.show(mActivity, R.string.File_NoSuitableProgramToOpen);
                }
            } else {
                ToastHelper.show(mActivity, R.string.drm_forwardforbidden_message);
            }
        }
    }

    /**
     * Starts a ZipTask(false) for archive listing or extraction, with selectionList as the source.
     * The indeterminate dialog shown here is replaced on the first update_msg.
     */
    private void prepareUnZip(String filePath, ZipTask.Operation zf) {
        mFileZipWorker = new ZipTask(false);
        mFileZipWorker.setSourceItems(AppState.selectionList);
        mFileZipWorker.setTargetPath(filePath);
        mFileZipWorker.setHandler(mHandler);

        mComplexOperationList.add(mFileZipWorker);

        mZipOperation = zf;
        // Set before the worker starts so browseTo and the update messages treat the fragment as
        // inside an archive.
        bIsUnZiping = true;

        mProgressDialog = ProgressDialog.show(mActivity, "",
                getString(R.string.File_Loading), true,
                false);

        mFileZipWorker.setEntries(zf, AppState.selectionList, null);
        mFBProgressDialog = new ProgressWorkerThread(
                mActivity.getApplicationContext(), mFileZipWorker);
        mFBProgressDialog.start();

        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent(
                    StorageUtils.getTrackCategory(mTypeMode),
                    "UnZip", null,
                    0);
        }

    }

    /**
     * Asks for a zip name. Several items default to the localized zip name, one folder to its
     * name, and one file to its name without extension: "report.pdf" gives "report", and a name
     * without a dot gives an empty field. No selection returns before any dialog, and Enter on the
     * keyboard acts as OK.
     */
    private void prepareZip() {
        View dialogview = LayoutInflater.from(mActivity).inflate(
                R.layout.dialog, null);
        TextView prompt = (TextView) (dialogview
                .findViewById(R.id.TextView_PROM));
        prompt.setText(getResources().getString(R.string.File_PleaseInputZN));
        mEditText = (EditText) dialogview.findViewById(R.id.EditText_PROM);

        resetFilter();

        mEditText.setOnDragListener(editEDragListener);
        mEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int arg1,
                    KeyEvent arg2) {
                if (arg1 == EditorInfo.IME_ACTION_DONE
                        || (arg2 != null && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER && arg2
                                .getAction() == KeyEvent.ACTION_DOWN)) {
                    if (myAlertDiagCom != null) {
                        myAlertDiagCom.dismiss();
                    }
                    disposeZipOk();
                    StorageUtils.hideSoftInput(mActivity);

                    return true;
                }
                return false;
            }
        });

        setEditTextFilter(mEditText);
        if (AppState.selectionList.size() > 1) {
            mEditText.setText(getResources().getString(R.string.File_zip));
        } else if (AppState.selectionList.size() == 0) {
            return;
        } else {
            String fileName = AppState.selectionList.get(0).getText();

            if (AppState.selectionList.get(0).isDir()) {
                mEditText.setText(fileName);
            } else {
                int i = fileName.lastIndexOf('.');
                if (i >= 0 && i <= fileName.length()) {
                    mEditText.setText(fileName.substring(0, i));
                } else {
                    mEditText.setText("");
                }

            }
        }

        CharSequence text = mEditText.getText();
        if (text != null) {
            Spannable spanText = (Spannable) text;
            // Cursor at the end of the suggested name.
            Selection.setSelection(spanText, text.length());
        }

        StorageUtils.showSoftInput(mActivity, mHandler, mEditText);
        showAlertDiagCom(R.string.File_zip, 0, android.R.string.ok,
                android.R.string.cancel, dialogview, zipOkListener,
                zipCancelListener);
        // Switches the input filter to the 251-byte limit.
        bIsPrepareZip = true;
    }

    /**
     * Validates the name, leaves multi-select and starts the zip, asking first if the archive
     * already exists. The byte limit is 251 so the ".zip" suffix keeps the full name within 255: a
     * 252-byte name is refused.
     */
    private void disposeZipOk() {
        String value = mEditText.getText().toString().trim();
        boolean bIsCorrectValue = FileUtils.isValidFileName(value);
        bIsPrepareZip = false;
        outMultiSelMode(true);
        StorageUtils.hideSoftInput(mActivity);
        if (!bIsCorrectValue) {
            String str = getActivity().getResources().getString(
                    R.string.File_NameError)
                    + "(\\:*?\"<>|/)";
            ToastHelper.show(mActivity, str);
        }

        else if (bIsCorrectValue && value.getBytes().length != 0) {
            if (value.getBytes().length > 251) {
                ToastHelper.show(mActivity, R.string.File_NameTooLong);
            } else {
                mZipDestPath = new String(mCurrentDirectory + "/" + value
                        + ".zip");

                if (FileRouter.exists(mZipDestPath)) {
                    overwriteZipAsk();
                } else {
                    // The new archive is highlighted when the directory reloads.
                    mHighLightName = value + ".zip";
                    zipOperationBegin();
                }
            }

        } else {
            ToastHelper.show(mActivity, R.string.File_FileNameError);

        }

    }

    /**
     * Starts compressing the selection into mZipDestPath, with setStoreOnly(true) outside FB_CARD
     * and FB_CARD2. The host is told a zip is running, and a cancel goes to
     * onZipProgressCancelWaiting.
     */
    private void zipOperationBegin() {
        outMultiSelMode(true);
        mFileZipWorker = new ZipTask(true);
        mFileZipWorker.setSourceItems(AppState.selectionList);
        mFileZipWorker.setTargetPath(mZipDestPath);
        prepareHistory(mCurrentDirectory);

        if (mTypeMode != BrowserCategory.FB_CARD
                && mTypeMode != BrowserCategory.FB_CARD2) {
            mFileZipWorker.setStoreOnly(true);
        }
        mFileZipWorker.setHandler(mHandler);

        mComplexOperationList.add(mFileZipWorker);

        mProDiagEx = new ExtendedProgressDialog(mActivity,
                getString(R.string.File_zip));
        mProDiagEx.setCancelListener(onZipProgressCancelWaiting);
        mProDiagEx.show();

        new ProgressWorkerThread(mActivity.getApplicationContext(),
                mFileZipWorker).start();

        mFileBrowserInterface.onSelDirModeEntered(true, false,
                StorageUtils.isStorageMode(mTypeMode),
                OperationType.OPE_ZIP);
        bIsZipState = true;
        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent(
                    StorageUtils.getTrackCategory(mTypeMode),
                    "Zip", null,
                    0);
        }

    }

    private void overwriteZipAsk() {
        showAlertDiagCom(R.string.File_overwriteTitle,
                R.string.File_overwriteCon, android.R.string.ok,
                android.R.string.cancel, null, overWriteOkListener,
                overWriteCancelListener);
    }

    /**
     * Opens rename for the first selected item with its name filled in and the part before the
     * extension selected, so "photo.jpg" selects "photo". Enter closes the dialog only if the
     * rename succeeded.
     */
    private void prepareReanme() {
        View dialogview = LayoutInflater.from(mActivity).inflate(
                R.layout.dialog, null);
        TextView prompt = (TextView) (dialogview
                .findViewById(R.id.TextView_PROM));
        prompt.setVisibility(View.GONE);

        if (AppState.selectionList != null && AppState.selectionList.size() > 0) {
            mEditText = (EditText) dialogview.findViewById(R.id.EditText_PROM);

            mEditText.setText(AppState.selectionList.get(0).getText());
            mEditText
                    .setSelection(0, FileUtils
                            .getNameWithoutExtension(AppState.selectionList.get(0)
                                    .getText()).length());
            mEditText.setOnDragListener(editEDragListener);
            mEditText.setOnEditorActionListener(new OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView arg0, int arg1,
                        KeyEvent arg2) {
                    if (arg1 == EditorInfo.IME_ACTION_DONE
                            || (arg2 != null
                                    && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER && arg2
                                    .getAction() == KeyEvent.ACTION_DOWN)) {
                        boolean bResult = disposeRenameOk(false);
                        if (bResult) {
                            if (myAlertDiagCom != null) {
                                myAlertDiagCom.dismiss();
                            }
                        }
                        StorageUtils.hideSoftInput(mActivity);
                        return true;
                    }
                    return false;
                }
            });
            resetFilter();
            setEditTextFilter(mEditText);
            StorageUtils.showSoftInput(mActivity, mHandler, mEditText);

            showAlertDiagCom(R.string.File_rename, 0, android.R.string.ok,
                    android.R.string.cancel, dialogview, renameOkListener, null);

        }

    }

    private void showFileExtChangeAlert() {
        showAlertDiagCom(R.string.confirm_rename, R.string.msg_rename_ext,
                android.R.string.ok, android.R.string.cancel, null,
                fileExtChangeOkListener, null);
    }

    /**
     * Renames the first selected item; bExtAlert true means a change of extension was already
     * confirmed. Checks run in order: empty name, extension change, invalid characters, existing
     * target, 255 bytes. On success the media store record moves to the new path and is rescanned;
     * storage views reload when the scan ends or after 3 seconds, while other views patch the row
     * at resIdList[0]. Returns true only on success, so the dialog stays open otherwise.
     */
    private boolean disposeRenameOk(boolean bExtAlert) {
        boolean bResult = false;
        String value = mEditText.getText().toString().trim();
        String filePath;
        boolean isInSdcardMode = StorageUtils.isStorageMode(mTypeMode);
        outMultiSelMode(true);
        if (isInSdcardMode) {
            // Storage views rename within the shown directory; elsewhere the item stays in its own
            // parent folder.
            filePath = mCurrentDirectory + "/" + value;
        } else {
            filePath = new File(AppState.selectionList.get(0).getPath()).getParent()
                    + "/" + value;
        }

        if (TextUtils.isEmpty(value)) {
            String str = getActivity().getResources().getString(R.string.FileName_empty);
            ToastHelper.show(mActivity, str);
        } else {
            if (!bExtAlert
                    && FileUtils.isExtensionChanged(filePath, AppState.selectionList
                            .get(0).getPath())) {
                showFileExtChangeAlert();
                // The confirmation dialog calls back with true.
                return false;
            }

            boolean bIsCorrectValue = FileUtils.isValidFileName(value);
            if (!bIsCorrectValue) {
                String str = getActivity().getResources().getString(
                        R.string.File_NameError)
                        + "(\\:*?\"<>|/)";
                ToastHelper.show(mActivity, str);
            } else if (FileRouter.exists(filePath)) {
                ToastHelper.show(mActivity,
                        R.string.File_file_name_exist);
            } else {
                if (bIsCorrectValue
                        && (value.getBytes().length <= 255)) {
                    if (isInSdcardMode) {
                        filePath = mCurrentDirectory + "/" + value;
                    } else {
                        filePath = new File(AppState.selectionList.get(0).getPath())
                                .getParent() + "/" + value;
                    }

                    if (FileRouter.renameFile(AppState.selectionList.get(0).getPath(),
                            filePath)) {
                        mMediaStoreHelper.updateFilePath(filePath,
                                AppState.selectionList.get(0).getPath());
                        if (StorageUtils.isStorageMode(mTypeMode)) {
                            mMediaStoreHelper.scanPath(filePath,
                                    mOnScanCompletedListener);
                            setTimerForScanCompletedError();

                        } else {
                            mMediaStoreHelper.scanPath(filePath,
                                    (MediaScannerConnection.OnScanCompletedListener) null);
                            int pos = AppState.resIdList.get(0);
                            FileItem item = mFileList.get(pos);
                            item.setPath(filePath);
                            item.setText(value);
                            mFBListAdapter.notifyDataSetChanged();
                        }

                        if (AppState.trackingEnabled) {
                            AnalyticsTracker.getInstance().trackEvent(
                                    StorageUtils.getTrackCategory(mTypeMode),
                                    "Rename",
                                    null, 0);
                        }
                        prepareHistory(mCurrentDirectory);
                        bResult = true;
                    } else {
                        ToastHelper.show(mActivity,
                                R.string.File_RenameFail);

                    }

                } else {
                    ToastHelper.show(mActivity,
                            R.string.File_RenameFail);
                }
            }
        }

        return bResult;
    }

    /**
     * Fallback reload if the scan callback does not arrive within 3000 ms; removing first keeps
     * only one pending.
     */
    private void setTimerForScanCompletedError() {
        if (mHandler != null) {
            mHandler.removeCallbacks(scanRunnable);
            mHandler.postDelayed(scanRunnable, 3000);
        }

    }

    /**
     * Fills the attributes dialog. Size is computed on a thread and arrives later, while type
     * reads multiple, folder or file, and a DRM file with a known original type shows its
     * protection info instead. Time and path appear only for one item, and in category views the
     * path is a link that sends "update_enter_path" for the folder, or for a file's parent. With
     * no selection it describes the current directory.
     */
    public void AttributePrepare() {
        String path = null;
        mDialogview = LayoutInflater.from(mActivity).inflate(
                R.layout.attribute_dlg, null);

        String fileType;
        if (AppState.selectionList.size() >= 1) {
            String fileSize = getString(R.string.File_waiting);
            String showFileSize = new String(getString(R.string.File_AttrSize)
                    + " " + fileSize);
            TextView textview = (TextView) mDialogview
                    .findViewById(R.id.attribute_size);
            textview.setText(showFileSize);

            // A newer request cancels the older size thread.
            if (mFBGetListSizeThread != null) {
                mFBGetListSizeThread.setCancelled(true);
            }
            mFBGetListSizeThread = new FileSizeThread(AppState.selectionList, mHandler);
            mFBGetListSizeThread.start();

            if (AppState.selectionList.size() > 1) {
                fileType = getString(R.string.File_AttrMul);
            } else {

                if (AppState.selectionList.get(0).isDir()) {
                    fileType = getString(R.string.File_AttrFolder);
                } else {
                    String mimeType = null;

                    if (StorageUtils.drmSupported) {
                        path = AppState.selectionList.get(0).getPath();
                        if ((path != null) && FileUtils.isDrmFile(path)) {
                            DrmManager drmManager = DrmManager
                                    .getInstance(mActivity);
                            if (drmManager.isDrmFile(path)) {
                                mimeType = drmManager
                                        .getOriginalMimeType(path);
                                if ((mimeType != null)
                                        && (mimeType.trim().length() != 0)) {
                                    Log.v("FileBrowser", "Context menu dcf mimetype: "
                                            + mimeType);
                                    drmManager.showProtectionInfo(mActivity,
                                            path);
                                    return;
                                }
                            }
                        }
                    }

                    fileType = getString(R.string.File_AttrFile);
                    prepareHistory(mCurrentDirectory);

                }
            }

            String fileTime;
            if (AppState.selectionList.size() == 1) {
                fileTime = FileUtils.formatDate(AppState.selectionList.get(0).getTime());
                String showFileTime = new String(getString(R.string.File_AttrTime)
                        + " " + fileTime);
                textview = (TextView) mDialogview
                        .findViewById(R.id.attribute_time);
                textview.setText(showFileTime);
                // Marks that a path line is wanted; it is rebuilt below.
                path = getString(R.string.File_AttrPath) + " ";
            }
        } else {
            List<String> tmp = new ArrayList<String>();
            tmp.add(mCurrentDirectory);
            String fileSize = "";

            fileType = getString(R.string.File_AttrFolder);
            String showFileSize = new String(getString(R.string.File_AttrSize)
                    + " " + fileSize);
            TextView textview = (TextView) mDialogview
                    .findViewById(R.id.attribute_size);
            textview.setText(showFileSize);
        }

        TextView textview = (TextView) mDialogview
                .findViewById(R.id.attribute_type);
        textview.setText(fileType);

        if (!TextUtils.isEmpty(path)) {
            textview = (TextView) mDialogview.findViewById(R.id.attribute_path);
            path = getString(R.string.File_AttrPath) + " ";
            if (StorageUtils.isStorageMode(mTypeMode)) {
                path += StorageUtils.getDisplayPath(mActivity,
                        AppState.selectionList.get(0).getPath());
                textview.setText(path);
                textview.setOnClickListener(null);
            } else {
                int preLen = path.length();
                String fileReallyPath = AppState.selectionList.get(0).getPath();
                String filePath = StorageUtils.getDisplayPath(mActivity,
                        fileReallyPath);

                textview.append(path);
                textview.append(Html.fromHtml("<a href=" + preLen + " ><u>"
                        + filePath + "</u></a>"));

                textview.setTag(fileReallyPath);

                // The real path is kept in the tag; the shown text is the display form.
                textview.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        if (myAlertDiagCom != null) {
                            myAlertDiagCom.dismiss();
                        }

                        TextView textView = (TextView) arg0;
                        String filePath = (String) textView.getTag();

                        if (FileRouter.exists(filePath)) {
                            if (FileRouter.isDirectory(filePath)) {
                                mActivity.sendBroadcast(new Intent(
                                        "update_enter_path", Uri
                                                .fromFile(new File(filePath))));

                            } else {
                                mActivity.sendBroadcast(new Intent(
                                        "update_enter_path", Uri
                                                .fromFile(new File(filePath)
                                                        .getParentFile())));
                            }
                        } else {
                            ToastHelper.show(mActivity,
                                    R.string.File_FileNoExist);
                        }

                    }

                });

            }

        } else {
            ((TextView) (mDialogview.findViewById(R.id.attribute_path)))
                    .setVisibility(View.GONE);

        }

        showAlertDiagCom(R.string.File_attr, 0, android.R.string.ok, 0,
                mDialogview, attributeOkListener, null);
    }

    /**
     * Empty in this class.
     */
    protected void resetFilter() {

    }

    /**
     * Rejects any insertion containing a character invalid in file names, or one that would push
     * the text past 251 bytes while naming a zip and 255 otherwise; returning "" drops the input
     * and null keeps it. Sizes come from String.getBytes, so with 250 bytes already typed a 3-byte
     * character is refused in the zip dialog and accepted elsewhere.
     */
    private void setEditTextFilter(EditText edit) {
        InputFilter filter = new InputFilter() {

            public CharSequence filter(CharSequence source, int start, int end,
                    Spanned dest, int dstart, int dend) {
                String filePath = mEditText.getText().toString();
                int oldSize = filePath.getBytes().length;
                String tmp = source.toString();
                int sourceSize = tmp.getBytes().length;
                if (!FileUtils.isValidFileName(tmp)) {
                    String str = FileDetailListFragment.this.getActivity()
                            .getResources().getString(
                                    R.string.File_file_name_special_char)
                            + "(\\:*?\"<>|/)";
                    ToastHelper.show(mActivity, str);
                    return "";
                }
                if (bIsPrepareZip) {
                    if (oldSize + sourceSize > 251) {
                        ToastHelper.show(mActivity, R.string.File_NameTooLong);
                        return "";
                    }
                } else {
                    if (oldSize + sourceSize > 255) {
                        ToastHelper
                                .show(mActivity, R.string.File_NameTooLong);

                        return "";
                    }
                }
                return null;
            }
        };
        edit.setFilters(new InputFilter[] {
            filter
        });
    }

    /**
     * An empty query starts nothing; a new query cancels the previous MediaStore search.
     */
    private void requestSearch(String searchName) {
        if (searchName != null && !searchName.isEmpty()) {
            if (mSearchTask != null) {
                mSearchTask.cancel(true);
            }
            mSearchTask = new MediaSearchTask(searchName,
                    mActivity.getContentResolver());
            mSearchTask.execute();
        }
    }

    /**
     * Opens the new-folder dialog with the default name selected so typing replaces it. Enter
     * closes it only when the folder was created.
     */
    public void NewFilePrepare() {
        View dialogview = LayoutInflater.from(mActivity).inflate(
                R.layout.dialog, null);
        TextView prompt = (TextView) (dialogview
                .findViewById(R.id.TextView_PROM));
        prompt.setText(getResources().getString(R.string.File_PleaseInputFT));
        mEditText = (EditText) dialogview.findViewById(R.id.EditText_PROM);


        mEditText.setHint(R.string.File_newFolderTitle);

        String fileText = getResources().getString(R.string.File_newFolder);
        mEditText.setText(fileText);
        mEditText.setSelection(0, fileText.length());

        mEditText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView arg0, int arg1,
                    KeyEvent arg2) {
                if (arg1 == EditorInfo.IME_ACTION_DONE
                        || (arg2 != null
                                && arg2.getKeyCode() == KeyEvent.KEYCODE_ENTER && arg2
                                    .getAction() == KeyEvent.ACTION_DOWN)) {

                    boolean bResult = disposeNewFileOk();

                    if (bResult) {
                        if (myAlertDiagCom != null) {
                            myAlertDiagCom.dismiss();
                        }
                    }
                    StorageUtils.hideSoftInput(mActivity);

                    return true;
                }
                return false;
            }

        });

        mEditText.setOnDragListener(editEDragListener);

        resetFilter();
        setEditTextFilter(mEditText);

        StorageUtils.showSoftInput(mActivity, mHandler, mEditText);

        showAlertDiagCom(R.string.File_newFolder, 0, android.R.string.ok,
                android.R.string.cancel, dialogview, newFileOkListener, null);
    }

    /**
     * Only one common dialog exists at a time.
     */
    private void showAlertDiagCom(int title, int message, int positiveButtonID,
            int negativeButtonId, View view, DialogInterface.OnClickListener l1,
            DialogInterface.OnClickListener l2) {
        if (myAlertDiagCom != null) {
            myAlertDiagCom.dismiss();
        }

        myAlertDiagCom = new AlertDialogHelper(mActivity);
        myAlertDiagCom.setTextResources(title, message, positiveButtonID,
                negativeButtonId);
        myAlertDiagCom.setView(view);
        myAlertDiagCom.setButtonListeners(l1, l2);

        myAlertDiagCom.show();

    }

    /**
     * Creates a folder in the current directory. Empty and invalid names get their own messages;
     * otherwise a toast reports success, an existing name or failure. Returns true only when the
     * folder was created.
     */
    private boolean disposeNewFileOk() {
        boolean result = false;
        boolean bResult = false;

        int resultId = R.string.File_newfolderFail;
        String value = mEditText.getText().toString().trim();
        if (TextUtils.isEmpty(value)) {
            String str = getActivity().getResources().getString(R.string.DirName_empty);
            ToastHelper.show(mActivity, str);
        } else {
            boolean bIsCorrectValue = FileUtils.isValidFileName(value);

            if (!bIsCorrectValue) {

                String str = getActivity().getResources().getString(
                        R.string.File_NameError)
                        + "(\\:*?\"<>|/)";
                ToastHelper.show(mActivity, str);
            } else {
                Log.v("TAG", "newFileOkListener value length = "
                        + value.getBytes().length);
                String filePath = mCurrentDirectory + "/" + value;

                if (FileRouter.exists(filePath)) {
                    resultId = R.string.File_file_name_exist;
                } else {

                    if (bIsCorrectValue
                            && value.getBytes().length <= 255) {
                        if (StorageUtils.createDirectory(filePath)) {
                            resultId = R.string.File_newfolderOk;
                            mMediaStoreHelper.scanPath(filePath);
                            browseTo(mCurrentDirectory, 0, false);
                            
                            // Setting the highlight after browseTo still works: the scan ends on a
                            // later handler message, and only then does sortFileList read
                            // mHighLightName.
                            mHighLightName = value;
                            bResult = true;
                        }
                    }
                }
                if (AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent(
                            StorageUtils.getTrackCategory(mTypeMode),
                            "NewFolder", null,
                            0);
                }
                ToastHelper.show(mActivity, resultId);
                result = bResult;
            }
        }

        return result;

    }

    /**
     * Picks confirmation wording for bookmark, history or file deletion; all use the same
     * listeners.
     */
    private void deleteAsk() {
        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent(
                    StorageUtils.getTrackCategory(mTypeMode),
                    "Delete", null,
                    0);
        }
        if (mMode == BrowseMode.FB_BOOKMARK) {
            showAlertDiagCom(R.string.File_DeleteBookmark,
                    R.string.File_deletebookmarkaskCon, android.R.string.ok,
                    android.R.string.cancel, null, deleteOkListener,
                    deleteCancelListener);
        } else if (mMode == BrowseMode.FB_HISTORY) {
            showAlertDiagCom(R.string.File_deletehistory,
                    R.string.File_deletehistoryaskCon, android.R.string.ok,
                    android.R.string.cancel, null, deleteOkListener,
                    deleteCancelListener);
        } else {
            showAlertDiagCom(R.string.File_deleteaskTitle,
                    R.string.File_deleteaskCon, android.R.string.ok,
                    android.R.string.cancel, null, deleteOkListener,
                    deleteCancelListener);
        }
    }

    /**
     * Native and recent views delete files through a FileDeleter with progress. Bookmark and
     * history views only remove the entries for the selected paths and rebuild the list at once.
     */
    public void DeletePrepare() {
        if (mMode == BrowseMode.FB_NATIVE || mMode == BrowseMode.FB_RECENTFILE) {

            mFileDeleteWorker = new FileDeleter();
            mFileDeleteWorker.setItems(AppState.selectionList);
            mFileDeleteWorker.setHandler(mHandler);
            mComplexOperationList.add(mFileDeleteWorker);

            prepareHistory(mCurrentDirectory);
            mProDiagEx = new ExtendedProgressDialog(mActivity,
                    getString(R.string.File_delete));
            mProDiagEx.setCancelListener(onProgressCancel);
            mProDiagEx.show();

            bIsDeleteing = true;
            new ProgressWorkerThread(mActivity, mFileDeleteWorker).start();

        } else if (mMode == BrowseMode.FB_BOOKMARK) {

            int itemsSize = AppState.selectionList.size();
            for (int i = 0; i < itemsSize; i++) {
                BookmarkManagerHolder.instance.removeBookmark(
                        AppState.selectionList.get(i).getPath());
            }
            storeBookMarkPreferences();

            bIsSelMode = false;

            mActivity
                    .sendBroadcast(new Intent("FileBrowser_update_bookmark"));
            gotoBookMarkView();
            mFileListSrc.clear();
        } else if (mMode == BrowseMode.FB_HISTORY) {

            int itemsSize = AppState.selectionList.size();
            for (int i = 0; i < itemsSize; i++) {
                HistoryHolder.instance
                        .remove(AppState.selectionList.get(i).getPath());
            }
            storeHistoryPreferences();

            bIsSelMode = false;

            gotoHistoryView();
            mFileListSrc.clear();
        }

        reInitSearchText();

    }

    /**
     * Shows bookmarks whose paths still exist, in the map's iteration order. The breadcrumb shows
     * one label with tag -1; taps on it are ignored, since subDirButtonListener acts only in
     * FB_NATIVE.
     */
    private void gotoBookMarkView() {
        loadBookMarkPreferences();
        HashMap<String, String> bookMarkList = (HashMap<String, String>) BookmarkManagerHolder.instance
                .getItems();
        mFileListTmp.clear();
        for (Iterator<Map.Entry<String, String>> iter = bookMarkList
                .entrySet().iterator(); iter.hasNext();) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iter
                    .next();
            String bookItem = (String) entry.getKey();

            if (FileRouter.exists(bookItem)) {
                FileItem listItem = new FileItem(bookItem, null);
                listItem.setText(FileRouter.getFileName(bookItem));
                listItem.setDir(FileRouter.isDirectory(bookItem));
                if (FileRouter.isDirectory(bookItem)) {
                    listItem.setIcon(StorageUtils.getFolderIcon(bookItem,
                            bIsShowHiddenDirs));
                }
                mFileListTmp.add(listItem);
            }
        }

        mSubDirList.clear();
        showSubDirBtnTitle();
        showFileList();

        initButtonBarView();
        mSubDirText[0].setText(getString(R.string.File_collection));
        mSubDirText[0].setVisibility(View.VISIBLE);
        mSubDirImage[0].setVisibility(View.VISIBLE);
        mSubDirText[0].setTag(-1);
    }

    /**
     * History values are visit counts stored as strings and sorted highest first: counts "3" and
     * "7" put the second path first. Missing paths are skipped.
     */
    private void gotoHistoryView() {
        loadHistoryPreferences();

        HashMap<String, String> historyList = (HashMap<String, String>) HistoryHolder.instance
                .getItems();
        mFileListTmp.clear();

        List<Map.Entry<String, String>> hList = new ArrayList<Map.Entry<String, String>>(
                historyList.entrySet());
        Collections.sort(hList, new Comparator<Map.Entry<String, String>>() {
            public int compare(Map.Entry<String, String> o1,
                    Map.Entry<String, String> o2) {
                int cnt1 = Integer.valueOf(o1.getValue());
                int cnt2 = Integer.valueOf(o2.getValue());
                if (cnt1 > cnt2) {
                    return -1;
                } else if (cnt1 < cnt2) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });

        int itemsSize = hList.size();
        for (int i = 0; i < itemsSize; i++) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) hList
                    .get(i);
            String historyItem = (String) entry.getKey();

            if (FileRouter.exists(historyItem)) {
                FileItem listItem = new FileItem(historyItem, null);
                listItem.setText(FileRouter.getFileName(historyItem));
                listItem.setDir(FileRouter.isDirectory(historyItem));
                if (FileRouter.isDirectory(historyItem)) {
                    listItem.setIcon(StorageUtils.getFolderIcon(historyItem,
                            bIsShowHiddenDirs));
                }
                mFileListTmp.add(listItem);
            }
        }

        mSubDirList.clear();
        showSubDirBtnTitle();
        showFileList();

        initButtonBarView();
        mSubDirText[0].setText(getString(R.string.File_History));
        mSubDirText[0].setVisibility(View.VISIBLE);
        mSubDirImage[0].setVisibility(View.VISIBLE);
        mSubDirText[0].setTag(-1);
    }

    /**
     * Toggles folder-size mode on the host and reloads, which switches the sort to size order.
     */
    private void DisposeFolderSize() {
        ((FileBrowserMain) mActivity).modeChangePending = !((FileBrowserMain) mActivity).modeChangePending;
        browseTo(mCurrentDirectory, mSelPosition, false);
        mActivity.invalidateOptionsMenu();

        if (AppState.trackingEnabled) {
            AnalyticsTracker.getInstance().trackEvent(
                    StorageUtils.getTrackCategory(mTypeMode),
                    "CleanMode", null,
                    0);
        }

    }

    /**
     * Opens the sort choice with the current order checked; the category order is used in category
     * views.
     */
    public void SortPrepare() {
        CharSequence[] sortSeq = new String[4];
        sortSeq[0] = getString(R.string.File_sortname);
        sortSeq[1] = getString(R.string.File_sortsize);
        sortSeq[2] = getString(R.string.File_sorttime);
        sortSeq[3] = getString(R.string.File_sorttype);
        int checkIternId;
        SortType order = mSortOrder;
        if (StorageUtils.isCategoryMode(mTypeMode)) {
            order = mSortOrderCategory;
        }
        checkIternId = 0;
        switch (order) {
            case fileCom_name:
                checkIternId = 0;
                break;
            case fileCom_size:
                checkIternId = 1;
                break;
            case fileCom_time:
                checkIternId = 2;
                break;
            case fileCom_type:
                checkIternId = 3;
                break;
            default:
                break;
        }

        myAlertDiagCom = new AlertDialogHelper(mActivity);
        myAlertDiagCom.setTextResources(R.string.File_sort, 0, 0, 0);
        myAlertDiagCom.setSingleChoiceItems(sortSeq, checkIternId,
                sortListener);
        myAlertDiagCom.setButtonListeners(null, null);
        myAlertDiagCom.show();

    }

    /**
     * Rebuilds breadcrumbs from path up to its storage root: if /storage/x is a root,
     * "/storage/x/DCIM/Camera" gives Camera, DCIM, root. Stored scrolls carry over by matching
     * from the root end. When the new chain is longer, entry 1, the parent, gets mSelPosition, so
     * going back returns to the row just tapped.
     */
    private void subDirListPrepare(String path, int dirPos) {
        path = FileRouter.stripPrefix(path);
        List<SubDirItem> dirList2 = mSubDirList;
        mSubDirList = new ArrayList<SubDirItem>();
        SubDirItem tmp = null;
        int pos = 0;
        while (true) {
            tmp = new SubDirItem();
            tmp.path = path;            
            tmp.scrollPosition = 0;
            mSubDirList.add(tmp);
            if (FileUtils.isRootPath(path)) {
                break;
            }            
            pos = path.lastIndexOf('/');
            // A slash at index 0 or none at all means no parent segment remains.
            if (pos > 0) {
                path = path.substring(0, pos);
            } else {
                break;
            }
        }

        int size = 0;
        if (mSubDirList.size() < dirList2.size()) {
            size = mSubDirList.size();
        } else {
            size = dirList2.size();
        }

        if (size > 0) {
            for (int i = 0; i < size; i++) {
                SubDirItem itemNew = mSubDirList.get(mSubDirList.size() - i
                        - 1);
                // Old [DCIM, root] against new [Camera, DCIM, root]: i = 0 copies root to root, i
                // = 1 DCIM to DCIM.
                SubDirItem itemOld = dirList2.get(dirList2.size() - i - 1);
                itemNew.scrollPosition = itemOld.scrollPosition;
            }
        }

        if (mSubDirList.size() > dirList2.size() && mSubDirList.size() > 1) {
            mSubDirList.get(1).scrollPosition = mSelPosition;
            mSelPosition = 0;
        }
    }

    /**
     * Labels the breadcrumb slots, root first and current directory last and highlighted. Storage
     * roots get storage names, swapped when the eMMC path is not "/mnt/sdcard"; the OTG and other
     * roots get the external name with "1" and "2". Media and recent views show no breadcrumbs.
     */
    private void showSubDirBtnTitle() {
        if (mTypeMode == BrowserCategory.FB_MUSIC
                || mTypeMode == BrowserCategory.FB_IMAGE
                || mTypeMode == BrowserCategory.FB_VIDEO
                || mTypeMode == BrowserCategory.FB_APP
                || mTypeMode == BrowserCategory.FB_DOC
                || mTypeMode == BrowserCategory.FB_COMPRESS
                || mTypeMode == BrowserCategory.FB_RECENTFILE) {
            return;
        }

        initButtonBarView();
        HorizontalScrollView localLinearLayout1 = (HorizontalScrollView) (mView
                .findViewById(R.id.dirPosbutton));

        if (mSubDirList.size() <= 7) {
            String subDir = null;
            int itemsSize = mSubDirList.size();
            for (int i = 0; i < itemsSize; i++) {

                String path = mSubDirList.get(mSubDirList.size() - 1 - i).path;

                if (FileUtils.isRootPath(path)) {
                    if (StorageUtils.getEmmcPath().equals("/mnt/sdcard")) {

                        if (path.equals(AppState.rootPathNative)) {
                            subDir = getString(R.string.File_NativeMMC);
                        } else if (path.equals(AppState.rootPathExternal)) {
                            subDir = getString(R.string.File_ExternelMMC);
                        } else if (path.equals(AppState.rootPathOtg)) {
                            subDir = getString(R.string.File_ExternelMMC) + "1";
                        } else if (path.equals(AppState.rootPathOther)) {
                            subDir = getString(R.string.File_ExternelMMC) + "2";
                        }

                    } else {

                        if (path.equals(AppState.rootPathNative)) {
                            subDir = getString(R.string.File_ExternelMMC);
                        } else if (path.equals(AppState.rootPathExternal)) {
                            subDir = getString(R.string.File_NativeMMC);
                        } else if (path.equals(AppState.rootPathOtg)) {
                            subDir = getString(R.string.File_ExternelMMC) + "1";
                        } else if (path.equals(AppState.rootPathOther)) {
                            subDir = getString(R.string.File_ExternelMMC) + "2";
                        }
                    }
                } else {
                    subDir = path.substring(path.lastIndexOf('/') + 1,
                            path.length());
                }

                mSubDirText[i].setText(subDir);
                setTextColor(mSubDirText[i], R.drawable.subbutton_text_bg);

                mSubDirText[i].setVisibility(View.VISIBLE);
                mSubDirImage[i].setVisibility(View.VISIBLE);
                // The slot index as tag maps back to entry size - 1 - index, which is what this
                // slot shows.
                mSubDirText[i].setTag(i);
            }

            if (mSubDirList.size() >= 1) {
                localLinearLayout1.requestChildFocus(
                        mSubDirText[mSubDirList.size() - 1],
                        mSubDirText[mSubDirList.size() - 1]);
                setTextColor(mSubDirText[mSubDirList.size() - 1],
                        R.drawable.subbutton_text_current_bg);
            }

            for (int m = mSubDirList.size(); m < 7; m++) {
                mSubDirText[m].setVisibility(View.GONE);
                mSubDirImage[m].setVisibility(View.GONE);
            }
        } else {
            String subDir = null;
            String path;

            for (int k = 0; k < 7; k++) {
                path = mSubDirList.get(k).path;
                subDir = path.substring(path.lastIndexOf('/') + 1, path
                        .length());
                mSubDirText[7 - k - 1].setText(subDir);
                mSubDirText[7 - k - 1].setVisibility(View.VISIBLE);
                mSubDirImage[7 - k - 1].setVisibility(View.VISIBLE);
                mSubDirText[k].setTag(mSubDirList.size() - 7 + k);
                setTextColor(mSubDirText[7 - k - 1],
                        R.drawable.subbutton_text_bg);
            }

            localLinearLayout1.requestChildFocus(mSubDirText[6],
                    mSubDirText[6]);
            setTextColor(mSubDirText[6], R.drawable.subbutton_text_current_bg);
        }
    }

    /**
     * Builds the colour list from an XML resource; a parse failure leaves the colour unchanged,
     * and the parser is closed in every case.
     */
    private void setTextColor(TextView text, int res) {
        XmlResourceParser xrp = getResources().getXml(res);
        try {
            ColorStateList csl = ColorStateList.createFromXml(getResources(),
                    xrp);

            text.setTextColor(csl);
        } catch (Exception e) {
        } finally {
            xrp.close();
        }

    }

    /**
     * Re-reads display preferences, loading the shared helper first if it is missing.
     */
    private void initSetting() {
        if (AppState.fbHelper == null) {

            FileBrowserMain.initStaticLibraries(mActivity);
        }
        bIsSimpleList = AppState.fbHelper.isSimpleList();
        bIsShowHiddenDirs = AppState.fbHelper.isShowHiddenDirs();
        bIsHideFileExtensions = AppState.fbHelper.isShowExtensions();
        bIsHideSmallPic = AppState.fbHelper.isShowSmallPic();

    }

    /**
     * Leaving also clears the copy and zip flags.
     */
    private void updateMutilOperationState(boolean b) {
        if (b) {
            bIsMultiOperationState = true;
        } else {
            bIsMultiOperationState = false;
            AppState.isCopying = false;
            bIsZipState = false;
        }
        mActivity.invalidateOptionsMenu();

    }

    /**
     * Outside the card modes AppState.isCopying is set. The host is told cut when
     * AppState.clipboardIsCut is set and copy otherwise.
     */
    private void enterMutilOperationState(boolean enter) {
        if (enter) {
            if (mTypeMode == BrowserCategory.FB_CARD
                    || mTypeMode == BrowserCategory.FB_CARD2) {
                AppState.isCopying = false;
            } else {
                AppState.isCopying = true;
            }
            OperationType opeMode = OperationType.OPE_COPY;
            if (AppState.clipboardIsCut) {
                opeMode = OperationType.OPE_CUT;
            }
            mFileBrowserInterface.onSelDirModeEntered(true, true,
                    StorageUtils.isStorageMode(mTypeMode), opeMode);
        } else {
            mFileBrowserInterface.onSelDirModeEntered(false, false, false,
                    OperationType.OPE_COPY);
        }
        mActivity.invalidateOptionsMenu();
    }

    /**
     * Images use the grid; everything else uses the list.
     */
    private AbsListView getVisibalListView() {
        return (mTypeMode == BrowserCategory.FB_IMAGE) ? mGridView : mListView;
    }

    private AbsListView getUnvisibalListView() {
        return (mTypeMode != BrowserCategory.FB_IMAGE) ? mGridView : mListView;
    }

    /**
     * Chooses the storage mode by path prefix, native first; paths under neither become FB_CARD.
     */
    private BrowserCategory getSpecMode(String path) {
        String internalPathDir = StorageUtils.getNativePath(mActivity);
        String externalPathDir = StorageUtils.getExternalPath(mActivity);
        BrowserCategory mode = BrowserCategory.FB_CARD;

        if (internalPathDir != null && path.startsWith(internalPathDir)) {
            mode = BrowserCategory.FB_CARD;
        } else if (externalPathDir != null && path.startsWith(externalPathDir)) {
            mode = BrowserCategory.FB_CARD2;
        }

        return mode;
    }


    public void afterTextChanged(Editable arg0) {

    }

    public void beforeTextChanged(CharSequence s, int start, int count,
            int after) {
    }

    /**
     * Each change resets scroll to the top. Outside global search a SearchThread filters the
     * current list; in global search MediaStore is queried.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String fileName = mSearchEditText.getText().toString();
        mSelPosition = 0;
        if (mSubDirList.size() > 0) {
            mSubDirList.get(0).scrollPosition = 0;
        }

        if (TextUtils.isEmpty(fileName)) {
            mImageViewCancel.setVisibility(View.GONE);
        } else {
            mImageViewCancel.setVisibility(View.VISIBLE);
        }

        Log.v("FileBrowser", "onTextChanged " + fileName);

        if (mTypeMode != BrowserCategory.FB_GLOBALSEARCH) {
            if (mFBSearchThread != null) {
                mFBSearchThread.setCancelled(true);
            }
            mFBSearchThread = new SearchThread(fileName);
            mFBSearchThread.start();
        } else {
            requestSearch(fileName);
        }

    }

    public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {

    }

    /**
     * Icon loading pauses while flinging; when scrolling stops the adapter redraws so visible
     * icons load.
     */
    public void onScrollStateChanged(AbsListView arg0, int arg1) {
        switch (arg1) {
            case OnScrollListener.SCROLL_STATE_IDLE:
                mFBListAdapter.setNoIconLoad(false);
                mFBListAdapter.notifyDataSetChanged();

                break;
            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                mFBListAdapter.setNoIconLoad(false);
                StorageUtils.hideSoftInput(getActivity());
                break;
            case OnScrollListener.SCROLL_STATE_FLING:
                mFBListAdapter.setNoIconLoad(true);
                StorageUtils.hideSoftInput(getActivity());
                break;
            default:
                break;
        }
    }

    /**
     * With exactly one row checked, the operation bar receives its path, taken from the first
     * flagged row. The header shows a count or a prompt, and the select-all icon switches to
     * deselect when every shown row is checked.
     */
    private void updateMultiView(boolean b) {
        if (b) {
            if (mFBMultiOpeManager != null) {
                if (mCheckedCount == 1) {
                    String selPath = null;
                    int itemsSize = mFileList.size();
                    for (int i = 0; i < itemsSize; i++) {
                        if (mFileList.get(i).isSelectable()) {
                            selPath = mFileList.get(i).getPath();
                            break;
                        }
                    }
                    mFBMultiOpeManager.setFilePath(selPath);
                }
                mFBMultiOpeManager.setSelectedCount(mCheckedCount);
            }

            if (mMultiHeadSelNum != null) {
                if (mCheckedCount <= 0) {
                    mMultiHeadSelNum.setText(R.string.File_SelectFile);
                } else {
                    String sFormat = getResources().getString(
                            R.string.File_MultiFileSelNum);

                    String sFinalAge = String.format(sFormat, mCheckedCount);
                    mMultiHeadSelNum.setText(sFinalAge);
                }
            }
            if (mMultiHeadSelAll != null) {
                if (mCheckedCount == mFBListAdapter.getCount()) {
                    mMultiHeadSelAll.setImageResource(R.drawable.multi_dselall_bg);
                } else {
                    mMultiHeadSelAll.setImageResource(R.drawable.multi_selall_bg);
                }

            }
        }
    }

    private void updateMultiPasteView(boolean b) {
        if (b) {
            if (mMulPasteButtonRoot != null) {
                mMulPasteButtonRoot.setVisibility(View.VISIBLE);
            }
        } else {
            if (mMulPasteButtonRoot != null) {
                mMulPasteButtonRoot.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Updates the type filter's source only when no filter is chosen (index 0) or when forced, so
     * a reload does not undo an active filter.
     */
    private void initFBTypeManager(boolean bAbsoluteUpdate) {
        if (mFBTypeManager != null) {
            int checkIndex = mFBTypeManager.getSelectedIndex();
            if (checkIndex == 0 || bAbsoluteUpdate) {
                mFBTypeManager.setSrcList(mFileListTmp);
                mFileListSrcSize = mFileListTmp.size();
            }

        }

    }

    /**
     * Clears the search with the watcher removed so clearing starts no search. In global search
     * the query is kept.
     */
    private void reInitSearchText() {
        if (mTypeMode != BrowserCategory.FB_GLOBALSEARCH) {
            if (mSearchEditText != null) {

                mSearchEditText.removeTextChangedListener(this);
                mSearchEditText.setText("");
                mImageViewCancel.setVisibility(View.GONE);
                mSearchEditText.addTextChangedListener(this);
            }
            if (mFileListSrc != null) {
                mFileListSrc.clear();
            }
        }
    }

    /**
     * Marks rows modified at or after the paste start: with mPasteTime 1000, a row at 999500 ms
     * (999 s) stays unmarked and one at 1000200 ms (1000 s) is marked.
     */
    private void initCopyNowItems() {
        if (bIsCopyNow && mFileList != null) {
            int itemsSize = mFileList.size();
            for (int i = 0; i < itemsSize; i++) {
                long fileTime = mFileList.get(i).getTime() / 1000L;
                Log.v("FileBrowser", "initCopyNowItems fileTime = " + fileTime
                        + " mPasteTime = " + mPasteTime);
                if (fileTime >= mPasteTime) {
                    mFileList.get(i).setCopyNow(true);
                }
            }
        }
    }

    /**
     * Adapter checkbox changes adjust the count by one.
     */
    @Override
    public void OnUpdateCheckState(boolean check) {
        if (check) {
            mCheckedCount++;
        } else {
            mCheckedCount--;
        }
        updateMultiView(true);
    }

    /**
     * A replacement list becomes the unfiltered source and is shown.
     */
    public void OnUpdateApkList(List<FileItem> list) {
        mFileListTmp = list;
        initFBTypeManager(true);
        showFileList();
    }

    /**
     * Shows the filtered list from the type dialog and resets the search.
     */
    @Override
    public void OnUpdateType(List<FileItem> list) {
        mFileListTmp = list;
        reInitSearchText();
        showFileList();
    }

    @Override
    public BrowserCategory getMode() {
        return mTypeMode;
    }

    @Override
    public void setMode(BrowserCategory mode) {
        mTypeMode = mode;
    }

    /**
     * Inside an archive the archive's own path is reported instead of the path below it.
     */
    public String getCurrentPath() {
        return (bIsUnZiping && !TextUtils.isEmpty(mCurrentZipPath)) ? mCurrentZipPath
                : mCurrentDirectory;
    }

    /**
     * Reloads the current view for a mode. Storage directories reload only when no search,
     * archive, sort, selection, zip or listing is in progress, and open at the top because
     * mSelPosNow is set after the asynchronous listing starts. Recent files re-show the staging
     * list, and media categories are fetched and sorted again.
     */
    @Override
    public void refreshFileList(BrowserCategory mode) {
        if (bIsDeleteing) {
            return;
        }

        if (!bIsAttachActivity) {
            return;
        }

        mTypeMode = mode;

        if (mTypeMode == BrowserCategory.FB_OTG1
                || mTypeMode == BrowserCategory.FB_OTG2) {
            mTypeMode = BrowserCategory.FB_CARD2;
        }
        if (StorageUtils.isStorageMode(mTypeMode)) {
            mMode = BrowseMode.FB_NATIVE;

            initSetting();

            if (!bIsInSearchView && !bIsUnZiping && !bIsSorting && !bIsSelMode
                    && !bIsZipState && !bIsListing) {
                if (FileRouter.exists(mCurrentDirectory)
                        && FileRouter.isDirectory(mCurrentDirectory)) {
                    browseTo(mCurrentDirectory, 0, false);
                    mSelPosNow = 0;
                }
            }
        } else if (mode == BrowserCategory.FB_BOOKMARK) {
            mMode = BrowseMode.FB_BOOKMARK;
            gotoBookMarkView();
        } else if (mode == BrowserCategory.FB_RECENTFILE) {
            if (mFBListAdapter != null) {
                mSelPosNow = 0;
                showFileList();
            }
            
        } else if (mode == BrowserCategory.FB_HISTORY) {
            mMode = BrowseMode.FB_HISTORY;
            gotoHistoryView();
        } else if (mode == BrowserCategory.FB_GLOBALSEARCH) {
            mMode = BrowseMode.FB_NATIVE;
            if (mSearchEditText != null) {
                String searchName = mSearchEditText.getText().toString();
                requestSearch(searchName);
            }
        } else if (mode == BrowserCategory.FB_CATEGORY) {
            mMode = BrowseMode.FB_NATIVE;
        } else {
            mMode = BrowseMode.FB_NATIVE;
            mFileListTmp = CategoryWorkers.getItems(mode.ordinal());

            mCurrentDirectory = StorageUtils.getNativePath(mActivity);
            initFBTypeManager(true);
            sortFileList();
            showCategorySubDirBtnTitle();

        }

    }

    public void configActionBar() {

    }

    /**
     * Codes: 1 sort, 2 new folder, 3 hidden-files toggle, 4 refresh, 5 nothing, 6 settings, 7
     * close, 124 folder-size mode. Code 3 reuses the settings-return path through
     * onActivityResult(2). The first visible row is saved before any of them.
     */
    @Override
    public boolean optionMenuSelect(int item) {
        mSelPosition = getVisibalListView().getFirstVisiblePosition();
        switch (item) {
            case 1:
                SortPrepare();
                return true;
            case 2:
                NewFilePrepare();
                return true;
            case 3:
                AppState.fbHelper.setShowHiddenDirs(!bIsShowHiddenDirs);
                onActivityResult(2, 0, null);
                return true;
            case 4:

                refreshFileList(mTypeMode);

                return true;
            case 5:

                return true;
            case 6:
                Intent mSettingIntent = new Intent(mActivity,
                        FileSettingActivity.class);
                startActivityForResult(mSettingIntent, 2);
                if (AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent(
                            StorageUtils.getTrackCategory(mTypeMode),
                            "Setting", null,
                            0);
                }
                return true;
            case 7:
                mActivity.finish();
                return true;
            case 124:
                DisposeFolderSize();
                return true;

            default:
                break;
        }
        return false;
    }

    @Override
    public boolean handleTouchEvent(MotionEvent event) {

        return false;
    }

    /**
     * The selection is copied into selectionList before outMultiSelMode clears the row flags, so
     * this order must stay.
     */
    @Override
    public void OnMultiOpeClick(int item) {
        if (bIsSelMode) {
            prepareSelList(-1);
        }

        outMultiSelMode(true);
        mSelPosition = getVisibalListView().getFirstVisiblePosition();

        // Codes: 8 delete, 9 copy, 10 cut, 12 send, 13 bookmark toggle, 14 rename, 15 attributes,
        // 16 compress or extract.
        switch (item) {
            case 8:
                deleteAsk();
                break;
            case 9:
                // AppState.clipboardIsCut: false for copy (9), true for cut
                // (10).
                AppState.clipboardIsCut = false;
                prepareClipBoardList();
                break;
            case 10:
                AppState.clipboardIsCut = true;
                prepareClipBoardList();
                break;
            case 12:
                prepareSend();
                break;
            case 13:

                // A single already-bookmarked path is unbookmarked; anything else is bookmarked.
                boolean isRemove = false;
                if (AppState.selectionList.size() == 1
                        && BookmarkManagerHolder.instance != null) {
                    HashMap<String, String> bookMarkList = BookmarkManagerHolder.instance
                            .getItems();
                    if (bookMarkList != null
                            && bookMarkList
                                    .containsKey(AppState.selectionList.get(0).getPath()))
                        isRemove = true;
                }

                if (isRemove) {
                    BookmarkManagerHolder.instance
                            .removeBookmark(AppState.selectionList.get(0).getPath());
                    storeBookMarkPreferences();
                    mActivity.sendBroadcast(new Intent(
                            "FileBrowser_update_bookmark"));
                } else {
                    prepareBookMark();
                }
                break;
            case 14:
                prepareReanme();
                break;
            case 15:
                AttributePrepare();
                break;
            case 16:

                // Inside an archive, 16 extracts the selected entries.
                if (mCurrentZipPath != null && bIsUnZiping) {
                    if (AppState.selectionList.size() > 0 && !bIsUnZipSubDiring
                            && bIsUnZiping) {
                        mFileZipWorker.setEntries(
                                ZipTask.Operation.unZipSubDir, AppState.selectionList, null);
                        bIsRar = FileUtils.isRar(mCurrentZipPath);

                        if (bIsRar) {
                            mProDiag = new SimpleProgressDialog(getActivity(),
                                    getString(R.string.File_UnZip));
                            mProDiag.setCancelListener(unZiponProgressCancel);
                            mProDiag.show();

                        } else {
                            mProDiagEx = new ExtendedProgressDialog(
                                    getActivity(),
                                    getString(R.string.File_UnZip));
                            mProDiagEx.setCancelListener(unZiponProgressCancel);
                            mProDiagEx.show();
                        }
                        mZipOperation = ZipTask.Operation.unZipSubDir;
                        mFBProgressDialog = new ProgressWorkerThread(
                                getActivity(), mFileZipWorker);
                        mFBProgressDialog.start();
                        bIsUnZipSubDiring = true;
                    }

                } else {
                    // Outside one, a single archive is extracted and anything else compressed.
                    boolean iszip = true;
                    if (AppState.selectionList != null && AppState.selectionList.size() == 1) {
                        String selPath = AppState.selectionList.get(0).getPath();
                        iszip = (FileUtils.isZip(selPath) || FileUtils.isRar(selPath)) ? false
                                : true;
                    }
                    if (iszip) {

                        prepareZip();
                    } else {
                        // The target folder is the name minus its last 4 characters, so
                        // "photos.zip" or "photos.rar" extracts to "photos" in the current
                        // directory.
                        String zipName = AppState.selectionList.get(0).getText();
                        prepareUnZip(mCurrentDirectory + "/"
                                + zipName.substring(0, zipName.length() - 4),
                                ZipTask.Operation.unZipFun);
                        prepareHistory(mCurrentDirectory);
                        bIsRar = FileUtils.isRar(AppState.selectionList.get(0).getPath());

                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Host callback when target selection starts or ends. The paste bar follows bShow; copy and
     * cut set or clear the operation state, while zip only sets its flag on entry and clears all
     * state on exit.
     */
    @Override
    public void enterSelDirMode(boolean bShow, OperationType ope) {
        updateMultiPasteView(bShow);

        int opeID = ope.ordinal();
        if (opeID == OperationType.OPE_COPY.ordinal()) {
            updateMutilOperationState(bShow);
        } else if (opeID == OperationType.OPE_CUT.ordinal()) {
            updateMutilOperationState(bShow);
        } else if (opeID == OperationType.OPE_ZIP.ordinal()) {
            if (bShow) {
                bIsZipState = true;
            } else {
                updateMutilOperationState(false);
            }
        }

    }

    @Override
    public boolean getIsUnZiping() {
        return bIsUnZiping;
    }

    @Override
    public void OnUpdateOption(int optionID) {
        optionMenuSelect(optionID);
    }

    @Override
    public void updateFileList() {
    }

    /**
     * How the current list was reached; browseTo, showFileList, deleteAsk and DeletePrepare branch
     * on it.
     */
    public enum BrowseMode {
        FB_HOME, FB_NATIVE, FB_BOOKMARK, FB_HISTORY, FB_QUICKDIR,
        FB_RECENTFILE, FB_BT
    };

    /**
     * One breadcrumb level: its path and the scroll to restore there.
     */
    public final class SubDirItem {
        public String path;

        public int scrollPosition;
    }


    /**
     * Dispatches bottom-panel taps by the tag set in initOptionPanelView.
     */
    private View.OnClickListener optionPanelListener = new View.OnClickListener() {
        public void onClick(View v) {
            LinearLayoutEx view = (LinearLayoutEx) v;
            int type = (Integer) view.getTag();
            switch (type) {
                case optionPanelBack:
                    upLevel();
                    break;
                case optionPanelMore:
                    if (mFBOptionManager != null) {
                        // More options omits entries in multi-select, the folder-size item while
                        // the paste bar shows, and the hidden-files toggle inside an archive.
                        mFBOptionManager.setSuppressMenuItems(bIsSelMode);
                        mFBOptionManager.setSuppressFolderSize(mMulPasteButtonRoot
                                .getVisibility() == View.VISIBLE);
                        mFBOptionManager.setSuppressHiddenToggle(bIsUnZiping);
                        mFBOptionManager.initDialog(mTypeMode, 0);
                        mFBOptionManager.setVisible(true);
                        if (AppState.trackingEnabled) {
                            AnalyticsTracker.getInstance().trackEvent(
                                    StorageUtils
                                            .getTrackCategory(mTypeMode),
                                    "More", null,
                                    0);
                        }
                    }
                    break;
                case optionPanelRefresh:
                    refreshFileList(mTypeMode);
                    break;

                case optionPanelSort:
                    SortPrepare();
                    break;
                case optionPanelNewfile:
                    NewFilePrepare();
                    break;
                case optionPanelType:

                    if (mFBTypeManager != null) {
                        mFBTypeManager.initDialog(mTypeMode, 0);
                        mFBTypeManager.setVisible(true);
                        if (AppState.trackingEnabled) {
                            AnalyticsTracker.getInstance().trackEvent(
                                    StorageUtils
                                            .getTrackCategory(mTypeMode),
                                    "Type", null,
                                    0);
                        }
                    }
                    break;
                case optionPanelMulsel:
                    intoMultiSelMode();
                default:
                    break;
            }
        }
    };

    /**
     * Breadcrumb taps work only in native browsing and not during multi-select. A slot other than
     * the current one browses to its level, found as size - 1 - tag; the current slot returns to
     * the folder left last, if it still exists.
     */
    private View.OnClickListener subDirButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            if (mMode == BrowseMode.FB_NATIVE) {

                if (bIsSelMode) {
                    ToastHelper.show(mActivity,
                            R.string.File_quit_mulcheck_mode);

                } else if (arg0 instanceof TextView) {
                    final int buttonNum = (Integer) ((TextView) arg0).getTag();
                    StorageUtils.hideSoftInput(getActivity());
                    if (buttonNum < (mSubDirList.size() - 1)) {
                        mPreViewDirectory = mCurrentDirectory;
                        bIsCopyNow = false;
                        SubDirItem dirPara = mSubDirList.get(mSubDirList
                                .size()
                                - 1 - buttonNum);

                        browseTo(dirPara.path, 0, false);

                    } else {
                        if (!TextUtils.isEmpty(mPreViewDirectory)
                                && FileRouter.exists(mPreViewDirectory)) {
                            browseTo(
                                    mPreViewDirectory,
                                    getVisibalListView()
                                            .getFirstVisiblePosition(), false);

                        }

                    }
                }
            }
        }
    };

    /**
     * Taps within 200 ms of the last accepted one are ignored. In home mode rows 0 and 1 open
     * storage and row 2 bookmarks. Otherwise the header offset is removed, so list position 3
     * means row 2; in multi-select the tap toggles that row, else it opens it.
     */
    private OnItemClickListener onItemClickListener = new OnItemClickListener() {

        public void onItemClick(AdapterView<?> arg0, View view, int position,
                long id) {

            if (firstClick != 0
                    && System.currentTimeMillis() - firstClick < 200) {
                firstClick = 0;
            } else {

                // A position equal to the size passes, since list positions include the header
                // row.
                if (mFileList == null || mFileList.size() == 0
                        || position > mFileList.size()) {
                    return;
                }

                firstClick = System.currentTimeMillis();
                StorageUtils.hideSoftInput(getActivity());

                if (mMode == BrowseMode.FB_HOME) {
                    switch (position) {
                        case 0:
                            mMode = BrowseMode.FB_NATIVE;
                            browseTo(mFileList.get(position).getPath(), 0,
                                    false);
                            break;
                        case 1:
                            mMode = BrowseMode.FB_NATIVE;
                            browseTo(mFileList.get(position).getPath(), 0,
                                    false);
                            break;
                        case 2:
                            mMode = BrowseMode.FB_BOOKMARK;
                            gotoBookMarkView();
                            break;
                        default:
                            break;
                    }
                } else {

                    int listSize = position;
                    if (bIsHasSearch
                            && mTypeMode != BrowserCategory.FB_IMAGE) {
                        listSize = position - 1;
                    }
                    if (listSize < 0) {
                        listSize = 0;
                    }
                    if (bIsSelMode) {
                        boolean isSeleted = mFileList.get(listSize)
                                .isSelectable();
                        mFileList.get(listSize).setSelectable(!isSeleted);
                        if (isSeleted) {
                            mCheckedCount--;
                        } else {
                            mCheckedCount++;
                        }
                        updateMultiView(true);
                        mFBListAdapter.notifyDataSetChanged();
                    } else {
                        String fileName = ((FileItem) mFileList.get(listSize))
                                .getPath();
                        if (fileName != null) {
                            mSelPosition = listSize;
                            bIsCopyNow = false;
                            if (!FileRouter.isDirectory(fileName)) {
                                // Files are marked as opened before browseTo.
                                mFileList.get(listSize).setOpen(true);
                            }
                            browseTo(fileName, listSize, false);
                        }
                    }
                    ((FileBrowserMain) mActivity).homeListActive = false;
                }
            }
        }
    };

    /**
     * Calls cancel() on the newest worker (the sort) and drops it. If the user had not just
     * changed the sort order, the cancelled load also leaves the directory.
     */
    private DialogInterface.OnCancelListener sortCancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface arg0) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            if (mComplexOperationList != null
                    && mComplexOperationList.size() > 0) {
                ProgressWorker progressWorker = mComplexOperationList
                        .get(mComplexOperationList.size() - 1);

                bIsSorting = false;
                progressWorker.cancel();
                mComplexOperationList.remove(mComplexOperationList.size() - 1);

            }

            if (!bIsSortModified) {
                upLevel();
            }
            bIsSortModified = false;

        }
    };

    /**
     * Calls cancel() on worker 0, drops it only for a full extraction, and shows a waiting dialog
     * until the worker reports over or fail.
     */
    private SimpleProgressDialog.CancelListener unZiponProgressCancel = new SimpleProgressDialog.CancelListener() {
        public void onCancel() {

            if (mComplexOperationList != null
                    && mComplexOperationList.size() > 0) {
                ProgressWorker progressWorker = mComplexOperationList.get(0);
                progressWorker.cancel();
            }

            if (mZipOperation == ZipTask.Operation.unZipFun
                    && mComplexOperationList.size() > 0) {
                mComplexOperationList.remove(0);
            }
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            mProgressDialog = ProgressDialog.show(mActivity, "",
                    getString(R.string.File_waiting), true,
                    false);

            Log.v("FileBrowser", "unZiponProgressCancel enter");
        }
    };

    /**
     * Same path as pressing Enter in the name field.
     */
    private DialogInterface.OnClickListener zipOkListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            disposeZipOk();

        }
    };

    /**
     * Dismissing the name dialog ends zip preparation and restores the 255-byte filter limit.
     */
    private DialogInterface.OnClickListener zipCancelListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            bIsZipState = false;
            bIsPrepareZip = false;
        }
    };

    /**
     * Overwrite confirmed: the zip runs into the existing path.
     */
    private DialogInterface.OnClickListener overWriteOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            zipOperationBegin();
        }
    };

    private DialogInterface.OnClickListener overWriteCancelListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

        }
    };

    /**
     * Returning true for every event keeps the edit fields' built-in drag-and-drop handling from
     * running, so nothing can be dropped into them.
     */
    private View.OnDragListener editEDragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View arg0, DragEvent arg1) {

            return true;
        }
    };

    /**
     * Renames again with the extension change confirmed; the dialog closes only on success.
     */
    private DialogInterface.OnClickListener fileExtChangeOkListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            boolean bResult = disposeRenameOk(true);
            StorageUtils.setDialogClosable(dialog, bResult);

        }
    };

    /**
     * The dialog closes only when the rename succeeded.
     */
    private DialogInterface.OnClickListener renameOkListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            boolean bResult = disposeRenameOk(false);
            StorageUtils.setDialogClosable(dialog, bResult);

        }
    };

    /**
     * Posts the same message as the scan callback, so one handler path serves both.
     */
    private Runnable scanRunnable = new Runnable() {

        @Override
        public void run() {
            Bundle localBundle = new Bundle();
            localBundle.putString("update_rename_scan_over", "test");
            Message localMessage = mHandler.obtainMessage();
            localMessage.setData(localBundle);
            mHandler.sendMessage(localMessage);
        }
    };

    /**
     * The real callback cancels the fallback timer first, so only one reload follows; it is
     * ignored outside storage views.
     */
    private MediaScannerConnection.OnScanCompletedListener mOnScanCompletedListener = new MediaScannerConnection.OnScanCompletedListener() {

        @Override
        public void onScanCompleted(String arg0, Uri arg1) {
            if (StorageUtils.isStorageMode(mTypeMode)) {
                if (mHandler != null) {
                    mHandler.removeCallbacks(scanRunnable);
                }
                Bundle localBundle = new Bundle();
                localBundle.putString("update_rename_scan_over", "test");
                if (mHandler != null) {
                    Message localMessage = mHandler.obtainMessage();
                    localMessage.setData(localBundle);
                    mHandler.sendMessage(localMessage);
                }
            }
        }
    };

    /**
     * Clearing the view makes late size results be dropped.
     */
    private DialogInterface.OnClickListener attributeOkListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            Log.v("FileBrowser", "attributeOkListener");
            
            mDialogview = null;

        }
    };

    /**
     * The dialog closes only when the folder was created.
     */
    private DialogInterface.OnClickListener newFileOkListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {

            boolean bResult = disposeNewFileOk();
            StorageUtils.setDialogClosable(dialog, bResult);

        }
    };

    private DialogInterface.OnClickListener deleteOkListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // false skips the adapter refresh; DeletePrepare works from selectionList, which was
            // captured before leaving multi-select.
            outMultiSelMode(false);
            DeletePrepare();
        }
    };

    /**
     * Declining the confirmation ends the delete state.
     */
    private DialogInterface.OnClickListener deleteCancelListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            bIsDeleteing = false;

        }
    };

    /**
     * Calls cancel() on the first queued worker, which for copy, cut and delete is the one behind
     * the shown dialog.
     */
    private SimpleProgressDialog.CancelListener onProgressCancel = new SimpleProgressDialog.CancelListener() {
        public void onCancel() {
            if (mComplexOperationList != null
                    && mComplexOperationList.size() > 0) {
                ProgressWorker progressWorker = mComplexOperationList.get(0);
                if (progressWorker != null) {
                    progressWorker.cancel();
                }
            }
        }
    };

    /**
     * Calls cancel() on the zip worker and shows a waiting dialog until update_over or
     * update_zipFail arrives.
     */
    private SimpleProgressDialog.CancelListener onZipProgressCancelWaiting = new SimpleProgressDialog.CancelListener() {
        public void onCancel() {

            if (mFileZipWorker != null) {
                mFileZipWorker.cancel();

                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
                mProgressDialog = ProgressDialog.show(mActivity,
                        "", getString(R.string.File_waiting),
                        true, false);
            }
        }
    };

    /**
     * Maps the choice to an order and stores it for storage or category views. A changed order
     * sets bIsSortModified, which triggers the re-sort and the dismissal; picking the current
     * order does neither.
     */
    private DialogInterface.OnClickListener sortListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SortType SortOrderSave = mSortOrder;
            SortType sortOrderNew = FileComparator.SortType.fileCom_name;
            if (StorageUtils.isCategoryMode(mTypeMode)) {
                SortOrderSave = mSortOrderCategory;
            }

            switch (which) {
                case 0:
                    sortOrderNew = FileComparator.SortType.fileCom_name;
                    break;
                case 1:
                    sortOrderNew = FileComparator.SortType.fileCom_size;
                    break;
                case 2:
                    sortOrderNew = FileComparator.SortType.fileCom_time;
                    break;
                case 3:
                    sortOrderNew = FileComparator.SortType.fileCom_type;
                    break;

                default:
                    break;
            }

            if (!SortOrderSave.equals(sortOrderNew)) {
                bIsSortModified = true;
            }

            if (StorageUtils.isCategoryMode(mTypeMode)) {
                mSortOrderCategory = sortOrderNew;
            } else {
                mSortOrder = sortOrderNew;
            }
            if (bIsSortModified) {
                if (AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent(
                            StorageUtils.getTrackCategory(mTypeMode),
                            "Sort", null, 0);
                }
                sortFileList();
                dialog.dismiss();
            }
        }
    };



    /**
     * With AppState.isZipping set, cancel closes the activity; otherwise it ends target selection.
     */
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (AppState.isZipping) {
                mActivity.finish();
            } else {
                enterMutilOperationState(false);
            }
        }
    };


    /**
     * Filters the shown rows by case-insensitive substring on a worker thread. A class-wide lock
     * makes runs take turns, so a newer search waits for the older one, which stops early once
     * cancelled. The first run after a reload snapshots clones of mFileList into mFileListSrc, and
     * matches are cloned into mFileListSearchResult and announced unless cancelled.
     */
    private class SearchThread extends Thread {
        private String keyword;

        private boolean cancelled = false;

        public SearchThread(String key) {
            // Lowercased once with the default locale; names are lowercased the same way before
            // matching.
            keyword = key.toLowerCase();
        }

        public void setCancelled(boolean bCancel) {
            cancelled = bCancel;
        }

        public void run() {
            super.run();
            synchronized (SearchThread.class) {
            mFileListSearchResult.clear();

            if (mFileListSrc.size() == 0 && mFileList.size() > 0) {
                try {
                    int itemsSize = mFileList.size();
                    for (int i = 0; i < itemsSize; i++) {
                        if (cancelled) {
                            break;
                        }
                        FileItem oldItem = mFileList.get(i);
                        FileItem newItem = (FileItem) oldItem.clone();
                        mFileListSrc.add(newItem);

                    }
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }

            }

            int itemsSize = mFileListSrc.size();
            for (int i = 0; i < itemsSize; i++) {
                if (cancelled) {
                    break;
                }
                String fileNameSrc = mFileListSrc.get(i).getText();

                // Apps match on their label when present, else on their file name.
                if (mTypeMode == BrowserCategory.FB_APP) {
                    fileNameSrc = mFileListSrc.get(i).getLabelName();
                    if (TextUtils.isEmpty(fileNameSrc)) {
                        fileNameSrc = mFileListSrc.get(i).getText();
                    }
                }
                String fileName = fileNameSrc.toLowerCase();

                // An empty keyword matches every row.
                if (keyword == null || keyword.length() == 0
                        || fileName.contains(keyword)) {
                    try {
                        FileItem oldItem = mFileListSrc.get(i);
                        FileItem newItem = (FileItem) oldItem.clone();

                        mFileListSearchResult.add(newItem);
                    } catch (Exception e) {

                    }
                }
            }
            if (AppState.trackingEnabled) {
                AnalyticsTracker.getInstance().trackEvent(
                        StorageUtils.getTrackCategory(mTypeMode),
                        "PageSearch", null,
                        0);
            }
            if (!cancelled) {
                Bundle localBundle = new Bundle();
                localBundle.putString("update_searchsimpleover", "");
                Message localMessage = mHandler.obtainMessage();
                localMessage.setData(localBundle);
                mHandler.sendMessage(localMessage);
            }
            }

        }

        public void start() {
            super.start();
        }
    }

    /**
     * Global search through MediaStore's file table, returning at most 200 existing paths whose
     * title, or file name on tablets, contains the query. Results are delivered through
     * publishProgress so the list is rebuilt on the UI thread.
     */
    class MediaSearchTask extends AsyncTask<Integer, String, Integer> {
        private final List<FileItem> results = new ArrayList<FileItem>();

        private final String searchName;

        private final ContentResolver resolver;

        public MediaSearchTask(String name, ContentResolver contentResolver) {
            this.resolver = contentResolver;
            this.searchName = name;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(Integer... params) {
            return searchMedia(params);
        }

        protected Integer searchMedia(Integer... params) {
            final Uri uri = Files.getContentUri("external");
            int ret = 0;
            String[] projection = new String[] {
                    Files.FileColumns._ID, Files.FileColumns.TITLE,
                    Files.FileColumns.DATA, Files.FileColumns.DATE_MODIFIED,
                    Files.FileColumns.SIZE
            };

            final StringBuilder selection = new StringBuilder();
            if (AppState.isTablet) {
                selection.append("file_name like ");
            } else {
                selection.append(Files.FileColumns.TITLE + " like ");
            }

            // Wildcards wrap the query, and appendEscapedSQLString quotes it, so quotes typed in
            // the query cannot end the string literal.
            DatabaseUtils.appendEscapedSQLString(selection, "%" + searchName
                    + "%");

            // Closes the provider's wrapping parenthesis so the row limit applies.
            selection.append(") limit 200 -- (");


            Cursor cursor = null;
            try {
                cursor = resolver.query(uri, projection, selection.toString(),
                        null, null);
            } catch (Exception e) {

            }

            Log.v(this.getClass().getName(), "projection = " + projection[0]);
            Log.v(this.getClass().getName(), "selection = "
                    + selection.toString());

            if (cursor == null) {
                return null;
            }

            results.clear();

            cursor.moveToFirst();
            try {
                // Indexes follow the projection order: data, date modified, size.
                final int data_idx = 2;
                final int dateModified_idx = 3;
                final int size_idx = 4;

                while (!cursor.isAfterLast() && !isCancelled()) {
                    long fileTime = cursor.getInt(dateModified_idx);

                    String filePath = cursor.getString(data_idx);
                    File mFile = new File(filePath);
                    boolean isDir = mFile.isDirectory();

                    // Rows whose file no longer exists are skipped.
                    if (mFile.exists()) {
                        long fileSize = cursor.getLong(size_idx);
                        FileItem item = new FileItem(filePath, null);
                        item.setTime(StorageUtils
                                .formatDate(fileTime));
                        item.setDir(isDir);
                        item.setText(mFile.getName());
                        if (item.isDir()) {
                            item.setIcon(FileIcons.folder);
                            item.setIcon(StorageUtils.getFolderIcon(filePath, false));

                        } else {
                            item.setSize((long) fileSize);
                        }

                        results.add(item);
                    }

                    cursor.moveToNext();
                }
            } finally {
                cursor.close();
            }

            // A cancelled search publishes nothing.
            if (!isCancelled()) {
                publishProgress("test");
            }

            return ret;
        }

        /**
         * Runs on the UI thread, so the shown list can be replaced here.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            mFileList.clear();
            try {
                if (results != null) {
                    int itemsSize = results.size();
                    for (int i = 0; i < itemsSize; i++) {
                        FileItem oldItem = results.get(i);
                        FileItem newItem = (FileItem) oldItem.clone();
                        mFileList.add(newItem);
                    }
                }

            } catch (Exception e) {

            }
            Log.v("FileBrowser", "onProgressUpdate");
            showFileList();
            mSearchEditText.requestFocus();
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
        }

    }

    /**
     * Builds ImagePreviewLauncher.previewList from the image rows shown, at most 50 in recent
     * files, and finds the tapped file in it. Lists of 1500 or more first ask for a loading
     * dialog. The position goes back through update_imageview_list_over: rows a.txt, b.jpg and
     * c.png with c.png tapped give [b.jpg, c.png] and position 1.
     */
    private class ImageListThread extends Thread {
        private String path;

        private boolean cancelled = false;

        private Context context;

        private Handler handler;

        public ImageListThread(Context context, Handler handler, String path) {
            this.path = path;

            this.context = context;
            this.handler = handler;
        }

        public void run() {
            super.run();

            int filePos = 0;

            if (mFileList != null && mFileList.size() > 0) {
                ImagePreviewLauncher.previewList = new ArrayList<FileItem>();
                int itemsSize = mFileList.size();
                if (mTypeMode == BrowserCategory.FB_RECENTFILE
                        && mFileList.size() > 50) {
                    itemsSize = 50;
                }

                if (itemsSize >= 1500) {
                    Bundle localBundle = new Bundle();
                    localBundle.putString(
                            "update_imageview_list_show_progress", "test");
                    Message localMessage = handler.obtainMessage();
                    localMessage.setData(localBundle);
                    handler.sendMessage(localMessage);

                }

                for (int i = 0; i < itemsSize; i++) {

                    FileItem item = mFileList.get(i);
                    final String path = item.getPath();
                    String mimeType = FileUtils.getMimeType(context, path);

                    if (FileUtils.isImage(mimeType)) {
                        FileItem newItem = null;
                        try {
                            newItem = (FileItem) item.clone();
                        } catch (CloneNotSupportedException e) {
                            e.printStackTrace();
                        }
                        ImagePreviewLauncher.previewList.add(newItem);

                        if (path.equals(this.path)) {
                            filePos = ImagePreviewLauncher.previewList.size() - 1;
                        }
                    }

                }

                if (!cancelled) {
                    Bundle localBundle = new Bundle();
                    localBundle.putString("update_imageview_list_over",
                            String.valueOf(filePos));
                    Message localMessage = handler.obtainMessage();
                    localMessage.setData(localBundle);
                    handler.sendMessage(localMessage);
                }
            }
        }

        public void start() {
            super.start();
        }
    }

    /**
     * Totals the selection's size off the UI thread while holding the list's lock, then posts the
     * text only if not cancelled and the attributes dialog is still open.
     */
    public class FileSizeThread extends Thread {
        private List<FileItem> files;

        private Handler handler;

        private boolean cancelled = false;

        private String sizeText = null;

        public FileSizeThread(List<FileItem> list, Handler handle) {
            files = list;
            handler = handle;
        }

        public void setCancelled(boolean bCancel) {
            cancelled = bCancel;
        }

        public void run() {
            super.run();
            synchronized (files) {
                sizeText = FileUtils.formatTotalSize(mActivity, files);
            }
            if (!cancelled && mDialogview != null) {
                String fileSize = sizeText;
                String showFileSize = new String(getString(R.string.File_AttrSize)
                        + " " + fileSize);
                Bundle localBundle = new Bundle();
                localBundle.putString("update_getsizeover", showFileSize);
                Message localMessage = mHandler.obtainMessage();
                localMessage.setData(localBundle);
                handler.sendMessage(localMessage);

            }
        }

        public void start() {
            super.start();
        }

    }

}
