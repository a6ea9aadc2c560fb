/*
 * Hosts the tools list fragment on a full-screen page without a title bar, and closes itself on
 * three signals: an "update_enter_path" broadcast, a back press, or a mount change that leaves the
 * native or external storage without a path. Both receivers registered in onCreate are
 * unregistered in onDestroy.
 */
package com.lenovo.FileBrowser.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.StorageUtils;

public class FileToolsMoreActivity extends BaseFragmentActivity implements MountReceiver.MountStateListener
{
	
	private FileToolsMoreFragment moreFragment;
	private BroadcastReceiver finishReceiver;
	/**
	 * Time of the last handled back press in milliseconds; it is reset to 0 after a quick second
	 * press.
	 */
	private long lastBackTime;
	private MountReceiver mountReceiver = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, as the platform requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.filetoolsmore_activity);
		mountReceiver = StorageUtils.registerMountReceiver(this, this);
		bindFragment();
		
		
		finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                Log.v("FileBrowser", "onBroadcastReceive action = " + action);
                if (action.equals("update_enter_path")) {
                	finish();
                }
            }
        };		
        IntentFilter enterPath_update = new IntentFilter();
        enterPath_update.addAction("update_enter_path");
        // Because a data scheme is set, only broadcasts whose data is a file URI match this
        // filter.
        enterPath_update.addDataScheme("file");
        registerReceiver(finishReceiver, enterPath_update);
		
	}
	
	private void bindFragment()
	{
		moreFragment   = (FileToolsMoreFragment)getSupportFragmentManager().findFragmentById(R.id.filecleandetail_fragment);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key is handled here, and returning true consumes it;
		// all other keys go to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			if (lastBackTime != 0 && System.currentTimeMillis()
                    - lastBackTime < 200) {
				// ignore a second back press within 200 ms
				lastBackTime = 0l;
			} else {
				Log.v("FileBrowser", "onKeyDown enter");
				lastBackTime = System.currentTimeMillis();				
				 finish();
			}
		else
			return super.onKeyDown(keyCode, event);
		return true;
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		 if (finishReceiver != null) {
	            unregisterReceiver(finishReceiver);
	        }
		 StorageUtils.unregisterMountReceiver(this, mountReceiver, this);
	}

	@Override
	public void onMountStateChanged(String nativePath, String externalPath, Intent intent)
	{
		// Finishes when either the native or the external path is null or empty after a mount
		// change.
		if(TextUtils.isEmpty(nativePath) || TextUtils.isEmpty(externalPath))
		{
			finish();
		}
	}
}
