package com.lenovo.feedback.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * One feedback topic, from the server, the database or the JSON cache. Serializable so it can
 * travel as the "feedback" extra.
 */
public class FeedbackInfo implements Serializable {
    public String id;
    public String userId;
    public String message;
    public String title;
    public String type;
    public String name;
    public String phone;
    public String email;
    public String emailTime;
    public String appName;
    public String packageName;
    public String versionName;
    public String model;
    public String hardwareVersion;
    public String log;
    public String source;
    public String isBuiltIn;
    public String resolution;
    public String softwareVersion;
    public String loginType;
    public String feedbackVersionName;
    public long time;
    public long latestReplyTime;
    public int versionCode;
    public int vote;
    public boolean votedSelf;
    public ArrayList<ImageInfo> images;
    public HashMap<String, String> extras;
}
