/*
 * Hosts the slideshow fragment in a full-screen, untitled window that keeps the screen on, and
 * stores the display width and height in the static ImagePreviewLauncher.screenWidth and
 * screenHeight when it starts and whenever the orientation changes.
 */
package com.lenovo.imageview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.BaseFragmentActivity;

public class ImageViewSliderActivity extends BaseFragmentActivity {

    private ImageViewSliderFragment sliderFragment;
    /**
     * Last seen orientation; the initial 1 is replaced in onCreate and compared in
     * onConfigurationChanged.
     */
    private int orientation = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.imageviewslider_activity);
        orientation = getResources().getConfiguration().orientation;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupViews();
    }

    @Override
    protected void onNewIntent(Intent paramIntent) {
        super.onNewIntent(paramIntent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v("FileBrowser", "ImageViewActivity onConfigurationChanged:");
        // The display width and height are re-stored in screenWidth and screenHeight only when the
        // orientation really changes.
        if (orientation != newConfig.orientation) {
            orientation = newConfig.orientation;
            ImagePreviewLauncher.screenWidth = getWindow().getWindowManager()
                    .getDefaultDisplay().getWidth();
            ImagePreviewLauncher.screenHeight = getWindow().getWindowManager()
                    .getDefaultDisplay().getHeight();
        }
    }

    private void setupViews() {
        // Width goes into screenWidth and height into screenHeight before the fragment is looked up.
        ImagePreviewLauncher.screenWidth = getWindow().getWindowManager()
                .getDefaultDisplay().getWidth();
        ImagePreviewLauncher.screenHeight = getWindow().getWindowManager()
                .getDefaultDisplay().getHeight();
        // The fragment comes from the layout set in onCreate, so this lookup must follow
        // setContentView.
        sliderFragment = (ImageViewSliderFragment) getSupportFragmentManager()
                .findFragmentById(R.id.imageview_fragment);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
