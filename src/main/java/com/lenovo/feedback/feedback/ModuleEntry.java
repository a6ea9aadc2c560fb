/*
 * A serializable value holder that pairs a type and a name with an icon value, set by constructor
 * or directly.
 */
package com.lenovo.feedback.feedback;

import java.io.Serializable;

public class ModuleEntry implements Serializable {

	public String type;
	public String name;
	public int icon;

	public ModuleEntry() {
		super();
	}

	public ModuleEntry(String type, String name, int icon) {
		super();
		this.type = type;
		this.name = name;
		this.icon = icon;
	}
}
