/*
 * Hosts the media pages in a ViewPager under a title bar and a custom tab strip; the back button
 * closes the activity. The tab strip gets the two title resources (audio, then video) and the
 * pager, and a page-change listener keeps the highlighted tab in step with swipes. On a
 * configuration change, the tabs are rebuilt for the new screen width.
 */
package com.lenovo.cleanmanager.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdevio.ui.CustomTabPage;
import com.lenovo.cleanmanager.DeviceUtils;
import com.lenovo.cleanmanager.ResourceHelper;

public class FileManagerActivity extends Activity {

	private ImageView backButton = null;
	private TextView titleView = null;
	private CustomTabPage tabPage = null;
	private FileBrowserPagerAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    Context context= this.getBaseContext();
	    // tablets follow the sensor orientation
	    if(DeviceUtils.getDeviceType(context)==DeviceUtils.DeviceType.DEVICE_PAD){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		// requestWindowFeature must run before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
		setContentView(ResourceHelper.getResourceId(this, "layout", "file_manager_main"));
		backButton = (ImageView)findViewById(ResourceHelper.getResourceId(this, "id", "title_bar_back"));
		titleView = (TextView)findViewById(ResourceHelper.getResourceId(this, "id", "title_bar_title"));
		titleView.setText(ResourceHelper.getResourceId(this, "string", "media_title"));
		ImageView titleSet = (ImageView)findViewById(ResourceHelper.getResourceId(this, "id", "title_bar_set_btn"));
		// INVISIBLE hides the settings button but keeps its space in the title bar layout.
		titleSet.setVisibility(View.INVISIBLE);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ViewPager viewpager = (ViewPager) findViewById(ResourceHelper.getResourceId(this, "id", "pager"));
		adapter = new FileBrowserPagerAdapter(viewpager);
		viewpager.setAdapter(adapter);
		tabPage = (CustomTabPage) findViewById(ResourceHelper.getResourceId(this, "id", "media_tab_group"));
		tabPage.setTitleResources(new int[] { ResourceHelper.getResourceId(this, "string", "sdcard_audio_usage"), ResourceHelper.getResourceId(this, "string", "sdcard_video_usage") },viewpager);
		viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Mirrors swipes onto the tab strip so the selected tab matches the visible page.
				tabPage.selectTab(position);
			}
		});
		
	}
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
        Log.i("qwx", "onConfigurationChanged:"+dm.widthPixels);
        // rebuild the tabs for the new screen width
        tabPage.viewWidth=dm.widthPixels;
        // Clears the existing tab views before initTabs builds them again at the new width.
        tabPage.removeAllViews();
        tabPage.initTabs();
        super.onConfigurationChanged(newConfig);
    }

	
}
