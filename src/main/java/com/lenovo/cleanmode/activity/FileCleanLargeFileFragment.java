/*
 * Large-file screen built on FileCleanBaseFragment. It lists the large files found by the scan,
 * shows the checked count and total size in the tip text, and calls startClean for the checked
 * files. After the base class creates the view, initListeners wires list clicks, the scan button
 * and a handler for progress messages. loadScanResult pulls SCAN_FILE_LARGE items from
 * cleanManager, and setupAdapter shows a new list holding those items. Clicks and selection act
 * only while FileCleaner.currentState is at scan end. The handler's "update_over" message calls
 * initViews to reload the list, tip, button and empty text.
 */
package com.lenovo.cleanmode.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lenovo.FileBrowser.FileBrowserPrefs;
import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.FileCleaner;
import com.lenovo.cleanmode.FileItem;
import com.lenovo.common.ui.AlertDialogHelper;
import com.lenovo.common.util.FileUtils;
import com.lenovo.common.util.StorageUtils;

import java.io.File;
import java.util.ArrayList;

public class FileCleanLargeFileFragment extends FileCleanBaseFragment
    implements CleanListAdapter.SelectionListener {

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    Log.v("FileBrowser", "FileCleanLargeFileFragment onAttach");
  }

  @Override
  public void onDetach() {
    super.onDetach();
    Log.v("FileBrowser", "FileCleanLargeFileFragment onDetach");
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // super.onCreateView runs first. initListeners then uses listView, scanButton and emptyView,
    // and the method returns the base class's rootView.
    super.onCreateView(inflater, container, savedInstanceState);
    initListeners();
    return rootView;
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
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

  public static FileCleanLargeFileFragment newInstance(long index) {
    FileCleanLargeFileFragment localFileCleanLargeFileFragment = new FileCleanLargeFileFragment();
    return localFileCleanLargeFileFragment;
  }

  /**
   * Confirmation dialog with a checkbox. Each change of the checkbox is saved through
   * FileBrowserPrefs.setAskNextDialogCleanLarge. The scan button reads it back and calls
   * startClean directly when it is true. Confirming also calls startClean; cancelling does nothing
   * here.
   */
  private void showAskDialog() {
    int posBtnId = android.R.string.ok;
    int negBtnId = android.R.string.cancel;
    int titleId = R.string.File_Clean;
    int msgId = R.string.File_CleanAsk;
    View dialogview = LayoutInflater.from(activity).inflate(
        R.layout.asknext_check_clean_largefile, null);
    CheckBox checkBox = (CheckBox) dialogview.findViewById(R.id.CheckBox01);
    checkBox
        .setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
          public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
            FileBrowserPrefs.setAskNextDialogCleanLarge(
                activity, isChecked);
          }
        });
    View view = dialogview;
    showDialog(titleId, msgId, posBtnId, negBtnId, view, confirmListener,
        cancelListener);
  }

  /**
   * listAdapter holds the current AlertDialogHelper and is shared with showAttribute. Dismissing
   * the previous one before replacing it keeps at most one such dialog open from this field.
   */
  private void showDialog(int titleId, int msgId, int posBtnId,
      int negBtnId, View view,
      DialogInterface.OnClickListener posListener,
      DialogInterface.OnClickListener negListener) {
    if (listAdapter != null) {
      listAdapter.dismiss();
    }

    listAdapter = new AlertDialogHelper(activity);
    listAdapter.setTextResources(titleId, msgId, posBtnId, negBtnId);
    listAdapter.setView(view);
    listAdapter.setButtonListeners(posListener, negListener);
    listAdapter.show();
  }

  private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface paramDialogInterface,
        int paramInt) {
      startClean();
    }
  };

  private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface paramDialogInterface,
        int paramInt) {
    }
  };

  private void initListeners() {
    listView.setOnItemClickListener(this.itemClickListener);
    listView.setOnItemLongClickListener(this.itemLongClickListener);
    updateEmptyText();
    callback = FileCleaner.CleanMode.CLEAN_MODE_LARGEFILE;
    scanButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View arg0) {
        // Clicks are ignored until the scan has reached its end state.
        if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
            .ordinal()) {
          boolean bNoAsk = FileBrowserPrefs.isAskNextDialogCleanLarge(activity);
          if (bNoAsk) {
            startClean();
          } else {
            showAskDialog();
          }
        }
      }
    });

    // Same message protocol as the detail screen, but gated by the detached flag instead of a
    // destroyed flag. "update_over" rebuilds the whole view through initViews and then clears the
    // cleaning flag.
    handler = new Handler() {
      @Override
      public void handleMessage(Message paramMessage) {
        Bundle localBundle = paramMessage.getData();
        if (!detached) {
          String str = localBundle.getString("update_msg");
          if (str != null) {
            loadingDialog.setProgressText(str, 0);
          } else {
            str = localBundle.getString("update_max");
            if (str != null) {
              long j = Long.parseLong(str);
              if (loadingDialog != null) {
                loadingDialog.setMaxValue(j);
              }
            } else {
              str = localBundle.getString("update_value");
              if (str != null) {
                long j = Long.parseLong(str);
                if (loadingDialog != null) {
                  loadingDialog.setProgress(j);
                }
              } else {
                str = localBundle.getString("update_over");
                if (str != null) {
                  Log.v("FileBrowser", "handleMessage UPDATE_OVER");
                  if (loadingDialog != null) {
                    loadingDialog.dismissDialog(false);
                  }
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

  /**
   * The item's name is used as its full path. File.lastModified returns 0 for a path that no
   * longer exists, so the time then shows the formatted value of 0.
   */
  public void showAttribute(FileItem item) {
    View mDialogview = LayoutInflater.from(activity).inflate(
        R.layout.attribute_dlg, null);
    String filePath = item.getName();
    String fileSize = FileUtils.formatFileSize(activity, item.getSize());
    String showFileSize = getString(R.string.File_AttrSize) + " "
        + fileSize;
    TextView textSize = (TextView) mDialogview
        .findViewById(R.id.attribute_size);
    textSize.setText(showFileSize);

    String fileTime = FileUtils.formatDate(new File(filePath).lastModified());
    String showFileTime = getString(R.string.File_AttrTime) + " " + fileTime;
    TextView textView = (TextView) mDialogview
        .findViewById(R.id.attribute_time);
    textView.setText(showFileTime);

    String showFileType = getString(R.string.File_AttrFile);
    TextView typeText = (TextView) mDialogview
        .findViewById(R.id.attribute_type);
    typeText.setText(showFileType);

    TextView textview = (TextView) mDialogview
        .findViewById(R.id.attribute_path);
    // filePath is reused here for the label prefix. preLen is that prefix's length and goes into
    // the link's href.
    filePath = getString(R.string.File_AttrPath) + " ";
    int preLen = filePath.length();
    String fileReallyPath = item.getName();
    String filePath2 = StorageUtils.getDisplayPath(activity, fileReallyPath);
    textview.append(filePath);

    textview.append(Html.fromHtml("<a href=" + preLen + " ><u>"
        + filePath2 + "</u></a>"));

    // The tag keeps the real path while the text shows the display path. Tapping the path closes
    // the dialog, broadcasts "update_enter_path" with the file's parent folder URI, and finishes
    // the activity.
    textview.setTag(fileReallyPath);
    textview.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        if (listAdapter != null) {
          listAdapter.dismiss();
        }

        TextView textView = (TextView) arg0;
        String path = (String) textView.getTag();

        activity.sendBroadcast(new Intent(
            "update_enter_path", Uri.fromFile(new File(
                path).getParentFile())));
        activity.finish();
      }
    });

    // Same dismiss-before-replace rule as showDialog.
    if (listAdapter != null) {
      listAdapter.dismiss();
    }

    listAdapter = new AlertDialogHelper(activity);
    listAdapter.setTextResources(R.string.File_attr, 0, android.R.string.ok,
        0);
    listAdapter.setView(mDialogview);
    listAdapter.setButtonListeners(null, null);
    listAdapter.show();

  }

  @Override
  public void setTipText(String str) {
    super.setTipText(str);

    // At scan end the str argument is replaced: the loop sums the checked items. For example,
    // checked files of 10 and 20 bytes give fileNum 2 and fileSize 30.
    if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
        .ordinal()) {
      int fileNum = 0;
      long fileSize = 0;
      if (fileItems != null) {
        int fileListSize = fileItems.size();
        for (int i = 0; i < fileListSize; i++) {
          FileItem item = fileItems.get(i);
          if (item != null && item.isSelected()) {
            fileNum++;
            fileSize += item.getSize();
          }
        }

        // cachedCount keeps the first non-empty list size. foundCount is the current size, so
        // cachedCount > 0 with foundCount 0 means files were found earlier and none are left.
        if (cachedCount <= 0) {
          cachedCount = fileItems.size();
        }
        foundCount = fileItems.size();
      }

      if (cachedCount > 0 && foundCount <= 0) { // if have been scanned
        // and no files left.
        str = getResources().getString(R.string.File_CleanLarge_Success_Tip);
      } else {
        String sFormat = getResources().getString(R.string.File_LargeFileScanPre);
        str = String.format(sFormat, fileNum);
        // Locales other than the Chinese ones get a space before the size.
        if (!chineseLocale) {
          str += " ";
        }

        str += FileUtils.formatFileSize(activity, fileSize);
      }
      tipView.setText(str);
    }

  }

  @Override
  public void updateCleanButton() {
    super.updateCleanButton();
  }

  @Override
  public void onScanStarted() {
    super.onScanStarted();
    loadScanResult();
    setupAdapter();
  }

  @Override
  public void onScanFinished() {
    super.onScanFinished();
    initViews();
  }

  /**
   * Full refresh in order: reload and adapter first, so the tip, button, empty text and select-all
   * all read the new counts.
   */
  public void initViews() {
    onScanStarted();
    setTipText("");
    updateCleanButton();
    updateEmptyText();
    updateSelectAllButton();
  }

  private void setupAdapter() {
    // Stops the old adapter's decoding before replacing it.
    if (fileAdapter != null) {
      fileAdapter.stopDecoding();
      fileAdapter = null;
    }

    fileAdapter = new CleanListAdapter(activity);
    // The clean worker removes entries from fileItems on its thread: the list shows a copy.
    fileAdapter.setItems(new ArrayList<FileItem>(fileItems));
    fileAdapter.setMode(FileCleaner.CleanMode.CLEAN_MODE_LARGEFILE);
    fileAdapter.setState(FileCleaner.currentState);
    fileAdapter.setListener(this);
    listView.setAdapter(fileAdapter);
    updateEmptyText();
  }

  private void updateEmptyText() {
    // The empty text is changed only when there is nothing to list. It gives the success tip when
    // an earlier non-empty scan has been fully cleaned.
    if (fileAdapter == null || fileAdapter.getCount() <= 0) {
      String str = "";
      if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
          .ordinal()) {
        if (cachedCount > 0 && foundCount <= 0) { // if scanned and however
          // nothing left, skip this
          // scan,show success tips.
          str = getResources().getString(R.string.File_CleanLarge_Success_Tip);
        } else {
          String sFormat = getResources().getString(
              R.string.File_LargeFileScanEmptyScanEnd);
          str = String.format(sFormat, 50);
        }
      } else {
        String sFormat = getResources().getString(
            R.string.File_LargeFileScanEmptyScaning);
        str = String.format(sFormat, 50);
      }
      emptyView.setText(str);
    }
  }

  private void loadScanResult() {
    // At scan end the manager's list is used directly, so the click handlers and the clean act on
    // the same objects. While scanning it goes through FileCleaner.copyItems. Either way all items
    // start checked, and selectedCount and allCount equal the size.
    if (cleanManager != null) {
      if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
          .ordinal()) {
        fileItems = cleanManager
            .getItems(FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal());
      } else {
        fileItems = FileCleaner.copyItems(cleanManager
            .getItems(FileCleaner.ScanType.SCAN_FILE_LARGE.ordinal()));
      }

      int fileListSize = fileItems.size();
      for (int i = 0; i < fileListSize; i++) {
        fileItems.get(i).setSelected(true);
      }

      selectedCount = fileItems.size();
      allCount = fileItems.size();
    }
  }

  @Override
  public void onSelectionChanged(boolean check) {
    if (check) {
      selectedCount++;
    } else {
      selectedCount--;
    }
    setTipText("");
    updateCleanButton();
    updateSelectAllButton();
  }

  @Override
  public boolean canClean() {
    if (fileAdapter != null) {
      if (selectedCount == fileAdapter.getCount()) {
        setAllSelected(false);
      } else {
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

  /**
   * Toggles selection on fileItems directly, then refreshes the adapter and tip. The position is
   * checked against fileItems because the adapter shows a separate list.
   */
  private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position,
        long id) {
      if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
          .ordinal()) {
        // ignore a click that follows the previous one too closely
        if (totalSize != 0
            && System.currentTimeMillis() - totalSize < 200L) {
          totalSize = 0;
          return;
        }

        if (fileItems == null
            || (fileItems != null && fileItems.size() == 0)
            || position >= (fileItems.size())) {
          return;
        }

        totalSize = System.currentTimeMillis();
        boolean b = fileItems.get(position).isSelected();
        fileItems.get(position).setSelected(!b);
        if (b) {
          selectedCount--;
        } else {
          selectedCount++;
        }
        if (fileAdapter != null) {
          fileAdapter.notifyDataSetChanged();
        }
        setTipText("");
        updateCleanButton();
      }
    }
  };

  /**
   * Opens the attribute dialog with the same 200 ms guard and bounds check. It returns true only
   * when the dialog was shown.
   */
  private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {

    @Override
    public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
        int position, long arg3) {
      if (FileCleaner.currentState.ordinal() == FileCleaner.CleanState.CLEAN_STATE_SCAN_END
          .ordinal()) {

        if (totalSize != 0
            && System.currentTimeMillis() - totalSize < 200L) {
          totalSize = 0;
          return false;
        }

        if (fileItems == null
            || (fileItems != null && fileItems.size() == 0)
            || position >= (fileItems.size())) {
          return false;
        }

        totalSize = System.currentTimeMillis();
        showAttribute(fileItems.get(position));
        return true;
      }
      return false;
    }
  };

}
