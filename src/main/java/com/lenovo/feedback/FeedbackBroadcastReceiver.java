/*
 * Receives a broadcast asking to submit feedback, copies its extras into a commit packet and hands
 * the packet to FeedbackManager. When the sender gives no log path but external storage holds a
 * log directory, a LogFileTask first captures a log into a fresh file and the commit starts from
 * its callback. The commit result comes back through onResult, which broadcasts a response flag.
 * onResult reads the context stored by the latest onReceive.
 */
package com.lenovo.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.feedback.data.FeedbackDatabase;
import com.lenovo.feedback.feedback.FeedbackManager;
import com.lenovo.feedback.model.CommitTask;
import com.lenovo.feedback.model.ResultPacket;
import com.lenovo.feedback.util.FileUtils;
import com.lenovo.feedback.util.LogFileTask;
import com.lenovo.feedback.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class FeedbackBroadcastReceiver extends BroadcastReceiver implements CommitTask.CommitListener{
	public static final String TAG = FeedbackBroadcastReceiver.class.getSimpleName();
	/**
	 * Stored on each onReceive so the later onResult callback can send the reply through it.
	 */
	Context context;
	/**
	 * Holds the sender's log path so the check after the try block can read it.
	 */
	String logPath = "";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();  
		
        this.context = context;
        
		if ("com.lenovo.feedback.notificationsubmit".equals(action)) {
			FeedbackDatabase.init(context);//初始化数据库
			
			final CommitTask.CommitPacket packet = new CommitTask.CommitPacket();
			Bundle bundle = intent.getExtras();
			
			// A missing bundle, a missing versionCode (null cannot unbox to int) or an extra of
			// the wrong type throws here; the catch logs it and drops the broadcast without any
			// reply.
			try {
				String message = (String)bundle.get("message");
				String pkgName = (String)bundle.get("pkgName");
				String type = (String)bundle.get("type");
				String appName = (String)bundle.get("appName");
				int versionCode = (Integer)bundle.get("versionCode");
				String versionName = (String)bundle.get("versionName");
			 logPath = (String)bundle.get("log");
			ArrayList<String> image = (ArrayList<String>)bundle.getSerializable("image");
			
			// Extras map to the packet fields as named: message to topicId, pkgName to email,
			// appName to category, versionCode to appIdCode, versionName to appName.
			packet.topicId = message;
			packet.email = pkgName;
			packet.type = type;
			packet.category = appName;
			packet.appIdCode = versionCode;
			packet.appName = versionName;			
			packet.logPath= logPath;
			packet.imagePaths = image;
			} catch (Exception e){
				Logger.e(TAG, "数据类型转换异常，请检查调用广播传入参数！"+e.toString());
				return ;
			}
			
			// A log path supplied by the sender is used as given; otherwise the commit waits until
			// the log task reports the file it wrote.
			if(!TextUtils.isEmpty(logPath)){
				FeedbackManager.getInstance(this.context).commitFeedback(packet, this); 
			} else{
				if(!TextUtils.isEmpty(getLogFilePath())){
					new LogFileTask(getLogFilePath(), new LogFileTask.FileListener(){
	
						@Override
						public void onGetLogComplete(String file) {
							packet.logPath = file;
							FeedbackManager.getInstance(FeedbackBroadcastReceiver.this.context).commitFeedback(packet, FeedbackBroadcastReceiver.this);					
						}
						@Override
						public Handler getHandler() {
							return null;
						}
					
					}).start();	
				} else {
					// No storage for a log: the message goes without one, and is still answered.
					FeedbackManager.getInstance(this.context).commitFeedback(packet, this);
				}
			}
		}		
          
		
	}
	private String getLogFilePath(){
		// Returns null when external storage is not mounted or the log directory is empty;
		// otherwise returns the catchlog path under that directory, after deleting any file
		// already there.
		String logPath = null;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			Logger.i(TAG, "SD card not found");
		} else {
			final String path = FileUtils.getLogDir();
			if (!TextUtils.isEmpty(path)){
				logPath = path + "/catchlog";
				File logFile = new File(logPath);
				if(logFile.exists()){
					logFile.delete();
				}
			}
		}	
		return logPath;
	}
	@Override
	public boolean isCancelled() {
		// Always false, so this receiver never asks the commit to stop.
		return false;
	}
	@Override
	public void onResult(ResultPacket result) {
		Intent intent = new Intent("com.lenovo.feedback.response");		
		// Only a non-null result with code 0 sends response "1"; a null result or any other code
		// sends "0".
		if ((result != null) && (result.code == 0)){	
			Logger.i(TAG,"反馈成功！");
			intent.putExtra("response", "1");
		} else {
			Logger.i(TAG,"反馈失败！");
			intent.putExtra("response", "0");
		}
		context.getApplicationContext().sendBroadcast(intent);
	}

}
