/*
 * Shows an image file, decoded to fit the screen, inside an alert dialog that closes when the
 * image is tapped. The first show() measures the screen, builds the dialog around one ImageView
 * and registers this object as its dismiss listener. Dismissing recycles and clears the cached
 * bitmap, so a later show() decodes the file again into the same view. That cached bitmap is the
 * state shared by show(), getBitmap() and onDismiss().
 */
package com.lenovo.feedback.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;

import com.lenovo.feedback.FeedbackConfig;
import com.lenovo.feedback.util.BitmapUtils;
import com.lenovo.feedback.util.Logger;
import com.lenovo.feedback.util.ScreenUtils;

public class ImageDialog implements OnDismissListener {
	private Activity mContext;
	private AlertDialog mDialog;
	private ImageView imageView;
	
	private String mFilePath;
	private int mWidth;
	private int mHeight;
	
	private Bitmap mBitmap;
	
	public ImageDialog(Activity context, String filePath){
		mContext = context;
		mFilePath = filePath;
		imageView = new ImageView(mContext);
		
	}
	
	public void show() {
		if(null==mDialog){
			mWidth = ScreenUtils.getScreenWidth(mContext);
			mHeight = ScreenUtils.getVisibleHeight(mContext);
			
			AlertDialog.Builder builder = null;
			// Only API level 14 gets an explicit Holo theme, dark when FeedbackConfig.text is
			// "dark"; other levels use the builder's default theme.
			if(Build.VERSION.SDK_INT == 14){
				if("dark".equals(FeedbackConfig.text)){
					builder = new AlertDialog.Builder(mContext,
							AlertDialog.THEME_HOLO_DARK);
				}else{
					builder = new AlertDialog.Builder(mContext,
							AlertDialog.THEME_HOLO_LIGHT);
				}
			} else {
				builder = new AlertDialog.Builder(mContext);
			}
			
			Bitmap b = getBitmap();
			// If decoding fails, mDialog stays null, so the next show() retries the whole setup.
			if(null==b || b.isRecycled()){
				return;
			}
			
			imageView.setLayoutParams(new LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			imageView.setImageBitmap(b);
			imageView.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
				}});
			
			builder.setView(imageView);
			mDialog = builder.create();
			mDialog.setOnDismissListener(this);
		} else if(null==mBitmap){
			Bitmap b = getBitmap();
			if(null==b || b.isRecycled()){
				return;
			}
			imageView.setImageBitmap(b);
		}

		mDialog.show();
	}
	
	public void setOnLongClickListener(OnLongClickListener l){
		if(null!=imageView){
			imageView.setOnLongClickListener(l);
		}
	}
	public void dismiss(){
		if(null!=mDialog){
			mDialog.dismiss();
		}
	}
	
	/**
	 * Decodes lazily and caches, sampled to the screen size measured in the first show().
	 */
	private Bitmap getBitmap(){
		if(null==mBitmap){
			mBitmap = BitmapUtils.decodeSampled(mFilePath, mWidth, mHeight);
		}
		return mBitmap;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		Logger.log(getClass(),"onDismiss");
		// Frees the bitmap memory on close; nulling the field makes the next show() decode afresh.
		BitmapUtils.recycle(mBitmap);
		mBitmap = null;
	}

}
