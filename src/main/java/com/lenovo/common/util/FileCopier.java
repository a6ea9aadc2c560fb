/*
 * Copies or moves a list of files and folders into a destination folder and reports progress
 * through the ProgressWorker callbacks. The caller sets the destination, items and single-target
 * mode, then calls initHelper, which runs the whole job. checkSpaceAndStart checks free space and
 * flattens the items into pendingItems through collectItems and collectFolder. Those two create
 * each destination folder on the way and record renamed folders in renamedPaths, so files inside
 * them follow the new name. The copy loop then resolves each file's target, copies it, and for a
 * cut deletes the source. Emptied source folders are removed last, and both media batches are
 * flushed at the end.
 */
package com.lenovo.common.util;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.FileBrowser.Pad.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class FileCopier extends ProgressWorker{
	/**
	 * Queues destination paths, both created folders and copied files, for the media scan. The
	 * queue is sent when finishScanners flushes it.
	 */
	private MediaPathBatch.ScanBatch scanner;
	// collects removed source paths so the media scanner cache can be cleaned
    private MediaPathBatch.DeleteBatch cacheCleaner;
    private Context context;
	
	/**
	 * Progress counter sent through sendCurrentNum. markStarted sets it to 1, and every skipped or
	 * processed file adds one.
	 */
	private int processedCount;
	// source path -> renamed destination path, so children of a renamed folder follow it
	public HashMap<String, String> renamedPaths = new HashMap<String, String>();
	/**
	 * Becomes true once the collision alert has been sent, so later name collisions in the same
	 * job stay silent.
	 */
	public boolean completed;
	private HashMap<String,String> renameMap=null;
	public boolean autoRename = true;

	private HashMap<String,String> folderMap=null;
	
	private String destFolder;
	private long totalSize=0,copiedSize=0;
	
	private int itemCount;
	
	/**
	 * In single-target mode every item goes straight into destFolder under its own name instead of
	 * keeping its path below srcRoot.
	 */
	private boolean isCut, singleTarget=false;
	/**
	 * Parent of the first item. Its length is cut off the front of every source path, so all items
	 * are expected to share this parent.
	 */
	private String srcRoot;
	
	private List<FileItem> items;
	
	/**
	 * Flags checked between items and between buffers. onDone sets both to null, and isCancelled
	 * then reports false.
	 */
	private AtomicBoolean cancelled,finished;
	
	/**
	 * Flat list of every file to copy, built by collectItems. Folders never appear here, only
	 * their files.
	 */
	private List<FileItem> pendingItems;
	/**
	 * For a cut, source folders in the order they were visited, parent before child, so a reverse
	 * walk removes children first.
	 */
	private List<String> copiedPaths;
	
	/**
	 * Set by checkSpaceAndStart. On a cut it lets copyItem try a native move and skips the
	 * free-space check.
	 */
	private boolean sameVolume=false;
	
	public FileCopier(boolean cut){
		this.isCut=cut;
		
		cancelled=new AtomicBoolean(false);
		finished=new AtomicBoolean(false);
		pendingItems=new ArrayList<FileItem>();
		copiedPaths=new ArrayList<String>();
	}
	
	/**
	 * If the source's parent was renamed, the result is the renamed parent plus this name.
	 * Otherwise, if dir already exists, the result is a free name. Both results are recorded in
	 * renamedPaths. A dir that does not exist is returned unchanged and is not recorded.
	 */
	private String uniqueDestPath(String oriFilePath, String dir) {
		if(renamedPaths!=null){
			String finaldir=dir;
			File originFile=new File(oriFilePath);
			String srcparent = originFile.getParent();
			if(renamedPaths.containsKey(srcparent)){
				finaldir=renamedPaths.get(srcparent)+File.separator+originFile.getName();
				renamedPaths.put(oriFilePath, finaldir);
			}else{
				File file=new File(dir);
				if (file.exists()) {
					if(!completed)
						showCopyAlert();
					// Appends " 1" until the name is free. If "/sd/Music" and "/sd/Music 1" both
					// exist, the result is "/sd/Music 1 1".
					while(new File(finaldir).exists()){
						finaldir+=" 1";
					}
					renamedPaths.put(oriFilePath, finaldir);
				}
			}
			return finaldir;
		}
		return oriFilePath;
	}
	
	/**
	 * Returns null unless the direct parent was renamed. Deeper files still follow the new name,
	 * because uniqueDestPath records every subfolder of a renamed folder as well.
	 */
	private String mappedDestPath(String oriFilePath) {
		File originFile=new File(oriFilePath);
		String srcparent = originFile.getParent();
		String finaldir=null;
		if(renamedPaths.containsKey(srcparent)){
			finaldir=renamedPaths.get(srcparent)+File.separator+originFile.getName();
		}
		return finaldir;
	}
	
	/**
	 * Sends the collision notice to the UI and marks it as shown.
	 */
	public void showCopyAlert(){
		setPending(1);
		sendData("copy_alert","");
		completed=true;
	}
	
	/**
	 * Top-level files are cloned into pendingItems, and folders are expanded by collectFolder.
	 * totalSize grows by each file's size. A cancel stops the walk early and leaves a partial
	 * list.
	 */
	public void collectItems(){
		try {
			int c = items.size();
			for(int i=0;i<c;i++){
				if(isCancelled()){
					finishScanners();
					break;
				}
				String filePath=items.get(i).getPath();
				if(items.get(i).isDir())
					collectFolder(filePath);
				else{
					pendingItems.add((FileItem) items.get(i).clone());
					totalSize+=items.get(i).getSize();
				}
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		itemCount=pendingItems.size();
	}
	
	/**
	 * Works depth first. Each folder is checked against the destination, recorded for a cut, and
	 * its destination is made unique and created before its children are listed.
	 */
	private void collectFolder(String folder){
		int len=this.srcRoot.length();
		String fileFolderNew;
		if(singleTarget){
			fileFolderNew=this.destFolder+"/"+new File(folder).getName();
		}
		else fileFolderNew=this.destFolder+folder.substring(len);
		
		// refuse to copy a folder into itself or one of its subfolders
		int len1=destFolder.length(),len2=folder.length();
		// Matches when destFolder equals folder or lies below it. For folder "/sd/a" and
		// destination "/sd/a/b", the prefix matches and charAt(5) is '/', so the job is cancelled.
		// For destination "/sd/ab", charAt(5) is 'b', so the copy goes ahead.
		if(len1>=len2){
			String path3=destFolder.substring(0, len2);
			if(folder.equals(path3)&&(len1==len2||(len1>len2&&destFolder.charAt(len2)=='/'))){
				showSubdirError();
				cancel();
				return;	
			}
		}
		
		if(isCancelled()){
			finishScanners();
			return;
		}
		
		// The folder is added before its children, so the reverse delete in initHelper removes the
		// deepest folders first.
		if(isCut)copiedPaths.add(folder);
		fileFolderNew = uniqueDestPath(folder, fileFolderNew);
		
		StorageUtils.createDirectory(fileFolderNew);
		scanner.addPath(fileFolderNew);
		
		List<FileHandle.FileInfo> files = FileRouter.listDirectory(folder,false);
		if(files!=null&&files.size()>0) {
			int c = files.size();
			
			for(int i=0;i<c;i++){
				if(isCancelled())break;	
				FileHandle.FileInfo f=files.get(i);
				String childPath=f.path;
				if(!f.isDir){
					FileItem item = new FileItem(childPath, null);
					item.setSize(f.size);
			    	item.setText(f.name);
			    	pendingItems.add(item);
					totalSize+=f.size;
				}
				else collectFolder(childPath);
			}
		}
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

	public void setDestFolder(String dir){
		destFolder=dir;
	}	
	
	/**
	 * Also derives srcRoot from the first item. An empty or null list leaves srcRoot unchanged.
	 */
	public void setItems(List<FileItem> items){
		this.items = items;
		if(items!=null&&items.size()>0){
			String filePath=items.get(0).getPath();
			srcRoot=FileRouter.getParentPath(filePath);
		}
	}
	
	public void markStarted(){
		processedCount=1;
	}
	
	@Override
	public void setMax(long max){
		if(!finished.get())super.setMax(max);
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
	
	@Override
	public void setValue(long val){
		if(!finished.get())super.setValue(val);
	}
	
	public void showSubdirError(){
		if(!finished.get())super.sendData("copy_error_subdir","1111");
	}
	
	public void showCopyError(){
		finishScanners();
		
		if(!finished.get())super.sendData("copy_error","1111");
	}
	
	public void showNoMemoryError(){
		if(!finished.get())super.sendData("no_enoughmemory","1111");
	}
	
	public void setSingleTarget(boolean b){
		singleTarget=b;
	}

	/**
	 * The return value reports whether there was enough space. Only when there is does it set the
	 * message and build pendingItems.
	 */
	private boolean checkSpaceAndStart(Context context){
		String destRoot=StorageUtils.getMountPoint(context,destFolder);
		String srcRoot = StorageUtils.getMountPoint(context,this.srcRoot);
		// Compares the two mount points by suffix.
		sameVolume = destRoot.endsWith(srcRoot);
		
		// a cut within the same volume needs no extra free space
		if(!sameVolume||!isCut){
			long requiredSpace=FileUtils.getTotalSize(items);
			// Stays 0 when destFolder matches none of the known roots, so any nonzero required
			// size then fails the check.
			long availableSpace=0;
			if(AppState.rootPathExternal!=null&&destFolder.startsWith(AppState.rootPathExternal))
				availableSpace=StorageUtils.getAvailableSize(AppState.rootPathExternal);
			else if(AppState.rootPathNative!=null&&destFolder.startsWith(AppState.rootPathNative))
				availableSpace=StorageUtils.getAvailableSize(AppState.rootPathNative);
			else if(AppState.rootPathOtg!=null&&destFolder.startsWith(AppState.rootPathOtg))
				availableSpace=StorageUtils.getAvailableSize(AppState.rootPathOtg);
			else if(AppState.rootPathOther!=null&&destFolder.startsWith(AppState.rootPathOther))
				availableSpace=StorageUtils.getAvailableSize(AppState.rootPathOther);
			if(requiredSpace>availableSpace){
				Log.v("FileBrowser", "low memory error");
				showNoMemoryError();
				return false;
			}
		}
		
		if(isCut)setMessage(context.getString(R.string.File_Cuting));
		else setMessage(context.getString(R.string.File_Copying));
		
		collectItems();
		
		return true;
	}

	/**
	 * Without single-target mode, the path follows a renamed parent if there is one. Otherwise
	 * srcRoot is swapped for destFolder: for srcRoot "/sd/a", file "/sd/a/b/c.txt" and destination
	 * "/sd/x", the result is "/sd/x/b/c.txt".
	 */
	private String resolveDestPath(Context context,String path1){
		int len=this.srcRoot.length();
		String filePathNew;
		if(singleTarget){
			filePathNew=this.destFolder+"/"+new File(path1).getName();
			// "continue" is a sentinel meaning the file would be copied onto itself. The caller
			// counts it as done without copying.
			if(filePathNew.equals(path1))return "continue";
		}
		else{
			filePathNew=mappedDestPath(path1);
			if(TextUtils.isEmpty(filePathNew))filePathNew=this.destFolder+path1.substring(len);
		}
		return filePathNew;
	}
	
	@Override
	public void initHelper(Context context){
		super.initHelper(context);
		this.context = context;
		this.scanner = new MediaPathBatch.ScanBatch(uiHelper);
		this.cacheCleaner = new MediaPathBatch.DeleteBatch(uiHelper);
		
		if(destFolder!=null){
			// When space is short, pendingItems stays empty, so the loop below copies nothing and
			// a cut deletes nothing.
			checkSpaceAndStart(context);
			
			if(isCancelled()){
				finishScanners();
				return;
			}
			
			setMax(totalSize);
			sendMaxNum(pendingItems.size());
			this.markStarted();
			
			for(FileItem item:pendingItems){
				if(isCancelled()){
					finishScanners();
					break;
				}
				
				String fileItemPath=item.getPath();
				
				// DRM files are not copied
				if(FileUtils.isDrmFile(fileItemPath)){
					// Counted as processed so the byte and item totals still reach their maximum.
					copiedSize+=item.getSize();
					processedCount++;
					continue;
				}
				String filePathNew = resolveDestPath(context, fileItemPath);
				
				if(!TextUtils.isEmpty(filePathNew)){
					if(filePathNew.equals("continue")){
						copiedSize+=item.getSize();
						processedCount++;
						continue;
					}
					if(!FileRouter.exists(fileItemPath)){
						Log.v("FileBrowser", "There is no source file");
						showCopyError();
						return;
					}
					
					boolean copied=false;
					// An existing target gets a unique name from FileUtils. The collision alert is
					// raised only on the first such case.
					if(FileRouter.exists(filePathNew)){
						if(!completed)showCopyAlert();
						filePathNew=FileUtils.getUniquePath(filePathNew);
						
						// skip files whose new path gets too long
						int maxLength = 255;
						// Measures the byte length of the whole path in the platform charset. A
						// longer path is skipped but still counted.
						if(filePathNew.getBytes().length>maxLength){
							copiedSize+=item.getSize();
							processedCount++;
							continue;
						}
						// Any exception leaves copied false, so a cut keeps the source file.
						try {
							copied=copyItem(item,filePathNew,handler);
							scanner.addPath(filePathNew);
						} catch (Exception e) {
						}
					}
					else {
						try {
							copied=copyItem(item,filePathNew,handler);
							scanner.addPath(filePathNew);
						} catch (Exception e) {
						}
					}
					
					// The isCancelled check matters because a copy broken off by a cancel still
					// returns true. Without it the source would be deleted after a partial copy.
					if(isCut&&copied&&!isCancelled()){
						FileRouter.deleteFile(fileItemPath);
						cacheCleaner.addPath(fileItemPath);
					}
					processedCount++;
					sendCurrentNum(processedCount);
				}else{
					return;
				}
			}
			
			if(isCut){
				// Walks copiedPaths from last to first, so each child folder is removed before its
				// parent.
				for(int i=copiedPaths.size();i>0;i--){//reverse delete
					String fileItemPath=copiedPaths.get(i-1);
					FileRouter.deleteFile(fileItemPath);
					cacheCleaner.addPath(fileItemPath);
				}
			}	
		}
		finishScanners();
	}
	
	/**
	 * Returns false when the source does not exist or the copy fails. copiedSize is the job-wide byte count;
	 * sizeCopied counts bytes for this file only.
	 */
	private boolean copyItem(FileItem item,String destfile,Handler handler) {
		String srcfile=item.getPath();
		setMessage(item.getText());
		sendCurrentMaxSize(item.getSize());
		
		// a cut on the same volume tries the faster native move first
		if(isCut&&sameVolume){
			boolean isnative=StorageUtils.nativeCopy(srcfile,destfile);
			if(isnative){
				copiedSize+=item.getSize();
				setValue(copiedSize);
				sendCurrentSize(item.getSize());
				return isnative;
			}
		}
		
		File fileSrc = new File(srcfile);
		File fileDst = new File(destfile);
		BufferedInputStream inStream=null;
		BufferedOutputStream outStream=null;
		
		long sizeCopied=0;
		byte[] buffer = new byte[8192];
		int len=0;
		
		// Before this check the UI already received this file's name and size.
		if(!fileSrc.exists())return false;
		
		try {
	        while(inStream==null)inStream=new BufferedInputStream(new FileInputStream(fileSrc));
	        while(outStream==null)outStream=new BufferedOutputStream(new FileOutputStream(fileDst));
	        
	        // A cancel breaks out of the loop, but the method still flushes, closes and returns
	        // true.
	        while((len=inStream.read(buffer))!=-1){
	        	if(isCancelled())break;		        	
	        	outStream.write(buffer, 0, len);
		        sizeCopied+=len;
		        copiedSize+=len;
		        setValue(copiedSize);	        
		        sendCurrentSize(sizeCopied);
	        }
	        
	        outStream.flush();
			if(inStream!=null){inStream.close();inStream=null;}
			if(outStream!=null){outStream.close();outStream=null;}	         	
	    } catch (FileNotFoundException e){
	    	e.printStackTrace();
	    	return false;
	    } catch (IOException e){
	    	e.printStackTrace();
	    	return false;
	    }finally{
	    	// Closes the streams only when an exception skipped the normal close, which sets them
	    	// to null.
	    	if(inStream!=null){try { inStream.close();} catch (IOException e) {e.printStackTrace();}}
			if(outStream!=null){try { outStream.close();} catch (IOException e) {e.printStackTrace();}}
	    }
			
		return true;
	}
	
	/**
	 * Sends any queued scan and cleanup paths. It is called on cancel, on a copy error and at the
	 * end, and may run more than once.
	 */
	private void finishScanners(){
		if(scanner!=null)scanner.flush();
		if(cacheCleaner!=null)cacheCleaner.flush();
	}
	
}
