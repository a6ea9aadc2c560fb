/*
 * Turns a FeedbackInfo record into text for display, either as a DeviceInfo holder or as one
 * multi-line detail string. Both builders look up the installed app's label by package name and
 * format the feedback time the same way. The detail string also reads the account type and user id
 * from ContactsStorage and the bug-type list from FeedbackManager. resolveDisplayName picks the
 * sender label that the detail text shows.
 */
package com.lenovo.feedback.feedback;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.feedback.model.DeviceInfo;
import com.lenovo.feedback.model.FeedbackInfo;
import com.lenovo.feedback.setting.ContactsStorage;
import com.lenovo.feedback.util.PackageUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FeedbackFormatter {
	/**
	 * Checks run in a fixed order: the current user, then an "[Avatar]" login, then an empty name,
	 * then a non-empty name. An empty name shows as anonymous only when loginType is empty or
	 * "anonymous". Otherwise it falls through to userId, so name "" with loginType "phone" and
	 * userId "u1" gives "u1".
	 */
	public static String resolveDisplayName(Context context, String name,
			String userId, String loginType) {
		if (isCurrentUser(context, userId)) {
			return context.getString(R.string.fb_me);
		} else if (isAvatarLogin(context, loginType)) {
			return context.getString(R.string.fb_official);
		} else if (TextUtils.isEmpty(name)) {
			if (TextUtils.isEmpty(loginType) || (loginType.equalsIgnoreCase("anonymous"))) {
				return context.getString(R.string.fb_anonymous);
			}
		} else {
			return name;
		}
		return userId;
	}

	public static boolean isCurrentUser(Context context, String userId) {
		// Compares the id from getOrCreateUserId against the given userId.
		if (ContactsStorage.getInstance(context).getOrCreateUserId()
				.equals(userId)) {
			return true;
		}
		return false;
	}

	public static boolean isAvatarLogin(Context context, String loginType) {
		// The constant is the receiver, so a null loginType gives false.
		return "[Avatar]".equals(loginType);
	}

	/**
	 * The DeviceInfo fields are reused as display slots: message goes in deviceModel, the app
	 * label in osVersion, the formatted time in appVersion and versionName in locale.
	 */
	public static DeviceInfo buildShowInfo(Context context, FeedbackInfo info) {
		DeviceInfo showInfo = new DeviceInfo();
		showInfo.deviceModel = info.message;

		if (!TextUtils.isEmpty(info.appName)) {
			String appName = info.appName;
			List<PackageInfo> infos = PackageUtils
					.getInstalledPackages(context);

			new HashMap<String, String>();
			// The first installed package with the same package name supplies its label. With no
			// match, the stored appName is kept.
			for (PackageInfo i : infos) {
				if (info.packageName.equals(i.packageName)) {
					appName = PackageUtils.getAppLabel(context, i);
					break;
				}
			}
			showInfo.osVersion = appName;
		}
		// A time of 0 counts as unset. Otherwise the millisecond value is formatted as "yyyy-MM-dd
		// HH:mm" in the device's default time zone.
		if (info.time != 0) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			showInfo.appVersion = format.format(Long.valueOf(info.time)).toString();
		}
		if (!TextUtils.isEmpty(info.versionName)) {
			showInfo.locale = info.versionName;
		}
		return showInfo;
	}

	/**
	 * Builds "label: value" lines in a fixed order and skips each field that is empty, null or
	 * zero. The question line ends with "\n" and every later field starts with "\n", so a blank
	 * line follows the question whenever another field is present.
	 */
	public static String buildDetailText(Context context, FeedbackInfo info) {
		StringBuilder sb = new StringBuilder();
		String delimiter = ": ";

		ContactsStorage mStorage = ContactsStorage.getInstance(context);
		int accountType = mStorage.getAccountType();
		// Extra details are only shown for account type 0
		boolean showAdvance = (accountType == 0);

		// 问题描述
		sb.append(context.getString(R.string.fb_question)).append(delimiter)
				.append(info.message).append("\n");

		// 应用程序名称
		if (!TextUtils.isEmpty(info.appName)) {
			sb.append("\n")
					.append(context.getString(R.string.fb_application_name))
					.append(delimiter);

			String appName = info.appName;
			List<PackageInfo> infos = PackageUtils
					.getInstalledPackages(context);

			new HashMap<String, String>();
			for (PackageInfo i : infos) {
				if (info.packageName.equals(i.packageName)) {
					appName = PackageUtils.getAppLabel(context, i);
					break;
				}
			}
			sb.append(appName);
		}

		// 反馈时间
		if (info.time != 0) {
			sb.append("\n").append(context.getString(R.string.fb_time))
					.append(delimiter);

			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			sb.append(format.format(Long.valueOf(info.time)).toString());
		}

		// 手机型号
		if (info.model != null) {
			sb.append("\n").append(context.getString(R.string.fb_phone_model))
					.append(delimiter).append(info.model);
		}
		// 软件版本
		if (info.softwareVersion != null) {
			sb.append("\n")
					.append(context.getString(R.string.fb_software_version))
					.append(delimiter).append(info.softwareVersion);
		}

		// 错误类型
		if (!TextUtils.isEmpty(info.type)) {
			sb.append("\n").append(context.getString(R.string.fb_type))
					.append(delimiter);

			// Falls back to the "other error" label when no ModuleEntry type equals info.type.
			String name = context.getResources().getString(
					R.string.fb_bug_other_error);
			ArrayList<ModuleEntry> mBugTypes = (ArrayList<ModuleEntry>) FeedbackManager
					.getInstance(context.getApplicationContext()).getBugTypes();
			for (ModuleEntry bug : mBugTypes) {
				if (info.type.equals(bug.type)) {
					name = bug.name;
					break;
				}
			}
			sb.append(name);
		}

		// 软件包名
		if (showAdvance) {
			// A package name of "none" is treated as absent.
			if (!TextUtils.isEmpty(info.packageName)
					&& !"none".equals(info.packageName)) {
				sb.append("\n").append(context.getString(R.string.fb_pkgname))
						.append(delimiter);

				sb.append(info.packageName);
			}
		}

		// 版本名称
		if (!TextUtils.isEmpty(info.versionName)) {
			sb.append("\n")
					.append(context.getString(R.string.fb_version_name))
					.append(delimiter).append(info.versionName);
		}

		// 版本类型
		if (info.extras != null && info.extras.size() > 0) {
			// The version type comes only from the "vertype" key in extras.
			String vertype = info.extras.get("vertype");
			if (!TextUtils.isEmpty(vertype)) {
				sb.append("\n")
						.append(context.getString(R.string.fb_version_type))
						.append(delimiter).append(vertype);
			}
		}

		// 版本代码
		if (showAdvance) {
			if (info.versionCode != 0) {
				sb.append("\n")
						.append(context.getString(R.string.fb_version_code))
						.append(delimiter).append(info.versionCode);
			}
		}

		// 硬件版本
		if (showAdvance) {
			if (!TextUtils.isEmpty(info.hardwareVersion)) {
				sb.append("\n")
						.append(context
								.getString(R.string.fb_hardware_version))
						.append(delimiter).append(info.hardwareVersion);
			}
		}

		// 用户名称
		String name = resolveDisplayName(context, info.name, info.userId,
				info.loginType);
		// resolveDisplayName can return userId, which may be empty, so the name line is skipped in
		// that case.
		if (!TextUtils.isEmpty(name)) {
			sb.append("\n").append(context.getString(R.string.fb_fname))
					.append(delimiter).append(name);
		}

		// 用户电话
		if (showAdvance) {
			if (!TextUtils.isEmpty(info.phone)) {
				sb.append("\n").append(context.getString(R.string.fb_fphone))
						.append(delimiter).append(info.phone);
			}
		}

		// 用户邮箱
		if (showAdvance) {
			if (!TextUtils.isEmpty(info.email)) {
				sb.append("\n").append(context.getString(R.string.fb_femail))
						.append(delimiter).append(info.email);
			}
		}
		return sb.toString();
	}
}
