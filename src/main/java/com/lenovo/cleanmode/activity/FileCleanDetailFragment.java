/*
 * Shows the items of one clean type, picked by the "cleandetail_type" intent extra, as a checkable
 * list and deletes the checked ones on request. initView wires the views, loadData pulls the items
 * from the shared CleanModeManager, and showFileList builds the adapter from them. startClean
 * hands cleanItems and the handler to a CleanTask on a ProgressWorkerThread, whose progress
 * messages come back through that handler. The "update_over" message reloads the list and the
 * button. prepareResult tells the calling activity whether the item count changed. selectedCount
 * is kept in step by hand through select-all, adapter callbacks and reloads.
 */
package com.lenovo.cleanmode.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.CleanModeManager;
import com.lenovo.cleanmode.CleanTask;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.FileItem;
import com.lenovo.common.ui.SimpleProgressDialog;
import com.lenovo.common.util.ProgressWorker;
import com.lenovo.common.util.ProgressWorkerThread;
import com.lenovo.common.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the app cache, uninstall residue or app crash files of one clean type
 * and lets the user clean them.
 */
public class FileCleanDetailFragment extends Fragment implements CleanListAdapter.SelectionListener {
    /**
     * Set in onAttach; initView reads it for the intent, resources and adapters, so the fragment
     * must be attached before its view is created.
     */
    public Activity activity;
    private View rootView;
    private ListView listView = null;
    private Button cleanButton = null;
    private ImageView selectAllImage = null;
    private CleanListAdapter adapter = null;
    private List<ProgressWorker> fileItems = new ArrayList<ProgressWorker>();
    private ProgressDialog progressDialog = null;
    private SimpleProgressDialog progressHelper;
    private CleanModeManager cleanManager = null;
    /**
     * The list object the manager returns for cleanType. startClean passes this same list to
     * CleanTask, and loadData replaces the reference after each clean.
     */
    private List<FileItem> cleanItems = null;
    /**
     * Number of checked items. It is compared with adapter.getCount() to decide the select-all
     * state, so the two must be equal whenever everything is checked.
     */
    private int selectedCount = 0;
    private Handler handler;

