/*
 * Builds the about screen. It reads launch extras into AboutConfig, binds the header and list rows
 * and wires their clicks. It then hands parts of the screen to helper objects, each of which gets
 * onCreate in turn: a debug trigger, the feedback item, the contact summary, an update checker and
 * a phone or tablet screen. While the activity is resumed, a RepeatingTask calls runUpdateCheck,
 * which forwards to the chosen UpdateChecker. The flipper index survives recreation and is
 * restored through the screen's displayList.
 */
package com.lenovo.lenovoabout;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.lenovoabout.core.AboutConfig;
import com.lenovo.lenovoabout.update.AppInfo;
import com.lenovo.lenovoabout.update.CmccPromptHelper;
import com.lenovo.lenovoabout.system.IntentLauncher;
import com.lenovo.lenovoabout.system.NetworkChecker;
import com.lenovo.lenovoabout.system.PackageChecker;
import com.lenovo.lenovoabout.system.RepeatingTask;
import com.lenovo.lenovoabout.system.ToastHelper;
import com.lenovo.lenovoabout.ui.BaseActivity;
import com.lenovo.lenovoabout.ui.ListItemView;
import com.lenovo.lenovoabout.ui.SingleLineListItemView;
import com.lenovo.lenovoabout.ui.screen.AboutScreen;
import com.lenovo.lenovoabout.ui.screen.NormalAboutScreen;
import com.lenovo.lenovoabout.ui.screen.TabletAboutScreen;
import com.lenovo.lenovoabout.utils.AboutItem;

import java.util.ArrayList;
import java.util.Calendar;

public class LenovoAboutActivity extends BaseActivity {
  ImageView appIcon;
  TextView appVersion;
  TextView appName;
  TextView titleView;
  TextView copyrightCnView;
  TextView copyrightEnView;

  View centerView;
  ViewFlipper viewFlipper;
  ViewGroup listTopLayout;
  View centerLine;
  ListItemView contactItem;
  ContactSummaryCallback contactCallback;
  ListItemView weiboItem;
  ListItemView qqGroupItem;
  ListItemView versionIntroItem;
  ListItemView emailItem;
  ListItemView websiteItem;
  ListItemView checkUpdateItem;
  ListItemView feedbackItem;

  PendingIntent versionIntroIntent;
  /**
   * Started in onResume and stopped in onPause, so update checks run only while the activity is in
   * the foreground.
   */
  RepeatingTask delayedAction = new RepeatingTask(new Runnable() {
    @Override
    public void run() {
      runUpdateCheck();
    }
  }, 3000);
  int flipperIndex = 0;
  FeedbackItem activityInitializer;
  UpdateChecker updateChecker;

  AppInfo appInfo;
  AboutConfig aboutConfig;
  ToastHelper toastHelper;
  NetworkChecker networkHelper;
  CmccPromptHelper promptHelper;
  IntentLauncher contactLauncher;
  PackageChecker urlValidator;
  ClipboardHelper clipboardHelper;
  DebugTrigger debugTrigger;
  AboutScreen screen;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    appInfo = new AppInfo(this);
    networkHelper = new NetworkChecker(this);
    promptHelper = new CmccPromptHelper(this);
    contactLauncher = new IntentLauncher(this);
    aboutConfig = new AboutConfig(this);
    toastHelper = new ToastHelper(this);
    urlValidator = new PackageChecker(this);
    clipboardHelper = new ClipboardHelper(this);
    // readIntentExtras must run before bindAppInfo, which reads the stored config and
    // versionIntroIntent. bindViews must come before click wiring, setTitle and anything else that
    // touches views.
    super.configTheme();
    setContentView(R.layout.ab_about);
    readIntentExtras();
    bindViews();
    bindClickListeners();
    bindAppInfo();
    setTitle(R.string.lenovo_about);
    super.configActionBar();

    // The screen type comes from a boolean resource, so it follows whichever resource set the
    // device configuration selects.
    boolean tablet_land = getResources().getBoolean(R.bool.ab_tablet_land);
    if (tablet_land) {
      screen = new TabletAboutScreen(this);
    } else {
      screen = new NormalAboutScreen(this);
    }
    activityInitializer = new FeedbackItem(this);
    // ContactSummaryCallback copies row references in its constructor, so it has to be built after
    // bindViews.
    contactCallback = new ContactSummaryCallback(this);

