/*
 * Fills the contact rows of the about screen from AboutConfig and decides how the combined contact
 * row behaves. The constructor copies view references from the activity, so it must be built after
 * the activity has bound its views. onCreate hides each row whose value is empty and then picks a
 * summaryMode from the values that are present. When exactly one value is set, the contact row
 * mirrors that row and a click on it clicks that row. When two or more are set, a click asks the
 * activity to show list 1.
 */
package com.lenovo.lenovoabout;

import android.text.TextUtils;
import android.view.View;

import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.ui.ActivityCallback;
import com.lenovo.lenovoabout.ui.ListItemView;

public class ContactSummaryCallback implements ActivityCallback {
  LenovoAboutActivity activity;
  AboutConfig aboutConfig;
  ListItemView contactItem;
  ListItemView weiboItem;
  ListItemView qqGroupItem;
  ListItemView emailItem;
  ListItemView websiteItem;
  /**
   * 0 means none set, 1 email only, 2 weibo only, 3 QQ group only, 4 website only, 5 two or more
   * set; the click listener reads it later.
   */
  int summaryMode = 0;

  public ContactSummaryCallback(LenovoAboutActivity activity) {
    this.activity = activity;
    this.aboutConfig = activity.aboutConfig;
    this.qqGroupItem = activity.qqGroupItem;
    this.weiboItem = activity.weiboItem;
    this.emailItem = activity.emailItem;
    this.contactItem = activity.contactItem;
    this.websiteItem = activity.websiteItem;
  }

  /**
   * An empty or null summary hides the row; otherwise the row is shown with its summary, so a
   * row's visibility follows its value.
   */
  void bindSummary(ListItemView listItemView, String summary) {
    if (TextUtils.isEmpty(summary)) {
      listItemView.setVisibility(View.GONE);
    } else {
      listItemView.setVisibility(View.VISIBLE);
      listItemView.setSummary(summary);
      listItemView.setSummaryVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onCreate() {
    String email = aboutConfig.getEmail();
    String weibo = aboutConfig.getWeibo();
    String QQGroup = aboutConfig.getQqGroup();
    String website = aboutConfig.getWebsite();
    bindSummary(emailItem, email);
    bindSummary(qqGroupItem, QQGroup);
    bindSummary(weiboItem, weibo);
    bindSummary(websiteItem, website);

    // After the first branch, each branch needs three specific values empty, so it matches exactly
    // one present value; for example, only email set gives mode 1, while email plus website falls
    // through to mode 5.
    if (TextUtils.isEmpty(email) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(QQGroup) && TextUtils.isEmpty(website)) {
      summaryMode = 0;
    } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(website)) {
      summaryMode = 3;
    } else if (TextUtils.isEmpty(QQGroup) && TextUtils.isEmpty(weibo) && TextUtils.isEmpty(website)) {
      summaryMode = 1;
    } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(QQGroup) && TextUtils.isEmpty(website)) {
      summaryMode = 2;
    } else if (TextUtils.isEmpty(email) && TextUtils.isEmpty(QQGroup) && TextUtils.isEmpty(weibo)) {
      summaryMode = 4;
    } else {
      summaryMode = 5;
    }

    // Mode 5 copies nothing, so the contact row keeps the content from its own layout.
    switch (summaryMode) {
    case 0:
      contactItem.setVisibility(View.GONE);
      break;
    case 1:
      contactItem.copy(emailItem);
      break;
    case 2:
      contactItem.copy(weiboItem);
      break;
    case 3:
      contactItem.copy(qqGroupItem);
      contactItem.setArrowVisibility(View.INVISIBLE);
      break;
    case 4:
      contactItem.copy(websiteItem);
      break;
    }
    // The listener reads summaryMode at click time; mode 0 has no case, and the row is hidden in
    // that mode.
    contactItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        switch (summaryMode) {
        case 1:
          emailItem.performClick();
          break;
        case 2:
          weiboItem.performClick();
          break;
        case 3:
          qqGroupItem.performClick();
          break;
        case 4:
          websiteItem.performClick();
          break;
        case 5:
          activity.showList(1);
          break;
        }
      }
    });
  }

  @Override
  public void onResume() {

  }

  @Override
  public void onPause() {
  }
}
