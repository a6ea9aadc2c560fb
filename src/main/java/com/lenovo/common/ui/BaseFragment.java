/*
 * Contract for the browser's main fragments. Hosts call the abstract methods to switch category,
 * refresh or update file lists, go up a level, enter directory-selection mode, and forward menu
 * and touch events. The nested interface is what those fragments call back on their host.
 */
package com.lenovo.common.ui;

import android.app.Fragment;
import android.view.MotionEvent;

import com.lenovo.categorybrowser.DirListItem;
import com.lenovo.common.util.AppState;

public abstract class BaseFragment extends Fragment {
    protected boolean bIsPanelOpend = false;

    /**
     * Callbacks the hosting activity implements; AbsBaseFragment casts its activity to this type
     * and uses onModeSwitched to open the tools view.
     */
    public interface FileOperationListener {
        public void onPathSelected(String path);

        public void onModeSwitched(AppState.BrowserCategory categry, boolean bIsAddToBackStack);

        public void onSelDirModeEntered(boolean bIsInMovingMode, boolean bIsInSelectingModeForMedia,
                boolean bIsConfirmBtnEnabled, AppState.OperationType operMode);

        public void onFileListUpdated(AppState.BrowserCategory category, DirListItem dirListItem);

        public void onPanelToggled(boolean bIspanelOpend);
    }

    /**
     * Only stores the flag; subclasses decide how to use it.
     */
    public void setPanelOpend(boolean bopen) {
        bIsPanelOpend = bopen;
    }

    public abstract boolean getIsUnZiping();

    public abstract AppState.BrowserCategory getMode();

    public abstract void setMode(AppState.BrowserCategory cat);

    public abstract void refreshFileList(AppState.BrowserCategory preCate);

    public abstract void updateFileList();

    public abstract void updataFileList(AppState.BrowserCategory category, DirListItem dirListItem);

    public abstract boolean upLevel();

    public abstract void enterSelDirMode(boolean isMove,
            AppState.OperationType operationType);

    public abstract boolean optionMenuSelect(int itemId);

    public abstract boolean handleTouchEvent(MotionEvent ev);
}
