package com.lenovo.lenovoabout.update;

import android.app.Activity;

import com.lenovo.feedback.dialog.TipDialogHelper;

/**
 * Runs a network action after the "uses the network" tip on CMCC/CTA builds (remembered per key
 * once the user ticks the box), at once elsewhere.
 */
public class CmccPromptHelper extends TipDialogHelper {
  public CmccPromptHelper(Activity activity) {
    super(activity);
  }

  public void runWithPrompt(String key, final Runnable task) {
    showIfNeeded(key, new TipDialogListener() {
      @Override
      public void onConfirm() {
        task.run();
      }

      @Override
      public void onCancel() {
      }
    });
  }
}
