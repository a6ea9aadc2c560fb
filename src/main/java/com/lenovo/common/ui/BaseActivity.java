/*
 * Activity base that gets the shared StoragePaths helper in onCreate and releases it in onDestroy,
 * before the superclass teardown.
 */
package com.lenovo.common.ui;

import android.app.Activity;
import android.os.Bundle;

import com.lenovo.common.util.StoragePaths;

public class BaseActivity extends Activity {
    protected StoragePaths appHelper = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appHelper = StoragePaths.getInstance(this);
    }

    @Override
    protected void onDestroy() {
        // Skips release if onCreate never obtained the helper.
        if (appHelper != null) {
            StoragePaths.release(this);
        }
        super.onDestroy();
    }
}