    /**
     * Item count from the first non-empty load; it stays at the `<= 0` value until a load finds
     * items. prepareResult compares it with remainingCount.
     */
    private int initialCount = -1;
    /**
     * Item count from the latest load, so after a clean it holds what is left. For example, 5
     * items initially and 3 cleaned gives 5 and 2.
     */
    private int remainingCount = -1;
    private boolean isChineseLocale = false;
    /**
     * Set in onDestroy so that progress messages arriving after destruction are ignored by the
     * handler.
     */
    private boolean destroyed = false;
    /**
     * Ordinal of a FileCleaner.ScanType value. It is 0 when the intent carries no extra.
     */
    private int cleanType = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v("FileBrowser", "FileCleanDetailFragment onCreate ");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.filecleandetail_fragment, null);
        initView();
        return rootView;
    }

    private void initView() {
        StorageUtils.setupRootView(activity, rootView, true);
        cleanType = activity.getIntent().getIntExtra("cleandetail_type", 0);
        String mLocaleControy = getResources().getConfiguration().locale.getCountry();
        isChineseLocale = mLocaleControy.equals("TW") || mLocaleControy.equals("CN") || mLocaleControy.equals("HK");

        ImageView mActionbarBack = (ImageView) rootView.findViewById(R.id.actionbarBackImage);
        TextView mTitleTextView = (TextView) rootView.findViewById(R.id.title);
        listView = (ListView) rootView.findViewById(R.id.myList);
        listView.setDividerHeight(0);
        listView.setDivider(null);
        TextView mEmptyView = (TextView) rootView.findViewById(android.R.id.empty);
        mEmptyView.setVisibility(View.VISIBLE);
        listView.setEmptyView(mEmptyView);
        cleanButton = (Button) rootView.findViewById(R.id.scan_button);
        cleanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
        selectAllImage = (ImageView) rootView.findViewById(R.id.selAllImage);

        // The title and empty text are chosen by comparing with ScanType ordinals; any other value
        // leaves the layout's own texts.
        if (cleanType == FileCleaner.ScanType.SCAN_APP_CACHE.ordinal()) {
            mTitleTextView.setText(R.string.File_AppCache);
            mEmptyView.setText(getString(R.string.File_NoAppCache));
        } else if (cleanType == FileCleaner.ScanType.SCAN_FILE_Uninstall.ordinal()) {
            mTitleTextView.setText(R.string.File_AppUninstall);
            mEmptyView.setText(getString(R.string.File_NoAppUninstall));
        } else if (cleanType == FileCleaner.ScanType.SCAN_FILE_APP.ordinal()) {
            mTitleTextView.setText(R.string.File_AppCrash);
            mEmptyView.setText(getString(R.string.File_NoAppCrash));
        }

        mActionbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setResult must run before finish for the result to reach the caller.
                prepareResult();
                activity.finish();
            }
        });

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startClean();
            }
        });

        selectAllImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Toggles between all and none: with 5 items and 3 checked this checks all 5, and
                // a second tap clears all 5.
                if (selectedCount == adapter.getCount()) {
                    setAllSelected(false);
                } else {
                    setAllSelected(true);
                }
                adapter.notifyDataSetChanged();
                updateCleanButton();
                refreshSelectAllButton();
            }
        });

        // Order matters: loadData fills cleanItems and the counts before showFileList builds the
        // adapter from them, and before updateCleanButton reads the counts.
        cleanManager = CleanModeManager.getInstance();
        loadData();
        showFileList();
        updateCleanButton();

        // Created on the UI thread during onCreateView, so messages posted by the worker thread
        // run here on the UI thread. Each message carries one of four keys, tested in order.
        // Numbers arrive as decimal strings for Long.parseLong.
        handler = new Handler() {
            @Override
            public void handleMessage(Message paramMessage) {
                Bundle localBundle = paramMessage.getData();
                if (!destroyed) {
                    String str = localBundle.getString("update_msg");
                    if (str != null) {
                        progressHelper.setProgressText(str, 0);
                    } else {
                        str = localBundle.getString("update_max");
                        if (str != null) {
                            long j = Long.parseLong(str);
                            if (progressHelper != null) {
                                progressHelper.setMaxValue(j);
                            }
                        } else {
                            str = localBundle.getString("update_value");
                            if (str != null) {
                                long j = Long.parseLong(str);
                                if (progressHelper != null) {
                                    progressHelper.setProgress(j);
                                }
                            } else {
                                str = localBundle.getString("update_over");
                                // Cleaning has finished. Reloading from the manager drops the
                                // items the worker removed and checks all remaining ones again,
                                // then the adapter and button are rebuilt.
                                if (str != null) {
                                    Log.v("FileBrowser", "handleMessage UPDATE_OVER");
                                    if (progressHelper != null)
                                        progressHelper.dismissDialog(false);
                                    // retrieve current file list and update the
                                    // adapter.
                                    loadData();
                                    showFileList();
                                    updateCleanButton();
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                        progressDialog = null;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        };

    }

    /**
     * set all listed objects check status.
     */
    protected void setAllSelected(boolean bIsSel) {
        // The flags are set on cleanItems. The adapter holds a new ArrayList with the same
        // FileItem references, so it sees the change after notifyDataSetChanged.
        int fileListSize = cleanItems.size();
        for (int i = 0; i < fileListSize; i++) {
            cleanItems.get(i).setSelected(bIsSel);
        }

        if (bIsSel) {
            // adapter.getCount() equals cleanItems.size() as long as the adapter was built from
            // the current list by showFileList.
            selectedCount = adapter.getCount();
        } else {
            selectedCount = 0;
        }
    }

    /**
     * Enables the select-all button after a finished scan and shows whether
     * everything is selected.
     */
    protected void refreshSelectAllButton() {
        if (selectAllImage != null && adapter != null) {
            selectAllImage.setVisibility(View.VISIBLE);
            // FileCleaner.currentState is read statically, not per fragment. The button stays
            // visible but disabled until the scan-end state is reached with at least one item.
            if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END.ordinal() && adapter.getCount() > 0) {
                selectAllImage.setEnabled(true);
                if (selectedCount == adapter.getCount()) {
                    selectAllImage.setImageResource(R.drawable.multi_dselall_bg);
                } else {
                    selectAllImage.setImageResource(R.drawable.multi_selall_bg);
                }
            } else {
                selectAllImage.setEnabled(false);
            }
        }
    }

    /**
     * start clean.
     */
    public void startClean() {
        CleanTask mFileCleanWorker = new CleanTask();
        // The worker gets cleanItems itself, not the adapter's copy.
        mFileCleanWorker.setFileItems(cleanItems);
        mFileCleanWorker.setHandler(handler);
        mFileCleanWorker.setCleanMode(FileCleaner.CleanMode.CLEAN_MODE_DETAIL);
        mFileCleanWorker.setCleanState(FileCleaner.CleanState.CLEAN_STATE_SCAN_END);
        mFileCleanWorker.setScanType(cleanType);
        // The dialog is created and shown before the thread starts, so progressHelper is already
        // set when the first progress message arrives. Making it non-cancelable keeps it open
        // until "update_over" dismisses it.
        progressHelper = new SimpleProgressDialog(activity, getString(R.string.File_Cleaning));
        progressHelper.setCancelable(false);
        progressHelper.show();
        new ProgressWorkerThread(activity, mFileCleanWorker).start();
    }

    private void loadData() {
        if (cleanManager != null) {
            // Every load re-checks all items, so any unchecking done before a clean is lost
            // afterwards.
            cleanItems = cleanManager.getItems(cleanType);

            int fileListSize = cleanItems.size();
            for (int i = 0; i < fileListSize; i++) {
                cleanItems.get(i).setSelected(true);
            }

            selectedCount = cleanItems.size();
            // The `<= 0` test lets a later load set the baseline if the first load was empty.
            if (initialCount <= 0) {
                initialCount = cleanItems.size();
            }
            remainingCount = cleanItems.size();
        }
    }

    private void showFileList() {
        // Stops the old adapter's decoding before it is dropped, so it no longer works for a list
        // that is replaced.
        if (adapter != null) {
            adapter.stopDecoding();
            adapter = null;
        }
        adapter = new CleanListAdapter(activity);
        // The clean worker removes entries from cleanItems on its thread: the list shows a copy.
        adapter.setItems(new ArrayList<FileItem>(cleanItems));
        adapter.setMode(FileCleaner.CleanMode.CLEAN_MODE_DETAIL);
        adapter.setState(FileCleaner.currentState);
        adapter.setScanType(cleanType);
        adapter.setListener(this);
        Log.v("FileBrowser", "showFileList mFileList.size() = " + cleanItems.size());
        listView.setAdapter(adapter);
        refreshSelectAllButton();
    }

    public void updateCleanButton() {
        if (cleanButton != null) {
            String str;
            // This also covers the starting value -1, which remains when no manager was available
            // to load data.
            if (remainingCount <= 0) { // if remainingCount has been zero,
                                       // disable the clean btn
                cleanButton.setText(R.string.File_Clean_no_need);
                cleanButton.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
                cleanButton.setTextColor(getResources().getColor(R.color.clean_btn_white_dis_color));
                cleanButton.setEnabled(false);
            } else {
                // For example, with 3 items checked the label ends in "(3)".
                str = getResources().getString(R.string.File_CleanOneKey) + " " + "(" + selectedCount + ")";
                cleanButton.setText(str);

                if (selectedCount <= 0) {
                    cleanButton.setBackgroundResource(R.drawable.clean_btn_white_color_dis);
                    cleanButton.setTextColor(getResources().getColor(R.color.clean_btn_white_dis_color));
                    cleanButton.setEnabled(false);
                } else {
                    cleanButton.setTextColor(getResources().getColor(R.color.clean_btn_color_pre));
                    cleanButton.setEnabled(true);
                }
            }
        }
    }

    public void prepareResult() {
        Intent intent = new Intent();
        // Equal counts mean nothing was removed, for example 5 and 5, or -1 and -1 when nothing
        // loaded. Any difference returns RESULT_OK with the clean type, so the caller knows which
        // type changed.
        if (initialCount == remainingCount) {
            activity.setResult(Activity.RESULT_CANCELED, intent);
        } else {
            intent.putExtra("cleandetail_type", cleanType);
            activity.setResult(Activity.RESULT_OK, intent);
        }
    }

    @Override
    public void onDestroy() {
        Log.v("FileBrowser", "FileCleanDetailFragment onDestroy ");
        // Stops decoding and clears the adapter's cache before the view goes away. The destroyed
        // flag then silences later handler messages.
        if (adapter != null) {
            adapter.stopDecoding();
            adapter.clearCache();
            adapter = null;
        }
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public void onSelectionChanged(boolean check) {
        // Called by the adapter for each single checkbox change, so the count moves by exactly one
        // per toggle.
        if (check) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        updateCleanButton();
        refreshSelectAllButton();
    }
}
