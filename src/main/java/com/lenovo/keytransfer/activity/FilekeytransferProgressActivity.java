/*
 * Shows transfer progress through a fragment declared in the layout, holds the AppState
 * file-browser slot while open, and ends itself when storage goes away. The back key goes through
 * the fragment's confirmExit, with a quick second press dropped. On destroy the sizes in
 * ScanResult are recomputed, and a positive result is stored with the current time.
 */
package com.lenovo.keytransfer.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.ScanResult;

public class FilekeytransferProgressActivity extends BaseFragmentActivity  implements MountReceiver.MountStateListener{
    private FilekeytransferProgressFragment progressFragment;
    private long lastBackTime;
    private MountReceiver mountReceiver = null;
    @Override
    public void onCreate( Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);        
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.filekeytransferprogress_activity);
        mountReceiver = StorageUtils.registerMountReceiver(this, this);
        AppState.FileBrowserHolder.acquire(this); 
        findProgressFragment();
    }
    
    private void findProgressFragment() {
    	// Looked up once in onCreate; onKeyDown calls it directly, so the layout must declare this
    	// fragment.
    	progressFragment = (FilekeytransferProgressFragment)getSupportFragmentManager().findFragmentById(R.id.filekeytransferprogress_fragment);
    }
    
    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {        
    	if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {            
    		// Disable double click back to exit            
    		if (lastBackTime != 0 && (System.currentTimeMillis() - lastBackTime) < 200) {               
    			lastBackTime = 0;                
    			return true;            
    		}          
    	Log.v("FileBrowser","onKeyDown enter");
    	lastBackTime = System.currentTimeMillis();        
    	// When confirmExit returns false the screen closes at once. When it returns true the
    	// dialog decides, so the key is consumed.
    	if (!progressFragment.confirmExit()) {           
    		finish();                
    		return true;          
    	}      
    	return true;
    }       
        // Other keys and repeated back events get the default handling.
        return super.onKeyDown(keyCode, event);   
    }    
    
    @Override    
    public void onDestroy() {        
    super.onDestroy();     
    StorageUtils.unregisterMountReceiver(this, mountReceiver, this);       
    ScanResult mFileKeyTransferDataFactory =	ScanResult.getInstance();
    // Sizes are recomputed before getCleanableSize is read; a result of zero or less leaves the
    // stored size and time unchanged.
    mFileKeyTransferDataFactory.recalculateSizes();
    long keyTransferSize = mFileKeyTransferDataFactory.getCleanableSize();     
    if (keyTransferSize > 0) {                                       
        AppState.fbHelper.setKeyTransferLastSize(keyTransferSize);

        AppState.fbHelper.setKeyTransferLastTime(System.currentTimeMillis());
    }              
    AppState.FileBrowserHolder.release();       
    }

	@Override
	public void onMountStateChanged(String nativePath, String externelPath,
			Intent intent) {
		// Finishes only when both paths are empty, so losing one storage alone keeps the transfer
		// screen open.
		if(TextUtils.isEmpty(nativePath) && TextUtils.isEmpty(externelPath)) {
		   	finish();
	   	}
		
	}     }
