/*
 * Groups leftover files under one label, taking the label and package names from database records;
 * later paths and package names are added without duplicates. The total size of all paths is read
 * from disk on the first request and reused after that. A checked flag, on by default, marks the
 * item as selected.
 */
package com.lenovo.cleanmanager;

import android.content.Context;
import android.text.format.Formatter;

import com.lenovo.cleanmanager.junk.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CleanItem2 {
	
	private String label;
	private String installPath;
	private ArrayList<String> paths = new ArrayList<String>();
	private ArrayList<String> packageNames = null;
	private long size = 0;
	boolean sizeCalculated = false;
	
	private boolean checked = true;
	
	public CleanItem2(ArrayList<RemnantItem> DBItem, String AbsolutePath,String Path){
		Iterator<RemnantItem> iter = DBItem.iterator();
		RemnantItem Item = null;
		packageNames=new ArrayList<String>();
		while (iter.hasNext()) {  
			Item = iter.next();
			packageNames.add(Item.getPackageName());
		}
		
		// The label comes from the last record, so DBItem must hold at least one item.
		label = Item.getLabel();  
		installPath = Path;
		paths.add(AbsolutePath);
	}
	
	public void appendInstallPath(String folder){
		// Install paths are joined with commas, so "a" followed by folder "b" gives "a,b".
		installPath = this.installPath + "," + folder;
	}
	
	@Override
	protected void finalize() throws Throwable {
		paths.clear();
		if(packageNames != null){
			packageNames.clear();
		}
		super.finalize();
	}
	public void addPath(String path){
		// Paths stay unique, so adding the same string twice leaves one entry.
		if(!paths.contains(path)){
			paths.add(path);
		}
	}

	public void addPackageName(String packagename){
		if(!packageNames.contains(packagename)){
			packageNames.add(packagename);
		}
	}
	public String getLabel() {
		return label;
	}
	
	public String getInstallPath(){
		return installPath;
	}

	public List<String> getPaths() {
		return paths;
	}
	
	// The total size is computed once and cached afterwards
	public long getSize() {
		// Once the flag is set, paths added later are not counted in the returned total.
		if(!sizeCalculated){
			long tmpSize = 0;
			for(String pathStr : paths){
				File file = new File(pathStr);
				if(file != null){
					 tmpSize += FileUtils.getFileSize(file) ;
				}
			}
			sizeCalculated = true;
			size = tmpSize;
		}
		return size;
	}
	
	public int getPathCount(){
		return paths.size();
	}
	
	public String getSizeText(Context context){
		return Formatter.formatFileSize(context, getSize());
	}
	
	public void setChecked(boolean isChecked){
		checked = isChecked;
	}
	
	public boolean isChecked(){
		return checked;
	}
	
	public void toggleChecked(){
		setChecked(!checked);
	}
	
}
