/*
 * Hosts an ImageViewFragment in a full-screen, title-less window and publishes the display size
 * into static fields of ImagePreviewLauncher. onCreate measures the display, records orientation
 * and locale, and finds the fragment. New intents are forwarded to the fragment to reload. On a
 * configuration change, an orientation change re-measures the display and refreshes the fragment,
 * while a language-only change updates the stored locale and refreshes it too.
 */
package com.lenovo.imageview;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.ui.BaseFragmentActivity;
import com.lenovo.common.util.StorageUtils;

import java.util.Locale;

public class ImageViewActivity extends BaseFragmentActivity {
    /**
     * Last seen orientation, compared in onConfigurationChanged so the display is re-measured only
     * when it actually changes.
     */
    private int orientation  = Configuration.ORIENTATION_PORTRAIT;
    /**
     * Static, holding the locale read at creation; only its language is compared, so a
     * country-only change does not refresh the fragment.
     */
    public static Locale currentLocale;
    private ImageViewFragment fragment;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);      
        // Window features must be requested before setContentView, so these calls have to stay in
        // this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.imageview_activity);  
        orientation = getResources().getConfiguration().orientation;
        currentLocale = getResources().getConfiguration().locale;
        initDisplay();
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);        
        if(fragment != null){
            fragment.reloadFromIntent(intent);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.v("FileBrowser", "ImageViewActivity onConfigurationChanged:");
        if(orientation != newConfig.orientation){
            orientation = newConfig.orientation;
            // Same as initDisplay: display width goes to screenWidth, height to screenHeight.
            ImagePreviewLauncher.screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
            ImagePreviewLauncher.screenHeight = getWindow().getWindowManager().getDefaultDisplay()
                    .getHeight();
            if (android.os.Build.VERSION.SDK_INT >= 19 && StorageUtils.hasNavigationBar(this)) {
                // framework dimension resource added to the display height
                ImagePreviewLauncher.screenHeight += getResources().getDimensionPixelSize(
                        17104909);
            }
            if(fragment != null){
                fragment.refreshOnConfigChange(newConfig);
            }
        }else if(!newConfig.locale.getLanguage().equals(currentLocale.getLanguage())){
            currentLocale = newConfig.locale;
            if(fragment != null){
                fragment.refreshOnConfigChange(newConfig);
            }
        }
    }

    private void initDisplay(){
        ImagePreviewLauncher.screenWidth = getWindow().getWindowManager().getDefaultDisplay().getWidth();
        ImagePreviewLauncher.screenHeight = getWindow().getWindowManager().getDefaultDisplay().getHeight();
        if(android.os.Build.VERSION.SDK_INT >= 19 && StorageUtils.hasNavigationBar(this)){
            // framework dimension resource added to the display height
            ImagePreviewLauncher.screenHeight += getResources().getDimensionPixelSize(17104909);
        }
        // maxDimension takes the larger side, e.g. a 800x1280 display gives 1280.
        if(ImagePreviewLauncher.screenWidth > ImagePreviewLauncher.screenHeight) {
        	ImagePreviewLauncher.maxDimension = ImagePreviewLauncher.screenWidth;
        }
        else {
        	ImagePreviewLauncher.maxDimension = ImagePreviewLauncher.screenHeight;
        }
        // Null if the layout has no fragment with this id; each later use checks for null before
        // calling it.
        fragment = (ImageViewFragment)getSupportFragmentManager().findFragmentById(R.id.imageview_fragment);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
