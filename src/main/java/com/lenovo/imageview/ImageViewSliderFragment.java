/*
 * Runs a full-screen image slideshow over ImagePreviewLauncher.previewList. An ImageSwitcher shows
 * the item at currentPosition, a Handler moves it on every slideIntervalMs, and horizontal swipes
 * step forward or back and restart that timer. Thumbnails come from a shared LRU cache; on a miss
 * a placeholder is shown and positions are queued for one low-priority decode thread, which posts
 * finished results back to the main-thread handler. The handler applies a result only if it still
 * matches the position on screen, and the cache taken in onAttach must exist before the view is
 * built.
 */
package com.lenovo.imageview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.common.util.FileIcons;
import com.lenovo.common.util.FileItem;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.ImageCache;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class ImageViewSliderFragment extends Fragment {
	public Activity activity;
	private ImageSwitcher imageSwitcher;
	private Handler handler;

	/**
	 * Shared by the main thread and the decode thread and guarded by locking on the list itself;
	 * every add is paired with one release on the fair decodeSemaphore, so permits track queued
	 * entries.
	 */
	private List<Integer> pendingPositions = new ArrayList<Integer>(); // 等待加载的列表
																		// 存储position
	private Semaphore decodeSemaphore = new Semaphore(0, true);
	/**
	 * Created on the first showCurrentImage call and started at most once; it ends only when it
	 * sees destroyed after taking a permit.
	 */
	private Thread decodeThread = null;
	/**
	 * detached makes the handler drop decode results, while destroyed stops the decode loop.
	 */
	private boolean detached = false;
	private boolean destroyed = false;

	private Uri currentUri = null;
	private LruCache<String, AppState.IconEntry> iconCache = null;

	private int slideIntervalMs = 5000; // 每隔多少毫秒变换一次

	private int currentPosition = 0;
	/**
	 * True steps to higher positions and false to lower ones; it also picks which neighbour
	 * showCurrentImage queues for prefetch.
	 */
	private boolean forward = true; // 是否向前

	/**
	 * Reposts itself at the end of each run, so the slideshow loops until the callback is removed.
	 */
	Runnable autoSlideRunnable = new Runnable() {

		@Override
		public void run() {

			advancePosition();
			showCurrentImage();
			handler.postDelayed(autoSlideRunnable, slideIntervalMs);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v("FileBrowser", "ImageViewSliderFragment onCreate ");
	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);
		this.activity = activity;
		// 初始化缓存函数
		ImageCache.acquire(this.activity);
		// The cache is obtained after acquire and released in onDetach, so every lookup in this
		// class needs the fragment attached.
		iconCache = ImageCache.getCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view1 = inflater.inflate(R.layout.imageviewslider_fragment, null);
		return view1;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The starting image comes from the launching intent, defaulting to 0.
		currentPosition = activity.getIntent().getIntExtra("image_sel_pos", 0);

		imageSwitcher = (ImageSwitcher) view.findViewById(R.id.switcher);
		imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

			@Override
			public View makeView() {
				ImageView myView = new ImageView(activity);
				myView.setBackgroundColor(0xFF000000);
				myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				myView.setLayoutParams(new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT));
				Log.v("wuyg","makeView enter");
				return myView;
			}
		});

		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.imageview_slider_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(activity,
				R.anim.imageview_slider_out));

		imageSwitcher.setOnTouchListener(new View.OnTouchListener() {
			private float touchDownX;

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch (event.getAction()) {

				case MotionEvent.ACTION_DOWN: {
					touchDownX = event.getX();
					break;
				}
				case MotionEvent.ACTION_UP: {
					// A swipe needs more than 60 px of horizontal travel: down at 300 and up at
					// 230 gives 230 + 60 < 300, which shows the next image.
					if (event.getX() + 60 < touchDownX) {
						// 向左滑，下一张
						forward = true;
						advancePosition();
						showCurrentImage();
					} else if (event.getX() - 60 > touchDownX) {
						// 向右滑，上一张
						if (currentPosition > 0) {
							forward = false;
							advancePosition();
							showCurrentImage();
						}
					}
					// 滑动后重置handler，间隔后自动下一图
					handler.removeCallbacks(autoSlideRunnable);
					handler.postDelayed(autoSlideRunnable, slideIntervalMs);

					break;
				}
				case MotionEvent.ACTION_MOVE:
					break;
				}
				// Returning true consumes every event, so the switcher keeps receiving the UP that
				// follows a DOWN.
				return true;
			}

		});

		handler = new Handler() {
			@Override
			public void handleMessage(Message paramMessage) {
				Bundle localBundle = paramMessage.getData();

				if (detached) {
					// do nothing
				} else {
					int pos = localBundle.getInt("set_icon_pos");
					String cacheKey = localBundle.getString("set_icon_key");
					// Results for neighbours prefetched earlier, or for images already swiped
					// past, fail pos != currentPosition and are dropped.
					if (pos > ImagePreviewLauncher.previewList.size() || imageSwitcher == null
							|| pos != currentPosition) {
						// do nothing
					} else {
						// The message carries only the cache key, so the drawable is read again
						// from the cache here.
						final AppState.IconEntry cache = iconCache.get(cacheKey);
						if (TextUtils.isEmpty(cacheKey) || cache == null
								|| cache.icon == null) {
							// do nothing
						} else {

							final Drawable currentIcon = cache.icon;
							imageSwitcher.setImageDrawable(currentIcon);
						}
					}
				}
			}

		};

		// Shows the first image at once, then starts the timer.
		showCurrentImage();
		handler.postDelayed(autoSlideRunnable, slideIntervalMs);

	}

	private void advancePosition() {
		if (forward) {

			currentPosition++;

			// Wraps at both ends: with 4 items, forward from 3 gives 0 and backward from 0 gives
			// 3.
			if (currentPosition >= ImagePreviewLauncher.previewList.size()) {
				currentPosition = 0;
			}
		} else {
			currentPosition--;

			if (currentPosition < 0) {
				currentPosition = ImagePreviewLauncher.previewList.size() - 1;
			}
		}
	}

	// 请使用这个方法修改imageSwitch上的图像 currentPosition
	private void showCurrentImage() {
		// An out-of-range position or a missing list leaves the switcher unchanged.
		if (ImagePreviewLauncher.previewList == null || currentPosition >= ImagePreviewLauncher.previewList.size()) {
			// do nothing
		} else {
			FileItem myItem = ImagePreviewLauncher.previewList.get(currentPosition);

			AppState.IconEntry cache = iconCache.get(myItem.getPath());
			Drawable currentIcon = null;
			if (cache != null) {
				currentIcon = cache.icon;
			}
			Log.v("FileBrowser",
					"GalleryAdapter getView myItem.getIcon() != null selpos = "
							+ currentPosition);
			if (currentIcon != null) {
				imageSwitcher.setImageDrawable(currentIcon);
			} else {
				// An entry with no icon but selected set is skipped by stepping in the current
				// direction and trying again.
				if (cache != null && cache.selected) {
					// 之前选择了，但是加载不出来。。
					advancePosition();
					showCurrentImage();
					return;
				}

				if (myItem.getIcon() != null) {
					imageSwitcher.setImageDrawable(myItem.getIcon());
				} else {
					imageSwitcher.setImageDrawable(FileIcons.imageGridDefault);
				}

			}

			// Queues the current position, then the previous one, then the next one when moving
			// forward, or the previous one again when moving back. At position 2 of 5 that queues
			// 2, 1, 3 going forward and 2, 1, 1 going back; repeats cost little because loadIcon
			// skips paths already cached.
			synchronized (pendingPositions) {

				// 加载当前图片
				pendingPositions.add(currentPosition);
				decodeSemaphore.release();
				// 加载之前的图片
				if (currentPosition > 0) {
					pendingPositions.add(currentPosition - 1);
					decodeSemaphore.release();
				}
				// 加载之后的图片
				if (forward
						&& currentPosition + 1 <= ImagePreviewLauncher.previewList.size() - 1) {
					pendingPositions.add(currentPosition + 1);
					decodeSemaphore.release();
				} else if (!forward && currentPosition - 1 >= 0) {
					pendingPositions.add(currentPosition - 1);
					decodeSemaphore.release();

				}

				if (decodeThread == null) {

					decodeThread = new Thread(new IconDecodeTask());
					decodeThread.setPriority(Thread.MIN_PRIORITY);
					decodeThread.start();
				}

			}

		}
	}

	@Override
	public void onDetach() {
		Log.v("FileBrowser", "ImageViewSliderFragment onDetach ");
		detached = true;
		ImageCache.release();
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		Log.v("FileBrowser", "ImageViewSliderFragment onDestroy ");
		detached = true;
		// destroyed is set before the extra permit is released, so the woken decode thread sees it
		// and leaves its loop.
		destroyed = true;
		decodeSemaphore.release();
		// 关闭，清空自动播放
		handler.removeCallbacks(autoSlideRunnable);
		super.onDestroy();
	}

	class IconDecodeTask implements Runnable {
		@Override
		public void run() {
			try {
				while (true) {
					// Blocks until a position is queued or onDestroy releases its wake-up permit.
					decodeSemaphore.acquire();

					if (destroyed) {
						break;
					}
					int pos = 0;
					FileItem myItem = null;
					synchronized (pendingPositions) {
						// The queue may be empty when a permit arrives, in which case the loop
						// just waits again.
						if (pendingPositions.size() > 0) {
							pos = pendingPositions.get(0);
							Log.v("FileBrowser",
									"FBListAdapter decodethread prepare decode pos = "
											+ pos);
							// The position is checked against the list size again here, because
							// the list may no longer hold it.
							if (pos >= 0 && pos < ImagePreviewLauncher.previewList.size()) {
								myItem = ImagePreviewLauncher.previewList.get(pos);
							}
							pendingPositions.remove(0);

						}
					}
					if (myItem != null) {
						loadIcon(myItem, pos);
					}
				}
			} catch (InterruptedException e) {
			}
		}

		private void loadIcon(FileItem fInfo, int position) {
			AppState.IconEntry cache;

			// A path already cached is not decoded again and sends no message.
			cache = iconCache.get(fInfo.getPath());
			if (cache != null) {
				// already loaded
			} else {
				try {
					Bundle localBundle = new Bundle();
					Log.v("FileBrowser", "getIconDrawbel begin position = "
							+ position);
					cache = GalleryAdapter.loadThumbnail(fInfo, activity);
					Log.v("FileBrowser", "getIconDrawbel end position = "
							+ position);
					// The entry is cached even when its icon is null, so a later showCurrentImage
					// finds an entry without an icon.
					iconCache.put(fInfo.getPath(), cache);

					if (cache.icon != null) {
						localBundle.putInt("set_icon_pos", position);
						localBundle.putString("set_icon_key", fInfo.getPath());
						// Hands the position and key to the main thread, the only thread that
						// touches imageSwitcher.
						Message localMessage = handler.obtainMessage();
						localMessage.setData(localBundle);
						handler.sendMessage(localMessage);
					} else {
						// A failed decode moves the show on only if it was for the image now on
						// screen; the move runs on the main thread, which owns the switcher.
						if (position == currentPosition) {
							handler.post(new Runnable() {
								public void run() {
									advancePosition();
									showCurrentImage();
								}
							});
						}
					}
				} catch (Exception ex) {
					// A thrown decode is only logged, so the placeholder stays on screen and no
					// step is made.
					ex.printStackTrace();
				}
			}
		}

	}
}
