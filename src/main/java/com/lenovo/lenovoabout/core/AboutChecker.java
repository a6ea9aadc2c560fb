/*
 * Builds, for one activity, a ConstantReader, an empty list of CheckResult entries, a new
 * AboutConfig, the activity's package manager and a PackageScanner; the constructor only creates
 * them and nothing here reads or fills them.
 */
package com.lenovo.lenovoabout.core;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.lenovo.lenovoabout.api.AboutConfigChecker;
import com.lenovo.lenovoabout.system.ConstantReader;
import com.lenovo.lenovoabout.system.PackageScanner;

import java.util.ArrayList;

public class AboutChecker {
  ConstantReader configReader = new ConstantReader();
  ArrayList<AboutConfigChecker.CheckResult> checkResults = new ArrayList<AboutConfigChecker.CheckResult>();

  Activity activity;
  AboutConfig config;
  PackageManager packageManager;
  PackageScanner sysHelper;

  public AboutChecker(Activity activity) {
    this.activity = activity;
    this.config = new AboutConfig(this.activity);
    this.packageManager = this.activity.getPackageManager();
    this.sysHelper = new PackageScanner(this.activity);
  }
}
