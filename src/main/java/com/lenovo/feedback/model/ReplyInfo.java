package com.lenovo.feedback.model;

/**
 * One reply in a feedback conversation.
 */
public class ReplyInfo {
    public String id;
    public String content;
    public String userId;
    public String userName;
    public String phone;
    public String email;
    public String role;
    public long time;
}
