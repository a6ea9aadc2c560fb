/*
 * Hosts the detail fragment declared in the layout. While the activity lives, it listens for
 * storage mount changes and closes when neither storage path is available. A back press asks the
 * fragment to prepare its result before finishing, so the list screen receives it in
 * onActivityResult.
 */
package com.lenovo.cleanmode.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.util.MountReceiver;
import com.lenovo.common.util.StorageUtils;

public class FileCleanDetailActivity extends BaseFragmentActivity implements MountReceiver.MountStateListener
{
    private FileCleanDetailFragment detailFragment;

    private MountReceiver mountReceiver = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.filecleandetail_activity);

        // The receiver is kept so onDestroy can unregister the same instance.
        mountReceiver = StorageUtils.registerMountReceiver(this, this);

        initFragment();
    }

    private void initFragment()
    {
        detailFragment = (FileCleanDetailFragment) getSupportFragmentManager().findFragmentById(
                R.id.filecleandetail_fragment);
    }

    /**
     * Time of the last accepted back press; 0 means none pending.
     */
    private long lastBackTime;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Only the first key-down of a back press is handled here; auto-repeats and other keys go
        // to the default handling.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            // ignore a second back press within 200 ms
            if(lastBackTime !=0 &&System.currentTimeMillis()-lastBackTime<200)
            {
                // A second press within 200 ms is consumed without finishing again, and the stamp
                // is cleared so the next press is accepted.
                lastBackTime =0;
            }
            else
            {
                Log.v("FileBrowser", "onKeyDown enter");
                lastBackTime =System.currentTimeMillis();
                // The result must be set before finish() so it is delivered to the caller.
                detailFragment.prepareResult();
                finish();
            }
        }
        else
        {
            return super.onKeyDown(keyCode,event);
        }
        // Every back press reaching this point is consumed, whether or not it finished the
        // activity.
        return true;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        StorageUtils.unregisterMountReceiver(this, mountReceiver, this);
    }

    @Override
    public void onMountStateChanged(String nativePath, String externelPath, Intent intent)
    {

        // Both paths empty means no storage is mounted, so the detail screen has nothing to show
        // and closes.
        if (TextUtils.isEmpty(nativePath) && TextUtils.isEmpty(externelPath))
        {
            finish();
        }
    }

}
