/*
 * Lists every entry of one private SharedPreferences file as a normal row, with the key as title
 * and the value's toString as text. The group title carries the file name.
 */
package com.lenovo.lenovoabout.info.action;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.lenovoabout.info.item.InfoGroup;

import java.util.Map;
import java.util.Set;

public class PreferencesGroup extends InfoGroup {
	SharedPreferences preferences;

	public PreferencesGroup(Context context, String preferences_name) {
		super("Preference-" + preferences_name, "Preference 配置信息");
		preferences = context.getSharedPreferences(preferences_name, Context.MODE_PRIVATE);
		Map<String, ?> keys = preferences.getAll();

		Set<String> set = keys.keySet();
		for (String key : set) {
			Object value =keys.get(key);
			// Calls toString directly, so every stored value is taken to be non-null.
			addNormalChildItem(key, value.toString());
		}
	}
}
