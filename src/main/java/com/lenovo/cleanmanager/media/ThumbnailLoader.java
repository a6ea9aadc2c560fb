/*
 * Loads MediaStore micro thumbnails off the calling thread, using a cache keyed by path that holds
 * weak references. loadAsync returns a cached bitmap straight away if it has not been collected.
 * Otherwise it queues a task on a 15-thread pool and returns null, and the callback later receives
 * the bitmap through a Handler bound to the caller's thread. loadThumbnail picks video or image
 * thumbnails by the type string.
 */
package com.lenovo.cleanmanager.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThumbnailLoader {
	
	private String logTag = "qwx";
	/**
	 * Weak references let the garbage collector reclaim bitmaps, so a cached key can still miss
	 * and trigger a reload.
	 */
	private HashMap<String, WeakReference<Bitmap>> cache = null;
	private int mode = 999;
    private ExecutorService executor = null; 
	public ThumbnailLoader()
	{
		executor = Executors.newFixedThreadPool(15);
		cache = new HashMap<String, WeakReference<Bitmap>>();
	}
	
	public interface ImageCallback{
		public void onImageLoaded(Bitmap imaBitmap, String path);
	}
	
	public Bitmap loadAsync(final Context mContext, final String imageUrl, final String type, int id, final ImageCallback imageCallback){
		final int mId = id;
		WeakReference<Bitmap> weakReference;
		synchronized (cache) {
			weakReference = cache.get(imageUrl);
		}
		if(weakReference != null){
			Bitmap imageBitmap = weakReference.get();
			if(imageBitmap!=null)
			{
				return imageBitmap;
			}
		}
		// Created on the calling thread, which therefore needs a Looper; the callback runs on that
		// thread.
		final Handler handler = new Handler(){
			public void handleMessage(Message message){
				imageCallback.onImageLoaded((Bitmap)message.obj, imageUrl);
			}
		};
		Thread mThread =  new Thread(){
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (mode == 999)
					bitmap = loadThumbnail(mContext,imageUrl,type,mId);
				// A null or recycled bitmap is neither cached nor delivered, so in that case the
				// callback never fires.
				if (bitmap != null && !bitmap.isRecycled()) {
					synchronized (cache) {
						cache.put(imageUrl, new WeakReference<Bitmap>(bitmap));
					}
					Message message = handler.obtainMessage(0, bitmap);
					handler.sendMessage(message);
				}
			}
		};
		try {
			executor.execute(mThread);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	

	/**
	 * Synchronized on the loader, so the pool's threads fetch one thumbnail at a time.
	 */
	public synchronized Bitmap loadThumbnail(Context context, String path, String type, int id) {
		Bitmap mThumbnail = null;
		if (path != null) {
			// "video" looks up a video thumbnail by MediaStore row id; any other type looks up an
			// image thumbnail. The path is only checked for null.
			if (type.equals("video")) {
				mThumbnail = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), id,
						MediaStore.Video.Thumbnails.MICRO_KIND, null);
			}
			else {
				BitmapFactory.Options mOptions = new BitmapFactory.Options();
				mOptions.inDither = false;
				mOptions.inScaled = true;
				mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

				mThumbnail = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),id,
						MediaStore.Images.Thumbnails.MICRO_KIND, mOptions);
			}
		}
		return mThumbnail;
	}

}
