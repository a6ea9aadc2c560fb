/*
 * Device and app details; each field starts as an empty string.
 */
package com.lenovo.feedback.model;

public class DeviceInfo {
	public String deviceModel = "";
	public String osVersion = "";
	public String appVersion = "";
	public String locale = "";
}
