/*
 * Carries the host app's about settings as a Parcelable so they can travel inside an Intent.
 * writeToParcel writes the nine constructor values, and the Parcel constructor reads them back in
 * the same order: five strings, the theme int, then three booleans each stored as an int. CREATOR
 * is the static entry point Android uses to rebuild an item from a parcel.
 */
package com.lenovo.lenovoabout.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * About config handed by the host app in the "key_about_list" extra. LenovoAboutActivity copies the
 * first item into AboutConfig. The feedback row and the auto check on create keep AboutConfig's
 * defaults (shown, on); an action bar theme of 0 means "keep the stored one".
 */
public class AboutItem implements Parcelable {
  String channel;
  String email;
  String weibo;
  String qqGroup;
  String weiboUrl;
  int actionBarTheme;
  boolean cmcc;
  boolean aboutInfo;
  boolean aboutDetails;

  public AboutItem(String channel, String email, String weibo, String qqGroup, String weiboUrl,
                   int actionBarTheme, boolean cmcc, boolean aboutInfo, boolean aboutDetails) {
    this.channel = channel;
    this.email = email;
    this.weibo = weibo;
    this.qqGroup = qqGroup;
    this.weiboUrl = weiboUrl;
    this.actionBarTheme = actionBarTheme;
    this.cmcc = cmcc;
    this.aboutInfo = aboutInfo;
    this.aboutDetails = aboutDetails;
  }

  AboutItem(Parcel in) {
    // Java evaluates arguments left to right, so these reads follow the write order exactly.
    // Moving one read without changing writeToParcel would mix the values up.
    this(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
        in.readInt(), in.readInt() != 0, in.readInt() != 0, in.readInt() != 0);
  }

  public String getChannel() {
    return channel;
  }

  public String getEmail() {
    return email;
  }

  public String getWeibo() {
    return weibo;
  }

  public String getQqGroup() {
    return qqGroup;
  }

  public String getWeiboUrl() {
    return weiboUrl;
  }

  public int getActionBarTheme() {
    return actionBarTheme;
  }

  public boolean getCmcc() {
    return cmcc;
  }

  /**
   * Fixed to true whatever the parcel held; no feedback flag is stored here.
   */
  public boolean getShowFeedback() {
    return true;
  }

  public boolean getAutoCheckUpdateOnAboutCreate() {
    return true;
  }

  @Override
  public int describeContents() {
    // 0 because the parcel holds no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(channel);
    dest.writeString(email);
    dest.writeString(weibo);
    dest.writeString(qqGroup);
    dest.writeString(weiboUrl);
    dest.writeInt(actionBarTheme);
    // Booleans are written as 1 or 0 because the read side decodes them with != 0.
    dest.writeInt(cmcc ? 1 : 0);
    dest.writeInt(aboutInfo ? 1 : 0);
    dest.writeInt(aboutDetails ? 1 : 0);
  }

  /**
   * Parcelable requires a public static field named CREATOR. newArray lets the platform build
   * typed arrays when items travel in a list.
   */
  public static final Parcelable.Creator<AboutItem> CREATOR = new Parcelable.Creator<AboutItem>() {
    @Override
    public AboutItem createFromParcel(Parcel in) {
      return new AboutItem(in);
    }

    @Override
    public AboutItem[] newArray(int size) {
      return new AboutItem[size];
    }
  };
}
