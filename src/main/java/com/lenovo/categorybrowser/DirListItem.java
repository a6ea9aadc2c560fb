/*
 * Carries the data for one sidebar entry: its storage path or category mode and its slot in the
 * fragment's view array. The fragment stores it as the view's tag and reads it back on click.
 */
package com.lenovo.categorybrowser;

import com.lenovo.common.util.AppState;

public class DirListItem {
    private String text = null;
    private int iconable = 0;
    private int iconUnable = 0;
    private boolean checked = false;
    private boolean selectable = false;
    private int badgeCount = 0;
    private String path = null;
    /**
     * Index of this entry's view in the fragment's itemViews, used to mark it selected.
     */
    private int position = 0;
    /**
     * Stays FB_CARD until setMode is called.
     */
    private AppState.BrowserCategory mode = AppState.BrowserCategory.FB_CARD;

    public DirListItem(String text, int iconable, int iconUnable) {
        this.iconUnable = iconUnable;
        this.iconable = iconable;
        this.text = text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public AppState.BrowserCategory getMode() {
        return mode;
    }

    public void setMode(AppState.BrowserCategory mode) {
        this.mode = mode;
    }
}
