/*
 * Turns a class's static fields into normal rows titled "SimpleName.field". ConstantReader calls
 * back once per constant, and the callback appends straight to this group. An exception from the
 * reader ends the scan but keeps the rows already added.
 */
package com.lenovo.lenovoabout.info.action;

import com.lenovo.lenovoabout.info.item.InfoGroup;
import com.lenovo.lenovoabout.info.item.InfoItem;
import com.lenovo.lenovoabout.info.item.TextInfoItem;
import com.lenovo.lenovoabout.system.ConstantReader;

public class StaticFieldsGroup extends InfoGroup {
	public StaticFieldsGroup(final Class<?> aClass) {
		super(aClass.getSimpleName(), "scan all static fields");
		// Final local so the anonymous listener can capture it.
		final String name = aClass.getSimpleName();
		ConstantReader constantReader = new ConstantReader();
		try {
			constantReader.readConstants(aClass, new ConstantReader.ConstantListener() {
				@Override
				public void onConstant(String key, String value) {
					add(new TextInfoItem(name + "." + key, value, InfoItem.Level.NORMAL));
				}
			});
		}catch (Exception ignore){}
	}
}
