/*
 * Shows APK files in two swipeable tabs, titled "not installed" and "installed". All layouts, ids
 * and strings are looked up by name through ResourceHelper. A ViewPager gets its pages from
 * AppMgrSdcardApkAdapter and is handed to the CustomTabPage header, and pager swipes select the
 * matching tab. When the configuration changes, the tab header is rebuilt for the new screen
 * width.
 */
package com.lenovo.apkmgr;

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
import com.lenovo.apkmgr.adapter.AppMgrSdcardApkAdapter;
import com.lenovo.cleanmanager.DeviceUtils;
import com.lenovo.cleanmanager.ResourceHelper;

public class ApkManagerMainActivity extends Activity {
    /** 返回键 */
    private ImageView backButton = null;
    /** 标题 */
    private TextView titleView = null;
    private CustomTabPage tabPage = null;
    /**适配器*/
    private AppMgrSdcardApkAdapter adapter;
    
	/** {@inheritDoc} */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        // 大屏设备跟随传感器方向
		Context context = this.getBaseContext();
		DeviceUtils.DeviceType devType = DeviceUtils.getDeviceType(context);
        // Only pads follow the sensor; other devices keep the orientation set elsewhere.
        if (devType == DeviceUtils.DeviceType.DEVICE_PAD) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR );
		}
	    // Must run before setContentView, or the window feature request fails.
	    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    this.setContentView(ResourceHelper.getResourceId(this,
	            "layout", "apkmgr_page_apk_manager_new"));
	    backButton = (ImageView) findViewById(ResourceHelper.getResourceId(this, "id", "title_bar_back"));
	    titleView = (TextView) findViewById(ResourceHelper.getResourceId(this, "id", "title_bar_title"));
	    titleView.setText(ResourceHelper.getResourceId(this, "string", "redundance_apk"));
	    //隐藏右边的设置按钮
	    ImageView titleSet = (ImageView) findViewById(ResourceHelper.getResourceId(this, "id", "title_bar_set_btn"));
	    // INVISIBLE rather than GONE keeps its space, so the title bar layout doesn't shift.
	    titleSet.setVisibility(View.INVISIBLE);
	    backButton.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	        	ApkManagerMainActivity.this.finish();
	        }
	    });
	    ViewPager viewpager = (ViewPager) findViewById(ResourceHelper.getResourceId(this,
	    		"id", "page_container"));
	    adapter = new AppMgrSdcardApkAdapter(viewpager);
	    viewpager.setAdapter(adapter);
	    tabPage = (CustomTabPage) findViewById(ResourceHelper.getResourceId(this,
				"id", "page_group"));
	    // Tab index i shows titleIds[i], so this order must match the adapter's page order.
	    int[] titleIds = new int[] {
	            ResourceHelper.getResourceId(this, "string", "appmgr_install_state_no_install"),
	            ResourceHelper.getResourceId(this, "string", "appmgr_install_state_installed"),
	    };
	    tabPage.setTitleResources(titleIds, viewpager);
	    // Keeps the header in step when the user swipes pages instead of tapping tabs.
	    viewpager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	    @Override
		public void onPageSelected(int position) {
			tabPage.selectTab(position);
		}
	  });
	}
	
	/**
	 * Runs only for configuration changes the activity handles itself. The new width must be set
	 * before initTabs so the tabs are sized for it. The old tab views are removed first so a
	 * single fresh set is built.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		DisplayMetrics dm = new DisplayMetrics();   
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.i("ApkManager", "onConfigurationChanged:" + dm.widthPixels);
		tabPage.viewWidth = dm.widthPixels;
		tabPage.removeAllViews();
		tabPage.initTabs();
		super.onConfigurationChanged(newConfig);
	}
	
}
