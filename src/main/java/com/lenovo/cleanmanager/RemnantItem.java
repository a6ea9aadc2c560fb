/*
 * Holds one database record of a leftover entry: its label, install path and package name, all set
 * by the three-argument constructor.
 */
package com.lenovo.cleanmanager;

public class RemnantItem {
	
	private String label;
	private String path;
	private String packageName;
	public RemnantItem() {}
	public RemnantItem(String sLable,String sPath,String sPackagename){
		label=sLable;
		path=sPath;
		packageName=sPackagename;
	}
	public String getLabel() {
		return label;
	}
	public String  getPackageName(){
		return packageName;
	}
}
