/*
 * Each addCategory adds a drawable with a value of 0. setCategoryValue and setFullValue then set
 * the sizes. onDraw places the drawables side by side from the left padding, and cuts them off at
 * progress times the inner width. startAnimation runs progress from 0 to 1 over 500 ms, redrawing
 * on every frame.
 */
package com.lenovo.common.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stacked bar of the storage used per category: slot i is drawn with the drawable added i-th, as
 * wide as its value is part of the full value. startAnimation grows the bar from the left.
 */
public class CategoryVolume extends View {
	private final List<Drawable> drawables = new ArrayList<Drawable>();
	private final List<Long> values = new ArrayList<Long>();
	private long fullValue = 0;
	/**
	 * Starts at 1, so the bar is drawn in full until an animation runs.
	 */
	private float progress = 1f;

	public CategoryVolume(Context context) {
		super(context);
	}

	public CategoryVolume(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addCategory(int drawableResId) {
		drawables.add(getResources().getDrawable(drawableResId));
		values.add(0L);
	}

	public void setFullValue(long value) {
		fullValue = value;
		invalidate();
	}

	public void setCategoryValue(int index, long value) {
		if (index >= 0 && index < values.size()) {
			// Out-of-range indices are ignored, so a slot must be added with addCategory before it
			// can take a value. Negative values are stored as 0.
			values.set(index, Math.max(0L, value));
			invalidate();
		}
	}

	public void startAnimation() {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(500);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With a zero or negative total there is no share to draw, and the division below never
		// sees a zero divisor.
		if (fullValue <= 0) {
			return;
		}
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int left = getPaddingLeft();
		// The right limit for this animation frame. For example, an inner width of 400 and
		// progress 0.5 end the bar 200 px past the left padding.
		int limit = getPaddingLeft() + (int) (width * progress);
		for (int i = 0; i < drawables.size() && left < limit; i++) {
			// The double division avoids long overflow, and the cast rounds each width down. For
			// example, width 400 and value 3 of 10 give 120 px. The clamp stops values that sum
			// past fullValue at the limit.
			int right = Math.min(limit, left + (int) (width * (double) values.get(i) / fullValue));
			if (right > left) {
				Drawable d = drawables.get(i);
				d.setBounds(left, getPaddingTop(), right, getHeight() - getPaddingBottom());
				d.draw(canvas);
			}
			left = right;
		}
	}
}
