/*
 * Adds swipe-to-delete to a ListView. When a row is dragged sideways, a bitmap of the row is shown
 * in a separate window placed over it, and that bitmap slides left to reveal a delete area
 * underneath. onTouch on the list classifies the gesture, creates the overlay through
 * showItemOverlay and drags it; on release, ScrollAnimator tasks on a shared thread pool compute
 * eased offsets and post them to ScrollHandler, which scrolls the bitmap on the handler's thread.
 * While the overlay is shown, ContentViewContainer takes every touch in it: taps close or
 * re-settle the row, and taps on the delete area report the row through ItemDeleteListener.
 * downView, downPosition, isItemViewShown, animDuration and the VelocityTracker are shared by the
 * list listener, the overlay's touch handler and the handler.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.FileBrowser.Pad.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SlidingDeleteListener implements View.OnTouchListener {
	private Context context;
	private ListView listView;
	private View downView = null;
	
	/**
	 * Adapter position of the row under the last ACTION_DOWN, from getPositionForView. It is
	 * passed to ItemDeleteListener, and it is still set for header rows even though downView is
	 * cleared for them.
	 */
	private int downPosition = -1;
	
	private ContentViewContainer contentContainer;
	private ItemViewContainer itemContainer;
	private TextView deleteView;
	private ImageView itemImage;
	
	private DeleteClickListener deleteClickListener;
	
	private Vibrator vibrator;
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	
	/**
	 * Size of the row being swiped, copied in showItemOverlay. ContentViewContainer uses it to lay
	 * out its children and to split taps between the item and the delete area.
	 */
	private int containerWidth = 0;
	private int containerHeight = 0;
	private int screenHeight = 0;
	private int windowType=1000;
	/**
	 * True while contentContainer is attached to the WindowManager. It stays true after the
	 * overlay is hidden with GONE and is cleared only when the list leaves its window.
	 */
	private boolean isWindowAdded = false;
	/**
	 * Set once the overlay has been shown for the current swipe. startAnimation clears it, so the
	 * next horizontal drag takes a fresh bitmap.
	 */
	private boolean isItemViewShown = false;
	
	protected int selectedPosition = -1;
	private int[] windowLocation;
	/**
	 * Scroll offset of the open position, equal to the delete area width in pixels. An offset
	 * above it means the row was dragged further than open.
	 */
	private int originScrollX = 0;
	/**
	 * Lowest offset a drag may reach. With 0, the bitmap cannot move right of its resting place.
	 */
	private int scrollRightBound = 0;
	/**
	 * Duration of each animation phase in ms. A tap on the delete area sets it to 10, and the hide
	 * message sets it back to 300.
	 */
	private int animDuration = 300;
	private int touchSlop;
	
	private float lastMotionX;
    private float lastMotionY;
    private float initialMotionX;
    private float initialMotionY;
	
	private long velocityX;

	private ItemDeleteListener listener;
	private ScrollHandler scrollHandler;
	private VelocityTracker velocityTracker;
	
	/**
	 * Shared by all instances. Up to 8 animators run at once, then up to 6 wait in the queue, and
	 * then a 9th thread is started; beyond that, the oldest queued task is dropped. The 2
	 * microsecond keep-alive lets only the thread above the core size end almost at once.
	 */
	public static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(8, 9, 2, 
			TimeUnit.MICROSECONDS, new ArrayBlockingQueue<Runnable>(6), new ThreadPoolExecutor.DiscardOldestPolicy());
	
	private final int deleteWidthDp = 112;
	private int deleteWidthPx;
	private float density = 0;
	
	private boolean isScrollUpToBound = false;
	private boolean isScrollHorizontal = false;
	private boolean isScrollVertical = false;
	private boolean isPending = false;
	
	/**
	 * Animation type for a fast left fling. It is compared as a plain int with typeOpen and
	 * typeClose in startAnimation and ScrollAnimator.
	 */
	private final int animationStep = 4;
	
	private final int typeOpen = 1;
	private final int typeClose = 2;
	
	private final int hideMessage = 3;
	private final int scrollMessage = 4;
	
	private boolean isMultiSelectMode = false;
	
	public SlidingDeleteListener (ListView listView, ItemDeleteListener listener) {
		// The context field is always null at this point, so the context always comes from the
		// list view.
		if (context == null) {
			context = listView.getContext();
		}
		this.listView = listView;
		this.listener = listener;
		initViews();
		listView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// The window token in windowParams belongs to the list's window, so the overlay is
				// removed along with it. isWindowAdded is cleared so that the next swipe adds the
				// overlay again.
				if (isWindowAdded) {
					windowManager.removeViewImmediate(contentContainer);
					isWindowAdded = false;
				}
			}
		});
	}
	
	private void initViews() {
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

		contentContainer = new ContentViewContainer(context);
        contentContainer.setBackgroundColor(Color.WHITE);

        if (deleteClickListener == null) {
        	deleteClickListener = new DeleteClickListener();
        }
        
        deleteView = new TextView(context);
        if (contentContainer != null) {
        	deleteView.setBackgroundColor(0xFFFF3B2F);
        	deleteView.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
        	
        	Drawable drawable = context.getResources().getDrawable(R.drawable.menu_delete);
        	
        	int padding = context.getResources().getDimensionPixelSize(R.dimen.list_item_space);
        	
        	// Shifts the icon right by the list item spacing, so it does not touch the left edge
        	// of the delete area.
        	drawable.setBounds(padding, 0, drawable.getMinimumWidth() + padding,  drawable.getMinimumHeight());
        	deleteView.setCompoundDrawables(drawable, null, null, null);
        	
        	String text = context.getResources().getString(R.string.File_delete);
        	deleteView.setText(text);
        	deleteView.setTextColor(Color.WHITE);
        	deleteView.setOnClickListener(deleteClickListener);
        	contentContainer.addView(deleteView);
        }
        
        itemImage = new ImageView(context);
        
        itemContainer = new ItemViewContainer(context);
        if (contentContainer != null){
        	itemImage.setBackgroundColor(Color.WHITE);
        	
        	// deleteView was added first, so itemContainer draws above it and the delete area
        	// shows only where the bitmap has scrolled away.
        	contentContainer.addView(itemContainer);
        	itemContainer.addView(itemImage);
        }
		
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        
        Log.d("SlideDelete","473 the mTouchSlop=="+touchSlop);
        
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        
        // density is 0 only before the first metrics read. Example: at density 2.0 the delete
        // width is 224 px, and originScrollX below gets the same value.
        if (density == 0) {
        	updateDisplayMetrics();
        	
        	deleteWidthPx = (int) (density * deleteWidthDp);
        }
        
        originScrollX = (int)(deleteWidthDp * density);
        windowLocation = new int[2];
        // The handler binds to the looper of the thread running the constructor, and scroll and
        // hide messages from pool threads are handled there. The listener should therefore be
        // built on the list's UI thread.
        scrollHandler = new ScrollHandler();
	}
	
	public void setDeleteText(int resid) {
        if (deleteView != null) {
            deleteView.setText(resid);
        }
    }
	
	/**
	 * Places the overlay exactly over the row and fills it with a bitmap of the row.
	 * containerWidth and containerHeight are set before the requestLayout below, so the containers
	 * measure against the new row size.
	 */
	public void showItemOverlay(View view) {
        if (itemImage == null) {
        }
        containerWidth = view.getWidth();
        containerHeight = view.getHeight();
        Log.d("SlideDelete","701 the mContainerHeight height=="+containerHeight+", mContainerWidth=="+containerWidth);
        // The window is added once while the list is attached and then reused. Later calls only move and resize it through
        // updateViewLayout.
        if (!isWindowAdded) {
            windowParams = new WindowManager.LayoutParams();
            windowParams.format = PixelFormat.RGBA_8888;
            windowParams.type = windowType;
            windowParams.token = view.getWindowToken();
            windowParams.gravity = Gravity.LEFT | Gravity.TOP;
            if (windowManager != null && contentContainer != null) {
                windowManager.addView(contentContainer, windowParams);
            }
            isWindowAdded = true;
        }
        view.getLocationInWindow(windowLocation);
        windowParams.x = windowLocation[0];
        windowParams.y = windowLocation[1];
        windowParams.width = containerWidth;
        // The overlay is clipped at the bottom of the screen. Example: screenHeight 1920 and a row
        // at y 1800 with height 200 give a window 120 px high.
        if (windowParams.y + containerHeight <= screenHeight) {
            windowParams.height = containerHeight;
        } else {
            windowParams.height = screenHeight - windowParams.y;
        }
        if (contentContainer != null) {
            // Snapshot the list item so the overlay can slide a picture of it
            view.setDrawingCacheEnabled(true);
            view.buildDrawingCache();
            WeakReference<Bitmap> bitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(view.getDrawingCache()));
            if (bitmap != null && bitmap.get() != null) {
                itemImage.setImageBitmap(bitmap.get());
            }
            // Turning the cache off releases the row's drawing cache after the bitmap has been
            // created from it.
            view.setDrawingCacheEnabled(false);
        }
        if (contentContainer != null) {
            contentContainer.requestLayout();
        }
        // Applies the new position and size to the window, whether it was just added or was
        // already attached.
        windowManager.updateViewLayout(contentContainer, windowParams);
        if (contentContainer != null) {
            // Visibility has to be restored here because the hide message sets the overlay to GONE
            // after a close.
            contentContainer.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Receives the row view, its list position and a swipe flag. Every call shown in this class
	 * passes false for the flag.
	 */
	public interface ItemDeleteListener {
        void onDeleteItem(View container, int index, boolean fromSwipe);
    }
	
	/**
	 * Applies on the constructor thread's looper the offsets that ScrollAnimator computes on pool
	 * threads.
	 */
	private class ScrollHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            int x;
            switch (msg.what) {
                // Posted at the end of a close. It hides the overlay, forgets the swiped row and
                // restores the default duration after a quick delete close.
                case hideMessage:
                    if (contentContainer != null) {
                        contentContainer.setVisibility(View.GONE);
                    }
                    if (downView != null) {
                        downView = null;
                    }
                    animDuration = 300;
                    break;
                case scrollMessage:
                    x = msg.arg1;
                    Log.d("SlideDelete","1318 x=="+x);
                    // Uses scrollTo because each message carries an absolute offset, not a step.
                    itemContainer.scrollTo(x, 0);
                    break;
                default:
                    throw new RuntimeException("Unknown message " + msg);
            }
        }
    }
	
	private void updateDisplayMetrics() {
        density = context.getApplicationContext().getResources().getDisplayMetrics().density;
        screenHeight = context.getApplicationContext().getResources().getDisplayMetrics().heightPixels;
    }
	
	/**
	 * Animates the scroll offset of itemContainer on a pool thread. It sleeps 10 ms per frame and
	 * posts each offset as a message, because the view itself is scrolled only on the handler's
	 * thread.
	 */
	private class ScrollAnimator implements Runnable{
		private int animType;
		private int endX;
		
		public ScrollAnimator (int type, int endX) {
			this.animType = type;
			
			this.endX = endX;
			
			// A fling first overshoots the open position by 120 px. Example: origin 224 and
			// current offset 150 give endX 344; a current offset of 300 gives 420.
			if (animationStep == type) {
				if (itemContainer.getScrollX() < originScrollX ) {
					this.endX = originScrollX + 120;
					Log.d("SlideDelete","1299 the EndX=="+this.endX);
				} else {
					this.endX = itemContainer.getScrollX() + 120;
					Log.d("SlideDelete","1302 the EndX=="+this.endX);
				}
			}
		}
		
		public void run() {
			int startX;
			
			// The duration is read once, so changing animDuration later does not affect a running
			// animation; both phases of a fling use this value.
			final int duration = animDuration;
			final float animTimeScale = 1.0f/ duration;
			long animStartTime;
			int currentScrollX;
			
			animStartTime = AnimationUtils.currentAnimationTimeMillis();
			
			startX = itemContainer.getScrollX();
			Log.d("SlideDelete","1271 the startX=="+startX);
			for(;;) {
				int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - animStartTime);
				
				float x = Math.min(timePassed * animTimeScale, 1.0f);
				if (scrollInterpolator == null) {
					x = easeOut(x);
				} else {
					x = scrollInterpolator.getInterpolation(x);
				}
				
				// Example: startX 100, endX 224 and a time fraction of 0.5, which the quintic
				// curve maps to 0.96875, give round(124 * 0.96875) + 100 = 220.
				currentScrollX = Math.round((endX - startX) * x) + startX;
				Log.d("SlideDelete","1282 the mCurrX=="+currentScrollX+", startX=="+startX+", x=="+x);
				
				Message msg = scrollHandler.obtainMessage();
				msg.what = scrollMessage;
				msg.arg1 = currentScrollX;
				scrollHandler.sendMessage(msg);
				
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// The loop ends after the frame at which the duration has elapsed, which posts
				// endX, or as soon as an offset of 0 is posted; the latter ends a close as soon as
				// the row is back in place.
				if ((timePassed >= duration) || (currentScrollX == 0)) {
					break;
				}
			}
			
			// A fling overshoots first, then settles back at the open position
			if (animationStep == animType) {
				endX =originScrollX;
				animStartTime = AnimationUtils.currentAnimationTimeMillis();
				
				// The second phase starts from the offset read from the view, which reflects the
				// last scroll message the handler has applied.
				startX = itemContainer.getScrollX();
				Log.d("SlideDelete","1342 the startX=="+startX);
				for(;;) {
					int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - animStartTime);
					
					float x = Math.min(timePassed * animTimeScale, 1.0f);
					if (scrollInterpolator == null) {
						x = easeOut(x);
					} else {
						x = scrollInterpolator.getInterpolation(x);
					}
					
					currentScrollX = Math.round((endX - startX) * x) + startX;
					Log.d("SlideDelete","1282 the mCurrX=="+currentScrollX+", startX=="+startX+", x=="+x);
					
					Message msg = scrollHandler.obtainMessage();
					msg.what = scrollMessage;
					msg.arg1 = currentScrollX;
					scrollHandler.sendMessage(msg);
					
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					if ((timePassed >= duration) || (currentScrollX == 0)) {
						break;
					}
				}
			}
			
			// Only a close hides the overlay afterwards. Open and fling leave it shown so that
			// ContentViewContainer can take the next tap.
			if (1 == animType) {
				
			} else if (2 == animType) {
				Message msg1 = scrollHandler.obtainMessage();
				msg1.what = hideMessage;
				scrollHandler.sendMessage(msg1);
			}
		}
	}
	
	/**
	 * Types other than typeOpen, typeClose and animationStep start nothing, but they still clear
	 * isItemViewShown.
	 */
	public void startAnimation (int type) {
		if (typeOpen == type) {
			Log.d("SlideDelete","1209");
			threadPool.submit(new ScrollAnimator(type, originScrollX));
		} else if (typeClose == type) {
			Log.d("SlideDelete","1212");
			threadPool.submit(new ScrollAnimator(type, 0));
		} else if (animationStep == type) {
			threadPool.submit(new ScrollAnimator(type, 0));
		}
		
		if (isItemViewShown) {
			isItemViewShown = false;
		}
	}
	
	private static float distanceScale;
	private static float outputScale;
	
	// Exponential ease-out curve, used only when no interpolator is set
	static float easeOut(float v) {
		float off = 0.367879441171442321595523770161567f;
		float t = v * distanceScale;
		return (t < 1) ? ((t - (1-(float)Math.exp(-t)))*outputScale) :((off + (1-off) * (1-(float)Math.exp(1-t)))*outputScale);
	}
	
	private static final Interpolator decelerateInterpolator = new Interpolator() {
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};
	
	private static final Interpolator scrollInterpolator = new Interpolator() {
		// Quintic ease-out, (t-1)^5 + 1. At t = 0.5 it gives 0.96875. Callers clamp t to 1, so the
		// last frame lands on endX.
		public float getInterpolation(float t) {
			t -= 1.0f;
			return t * t * t * t * t + 1.0f;
		}
	};
	
	/**
	 * Returns the tracker for reuse and clears the field, so the next event obtains a new one.
	 */
	private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Log.d("SlideDelete","1785 in onTouch of SlidingMenuListener");
		
		final int action = event.getAction();
		// Masking with 0xff strips the pointer index bits, giving the same value as
		// getActionMasked.
		final int MASK = 0xff;
        final int actionCode = action & MASK;
		
        // The tracker is shared with ContentViewContainer, which creates and feeds it the same
        // way.
        if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		
		int x = (int) event.getX();
        int y = (int) event.getY();
        
        switch (actionCode) {
	        case MotionEvent.ACTION_DOWN:
	        	
	        	// Each gesture starts unclassified, and once set, the direction flags stay fixed
	        	// until the next ACTION_DOWN.
	        	isScrollUpToBound = false;
	        	isScrollHorizontal = false;
	        	isScrollVertical = false;
	        	
	            lastMotionX = event.getX();
	            initialMotionX = lastMotionX;
	            lastMotionY = event.getY();
	            initialMotionY = lastMotionY;
	            
	            Log.d("SlideDelete","1750 in ACTION_DOWN in onTouch mInitialMotionX=="+initialMotionX+", mInitialMotionY=="+initialMotionY);
	        	
	            // Raw screen coordinates are used because findItemViewAt compares against
	            // getLocationOnScreen.
	            downView = findItemViewAt((int)event.getRawX(),(int)event.getRawY());
	                
	            if (downView != null) {
	            	
	            downPosition = listView.getPositionForView(downView);
            	int headerViewsCount = listView.getHeaderViewsCount();
            	// Header rows cannot be swiped
            	if(downPosition<headerViewsCount){
            		downView = null;
            	}
	            	Log.d("SlideDelete","1756 mDownPosition=="+downPosition);
	            }
	            
	            break;
	        case MotionEvent.ACTION_MOVE:
	        	
	        	Log.d("SlideDelete","1792 in ACTION_MOVE in onTouch isScrollHorizontal=="+isScrollHorizontal+", isScrollVertical=="+isScrollVertical);
	        	
	        	// A horizontal gesture needs the x distance to exceed the touch slop and to be
	        	// more than twice the y distance. Example with slop 16: dx 40, dy 15 is
	        	// horizontal; dx 40, dy 25 fails the ratio and becomes vertical because 25 > 16.
	        	if (!isScrollHorizontal && !isScrollVertical) {
	        		float distanceX = event.getX() - initialMotionX;
	        		float distanceY = event.getY() - initialMotionY;
	        		if (Math.abs(distanceX) * 0.5 > Math.abs(distanceY) && Math.abs(distanceX) > touchSlop) {
	        			isScrollHorizontal = true;
	        		} else if (Math.abs(distanceY) > touchSlop) {
	        			isScrollVertical = true;
	        		}
	        	}
	        	
	        	// In multi-select mode no overlay is shown and nothing is dragged here.
	        	if (isScrollHorizontal && !isMultiSelectMode) {
	        		 // downView is null for header rows or when no child was hit, so no overlay
	        		 // appears for those touches.
	        		 if (!isItemViewShown && downView !=null) {
	 					showItemOverlay(downView);
	 					Log.d("SlideDelete","1815 enter into addListItemView");
	 					isItemViewShown = true;
	 				}
	        		
	        		// Stops the list and its parents from intercepting the rest of this gesture.
	        		listView.requestDisallowInterceptTouchEvent(true);
	        		
					// Cancel the list's own gesture handling while swiping horizontally
					MotionEvent cancelEvent = MotionEvent.obtain(event);
					cancelEvent.setAction(MotionEvent.ACTION_CANCEL |
					        (event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
					listView.onTouchEvent(cancelEvent);
					cancelEvent.recycle();
					
					boolean isTrue = isTouchInView(itemContainer, x, y);
					Log.d("SlideDelete","1826 in ACTION_MOVE isTrue=="+isTrue);
    				if(isItemViewShown && itemContainer != null ){
    					
    					isScrollUpToBound = false;
    					
    					// Finger movement since the previous event. Moving left gives a negative
    					// step, which scrollBy below turns into a larger offset that slides the
    					// bitmap left.
    					int CurrentscrollDistanceStepX = (int) (event.getX() - lastMotionX);
    					Log.d("SlideDelete","1830 in ACTION_MOVE mLastMotionX=="+lastMotionX+",ev.getX()=="+event.getX()+",CurrentscrollDistanceStepX=="+CurrentscrollDistanceStepX);
    					
    					final int scrolledDistanceX =itemContainer.getScrollX() ;
    					// Clamps the step so the offset cannot drop below scrollRightBound.
    					// Example: an offset of 30 and a step of +50 would give -20, so the step
    					// becomes 30 and the offset lands on 0.
    					if ( scrolledDistanceX - CurrentscrollDistanceStepX <= scrollRightBound) {
    						CurrentscrollDistanceStepX = (int) (scrolledDistanceX - scrollRightBound + 0.5);
    						Log.d("SlideDelete","1837 the CurrentscrollDistanceStepX=="+CurrentscrollDistanceStepX+", scroll_ToRightBound=="+scrollRightBound);
    					}
    					
    					Log.d("SlideDelete","1839 in CurrentscrollDistanceStepX=="+CurrentscrollDistanceStepX
    							+",scrolledDistanceX=="+scrolledDistanceX+",isScrollUpToBound=="+isScrollUpToBound);
    					
    					itemContainer.scrollBy(-CurrentscrollDistanceStepX, 0);
    				}
	        	}

	            // Updated on every move, including before the direction is decided, so the first
	            // drag step counts only the movement since the previous event.
	            lastMotionX = event.getX();
	            lastMotionY = event.getY();
	            break;
	        case MotionEvent.ACTION_UP:
	        	
	        	if (isScrollHorizontal && !isMultiSelectMode) {
	        		// Velocity in pixels per second; a negative value means leftward.
	        		velocityTracker.computeCurrentVelocity(1000);
					velocityX = (int) velocityTracker.getXVelocity();
					Log.d("SlideDelete","1781 the scroll x=="+itemContainer.getScrollX());
					if (isItemViewShown) {
						// A left fling faster than 1000 px/s opens the row with an overshoot.
						// Otherwise the row opens if it was dragged past the open offset and
						// closes if it fell short; an offset exactly equal to originScrollX starts
						// no animation.
						if (velocityX < -1000) {
							startAnimation(animationStep);
						} else if (itemContainer.getScrollX() > originScrollX) {
							Log.d("SlideDelete","1785");
							startAnimation(typeOpen);
						} else if (itemContainer.getScrollX() < originScrollX) {
							Log.d("SlideDelete","1789");
							startAnimation(typeClose);
						}
					}
					listView.requestDisallowInterceptTouchEvent(false);
					recycleVelocityTracker();
					
					// Records that a swipe has been completed by writing false to
					// FileSlideDelDemo, which reads as true until then.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
					boolean isNeedGuide = settings.getBoolean("FileSlideDelDemo", true);
					if (isNeedGuide) {
						SharedPreferences.Editor ed=settings.edit();
		                ed.putBoolean("FileSlideDelDemo", false);
		                ed.commit();
					}
	        	} else {
	        		// Not a horizontal swipe, or multi-select mode: returning false lets the list
	        		// handle the release.
	        		return false;
	        	}

	        // A handled swipe release falls through to this case and then returns true.
	        case MotionEvent.ACTION_CANCEL:
	        	
	            break;
	    }
	        
		// Returning true consumes the event, so the list's own onTouchEvent never sees a
		// horizontal gesture.
		return isScrollHorizontal;
	}
	
	/**
	 * Touches on deleteView never reach this listener, because ContentViewContainer intercepts
	 * every touch. On a click, it reports downView and downPosition as a non-swipe delete.
	 */
	private class DeleteClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
        	Log.d("SlideDelete","2233 we have touched the delete icon");
        	if (listener != null) {
        		listener.onDeleteItem(downView, downPosition, false);
		        
        		if (isItemViewShown) {
        		}
        	}
        }
	}
	
	/**
	 * Returns the first child whose on-screen bounds contain the point, edges included, so a point
	 * on the border between two rows picks the earlier child. Returns null if no child contains
	 * the point.
	 */
	private View findItemViewAt(int x, int y) {
        final int childCount = listView.getChildCount();
        int[] view_coords = new int[2];
        for (int i = 0; i < childCount; i++) {
            View child = listView.getChildAt(i);
            
            child.getLocationOnScreen(view_coords);
            if (x >= view_coords[0] && x <= (view_coords[0] + child.getWidth()) && y >= view_coords[1] && y <= (view_coords[1] + child.getHeight())) {
                return child;
            }
        }
        return null;
    }
	
	/**
	 * Compares only against the child's size, widened by touchSlop on each side, so x and y must
	 * be relative to the child's top-left corner. Example: width 1080 and slop 16 accept x from
	 * -16 up to 1095.
	 */
	public boolean isTouchInView(View child, float x, float y) {
        return x >= -touchSlop && x < (child.getRight() - child.getLeft() + touchSlop)
                && y >= -touchSlop && y < (child.getBottom() - child.getTop() + touchSlop);

    }
	
	/**
	 * Holds the bitmap image. Scrolling this container, not the image, is what slides the picture
	 * over the delete area.
	 */
	private class ItemViewContainer extends ViewGroup {
		public ItemViewContainer(Context context) {
	        super(context);
		}
	    
	    @Override
	    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        // getDefaultSize takes the spec's size for EXACTLY and AT_MOST, and 0 for UNSPECIFIED.
	        int width = getDefaultSize(0, widthMeasureSpec);
	        int height = getDefaultSize(0, heightMeasureSpec);
	        Log.d("SlideDelete","592 in onMeasure in ItemViewContainer width=="+width+",height=="+height);
	        setMeasuredDimension(width, height);

	        if (itemImage != null) {
	        	itemImage.measure(widthMeasureSpec, heightMeasureSpec);
	        }
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        int width = r - l;
	        int height = b - t;

	        if (itemImage != null) {
	        	// The image always fills the container, so the scroll offset alone decides where
	        	// the bitmap appears.
	        	itemImage.layout(0,0,width,height);
	        }
	    }
	}
	

	/**
	 * Root of the overlay window. It lays out the delete area at the right edge and handles every
	 * touch inside the overlay while it is shown.
	 */
	private class ContentViewContainer extends ViewGroup {
		private boolean isPressed = false;
	    private boolean isOutOfTouchedView = false;
	    private boolean isBeyondTouchedView = false;
	    private boolean isOnDeleteIconView = false;
	    private boolean isSwiping = false;
	    private long tapDownTime;
	    private long tapUpTime;
	    private float lastTouchX;

	    public ContentViewContainer(Context context) {
	        super(context);
	    }
	    
	    @Override
	    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	        int width = getDefaultSize(0, widthMeasureSpec);
	        int height = getDefaultSize(0, heightMeasureSpec);
	        Log.d("SlideDelete","873 in onMeasure in ContentViewContainer width=="+width+",height=="+height);
	        setMeasuredDimension(width, height);

	        // getChildMeasureSpec with a non-negative size returns an EXACTLY spec of that size
	        // whatever the parent spec is. Both children therefore get fixed sizes: the delete
	        // area is deleteWidthPx wide, and both are containerHeight tall.
	        int deleteWidthSpec = getChildMeasureSpec(widthMeasureSpec, 0, deleteWidthPx);
	        int tempHeight = getChildMeasureSpec(widthMeasureSpec, 0, containerHeight);
	        
	        if (itemContainer != null) {
	        	itemContainer.measure(widthMeasureSpec, tempHeight);
	        }
	        
	        if (deleteView != null) {
	        	deleteView.measure(deleteWidthSpec, tempHeight);
	        }
	    }

	    @Override
	    protected void onLayout(boolean changed, int l, int t, int r, int b) {
	        int width = r - l;

	        if (itemContainer != null) {
	        	itemContainer.layout(0,0,width,containerHeight);
	        }
	        
	        if (deleteView != null) {
	        	// Example: width 1080 and deleteWidthPx 224 place the delete area from 856 to
	        	// 1080. Children use containerHeight even when the window was clipped shorter.
	        	deleteView.layout(width - deleteWidthPx, 0, width, containerHeight);
	        }
	    }
	    
	    @Override
		public boolean onInterceptTouchEvent (MotionEvent ev) {
	    	Log.d("SlideDelete","1103 in onInterceptTouchEvent in ContentViewContainer ev.getAction()=="+ev.getAction());
	    	// Returning true for every event routes all touches to onTouchEvent below, so children
	    	// such as deleteView receive none.
	    	return true;
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent ev) {
	    	final int MASK = 0xff;
	        final int actionCode = ev.getAction() & MASK;
	        
	        if (velocityTracker == null) {
				velocityTracker = VelocityTracker.obtain();
			}
			velocityTracker.addMovement(ev);
			
	        int x = (int) ev.getX();
	        int y = (int) ev.getY();
	 
	        Log.d("SlideDelete","1127 onTouchEvent in sliding window the x=="+ x + ", the y=="+y+", action=="+actionCode);
	        
	        switch (actionCode) {
	            case MotionEvent.ACTION_DOWN:
	                 tapDownTime =  AnimationUtils.currentAnimationTimeMillis();
	              // Classify the touch: outside the item, on the item itself, or on the delete area
	              if (!isTouchInView(itemContainer, x, y)) {
	            	  isOutOfTouchedView = true;
	            	  Log.d("SlideDelete","1134 isOutOfTouchedView=="+isOutOfTouchedView);

	              } else if (x < containerWidth - originScrollX) {
	            	  // Inside the item but left of the delete area. Example: containerWidth 1080
	            	  // and originScrollX 224 send x below 856 here and x from 856 upward to the
	            	  // delete branch.
	            	  isBeyondTouchedView = true;
	            	  Log.d("SlideDelete","1139 isBeyongTouchedView=="+isBeyondTouchedView);

	              } else {
	            	  isOnDeleteIconView = true;
	            	  Log.d("SlideDelete","1142 isOnDeleteIconView=="+isOnDeleteIconView);
	              }
	              
	              lastTouchX = x;
	              break;
	            
	            case MotionEvent.ACTION_UP:
	            	tapUpTime = AnimationUtils.currentAnimationTimeMillis();
	            	long tapTimeDuration = tapUpTime - tapDownTime;
	            	
	            	
	            	// A tap outside the item closes the row. A tap on the item re-settles an
	            	// overdragged row at the open offset and otherwise closes it, including when
	            	// the row sits exactly at the open offset.
	            	if (isOutOfTouchedView) {
	            		Log.d("SlideDelete","1171 out of touched view");
	            		SlidingDeleteListener.this.startAnimation(typeClose);
	            	} else if (isBeyondTouchedView) {
	            		if (itemContainer.getScrollX() > originScrollX) {
	            			Log.d("SlideDelete","1176 scroll to left bound");
	            			SlidingDeleteListener.this.startAnimation(typeOpen);
		                } else if (itemContainer.getScrollX() <= originScrollX) {
		                	Log.d("SlideDelete","1180 scroll to origin");
		                	SlidingDeleteListener.this.startAnimation(typeClose);
		                }
	            	} else if (isOnDeleteIconView && !isSwiping) {
	            		Log.d("SlideDelete","1185 scroll to origin and perform click event");
	            		// Shortens the close to 10 ms; the hide message restores 300. When the
	            		// handler runs on the UI thread, the listener below is called before that
	            		// message can be handled, so downView still names the swiped row.
	            		animDuration = 10;
	            		SlidingDeleteListener.this.startAnimation(typeClose);
	            		
	            		if (listener != null) {
	            			listener.onDeleteItem(downView, downPosition, false);
	            		}
	            	} else if (isOnDeleteIconView && tapTimeDuration < 500) {
	            		Log.d("SlideDelete","1192 scroll to origin and perform long press click event");
	            		SlidingDeleteListener.this.startAnimation(typeClose);
	            		if (listener != null) {
	            			listener.onDeleteItem(downView, downPosition, false);
	            		}
	            	}
	            	
	            	// Flags are reset only on ACTION_UP, so each gesture in the overlay starts
	            	// unclassified.
	            	isOutOfTouchedView = false;
	                isBeyondTouchedView = false;
	                isOnDeleteIconView = false;
	                isSwiping = false;
	                
	                break;
	            case MotionEvent.ACTION_CANCEL:
	                break;
	            case MotionEvent.ACTION_MOVE:
	            	
	            	// Only a drag that began on the item part and stays within its bounds moves
	            	// the bitmap. It uses the same clamp as the list's onTouch.
	            	if (isBeyondTouchedView) {
	            		if (isTouchInView(itemContainer, x, y)) {
	            			
	            			isSwiping = true;
	            			
	            			int CurrentscrollDistanceStepX = (int) (ev.getX() - lastTouchX);
	            			Log.d("SlideDelete","1151 in ACTION_MOVE mLastMotionX2=="+lastTouchX+",ev.getX()=="+ev.getX()+",CurrentscrollDistanceStepX=="+CurrentscrollDistanceStepX);
	            			final int scrolledDistanceX =itemContainer.getScrollX() ;
	            			if ( scrolledDistanceX - CurrentscrollDistanceStepX <= scrollRightBound) {
	            				CurrentscrollDistanceStepX = (int) (scrolledDistanceX - scrollRightBound + 0.5);
	            				Log.d("SlideDelete","1158 the CurrentscrollDistanceStepX=="+CurrentscrollDistanceStepX+", scroll_ToRightBound=="+scrollRightBound);
	            			}
	            			
	            			Log.d("SlideDelete","1160 in CurrentscrollDistanceStepX=="+CurrentscrollDistanceStepX+",scrolledDistanceX=="+scrolledDistanceX+",isScrollUpToBound=="+isScrollUpToBound);
	            			itemContainer.scrollBy(-CurrentscrollDistanceStepX, 0);
	            		}
	            	}
	            	
	            	// Updated on every move, even when nothing is dragged, so each step measures
	            	// only the latest movement.
	            	lastTouchX = x;
	            	
	            	break;
	            default:
	            	break;
	        }
	        
	        return true;
	    }
	    
	    @Override
	    public boolean dispatchKeyEvent(KeyEvent event) {
	        boolean isHandled = true;
	        // The back key closes the row on release and the event is consumed. The back key press
	        // and all other keys go through normal dispatch.
	        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
	            SlidingDeleteListener.this.startAnimation(typeClose);
	        } else {
	            isHandled = super.dispatchKeyEvent(event);
	        }
	        return isHandled;
	    }
	}
	
	/**
	 * While this is true, onTouch neither shows the overlay nor drags the row, and a release
	 * returns false.
	 */
	public void setMultiSelectMode(boolean isMultiSelectMode) {
		this.isMultiSelectMode = isMultiSelectMode;
	}
	
	/**
	 * Closes any open row and rereads density and screenHeight. deleteWidthPx and originScrollX
	 * keep the values computed in initViews.
	 */
	public void onConfigChanged(Configuration newConfig) {
		startAnimation(typeClose);
		updateDisplayMetrics();
	}
}
