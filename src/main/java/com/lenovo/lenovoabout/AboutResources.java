package com.lenovo.lenovoabout;

import com.lenovo.FileBrowser.Pad.R;

/**
 * Styleable arrays of the about views. ListItemView: 0 title, 1 summary, 2 show arrow, 3 show
 * summary (ids in ascending order, as obtainStyledAttributes needs).
 */
public class AboutResources {
  public static class Styleable {
    public static final int[] ListItemView = { R.attr.abItemTitle, R.attr.abItemSummary,
        R.attr.abItemShowArrow, R.attr.abItemShowSummary };
  }
}
