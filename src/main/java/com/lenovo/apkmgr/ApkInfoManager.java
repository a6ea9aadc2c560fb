package com.lenovo.apkmgr;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Process-wide holder of scanned APKs. The list is created on the first add, so getApks returns
 * null before that and after clear.
 */
public class ApkInfoManager {

	/**
	 * ApkInfoManager实例
	 */
	private static ApkInfoManager instance = null;

	private List<ApkInfo> apkInfos = null;

	/**
	 * 
	 * Function：获取ApkInfoManager单例
	 * 
	 * @return ApkInfoManager实例对象
	 */
	public static synchronized ApkInfoManager getInstance() {
		if (instance == null) {
			instance = new ApkInfoManager();
		}
		return instance;
	}
	
	public void addApk(ApkInfo info){
		
		if(apkInfos == null)
			apkInfos = new ArrayList<ApkInfo>(); 
		apkInfos.add(info);
	}
	
	public List<ApkInfo> getApks(){
	
		return apkInfos;
	}
	
	
	/**
	 * Only the first match is removed. The break leaves the loop right after removal, before the
	 * iterator would see the changed list.
	 */
	public void removeApk(String path){
		if(apkInfos != null){
			Iterator<ApkInfo> iterator = apkInfos.iterator();
			while(iterator.hasNext()){
				ApkInfo info = iterator.next();
				if(path.equals(info.getPath())){
					apkInfos.remove(info);
					break;
				}
			}
		}
	}
	
	public void clear(){
		if(apkInfos != null){
			Log.i("SdcardApkInfoManager","SdcardApkInfoManager clear()");
			apkInfos.clear();
			apkInfos = null;
		}
	}
	
}