    // When a second package is configured and installed, UpdateGroup handles it; otherwise one
    // UpdateItem for this app's own package drives the check-update row.
    String second_check_update_app = aboutConfig.getSecondPackageName();
    if (!TextUtils.isEmpty(second_check_update_app) && urlValidator.isPackageInstalled(second_check_update_app)) {
      updateChecker = new UpdateGroup(this, second_check_update_app);
    } else {
      updateChecker = new UpdateItem(this, checkUpdateItem, getPackageName(), true);
    }
    debugTrigger = new DebugTrigger(this);
    debugTrigger.onCreate();
    activityInitializer.onCreate();
    contactCallback.onCreate();
    updateChecker.onCreate();
    screen.onCreate();
    // Runs last because the helpers' onCreate calls may hide rows in the top list.
    updateCenterVisibility();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The key must match the one read in onRestoreInstanceState.
    outState.putInt("view_flipper_index", flipperIndex);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    flipperIndex = savedInstanceState.getInt("view_flipper_index", 0);
    // Goes through the active AboutScreen, which decides how the list index is displayed.
    showList(flipperIndex);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delayedAction.start();
    updateChecker.onResume();
  }

  @Override
  protected void onPause() {
    super.onPause();
    delayedAction.stop();
  }

  private void bindAppInfo() {
    // A positive resource id in the config overrides the installed app icon.
    if (aboutConfig.getAppIcon() > 0) {
      appIcon.setImageResource(aboutConfig.getAppIcon());
    } else {
      appIcon.setImageDrawable(appInfo.getIcon());
    }
    appName.setText(appInfo.appName);
    appVersion.setText("V" + appInfo.versionName);
    int year = Calendar.getInstance().get(Calendar.YEAR);
    if (year < 2014)
      year = 2014;
    copyrightEnView.setText(getString(R.string.lenovo_about_AboutInfoCopyRight_En).replaceFirst("\\d{4}", Integer.toString(year)));
    // The row stays hidden unless the launch intent carried a version-introduction PendingIntent,
    // and its click handler depends on that.
    versionIntroItem.setVisibility(versionIntroIntent != null ? View.VISIBLE : View.GONE);
    // ContactSummaryCallback.onCreate runs later and sets the weibo and QQ group visibility again
    // from their summaries.
    if (aboutConfig.isRow()) {
      copyrightCnView.setVisibility(View.GONE);
      weiboItem.setVisibility(View.GONE);
      qqGroupItem.setVisibility(View.GONE);
    }
    if (!aboutConfig.isShowCheckUpdate()) {
      checkUpdateItem.setVisibility(View.GONE);
    }
    if (!aboutConfig.isShowFeedback()) {
      feedbackItem.setVisibility(View.GONE);
    }
  }

  /**
   * Hides the centre line and the list flipper when no child of the top list is VISIBLE. INVISIBLE
   * children count as hidden, and an empty layout hides both.
   */
  void updateCenterVisibility() {
    int count = listTopLayout.getChildCount();
    boolean all_invisible = true;
    for (int i = 0; i < count; i++) {
      View child = listTopLayout.getChildAt(i);
      switch (child.getVisibility()) {
      case View.VISIBLE:
        all_invisible = false;
        break;
      }
    }
    if (all_invisible) {
      centerLine.setVisibility(View.GONE);
      viewFlipper.setVisibility(View.GONE);
    }
  }

  void runUpdateCheck() {
    updateChecker.checkForUpdate();
  }

  private void bindViews() {
    copyrightCnView = (TextView) findViewById(R.id.tvCopyrightCN);
    copyrightEnView = (TextView) findViewById(R.id.tvCopyrightEN);
    appIcon = (ImageView) findViewById(R.id.ivAppIcon);
    appName = (TextView) findViewById(R.id.tvAppName);
    appVersion = (TextView) findViewById(R.id.tvAppVersion);

    weiboItem = (SingleLineListItemView) findViewById(R.id.tivSina);
    emailItem = (SingleLineListItemView) findViewById(R.id.tivEmail);
    qqGroupItem = (SingleLineListItemView) findViewById(R.id.tivQQGroup);
    websiteItem = (SingleLineListItemView) findViewById(R.id.tivWebsite);
    contactItem = (SingleLineListItemView) findViewById(R.id.tivContact);
    checkUpdateItem = (SingleLineListItemView) findViewById(R.id.tivCheckUpdate);
    feedbackItem = (SingleLineListItemView) findViewById(R.id.tivFeedback);
    versionIntroItem = (SingleLineListItemView) findViewById(R.id.tivNewVersionIntroduction);

    viewFlipper = (ViewFlipper) findViewById(R.id.vfList);
    titleView = (TextView) findViewById(R.id.title);
    centerView = findViewById(R.id.llCenter);
    listTopLayout = (ViewGroup) findViewById(R.id.llListTop);
    centerLine = findViewById(R.id.vCenterLine);
  }

  /**
   * titleView must already be bound, so this works only after bindViews.
   */
  @Override
  public void setTitle(int titleId) {
    titleView.setText(titleId);
    super.setTitle(titleId);
  }

  /**
   * Keeps flipperIndex in step with the displayed child, so onSaveInstanceState stores the current
   * list.
   */
  public void setFlipperIndex(int index) {
    flipperIndex = index;
    viewFlipper.setDisplayedChild(flipperIndex);
  }

  public int getFlipperIndex() {
    return flipperIndex;
  }

  public View getCenterView() {
    return centerView;
  }

  void showList(int index) {
    screen.displayList(index);
  }

  /**
   * The screen gets the first chance at Back, and only a press it does not handle closes the
   * activity.
   */
  public void onBackPressed() {
    boolean handled = screen.onBackPressed();
    if (!handled)
      super.onBackPressed();
  }

  void bindClickListeners() {
    weiboItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // With no weibo URL configured the click does nothing; otherwise the action goes through
        // runWithPrompt under its prompt key.
        if (!TextUtils.isEmpty(aboutConfig.getWeiboUrl()))
          promptHelper.runWithPrompt("cmcc_prompt_weibo", new Runnable() {
            @Override
            public void run() {
              contactLauncher.openUrl(aboutConfig.getWeiboUrl());
            }
          });
      }
    });
    // Returning true consumes the long click, so the click listener does not also fire after the
    // copy.
    weiboItem.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        clipboardHelper.copyText(aboutConfig.getWeiboUrl());
        return true;
      }
    });
    weiboItem.setLongClickable(true);

    emailItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        promptHelper.runWithPrompt("cmcc_prompt_eamil", new Runnable() {
          @Override
          public void run() {
            contactLauncher.sendMail(aboutConfig.getEmail());
          }
        });
      }
    });
    emailItem.setLongClickable(true);
    emailItem.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        clipboardHelper.copyText(aboutConfig.getEmail());
        return true;
      }
    });
    websiteItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        promptHelper.runWithPrompt("cmcc_prompt_website", new Runnable() {
          @Override
          public void run() {
            contactLauncher.openUrl(aboutConfig.getWebsite());
          }
        });
      }
    });
    // The QQ group row only copies its value on long click; no click listener is set for it here.
    qqGroupItem.setLongClickable(true);
    qqGroupItem.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        clipboardHelper.copyText(aboutConfig.getQqGroup());
        return true;
      }
    });
    // Reachable only when versionIntroIntent is non-null, because bindAppInfo hides the row
    // otherwise; a cancelled PendingIntent is only logged.
    versionIntroItem.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          versionIntroIntent.send();
        } catch (PendingIntent.CanceledException e) {
          e.printStackTrace();
        }
      }
    });
  }

  private void readIntentExtras() {
    Intent intent = getIntent();
    if (intent != null) {
      // Only the first AboutItem is used, and a missing or empty list leaves the stored config as
      // it was.
      ArrayList<AboutItem> listItems = intent.getParcelableArrayListExtra("key_about_list");
      if (listItems != null && !listItems.isEmpty()) {
        AboutItem extras = listItems.get(0);
        // A zero action bar theme in the extras keeps the theme already stored; every other listed
        // field takes the extra's value as it is.
        aboutConfig.edit().setEmail(extras.getEmail()).setShowFeedback(extras.getShowFeedback()).setQqGroup(extras.getQqGroup()).setWeibo(extras.getWeibo())
            .setWeiboUrl(extras.getWeiboUrl()).setChannel(extras.getChannel()).setCmcc(extras.getCmcc()).setActionBarTheme(extras.getActionBarTheme() != 0 ? extras.getActionBarTheme() : aboutConfig.getActionBarTheme()).setAutoCheckUpdateOnAboutCreate(extras.getAutoCheckUpdateOnAboutCreate()).commit();

      }
      // Read whether or not the about list was present.
      versionIntroIntent = intent.getParcelableExtra("version_introduction");
    }
  }
}
