package com.lenovo.feedback.bean;

/**
 * Contact details of the user, kept in the contacts XML file.
 */
public class ContactsBean {
    public String name;
    public String phone;
    public String qq;
    public String email;
}
