package com.lenovo.lenovoabout.update;

/**
 * Asks the update server whether a newer version of one package exists.
 */
public interface UpdateInspector {
  /** Prepares a background check (no toasts). */
  void prepare();

  /** Prepares the check the about screen makes when it opens (no toasts). */
  void prepareAutoCheck();

  /** Prepares a check the user asked for (toasts the result). */
  void prepareManualCheck();

  /**
   * @param async run the query off the calling thread
   * @param inAbout true from the about screen (its row offers the update), false from a
   *                background check (a newer version opens the update prompt)
   */
  void checkUpdate(boolean async, boolean inAbout);

  AppInfo getLocalApp();
}
