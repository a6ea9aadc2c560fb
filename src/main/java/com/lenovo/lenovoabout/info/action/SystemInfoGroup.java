/*
 * Gathers the static fields of Build and Build.VERSION into one flat child list under a single
 * group.
 */
package com.lenovo.lenovoabout.info.action;

import android.os.Build;

import com.lenovo.lenovoabout.info.item.InfoGroup;

public class SystemInfoGroup extends InfoGroup {
	public SystemInfoGroup() {
		super("系统信息", "系统相关的信息");
		merge(new StaticFieldsGroup(Build.class));
		merge(new StaticFieldsGroup(Build.VERSION.class));
	}
}
