package com.lenovo.lenovoabout.ui.screen;

/**
 * How the about screen shows its lists on a phone or a tablet.
 */
public interface AboutScreen {
  void onCreate();

  void displayList(int index);

  boolean onBackPressed();
}
