/*
 * Sorts a shared list of FileItem entries as a worker job and reports where a chosen name landed.
 * Setters set the sort type, the direction, the name to look for and whether folder sizes are
 * computed first. initHelper does the work, sorting while it holds the list's monitor. onDone
 * sends the found index as a string unless cancel was called, and cancellation is a flag that the
 * size loops poll.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileSortTask extends ProgressWorker{
	private FileComparator.SortType sortType;
	private List<FileItem> fileList = null;
	private AtomicBoolean cancelled;
	private AtomicBoolean running;
	private String selectedName;
	private int selectedIndex;
	private boolean ascending;
	private boolean cleanMode;
	
	public void setSelectedName(String selectedName) {
		this.selectedName = selectedName;
	}

	public void setAscending(boolean ascending) {
		this.ascending = ascending;
	}

	public void setSortType(FileComparator.SortType sortType) {
		this.sortType = sortType;
	}
	
	public void setCleanMode(boolean cleanMode){
		this.cleanMode = cleanMode;
	}

	public boolean isCancelled(){
		boolean cancled = false;
		if(cancelled!=null){
			cancled = cancelled.get();
		}
		return cancled;
	}
	
	public FileSortTask(List<FileItem> localFileList){
		this.sortType = FileComparator.SortType.fileCom_name;
		// Stays -1 when no name is set or none matches, and -1 is then what onDone sends.
		selectedIndex = -1 ;
		this.cancelled = new AtomicBoolean(false);
		this.running = new AtomicBoolean(false);
		this.ascending = false;
		this.cleanMode = false;
		this.fileList = localFileList;
	}
	
	@Override
    public void cancel() {
        // Calling cancel marks the task cancelled: the size loops stop at their next entry and
        // onDone sends nothing.
        if (this.cancelled != null) {
            this.cancelled.set(true);
        }
	}
	
    @Override
    public void onDone() {
        if (!isCancelled()) {
        	super.sendOverMsg(String.valueOf(selectedIndex));
        }
        // With both flags dropped, isCancelled reports false and cancel does nothing from here on.
        this.cancelled = null;
        this.running = null;
	}
    
    private void computeDirSizes(){
    	try{
            int len = fileList.size();
            // Only directory entries are measured, and their size field is overwritten with the
            // recursive total; file entries keep the size they already have.
            for(int i=0; i<len && !isCancelled(); i++){
            	if (fileList.get(i).isDir()){
            		long size = computeDirSize(fileList.get(i).getPath());
            		fileList.get(i).setSize(size);
            	}
            }
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }

    /**
     * Walks the tree depth-first through FileRouter.listDirectory, adding file sizes and recursing
     * into subfolders; a folder with a 100-byte file and a subfolder holding 50 bytes yields 150.
     * When cancelled partway through, it returns the sum so far.
     */
    private long computeDirSize(String path){
    	long sum = 0;
        List<FileHandle.FileInfo> fileInfos = FileRouter.listDirectory(path, false);
        if((fileInfos!=null)&&(fileInfos.size()>0)){
          	int len = fileInfos.size();
          	for(int i=0; i<len && !isCancelled(); i++){
          		FileHandle.FileInfo fileInfo = fileInfos.get(i);
              	String f = fileInfo.path;
              	if(!fileInfo.isDir){
              		sum = sum + fileInfo.size;
              	}else{
              		sum = sum + computeDirSize(f);
              	}
          	} 
        }
    	return sum;
    }
    
	@Override
	public void initHelper(Context context) {
		if (null != fileList) {
			FileComparator fileComparator = new FileComparator();
			fileComparator.setAscending(ascending);
			fileComparator.setSortType(sortType);
			
			if(fileList.size() > 0) {
				String path = new File(fileList.get(0).getPath()).getParent();
				// When the entries sit directly in the native or external root, the comparator's
				// root-first mode is switched on with that root path.
				if (!TextUtils.isEmpty(path) && (path.equals(AppState.rootPathNative) 
						|| path.equals(AppState.rootPathExternal))) {
					fileComparator.setRootDirFirst(true);
					fileComparator.setRootPath(path);
				}
			}

			if(cleanMode){
				computeDirSizes();
			}
			try {
				// Sorting and the name search both run under the list's own lock, so the index
				// found matches the order just produced even if other code synchronizes on the
				// same list.
				synchronized (fileList) {
					Collections.sort(fileList, fileComparator);

					if (!TextUtils.isEmpty(selectedName)) {
						for (int i = 0, size = fileList.size(); i < size; i++) {
							FileItem item = fileList.get(i);
							if (selectedName.equals(item.getText())) {
								this.selectedIndex = i;
								break;
							}
						}
					}
				}
			} catch (Exception e) {
			}
		}
	}

}
