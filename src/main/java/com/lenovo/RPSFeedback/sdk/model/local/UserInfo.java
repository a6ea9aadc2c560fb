/*
 * Plain holder of the user's login and contact fields. LocalConfigManager stores and reads each
 * field under a preference key of the same name, and Gson maps each field name to a JSON key in
 * uploads and server answers, so renaming a field changes both the stored key and the wire format.
 */
package com.lenovo.RPSFeedback.sdk.model.local;

/**
 * The user the requests are made for: login id and its type ("itcode", "lenovoid", "anonymous"),
 * plus contact details.
 */
public class UserInfo {
    /**
     * LocalConfigManager.getUserInfo treats a missing loginID as no user at all, so a user saved
     * without a login id reads back as null.
     */
    private String loginID;
    private String loginIDType;
    private String name;
    private String email;
    private String phone;
    private String qq;

    public String getLoginID() {
        return loginID;
    }

    public void setLoginID(String loginID) {
        this.loginID = loginID;
    }

    public String getLoginIDType() {
        return loginIDType;
    }

    public void setLoginIDType(String loginIDType) {
        this.loginIDType = loginIDType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getQq() {
        return qq;
    }

    public void setQq(String qq) {
        this.qq = qq;
    }
}
