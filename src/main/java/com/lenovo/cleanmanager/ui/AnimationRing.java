/*
 * Draws a ring in the square set by the smaller of the view's width and height. A free arc starts
 * at the top and runs clockwise, and the used arc follows it. While animating, a short arc moves
 * round the ring, driven by a runnable that reposts itself. setSpaceRatio sets the two shares and
 * the line width, and startAnimation and stopAnimation switch the spinner on and off.
 */
package com.lenovo.cleanmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring split into a free part and a used part. While animating, a short arc runs round it.
 */
public class AnimationRing extends View {
	private static final int FREE_COLOR = Color.rgb(0x4c, 0xaf, 0x50);
	private static final int USED_COLOR = Color.rgb(0x9e, 0x9e, 0x9e);
	private static final int SPIN_COLOR = Color.rgb(0x21, 0x96, 0xf3);

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private float freeRatio = 0;
	private float usedRatio = 0;
	private float strokeWidth = 20;
	private boolean animating = false;
	private float spinAngle = 0;

	/**
	 * Moves the spinning arc 10 degrees every 50 ms, so one lap takes 36 steps, or 1.8 s. It stops
	 * reposting once animating is false.
	 */
	private final Runnable spinner = new Runnable() {
		@Override
		public void run() {
			if (animating) {
				spinAngle = (spinAngle + 10) % 360;
				invalidate();
				postDelayed(this, 50);
			}
		}
	};

	public AnimationRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	/**
	 * The ring line is one twentieth of the screen width.
	 */
	public void setSpaceRatio(float freeFraction, float usedFraction, int screenWidthPx) {
		freeRatio = freeFraction;
		usedRatio = usedFraction;
		// This is integer division: a 1080 px screen gives 54 px, and any width under 80 px falls
		// back to the 4 px minimum.
		strokeWidth = Math.max(4, screenWidthPx / 20);
		invalidate();
	}

	public void startAnimation() {
		// Without this guard, a second call would post a second copy of the runnable, and both
		// copies would keep reposting at double speed.
		if (!animating) {
			animating = true;
			post(spinner);
		}
	}

	public void stopAnimation() {
		animating = false;
		removeCallbacks(spinner);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float size = Math.min(getWidth(), getHeight());
		float half = strokeWidth / 2;
		// A stroke is centred on its path, so insetting by half the stroke keeps the thick line
		// inside the view.
		bounds.set(half, half, size - half, size - half);
		paint.setStrokeWidth(strokeWidth);
		// A NaN free share draws no free arc, and a NaN used share paints the used colour all
		// round. For example, free 0.25 starts the used arc at 0 degrees (three o'clock). The free
		// arc is drawn second, so it lies on top.
		float freeSweep = Float.isNaN(freeRatio) ? 0 : 360 * freeRatio;
		paint.setColor(USED_COLOR);
		canvas.drawArc(bounds, -90 + freeSweep, Float.isNaN(usedRatio) ? 360 : 360 * usedRatio, false, paint);
		paint.setColor(FREE_COLOR);
		canvas.drawArc(bounds, -90, freeSweep, false, paint);
		if (animating) {
			paint.setColor(SPIN_COLOR);
			canvas.drawArc(bounds, spinAngle, 30, false, paint);
		}
	}
}
