/*
 * Tablet About screen that keeps a list of entries always visible and marks the one matching the
 * shown flipper page. onCreate looks up the views and must run before displayList, since
 * displayList uses the contact and check-update items stored there. Back presses are never
 * consumed here, so back handling is left entirely to the caller.
 */
package com.lenovo.lenovoabout.ui.screen;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.LenovoAboutActivity;
import com.lenovo.lenovoabout.update.AppInfo;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.ui.SingleLineListItemView;

public class TabletAboutScreen implements AboutScreen {
    LinearLayout llListTop;
    LenovoAboutActivity mActivity;
    SingleLineListItemView tivCheckUpdate;
    SingleLineListItemView tivContact;

    public TabletAboutScreen(LenovoAboutActivity activity) {
        this.mActivity = activity;
    }

    @Override
    public void onCreate() {
        AppInfo localAppInfo = new AppInfo(this.mActivity);
        TextView tvEmpty = (TextView) this.mActivity.findViewById(R.id.tvEmpty);
        this.llListTop = (LinearLayout) this.mActivity.findViewById(R.id.llListTop);
        this.tivContact = (SingleLineListItemView) this.mActivity.findViewById(R.id.tivContact);
        this.tivCheckUpdate = (SingleLineListItemView) this.mActivity.findViewById(R.id.tivCheckUpdate);
        // The empty-state text shows the app name read through AppInfo.
        tvEmpty.setText(localAppInfo.appName);
    }

    @Override
    public void displayList(int index) {
        // Only pages 1 and 2 have a list entry; for 0 or any other index the current checks stay
        // as they are and only the flipper moves.
        if (index == 2) {
            setListTopItemChecked(this.tivCheckUpdate, true);
        } else if (index == 1) {
            setListTopItemChecked(this.tivContact, true);
        }
        this.mActivity.setFlipperIndex(index);
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    /**
     * Keeps at most one checked entry: checking an item unchecks every other ListItemView that is
     * a direct child of llListTop, while unchecking touches only the given item.
     */
    void setListTopItemChecked(ListItemView item, boolean checked) {
        item.setChecked(checked);
        if (checked) {
            int count = this.llListTop.getChildCount();
            for (int i = 0; i < count; i++) {
                View child = this.llListTop.getChildAt(i);
                // Identity comparison skips the item just checked; children that are not
                // ListItemView are ignored.
                if ((child instanceof ListItemView) && child != item) {
                    ((ListItemView) child).setChecked(false);
                }
            }
        }
    }
}
