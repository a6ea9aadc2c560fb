/*
 * Groups two update rows under a parent row whose click asks the activity to show list 2: one row
 * for the host package and one for a second package given at construction. onCreate must run
 * before onResume or checkForUpdate, since it looks up the three rows and creates the two
 * UpdateItem objects those methods use. checkForUpdate refreshes both rows.
 */
package com.lenovo.lenovoabout;

import android.view.View;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.ui.ListItemView;

public class UpdateGroup implements UpdateChecker {

  LenovoAboutActivity activity;
  ListItemView checkUpdateView;
  ListItemView firstCheckUpdateView;
  ListItemView secondCheckUpdateView;

  UpdateItem firstGroup;
  UpdateItem secondGroup;
  String secondPackageName;

  public UpdateGroup(LenovoAboutActivity activity, String secondPackageName) {
    this.activity = activity;
    this.secondPackageName = secondPackageName;
  }

  @Override
  public void onCreate() {
    checkUpdateView = (ListItemView) activity.findViewById(R.id.tivCheckUpdate);
    firstCheckUpdateView = (ListItemView) activity.findViewById(R.id.tivFirstCheckUpdate);
    secondCheckUpdateView = (ListItemView) activity.findViewById(R.id.tivSecondCheckUpdate);

    checkUpdateView.setArrowVisibility(View.VISIBLE);
    checkUpdateView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        activity.showList(2);
      }
    });

    // Passing false keeps each row's title for the app name and puts the status in its summary.
    firstGroup = new UpdateItem(activity, firstCheckUpdateView, activity.getPackageName(), false);
    secondGroup = new UpdateItem(activity, secondCheckUpdateView, secondPackageName, false);

    firstGroup.onCreate();
    secondGroup.onCreate();
  }

  @Override
  public void onResume() {
    // Only the second item rebuilds its AppInfo and redraws; the first keeps the AppInfo made when
    // it was created.
    secondGroup.reloadDownloader();
  }

  @Override
  public void onPause() {
  }

  @Override
  public void checkForUpdate() {
    firstGroup.checkForUpdate();
    secondGroup.checkForUpdate();
  }
}
