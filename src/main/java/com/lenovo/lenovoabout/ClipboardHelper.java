/*
 * Copies plain text to the system clipboard, using the clipboard service that is looked up once
 * when the helper is built.
 */
package com.lenovo.lenovoabout;

import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
  @SuppressWarnings("deprecation")
  public ClipboardHelper(Context context) {
    clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
  }

  private final ClipboardManager clipboardManager;

  public void copyText(String text) {
    clipboardManager.setText(text);
  }
}
