/*
 * Controls the feedback row of the about screen. The constructor looks up the row and the package
 * manager. onCreate shows the row only when the feedback intent resolves to an installed activity
 * and the config allows feedback. It then wires a click to open FeedbackActivity and a long click
 * to open MyFeedbackActivity, both carrying the host package name, the entry tag "about" and the
 * configured theme. onResume and onPause do nothing.
 */
package com.lenovo.lenovoabout;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.feedback.FeedbackActivity;
import com.lenovo.feedback.feedback.query.MyFeedbackActivity;
import com.lenovo.lenovoabout.ui.ActivityCallback;
import com.lenovo.lenovoabout.ui.ListItemView;

import java.util.List;

public class FeedbackItem implements ActivityCallback {

  ListItemView feedbackView;
  LenovoAboutActivity activity;
  PackageManager packageManager;

  public FeedbackItem(LenovoAboutActivity activity) {
    this.activity = activity;
    // The activity's layout must already be set when this object is built, since the row is
    // fetched here and used without a null check in onCreate.
    feedbackView = (ListItemView) this.activity.findViewById(R.id.tivFeedback);
    packageManager = this.activity.getPackageManager();
  }

  @Override
  public void onCreate() {
    boolean installed = isFeedbackAvailable();
    // Both conditions must hold: with the feedback screen present but show_feedback false, the row
    // is GONE, though its listeners are still attached below.
    if (installed && activity.aboutConfig.isShowFeedback()) {
      feedbackView.setVisibility(View.VISIBLE);
    } else {
      feedbackView.setVisibility(View.GONE);
    }
    feedbackView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = createFeedbackIntent();
        try {
          activity.startActivity(intent);
        } catch (Exception e) {
        }
      }
    });

    feedbackView.setLongClickable(true);
    feedbackView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        try {
          activity.startActivity(createMyFeedbackIntent());
        } catch (Exception e) {
        }
        // Returning true consumes the long press, so the short-click listener does not also open
        // the feedback form.
        return true;
      }
    });
  }

  @Override
  public void onResume() {
  }

  @Override
  public void onPause() {
  }

  boolean isFeedbackAvailable() {
    // The intent names FeedbackActivity explicitly, so the query only checks that this component
    // is present; a null or empty list hides the row.
    List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(createFeedbackIntent(), PackageManager.MATCH_DEFAULT_ONLY);
    return resolveInfo != null && resolveInfo.size() > 0;
  }

  Intent createFeedbackIntent() {
    Intent intent = new Intent(activity, FeedbackActivity.class);
    intent.putExtra("pkgname", activity.getPackageName());
    intent.putExtra("entry", "about");
    intent.putExtra("theme", activity.aboutConfig.getTheme());
    return intent;
  }

  Intent createMyFeedbackIntent() {
    Intent intent = new Intent(activity, MyFeedbackActivity.class);
    intent.putExtra("pkgname", activity.getPackageName());
    intent.putExtra("entry", "about");
    intent.putExtra("theme", activity.aboutConfig.getTheme());
    return intent;
  }
}
