/*
 * Deletes a list of files and folders and reports byte and item progress through the
 * ProgressWorker callbacks. initHelper first walks every folder to total the bytes and set the
 * progress maximum, then handles each item in turn. A file is deleted directly. A folder is walked
 * again only to report progress and queue its paths for media cleanup, and is then removed in a
 * single native or fallback call. Cleanup paths are flushed at the end or on cancel.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.util.LruCache;

import com.lenovo.FileBrowser.Pad.R;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileDeleter extends ProgressWorker{
	private List<FileItem> items;
	
	private MediaPathBatch.DeleteBatch cacheCleaner;
	/**
	 * deletedSize is the progress maximum built by computeSize. deletedBytes is the running count
	 * shown as progress.
	 */
	private long deletedSize=0;
	private long deletedBytes = 0;
	private AtomicBoolean cancelled,finished;
	
	public FileDeleter(){
		cancelled=new AtomicBoolean(false);
		finished=new AtomicBoolean(false);		
	}
	
	/**
	 * Adds to deletedSize without resetting it first. Folders are measured recursively, and a
	 * cancel stops part way with a partial total.
	 */
	public void computeSize(){
		for(int i=0,c=items.size();i<c;i++){
			if(isCancelled())break;
			if(items.get(i).isDir()){
				deletedSize+=sizeOfFolder(items.get(i).getPath());
			}
			else{
				deletedSize += items.get(i).getSize();
			}
		}
	}
	
	/**
	 * Returns 0 at once, or a partial sum, once the job is cancelled.
	 */
	private long sizeOfFolder(String folder){
		if(isCancelled())return 0;
		long folderSize=0;
		List<FileHandle.FileInfo> files = FileRouter.listDirectory(folder,false);
		if(files!=null&&files.size()>0)for(int i=0,c=files.size();i<c;i++){
			if(isCancelled())break;	
			FileHandle.FileInfo f=files.get(i);
			String childPath=f.path;
			if(!f.isDir){
				folderSize+=f.size;
			}
			else{
				folderSize+=sizeOfFolder(childPath);
			}
		}
		return folderSize;
	}

	public boolean isCancelled(){
		return cancelled!=null?cancelled.get():false;
	}
	
	@Override
	public void cancel(){
		if(cancelled!=null)cancelled.set(true);
	}
	
	@Override
	public void onDone(){
		cancelled=null;
		finished=null;
		super.sendOver();
	}

	public void setItems(List<FileItem> items){
		this.items = items;
	}

	public void resetProgress(){
		deletedBytes = 0;
	}
	
	@Override
	public void sendMaxNum(int max){
		if(!finished.get())super.sendMaxNum(max);
	}
	
	@Override
	public void sendCurrentNum(int num){
		if(!finished.get())super.sendCurrentNum(num);
	}
	
	@Override
	public void sendCurrentSize(long curSize){
		if(!finished.get())super.sendCurrentSize(curSize);
	}
	
	@Override
	public void sendCurrentMaxSize(long totalSize){
		if(!finished.get())super.sendCurrentMaxSize(totalSize);
	}
	
	@Override
	public void setMessage(String msg){
		if(!finished.get())super.setMessage(msg);
	}
	
	public void reportProgress(){
		if(!finished.get())setValue(deletedBytes);
	}

	@Override
	public void setValue(long val){
		if(!finished.get())super.setValue(val);
	}
	
	@Override
	public void initHelper(Context context){
		super.initHelper(context);
		cacheCleaner=new MediaPathBatch.DeleteBatch(uiHelper);
		
		// Cache entries for deleted files are flagged through isEnabled.
		LruCache<String, AppState.ListItemInfo> cache = BitmapCache.getCache();
		
		setMessage(context.getString(R.string.File_PrepareDelete));
		computeSize();
		
		setMax(deletedSize);		
		resetProgress();
		
		setMessage(context.getString(R.string.File_Deleteing));
		sendMaxNum(items.size());
		
		int i=0;
		for(FileItem item : items){
			if(isCancelled()){
				finishScanners();
				break;
			}
			i++;
			sendCurrentNum(i);
			// Sends the progress count as it stood before this item.
			reportProgress();
			
			try {
				setMessage(item.getText());
				sendCurrentMaxSize(item.getSize());
				
				if(item.isDir()){
					// walk the folder for progress and scanner updates only, then delete it in one go
					deleteFolder(context, item.getPath(), false);
					boolean result = false;
					// Any path containing "DCIM" skips the native delete and uses deleteFallback
					// only. Otherwise the fallback runs only when the native delete returns false.
					if (!item.getPath().contains("DCIM")) {
						result = StorageUtils.deleteNative(item.getPath());
					}
					if(!result) StorageUtils.deleteFallback(item.getPath());
				}else{
					FileRouter.deleteFile(item.getPath());
					if(cache!=null&&cache.get(item.getPath())!=null)cache.get(item.getPath()).isEnabled = true;
					cacheCleaner.addPath(item.getPath());
					deletedBytes += item.getSize(); 
					setValue(deletedBytes);
				}
				sendCurrentSize(item.getSize());
			} catch (Exception e) {
				// A failure on one item is printed, and the loop moves on to the next.
				e.printStackTrace();
			}
		}
		
		finishScanners();
	}
	
	/**
	 * With allwaysdel set, each file is deleted and the walk stops at the first failed child,
	 * returning false up the chain. Without it, only progress and cleanup paths are updated. The
	 * folder itself is queued after its children.
	 */
	private boolean deleteFolder(Context context, String folder,boolean allwaysdel){
		try {
			boolean didSth=true;
			List<FileHandle.FileInfo> files = FileRouter.listDirectory(folder,false);
			if(files!=null&&files.size()>0)for(int i=0,c=files.size();i<c;i++){
				if(isCancelled()){
					finishScanners();
					break;
				}
				reportProgress();
				FileHandle.FileInfo f=files.get(i);
				String childPath=f.path;
				if(!f.isDir){
					deletedBytes += f.size;
					setValue(deletedBytes);
					if(allwaysdel){
						if(!FileRouter.deleteFile(childPath)){
							didSth=false;
							break;
						}
						cacheCleaner.addPath(childPath);
					}
					else {
						cacheCleaner.addPath(childPath);
					}
				}
				else {
					if(!deleteFolder(context, childPath, allwaysdel)){
						didSth=false;
						break;
					}
				}
			}
			if(allwaysdel){
				FileRouter.deleteFile(folder);
			}
			cacheCleaner.addPath(folder);
			
			return didSth;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	private void finishScanners(){
		if(cacheCleaner!=null)cacheCleaner.flush();
	}
}
