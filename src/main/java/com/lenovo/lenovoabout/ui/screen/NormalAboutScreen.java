/*
 * Phone-style About screen that shows one flipper page at a time, hides the centre view on every
 * page but the first, and sets the matching title.
 */
package com.lenovo.lenovoabout.ui.screen;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.LenovoAboutActivity;

public class NormalAboutScreen implements AboutScreen {
    LenovoAboutActivity mActivity;

    public NormalAboutScreen(LenovoAboutActivity activty) {
        this.mActivity = activty;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void displayList(int index) {
        this.mActivity.setFlipperIndex(index);
        // 8 and 0 are View.GONE and View.VISIBLE, so the centre view shows only on the main page.
        if (index != 0) {
            this.mActivity.getCenterView().setVisibility(8);
        } else {
            this.mActivity.getCenterView().setVisibility(0);
        }
        // Indexes other than 0, 1 and 2 still move the flipper but leave the title unchanged.
        switch (index) {
            case 0:
                this.mActivity.setTitle(R.string.lenovo_about);
                return;
            case 1:
                this.mActivity.setTitle(R.string.ab_contacts);
                return;
            case 2:
                this.mActivity.setTitle(R.string.lenovo_about_update);
                return;
            default:
                return;
        }
    }

    @Override
    public boolean onBackPressed() {
        int list_index = this.mActivity.getFlipperIndex();
        // Back on page 1 or 2 returns to page 0 and is consumed; on any other page false is
        // returned so the caller handles back itself.
        if (list_index != 1 && list_index != 2) {
            return false;
        }
        displayList(0);
        return true;
    }
}
