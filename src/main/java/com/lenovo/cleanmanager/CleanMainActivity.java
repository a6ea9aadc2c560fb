/*
 * Runs a storage-cleanup screen that shows free and used space on a ring and scans three rows:
 * junk, redundant APKs and media. The inner adapter reports sizes through callbacks, and the user
 * can clean junk or open a detail screen for a row. One int field, state, is shared by the
 * activity and its inner adapter. Click handlers, lifecycle methods and scan callbacks set state
 * and then call refreshItems and refreshUi, which draw from it. At launch the screen also copies a
 * bundled database into the app data directory. When a named companion package is absent, it may
 * prompt at most once a day to install a downloaded update file.
 */
package com.lenovo.cleanmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdevio.ui.DialogFactory;
import com.lenovo.apkmgr.ApkInfoManager;
import com.lenovo.apkmgr.ApkManagerMainActivity;
import com.lenovo.cleanmanager.allRubbish.AllRubbish;
import com.lenovo.cleanmanager.junk.JunkFileScanner;
import com.lenovo.cleanmanager.junk.RubbishInfoManager;
import com.lenovo.cleanmanager.junk.StorageUtils;
import com.lenovo.cleanmanager.media.FileManagerActivity;
import com.lenovo.cleanmanager.ui.AnimationRing;
import com.lenovo.cleanmanager.util.StatsReporter;
import com.lenovo.cleanmanager.util.UpdateInstaller;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class CleanMainActivity extends Activity{
	private final String TAG = "dev_cleanmananger";
	/**
	 * Compared with DeviceUtils.getSdkChannel in the handler. A match shows a platform
	 * AlertDialog; any other channel gets a DialogFactory dialog with the same texts and actions.
	 */
	protected static final Object clientCode = "AQ200009";
	
	private Context mContext;
	/**
	 * Parent directory of dbPath; copyDatabase creates it under the app data directory when it is
	 * missing.
	 */
	private static String dbDirName = "databases";
    private static String dbPath = "databases/galdevio.opti.db";
    
    private SharedPreferences mPrefs;
    /**
     * Key in the "Last_Clean_Time" preferences. refreshUi writes the current time here when a
     * clean has freed more than zero bytes.
     */
    private static String lastCleanTimeKey = "rubbish_clean_up_time";
	/**
	 * Drawable ids filled by loadResourceIds. refreshItems uses index 0 for idle or no storage, 1
	 * while scanning, 2 when a row has something to clean, and 4 when a row has nothing.
	 */
	private int[] statusIcons = new int[5];
	/**
	 * String ids for the three rows, in list order: junk, redundant APK, media. Row positions and
	 * bindClearButton's junk check both depend on this order.
	 */
	private int[] titleResIds = new int[3];
	Button cleanButton;
	
	/**
	 * Starts a fresh scan. The ring spins, the row sizes are zeroed and the adapter's scan begins;
	 * if startScan returns false, the screen falls back to NO_SDCARD with the ring stopped.
	 * refreshUi runs last so it draws whichever of those two states was reached.
	 */
	private View.OnClickListener cleanClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(DeviceUtils.isDataAllowed()){
				StatsReporter.reportCleanClick(mContext);
			}
			ringView.startAnimation();
			
			// State must be SCAN_BEGIN before resetSizes, because resetSizes calls refreshItems.
			// That redraw then shows the zeroed sizes with the scanning icon instead of the
			// previous state's buttons.
			state = SCAN_BEGIN;
			adapter.resetSizes();
			if(!adapter.startScan()){
				state = NO_SDCARD;
				ringView.stopAnimation();
				adapter.refreshItems();
			}
			refreshUi();
		}
	};
	
	/**
	 * Looks up each id by name through ResourceHelper. It must run before initViews, which builds
	 * the rows from titleResIds; refreshItems reads statusIcons.
	 */
	private void loadResourceIds(){
		final Context ctx = getBaseContext();
		statusIcons[0] = ResourceHelper.getResourceId(ctx, "drawable", "content_icon_status_01");
		statusIcons[1] = ResourceHelper.getResourceId(ctx, "drawable", "content_icon_status_02");
		statusIcons[2] = ResourceHelper.getResourceId(ctx, "drawable", "content_icon_status_03");
		statusIcons[3] = ResourceHelper.getResourceId(ctx, "drawable", "content_icon_status_04");
		statusIcons[4] = ResourceHelper.getResourceId(ctx, "drawable", "content_icon_status_05");
		
		titleResIds[0] = ResourceHelper.getResourceId(ctx, "string", "clear_rubbish");
		titleResIds[1] = ResourceHelper.getResourceId(ctx, "string", "redundance_apk");
		titleResIds[2] = ResourceHelper.getResourceId(ctx, "string", "media_information");
	}
	
    /**
     * Order matters here. The window feature, layout and ringView come first; then the database
     * copy, then initViews, which creates the adapter that onResume and the click listeners use.
     * checkSafeCenter runs last, so any update prompt is posted after the views exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		mContext = this.getBaseContext();
		
		// Only pads follow the sensor orientation; other devices keep whatever orientation the
		// manifest gives.
		if (DeviceUtils.getDeviceType(mContext) == DeviceUtils.DeviceType.DEVICE_PAD){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		}
		
		loadResourceIds();
		// Android requires requestWindowFeature before setContentView; called later, it throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceHelper.getResourceId(mContext, "layout", "layout_deep_clean_main_view"));
		ringView = (AnimationRing) findViewById(ResourceHelper.getResourceId(mContext, "id", "space_detail_ring"));
		setupTitleBar(savedInstanceState);
		
		if(DeviceUtils.isDataAllowed()){
			StatsReporter.reportLaunch(mContext);
		}
		copyDatabase();
		initViews();
		checkSafeCenter();
	}
    
    /**
     * Copies the raw "data" resource over the database file under the app data directory and
     * replaces any existing copy. For example, a dataDir of "/data/data/pkg" gives
     * "/data/data/pkg/databases/galdevio.opti.db". The trailing-slash check keeps the path from
     * getting a doubled separator. Exceptions are only logged, so the launch continues without the
     * copy.
     */
    private void copyDatabase(){
    	Context context = getBaseContext();
    	InputStream input = context.getResources().openRawResource(ResourceHelper.getResourceId(context, "raw", "data"));
    	try {
			String sDataDir = getApplicationInfo().dataDir;
			String dirPath;
			String filePath;
			if(sDataDir.endsWith("/")){
				 dirPath = sDataDir + dbDirName;
				 filePath = sDataDir + dbPath;
			}else{
				 dirPath = sDataDir + "/" + dbDirName;
				 filePath = sDataDir + "/" + dbPath;
			}
			File f = new File(dirPath);
			if(!f.exists()){
				// mkdirs creates any missing parent directories as well, so the FileOutputStream
				// below can open the file.
				f.mkdirs();
			}
			 
			// The false flag truncates any existing file, so each launch overwrites the previous
			// copy rather than appending to it.
			FileOutputStream fileOutStream = new FileOutputStream(filePath, false);
			byte[] buffer = new byte[input.available()];
			input.read(buffer);
			fileOutStream.write(buffer);
			fileOutStream.close();
			input.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * getApplicationInfo throws NameNotFoundException when the package is not installed. Only in
     * that case is the update prompt considered.
     */
    private void checkSafeCenter(){
    	boolean isSafeCenterExist = false;
        try{ 
        	PackageManager manager = getPackageManager();
            manager.getApplicationInfo("com.lenovo.safecenter", 0);
            isSafeCenterExist = true;
        } catch (PackageManager.NameNotFoundException e){
            isSafeCenterExist = false;
            e.printStackTrace();
        }
        if(!isSafeCenterExist){
        	 showUpdateDialogIfNeeded();
        }
    }

    /**
     * Returns early when no file exists at the stored update path. Otherwise it enforces a one-day
     * gap between prompts using a timestamp in the default preferences.
     */
    private void showUpdateDialogIfNeeded() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String cachePath = mPrefs.getString("update_apk_path", "");
        if (!(new File(cachePath)).exists()) {
            return;
        }
        long lastPromptTime = mPrefs.getLong("lesafe_install_dialog_timestamp",
                0);
        Log.d("devlog","lesafe_install_dialog_timestamp = " + lastPromptTime);
        // The window is 24*3600*1000 = 86,400,000 ms. If the last prompt was at T and now is
        // T+3,600,000, it returns; at T+90,000,000 it prompts again. A stored 0 means never
        // prompted, so it always proceeds.
        long currentTime = System.currentTimeMillis();

        // prompt at most once a day
        if ((currentTime - lastPromptTime < 24l * 3600l * 1000l)
                && lastPromptTime != 0) {
            return;
        }
        // The timestamp is saved before the dialog is requested, so the one-day window starts when
        // the prompt is shown, whether or not the user installs.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong("lesafe_install_dialog_timestamp", currentTime);
        editor.commit();
        // Posting message 11 defers the dialog to a later pass of the main looper, after onCreate
        // has returned.
        handler.sendEmptyMessage(11);
    }
    
	/**
	 * Shows the update dialogs on the main thread. Message 10 offers to retry the update through
	 * UpdateInstaller; message 11 offers to install the file at the stored update path. Any other
	 * what is ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg){
			Context ctx = CleanMainActivity.this;
			switch (msg.what) {
			// update failed because there is no network
			case 10: {
				// On the clientCode channel, the OK button retries via
				// UpdateInstaller.startUpdate. The other channel maps the same two actions to the
				// left and middle buttons of DialogFactory.
				if(DeviceUtils.getSdkChannel(ctx).equals(clientCode)){
					new AlertDialog.Builder(CleanMainActivity.this)
					.setTitle(ResourceHelper.getResourceId(mContext, "string", "is_update_lable"))
					.setMessage(getResources().getString(ResourceHelper.getResourceId(mContext, "string", "no_net_update_failure")))
					.setPositiveButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_ok"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									UpdateInstaller.startUpdate(CleanMainActivity.this);
									dialog.dismiss();
								}
							} )
					.setNegativeButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_cancel"),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {

										dialog.dismiss();
									}
								}).
					create().show();
				}else{
					DialogFactory.DialogFactoryBuilder dialog = new DialogFactory.DialogFactoryBuilder(CleanMainActivity.this)
					.setTitle(ResourceHelper.getResourceId(mContext, "string", "is_update_lable"))
					.setMessage(getResources().getString(ResourceHelper.getResourceId(mContext, "string", "no_net_update_failure")))
					.setLeftButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_ok"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											UpdateInstaller.startUpdate(CleanMainActivity.this);
											dialog.dismiss();
										}
									} )
					.setMiddleButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_cancel"),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									} );
					Dialog mDialog = dialog.create();
					mDialog.show();
				}
				break;
				}
			// downloaded update is ready to install
			case 11:{
				// Both branches build the same install intent. They differ only in the dialog
				// class and in using left and middle buttons instead of positive and negative
				// ones.
				if(DeviceUtils.getSdkChannel(ctx).equals(clientCode)){
	                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	                builder.setTitle(ResourceHelper.getResourceId(mContext, "string", "dialog_update_title"));
	                builder.setMessage(getResources().getString(ResourceHelper.getResourceId(mContext, "string", "dialog_update_msg")));
	                builder.setPositiveButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_ok"), new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        // The path is re-read from mPrefs when the button is pressed, so it
	                        // reflects the value stored at that moment. The APK MIME type lets the
	                        // platform package installer handle the file.
	                        intent.setDataAndType(Uri.parse("file://"
	                                + mPrefs.getString("update_apk_path", "")),
	                                "application/vnd.android.package-archive");
	                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        startActivity(intent);
	                        dialog.dismiss();
	                    }
	                });
	                builder.setNegativeButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_cancel"),
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                dialog.dismiss();
	                            }
	                        });

	                Dialog dialog = builder.create();
	                dialog.show();
				}else{
					DialogFactory.DialogFactoryBuilder builder = new DialogFactory.DialogFactoryBuilder(ctx);
	                builder.setTitle(ResourceHelper.getResourceId(mContext, "string", "dialog_update_title"));
	                builder.setMessage(getResources().getString(ResourceHelper.getResourceId(mContext, "string", "dialog_update_msg")));
	                builder.setLeftButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_ok"),
	                		new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        Intent intent = new Intent(Intent.ACTION_VIEW);
	                        intent.setDataAndType(Uri.parse("file://"
	                                + mPrefs.getString("update_apk_path", "")),
	                                "application/vnd.android.package-archive");
	                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        startActivity(intent);
	                        dialog.dismiss();
	                    }
	                });
	                builder.setMiddleButton(ResourceHelper.getResourceId(mContext, "string", "reduce_weight_dialog_cancel"),
	                        new DialogInterface.OnClickListener() {
	                            @Override
	                            public void onClick(DialogInterface dialog, int which) {
	                                dialog.dismiss();
	                            }
	                        });

	                Dialog dialog = builder.create();
	                dialog.show();
				}
				break;
			}
			default:
				break;
			}
		}
	};
    
    /**
     * Hides the settings icon. The back arrow calls onBackPressed only while busy is false, so it
     * does nothing during a busy phase.
     */
    private void setupTitleBar(Bundle savedInstanceState) {
		TextView title = (TextView) findViewById(ResourceHelper.getResourceId(mContext, "id", "title_bar_title"));
		title.setText(ResourceHelper.getResourceId(mContext, "string", "diskmgr_module_name"));
		ImageView setBtn = (ImageView) findViewById(ResourceHelper.getResourceId(mContext, "id", "title_bar_set_btn"));
		setBtn.setVisibility(View.INVISIBLE);

		View title_bar_back_bt = findViewById(ResourceHelper.getResourceId(mContext, "id", "title_bar_back"));
		if (title_bar_back_bt != null) {
			title_bar_back_bt.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!busy.get()) {
						onBackPressed();
					}
				}
			});
		}
	}
	
    private AnimationRing ringView = null;
	
    /**
     * Values for state. The activity and adapter switch on these numbers, so a new value needs a
     * case in both refreshUi and refreshItems.
     */
    protected static final int NONE_SCAN = 0;
	protected static final int SCAN_BEGIN = 1;
	protected static final int SCAN_FINISH = 2;
	protected static final int CLEAN_FINISH = 4;
	protected static final int CLEAN_RUNNING = 5;
	protected static final int CLEAN_DONE = 6;
	protected static final int SCAN_FINISHED_BY_USER = 7;
	protected static final int NO_SDCARD = 8;
	
	/**
	 * Holds exactly three rows, created in initViews in titleResIds order. refreshItems loops over
	 * indices 0 to 2 and relies on that count.
	 */
	ArrayList<CleanItem> items = new ArrayList<CleanItem>();

	private CleanItemAdapter adapter;
	/**
	 * While true, the title-bar back arrow is ignored.
	 */
	private AtomicBoolean busy = new AtomicBoolean(false); //true means it is busy and do not doing something 
	/**
	 * Total found by the last finished scan, recorded in refreshUi. In CLEAN_FINISH, the cleared
	 * amount is compared against it to decide whether cleaning can continue.
	 */
	private long cleanableSize = 0;
	
	private ImageView spaceImage;
	private TextView topSpaceText = null;
	private TextView bottomSpaceText = null;
	private int state;
    
	/**
	 * Sums the internal and external totals and free sizes. For example, 16 GB plus 32 GB total
	 * with 12 GB free gives a ratio of 0.25, so 0.25 free and 0.75 used go to the ring along with
	 * the screen width. The division is in float, so a zero total does not throw.
	 */
	private void initViews(){
		state = NONE_SCAN;
		spaceImage = (ImageView)findViewById(ResourceHelper.getResourceId(mContext, "id", "iv_space_detail"));
		ringView = (AnimationRing)findViewById(ResourceHelper.getResourceId(mContext, "id", "space_detail_ring"));
		topSpaceText = (TextView) findViewById(ResourceHelper.getResourceId(mContext, "id", "tv_space_above_left"));
		bottomSpaceText = (TextView) findViewById(ResourceHelper.getResourceId(mContext, "id", "tv_space_bottom_left"));
		final long mTotalSize = StorageUtils.getDataTotalSize()+StorageUtils.getExternalTotalSize();
		final long mToatalAvailable = StorageUtils.getDataAvailableSize() + StorageUtils.getExternalAvailableSize();
		final float mAvailablePercent = ((float)mToatalAvailable)/mTotalSize;
		Log.d("devlog","percent = " + mAvailablePercent);
		Log.d("devlog","mToatalAvailable = " + Formatter.formatFileSize(this, mToatalAvailable));
		topSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "rem_space"),
				Formatter.formatFileSize(this, mToatalAvailable)));
		bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "used_space"),
				Formatter.formatFileSize(this,mTotalSize - mToatalAvailable)));
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Log.d("devlog","dm.widthPixels" + dm.widthPixels);
		ringView.setSpaceRatio(mAvailablePercent, 1 - mAvailablePercent, (int)dm.widthPixels);
		
		spaceImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(CleanMainActivity.this, MemoryInfo.class));
			}
		});
		
		ListView listview = (ListView) findViewById(ResourceHelper.getResourceId(mContext, "id", "list_view_main"));
		
		// Rows are appended in titleResIds order, so position 0 is junk, 1 is APK and 2 is media.
		for (int i = 0; i < 3; i++) {
			CleanItem tmpitem = new CleanItem(titleResIds[i]);
			items.add(tmpitem);
		}
		
		final Context ctx = getBaseContext();
		adapter = new CleanItemAdapter(getBaseContext(), ResourceHelper.getResourceId(ctx, "layout", "cleanlistitem"), items);
		Log.i(TAG,"1111 getBaseContext = " + getBaseContext());
		listview.setAdapter(adapter);
		// With state still NONE_SCAN, this first redraw hides every button and shows the idle
		// icon.
		adapter.refreshItems();
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				// Rows open only after a scan or clean has finished and the row's size is nonzero.
				// Setting CLEAN_FINISH here makes onResume restore the sizes and redraw on return.
				// Position 0 opens the junk list, 1 opens the APK manager on its second tab with
				// data marked ready, and anything else opens the file manager.
				if (((state == CLEAN_FINISH) ||(state == SCAN_FINISH || state == SCAN_FINISHED_BY_USER))
						&& adapter.getItem(position).cleanSize != 0)		
				{
					state = CLEAN_FINISH;
					adapter.clearSizeRecords();
					if (position == 0) {
						adapter.clearSizeRecords();
						startActivity(new Intent(CleanMainActivity.this, AllRubbish.class));
					} else if (position == 1) {
						Intent starter = new Intent(CleanMainActivity.this, ApkManagerMainActivity.class);
						starter.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						starter.putExtra("firstTab", 1);
						starter.putExtra("ApkInfoDataReady", true);
						startActivity(starter);
					} else {
						startActivity(new Intent(CleanMainActivity.this, FileManagerActivity.class));
					}
				}

			}
		});
		
		cleanButton = (Button)findViewById(ResourceHelper.getResourceId(mContext, "id", "clean_btn_all"));
		cleanButton.setVisibility(View.VISIBLE);
		cleanButton.setOnClickListener(cleanClickListener);
		
		// The banner is shown only when the companion package is missing. Its click reports a stat
		// when data use is allowed, then opens the download page.
		RelativeLayout mLayout = (RelativeLayout)findViewById(ResourceHelper.getResourceId(mContext, "id", "safeupdate_main"));
		boolean isSafeCenterExist = false;
        try{
            PackageManager manager = mContext.getPackageManager();
            manager.getApplicationInfo("com.lenovo.safecenter", 0);
            isSafeCenterExist = true;
        }catch (PackageManager.NameNotFoundException e) {
            isSafeCenterExist = false;
            e.printStackTrace();
        }
		if (isSafeCenterExist) {
			mLayout.setVisibility(View.GONE);
		}else{
			mLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(DeviceUtils.isDataAllowed()){
						StatsReporter.reportSafeCenterClick(mContext);
					}
					openSafeCenterDownload();
				}
			});
		}
	}
	
	/**
	 * Pads use a fixed channel key and a pad-specific package name; other devices use their SDK
	 * channel. The page is opened with ACTION_VIEW, so whatever handles http links shows it.
	 */
	private void openSafeCenterDownload(){
		Intent   intent   =   new   Intent();   
        String url = null;
        Context appContext = getApplicationContext();
        String Channel;
        if(DeviceUtils.getDeviceType(appContext) == DeviceUtils.DeviceType.DEVICE_PAD){
        	Channel = "Release_PRC";
        	url = "http://store.example/adpserver/GetPackByPN?PackageName=com.lenovo.safecenter.hd&ChannelKey=";
        }else{
        	Channel = DeviceUtils.getSdkChannel(appContext);
        	url = "http://store.example/adpserver/GetPackByPN?PackageName=com.lenovo.safecenter&ChannelKey=";
        }
        intent.setData(Uri.parse(url + Channel));
        intent.setAction(Intent.ACTION_VIEW);
        startActivity(intent); 
	}
	
    /**
     * Redraws the header text for the current state. From here on, topSpaceText points at the
     * lower-left view and bottomSpaceText at the upper-left one, the reverse of initViews. The
     * cleanable total goes in the lower slot and the status message in the upper slot.
     */
    protected void refreshUi() {
    	((ImageView) findViewById(ResourceHelper.getResourceId(mContext, "id", "iv_space_above"))).setVisibility(View.GONE);
		((ImageView) findViewById(ResourceHelper.getResourceId(mContext, "id", "iv_space_bottom"))).setVisibility(View.GONE);
		cleanButton.setVisibility(View.GONE);
		topSpaceText = (TextView) findViewById(ResourceHelper.getResourceId(mContext, "id", "tv_space_bottom_left"));
		bottomSpaceText = (TextView) findViewById(ResourceHelper.getResourceId(mContext, "id", "tv_space_above_left"));
		
		topSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "can_clean_space"),
									Formatter.formatFileSize(this, adapter.getTotalSize())));
		topSpaceText.setTextColor(getBaseContext().getResources().getColor(
				ResourceHelper.getResourceId(mContext, "color", "secondary_text")));
		switch (state) {
		case SCAN_BEGIN:
			bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "is_scanning")));
			findViewById(ResourceHelper.getResourceId(mContext, "id", "progressBarArea")).setVisibility(View.VISIBLE);
			spaceImage.setVisibility(View.GONE);
			// The stop button stops the adapter's scan and switches to SCAN_FINISHED_BY_USER. Both
			// paths then reach the shared finished-scan branch.
			Button stopButton = (Button) findViewById(ResourceHelper.getResourceId(mContext, "id", "progress_button"));
			stopButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					ringView.stopAnimation();
					adapter.stopScan();
					state = SCAN_FINISHED_BY_USER;
					refreshUi();
				}
			});
			break;
		case SCAN_FINISH:
		case SCAN_FINISHED_BY_USER:
			findViewById(ResourceHelper.getResourceId(mContext, "id", "progressBarArea")).setVisibility(View.GONE);
			if(state == SCAN_FINISHED_BY_USER){
				bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "scan_stop")));
			}else{
				bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "scan_finish")));
			}
			// Taking the total here fixes the target that a later CLEAN_FINISH compares its
			// cleared amount against.
			cleanableSize = adapter.getTotalSize();
			spaceImage.setVisibility(View.VISIBLE);
			break;
        case NO_SDCARD:
			findViewById(ResourceHelper.getResourceId(mContext, "id", "progressBarArea")).setVisibility(View.GONE);
			bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "scan_finish")));
			cleanableSize = adapter.getTotalSize();
			spaceImage.setVisibility(View.VISIBLE);
			topSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "can_clean_space"),
					Formatter.formatFileSize(this, 0)));
			break;
        case CLEAN_FINISH:
        	// For example, 500 MB cleanable with 300 MB cleared shows the "can go on" text and
        	// stays in CLEAN_FINISH. With 500 MB cleared, state becomes CLEAN_DONE, which onResume
        	// does not restore.
        	long AlreadyClearedSize = adapter.getClearedSize();
			topSpaceText.setText(
					getString(ResourceHelper.getResourceId(mContext, "string", "have_release_space"),
							Formatter.formatFileSize(this, AlreadyClearedSize)));
			Log.i(TAG,"AlreadyClearedSize = " + AlreadyClearedSize);
			if(AlreadyClearedSize < cleanableSize){
				bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "can_go_on_clean")));
			}else{
				bottomSpaceText.setText(getString(ResourceHelper.getResourceId(mContext, "string", "clean_done")));
				state = CLEAN_DONE;
			}
			// The last-clean time is recorded only when something was actually freed; a zero
			// result leaves the earlier time in place.
			if(AlreadyClearedSize > 0){
				SharedPreferences prefs = this.getBaseContext().getSharedPreferences(
						"Last_Clean_Time", MODE_PRIVATE);
				SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
				prefsPrivateEditor.putLong(lastCleanTimeKey, System
						.currentTimeMillis());
				prefsPrivateEditor.commit();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * A missing SD card takes priority and forces NO_SDCARD, whatever the previous state.
	 * Otherwise, only when coming back in CLEAN_FINISH, for example from a detail screen, are the
	 * sizes restored and the screen redrawn. This uses the StorageUtils in this activity's own
	 * package, not the imported junk one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(DeviceUtils.isDataAllowed()){
			StatsReporter.reportResume(mContext);
		}
		if (!com.lenovo.cleanmanager.StorageUtils.isSdcardAvailable()) {
			state = NO_SDCARD;
			adapter.refreshItems();
			refreshUi();
		}else if (state == CLEAN_FINISH) {
			adapter.restoreCleanSizes();
			adapter.refreshItems();
			refreshUi();
		}
	}
	
    @Override
	protected void onPause() {
		super.onPause();
		if(DeviceUtils.isDataAllowed()){
			StatsReporter.reportPause(mContext);
		}
	}
    
    /**
     * Shows scan progress on a 0 to 100 scale. When from is 0 the label is the cache package name;
     * otherwise it is the file's absolute path. A label of 100 or more characters, such as a
     * 120-character path, leaves the previous text in place.
     */
    public void showProgress(int pbPercentage, File junkFileName, String cacheName, int from) {
    	final ProgressBar progressBar = (ProgressBar) findViewById(ResourceHelper.getResourceId(mContext, "id", "progressBar"));
        final TextView pathText = (TextView) findViewById(ResourceHelper.getResourceId(mContext, "id", "progress_path"));
        pathText.setHorizontallyScrolling(true);
        pathText.setEllipsize(TextUtils.TruncateAt.END);

        progressBar.setMax(100);
        progressBar.setProgress(pbPercentage);
        if (junkFileName != null) {
        	CharSequence csText;
        	if(from == 0){
        		csText = cacheName;
        	}else{
        		csText = junkFileName.getAbsolutePath();
        	}
            if (csText.length() < 100) {
                pathText.setText(csText);
            }
        }

    }
    
    /**
     * super.onBackPressed runs first and finishes the activity. After that, the stored delete
     * sizes and the shared APK and rubbish managers are cleared. The media-mounted broadcast asks
     * for a rescan of external storage and is sent only on API levels 14 through 18; from 19 on,
     * the platform does not accept it from ordinary apps.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
		final ApkInfoManager sdcardApkInfoManager = ApkInfoManager.getInstance();
		Log.i(TAG,"---going to sdcardApkInfoManager.clear ---");
		adapter.clearSizeRecords();
		sdcardApkInfoManager.clear();
		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 19) { // ask the media scanner to rescan external storage
			Uri mUri = Uri.parse("content://media/external/" + "file");
			sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, mUri));
		}
		RubbishInfoManager allRubbishInfoManager = RubbishInfoManager.getInstance();
		if (allRubbishInfoManager != null) {
			allRubbishInfoManager.clearAll();
			allRubbishInfoManager.getApkInfos().clear();
			allRubbishInfoManager.getSelectedItems().clear();
		}		
	}

	/**
	 * Drives the three rows. Its scan and clean callbacks write row sizes, set the outer state and
	 * redraw through both refreshItems and refreshUi. It reads and changes the activity's state,
	 * ringView and adapter fields directly.
	 */
	private class CleanItemAdapter extends CleanAdapter {
		/**
		 * Zeroes both the found size and the cleared size of every row, then redraws using the
		 * current state.
		 */
		private void resetSizes() {
			for (int i = 0; i < getCount(); i++) {
				getItem(i).setCleanSize(0, getContext());
				getItem(i).setClearedSize(0);
			}
			refreshItems();
		}
		
		/**
		 * Cancels the running scan and marks it as stopped by the user. It then redraws the rows
		 * and the header.
		 */
		public void stopScan() {
			ringView.stopAnimation();
			adapter.cancelScan();	
			state = SCAN_FINISHED_BY_USER;
			refreshItems();
			refreshUi();
		}

		/**
		 * Writes 0 to the stored APK delete size and the stored rubbish delete size, each in its
		 * own preferences file.
		 */
		protected void clearSizeRecords(){
			SharedPreferences prefs =getContext().
					  			getSharedPreferences("Delete_Apk_Size", CleanMainActivity.this.MODE_PRIVATE);
			SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putLong("apk_size", 0).commit();
			
			prefs = getContext().getSharedPreferences("Delete_Rubbish_Size", CleanMainActivity.this.MODE_PRIVATE);
			prefsPrivateEditor = prefs.edit();
			prefsPrivateEditor.putLong("rubbish_size", 0).commit();
		}
		
		/**
		 * The clicked item comes from the tag set in bindClearButton. State becomes CLEAN_FINISH
		 * first; only the junk row then switches to CLEAN_RUNNING, redraws and starts cleanAll.
		 */
		private View.OnClickListener itemClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CleanItem item = (CleanItem) v.getTag();
				int ButtonItem = item.getTitle();
				state = CLEAN_FINISH;
				if(ButtonItem == titleResIds[0]){
					state = CLEAN_RUNNING;
					ringView.startAnimation();
					refreshItems();
					cleanAll();
				}
			}
		};

		public CleanItemAdapter(Context context, int textViewResourceId,
				List<CleanItem> objects) {
			super(context, textViewResourceId, objects);
		}

		/**
		 * Visibility comes from the item. A listener, tag and text are attached only when the
		 * button is visible. The junk row gets the green selector; the other rows get the common
		 * background and text colour.
		 */
		private void bindClearButton(View convertView, CleanItem item) {
			Button ClearButton = (Button) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "clear_button"));
			if (ClearButton != null) {
				ClearButton.setVisibility(item.getButtonStatus());

				if(item.getButtonStatus() == View.VISIBLE) {
					ClearButton.setTag(item);
					ClearButton.setOnClickListener(itemClickListener);
					ClearButton.setText(item.getButtonText());
					
					if(item.getTitle() == titleResIds[0]){
						ClearButton.setBackgroundResource(
								ResourceHelper.getResourceId(mContext, "drawable", "green_btn_selector"));
					}else{
						ClearButton.setBackgroundResource(
								ResourceHelper.getResourceId(mContext, "drawable", "btn_common_bg"));
						ClearButton.setTextColor(getContext().getResources().getColor(
								ResourceHelper.getResourceId(mContext, "color", "dialog_bottom_btn")));
					}
				}
				
			}
		}
		
		/**
		 * Gives the status label the clear button's width so the two line up. Before the button
		 * has been laid out, getWidth returns 0.
		 */
		private void bindCleanStatus(View convertView, CleanItem item) {
			TextView CleanStatus = (TextView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "clean_ongoing"));
			Button ClearButton = (Button)convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "clear_button"));
			if(ClearButton != null){
				int width = ClearButton.getWidth();
				CleanStatus.setWidth(width);
			}
			CleanStatus.setVisibility(item.getCleanResultStatus());
			if(item.getCleanResultStatus() == View.VISIBLE){
				CleanStatus.setText(item.getCleanResultText());
			}
		}

		/**
		 * Binds the title, size text and icon for every row. The button and status are bound for
		 * every scan or clean state and for NO_SDCARD. NONE_SCAN matches no case, so no button is
		 * bound then.
		 */
		@Override
		public void bindItemView(View convertView, CleanItem item, int position) {
			ImageView CleanItemIcon = (ImageView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "clean_item_icon"));
			TextView CleanTitle = (TextView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "clean_item_name"));
			if (CleanTitle != null)
				CleanTitle.setText(item.getTitle());
			TextView CleanSize = (TextView) convertView.findViewById(ResourceHelper.getResourceId(mContext, "id", "clean_item_size"));
			CleanSize.setText(item.getCleanSizeText());
			CleanItemIcon.setImageResource(item.getIconStatus());
			bindCleanStatus(convertView, item);
			switch(state){
				case SCAN_BEGIN:
				case SCAN_FINISH:
				case CLEAN_FINISH:
				case CLEAN_RUNNING:
				case CLEAN_DONE:
				case SCAN_FINISHED_BY_USER:
					bindClearButton(convertView, item);
					bindCleanStatus(convertView, item);
					break;
				case NO_SDCARD:{
					Log.i(TAG, "---------COME into no sdcard");
					
					CleanSize.setText(item.getCleanSizeText());
					bindClearButton(convertView, item);
				}
					break;
				
				default:
					break;
			}
		}
		

		/**
		 * Redraws the rows and then the header after a clean pass.
		 */
		@Override
		protected void onCleanFinished() {
			refreshItems();
			refreshUi();
		}

		/**
		 * A null result carries only cache data, which goes into row 0 when present. Otherwise row
		 * 1 gets the APK size, and row 0 gets junk plus cache; for example, 40 MB of junk and 10
		 * MB of cache makes 50 MB. The progress bar and path label are updated each time.
		 */
		@Override
		protected void onResultUpdated(JunkFileScanner result,
				CacheResult cacheResult, int from) {
			if(result == null){
				if(cacheResult != null){
					getItem(0).setCleanSize(cacheResult.getCacheSize(), getContext());
				}
			}else{
				long CleanSize = result.getApkSize();
				getItem(1).setCleanSize(CleanSize, getContext());
				
				CleanSize = result.getJunkSize() + cacheResult.getCacheSize();
				getItem(0).setCleanSize(CleanSize, getContext());
				String cacheName = cacheResult.getLastPackageName();
				showProgress(result.getProgress(), result.getCurrentFile(), cacheName, from);
			}
			refreshItems();
			refreshUi();
		}

		/**
		 * Stops the ring and moves straight to SCAN_FINISH, so totals and clean buttons show as
		 * soon as this callback fires.
		 */
		@Override
		protected void onScanStart() {
			ringView.stopAnimation();
			state = SCAN_FINISH;
			refreshUi();
			refreshItems();
		}

		/**
		 * Records the whole found junk size as cleaned on row 0, moves to CLEAN_FINISH and stops
		 * the ring. refreshUi then compares the cleared amount with cleanableSize.
		 */
		@Override
		public void onCleanCompleted() {
			long rubbishSize = getItem(0).getCleanSize();
			getItem(0).applyCleanResult(rubbishSize, 0, getContext());
			state = CLEAN_FINISH;
			adapter.refreshItems();
			ringView.stopAnimation();
			
			refreshUi();
		}

		/**
		 * Sets each row's button, icon and status fields for the current state, then
		 * notifyDataSetChanged makes the list rebind visible rows through bindItemView. For
		 * example, after a scan finds sizes of 50 MB, 0 and 20 MB, row 0 gets the auto-clean
		 * button, row 1 the empty icon, and row 2 the manual-clean label.
		 */
		public void refreshItems() {
			for (int i = 0; i < 3; i++) {
				CleanItem cItem = getItem(i);
				switch (state) {
				case NONE_SCAN:
					cItem.setButtonStatus(View.INVISIBLE);
					cItem.setIconStatus(statusIcons[0]);
					cItem.setCleanResultStatus(View.GONE);
					break;
				case SCAN_BEGIN:
					//正在扫描, 还无结果.
					cItem.setCleanSizeText(Formatter.formatFileSize(getContext(), cItem.getCleanSize()));
					cItem.setButtonStatus(View.INVISIBLE);
					cItem.setIconStatus(statusIcons[1]);
					break;
				case CLEAN_RUNNING:
					if (i == 0) {
						// 自动清理项
						cItem.setButtonStatus(View.GONE);
						cItem.setCleanResultStatus(View.VISIBLE);
						cItem.setCleanResultText(getString(
								ResourceHelper.getResourceId(mContext, "string", "is_cleaning")));
					} else {
						// 手动清理项
						cItem.setButtonStatus(View.GONE);
						cItem.setCleanResultStatus(View.VISIBLE);
						cItem.setCleanResultText(getString(
								ResourceHelper.getResourceId(mContext, "string", "hand_clean")));
					}

					break;
				case CLEAN_FINISH:
				case CLEAN_DONE:{
					Log.i(TAG, "position =  " + i + " item.ismAfteropti() = " + cItem.isCleaned());
					// A row with nothing left hides its button. Only row 0, and only after it was
					// cleaned, shows the "already cleared" label; every other row clears the
					// label.
					if(getItem(i).getCleanSize() == 0){
						cItem.setButtonStatus(View.INVISIBLE);
						if(i == 0 && cItem.isCleaned()){//清理垃圾结束, 显示已经清理
							cItem.setCleanResultStatus(View.VISIBLE);
							cItem.setCleanResultText(
									getString(ResourceHelper.getResourceId(mContext, "string", "already_cleared")));
						}else{
							cItem.setCleanResultStatus(View.GONE);
							cItem.setCleanResultText("");
						}
						cItem.setIconStatus(statusIcons[4]);
					}else{
						Log.i(TAG,"1111111111COME INTO CLEAN SIZE != 0");
						cItem.setCleanResultText("");
						cItem.setCleanResultStatus(View.GONE);
						cItem.setIconStatus(statusIcons[2]);
						// 自动清理项
						cItem.setButtonStatus(View.VISIBLE);
						if (i == 0) {
							cItem.setButtonText(getString(
									ResourceHelper.getResourceId(mContext, "string", "auto_clean")));
						} else {
							// Rows other than junk have no clean button and show the manual-clean
							// label instead. Row 0 is therefore the only row with a clickable
							// button.
							cItem.setButtonStatus(View.GONE);
							cItem.setCleanResultStatus(View.VISIBLE);
							cItem.setCleanResultText(getString(
									ResourceHelper.getResourceId(mContext, "string", "hand_clean")));
						}
					}
					break;
				}
				case SCAN_FINISH:
				case SCAN_FINISHED_BY_USER:
					if (cItem.getCleanSize() == 0) {
						cItem.setIconStatus(statusIcons[4]);
						cItem.setButtonStatus(View.INVISIBLE);
						cItem.setCleanResultStatus(View.GONE);
					} else {
						cItem.setIconStatus(statusIcons[2]);
						// 自动清理项
						cItem.setButtonStatus(View.VISIBLE);
						if (i == 0) {
							cItem.setButtonText(getString(
									ResourceHelper.getResourceId(mContext, "string", "auto_clean")));
							cItem.setButtonStatus(View.VISIBLE);
						} else {
							// As in the clean states, rows other than junk hide the button and
							// show the manual-clean label instead.
							cItem.setButtonStatus(View.GONE);
							cItem.setCleanResultStatus(View.VISIBLE);
							cItem.setCleanResultText(getString(
									ResourceHelper.getResourceId(mContext, "string", "hand_clean")));
						}
					}
					break;
				case NO_SDCARD:{
					Log.i(TAG, "---------COME into no sdcard");
					
					// The size text becomes the no-SD-card message, and the button and status are
					// hidden so nothing can be started.
					cItem.setCleanSizeText(getString(
							ResourceHelper.getResourceId(mContext, "string", "no_sdcard_deep_clean")));
					cItem.setCleanResultStatus(View.GONE);
					cItem.setButtonStatus(View.INVISIBLE);
					cItem.setIconStatus(statusIcons[0]);
				}
					
					break;
				default:
					break;
				}
			}
			notifyDataSetChanged();
		}
	}
}
