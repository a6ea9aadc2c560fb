/*
 * Draws each segment in turn from the left padding, between the top and bottom padding. Each
 * segment is as wide as its fraction of the full view width, and setSegments replaces the
 * collection and redraws.
 */
package com.lenovo.cleanmanager.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Horizontal bar of consecutive coloured segments, each as wide as its share of the whole.
 */
public class PercentageBarChart extends View {

	public static class BarSegment {
		final float fraction;
		final Paint paint = new Paint();

		BarSegment(float fraction, int color) {
			this.fraction = fraction;
			paint.setColor(color);
		}
	}

	private Collection<BarSegment> segments = new ArrayList<BarSegment>();

	public PercentageBarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static BarSegment createSegment(float fraction, int color) {
		return new BarSegment(fraction, color);
	}

	public void setSegments(Collection<BarSegment> segments) {
		this.segments = segments;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth();
		float left = getPaddingLeft();
		for (BarSegment segment : segments) {
			// Skips zero, negative, NaN and infinite fractions. The !(x > 0) form also catches
			// NaN, because every comparison with NaN is false.
			if (!(segment.fraction > 0) || Float.isInfinite(segment.fraction)) {
				continue;
			}
			// Clamped at the view width, so fractions that sum past 1 stop at the edge. For
			// example, with width 200, no padding and fractions 0.5 then 0.75, the segments cover
			// 0–100 and 100–200.
			float right = Math.min(width, left + segment.fraction * width);
			canvas.drawRect(left, getPaddingTop(), right, getHeight() - getPaddingBottom(), segment.paint);
			left = right;
		}
	}
}
