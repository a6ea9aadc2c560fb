/*
 * Activity that shows phone and SD card storage as text and as two four-segment percentage bars.
 * onCreate binds views looked up by resource name, creates the segment lists, and then runs
 * refreshPhoneSpace and refreshSdcardSpace once. The phone bar splits data storage into system
 * APKs, user APKs, other used space and free space. The SD bar splits external storage into audio
 * plus video, images, other used space and free space, with media sizes taken from MediaStore
 * sums. The unqualified StorageUtils is the imported junk class, which supplies the sizes, while
 * SD availability is checked with the same-package class by its full name.
 */
package com.lenovo.cleanmanager;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.cleanmanager.junk.StorageUtils;
import com.lenovo.cleanmanager.ui.PercentageBarChart;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MemoryInfo extends Activity {	
	private PercentageBarChart phoneBarChart = null;
	private PercentageBarChart sdcardBarChart = null;
	private TextView phoneSpaceText;
	private TextView sdcardSpaceText;
	/**
	 * Reused by each refresh: the lists are cleared and refilled before being handed to the chart.
	 */
	private Collection<PercentageBarChart.BarSegment> phoneBarSegments;
	private Collection<PercentageBarChart.BarSegment> sdcardBarSegments;
	private long systemAppsSize = 0;
	private long userAppsSize = 0;
	private long phoneTotalSize = 0;
	private long phoneUsedSize = 0;
	private long sdcardTotalSize = 0;
	private long sdcardUsedSize = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ResourceHelper.getResourceId(this, "layout", "layout_space_detail"));
		this.phoneSpaceText = (TextView)findViewById(ResourceHelper.getResourceId(this, "id", "tv_phone_space_detail"));
		this.sdcardSpaceText = (TextView)findViewById(ResourceHelper.getResourceId(this, "id", "tv_sdcard_space_detail"));
		this.phoneBarChart = (PercentageBarChart)findViewById(ResourceHelper.getResourceId(this, "id", "percent_bar_phone_space"));
		this.sdcardBarChart =  (PercentageBarChart)findViewById(ResourceHelper.getResourceId(this, "id", "percent_bar_sdcard_space"));
		this.phoneBarSegments = new ArrayList<PercentageBarChart.BarSegment>();
		this.sdcardBarSegments = new ArrayList<PercentageBarChart.BarSegment>();
		refreshPhoneSpace();
		refreshSdcardSpace();
	}
	
	/**
	 * Each segment is a fraction of phoneTotalSize. With total 1000, used 600, system APKs 200 and
	 * user APKs 100, the segments are 0.2, 0.1, 0.3 for other used space and 0.4 free, which sum
	 * to 1. calculateAppSizes must run before the segments are built because they read
	 * systemAppsSize and userAppsSize.
	 */
	public void refreshPhoneSpace() {
		phoneTotalSize = StorageUtils.getDataTotalSize();
		phoneUsedSize = StorageUtils.getDataUsedSize();
		String mSize = getString(ResourceHelper.getResourceId(this, "string", "used_totoal"),formatSize(phoneUsedSize),formatSize(phoneTotalSize));
		phoneSpaceText.setText(mSize);
		
		calculateAppSizes();
		
		this.phoneBarSegments.clear();
		this.phoneBarSegments.add(PercentageBarChart.createSegment((float)systemAppsSize/phoneTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "memory_green"))));
		this.phoneBarSegments.add(PercentageBarChart.createSegment((float)userAppsSize/phoneTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "memory_blue"))));
		this.phoneBarSegments.add(PercentageBarChart.createSegment((float)(phoneUsedSize-systemAppsSize-userAppsSize)/phoneTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "memory_yellow"))));
		this.phoneBarSegments.add(PercentageBarChart.createSegment((float)(phoneTotalSize-phoneUsedSize)/phoneTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "gray1"))));
		this.phoneBarChart.setSegments(this.phoneBarSegments);
	}
	
	
	/**
	 * Sorts every installed package by FLAG_SYSTEM and adds its APK size to userAppsSize or
	 * systemAppsSize, on top of whatever those fields already hold.
	 */
	public void calculateAppSizes() {
		List<android.content.pm.PackageInfo> number = getPackageManager().getInstalledPackages(0);
		Log.d("kim", "number = " + number.size());
		for (PackageInfo mpkgInfo : number) {
			if (((mpkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)) {
				userAppsSize += getApkSize(mpkgInfo);
			} else {
				systemAppsSize += getApkSize(mpkgInfo);
			}
		}
	}
	
    /**
     * Counts only the file at sourceDir, and File.length returns 0 when that file does not exist.
     */
    public long getApkSize(PackageInfo packageInfo) {
    	String mSourceDir = packageInfo.applicationInfo.sourceDir;
		File f = new File(mSourceDir);
    	return f.length();
    }
	
	private String formatSize(long number) {
		return Formatter.formatFileSize(this,number);
	}

	public void refreshSdcardSpace() {
		// When no SD storage is usable, replaces the detail layout with the no-card layout and
		// returns before any size or bar work, so the SD text and bar are left untouched.
		if (!com.lenovo.cleanmanager.StorageUtils.isSdcardAvailable()) {
			{
				LinearLayout sdDetailLayout = (LinearLayout) findViewById(ResourceHelper.getResourceId(this, "id", "sd_detail"));
				if (sdDetailLayout != null) {
					sdDetailLayout.setVisibility(View.GONE);
				}
				LinearLayout newSdDetailLayout = (LinearLayout) findViewById(ResourceHelper.getResourceId(this, "id", "nosdcard"));
				if (newSdDetailLayout != null) {
					newSdDetailLayout.setVisibility(View.VISIBLE);
				}
			}
			return;
		} else {
			this.sdcardTotalSize = StorageUtils.getExternalTotalSize();
			getApplicationContext();
			this.sdcardUsedSize = StorageUtils.getExternalUsedSize();
			String mSize = getString(ResourceHelper.getResourceId(this, "string", "used_totoal"),formatSize(sdcardUsedSize),formatSize(sdcardTotalSize));
			sdcardSpaceText.setText(mSize);
		}
	
		// Audio and video share the first segment. Other used space is whatever remains of
		// sdcardUsedSize after all three media sums: used 500 with audio 50, video 100 and images
		// 150 leaves 200.
		long mAudioSize = getMediaSize(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
		long mVideoSize = getMediaSize(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
	    long mImageSize = getMediaSize(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	    long mMediaSize = mAudioSize + mVideoSize;
	    long mOtherSize = sdcardUsedSize - mAudioSize - mVideoSize - mImageSize; 

	    Log.d("kim", "mSdcardTotalSize = " + Formatter.formatFileSize(this,sdcardTotalSize));
	    
		this.sdcardBarSegments.clear();
		this.sdcardBarSegments.add(PercentageBarChart.createSegment((float)mMediaSize/sdcardTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "memory_green"))));
		this.sdcardBarSegments.add(PercentageBarChart.createSegment((float)mImageSize/sdcardTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "memory_blue"))));
		this.sdcardBarSegments.add(PercentageBarChart.createSegment((float)mOtherSize/sdcardTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "memory_yellow"))));
		this.sdcardBarSegments.add(PercentageBarChart.createSegment((float)(sdcardTotalSize-sdcardUsedSize)/sdcardTotalSize, getResources().getColor(ResourceHelper.getResourceId(this, "color", "gray1"))));
	    this.sdcardBarChart.setSegments(this.sdcardBarSegments);
	}

	 /**
	  * Queries the aggregate sum(_size) under the alias sum_size, so the cursor normally holds one
	  * row, but every row found is still added. A null cursor yields 0. Only the query itself runs
	  * inside the lock on this.
	  */
	 public long getMediaSize(Uri uri) {
		long size = 0; 
		String sortOrder = null;
		Cursor mCursor;
 		synchronized (this) {
			mCursor = getContentResolver().query(uri,
					new String[] { "sum(_size) as sum_size" }, null, null, sortOrder);
		}
		if (mCursor != null) {
			while (mCursor.moveToNext()) {
				int sumSizeColumn = mCursor.getColumnIndex("sum_size");
				long sum_size = mCursor.getLong(sumSizeColumn); // 获得总容量
				size += sum_size;
			}
			mCursor.close(); 
		}
		return size;
	 }

}
