/*
 * Lets the user draw red strokes over a picture shown fit-to-center, then bakes them into a copy
 * of that picture. Each touch point is mapped through the inverse of the image matrix, so onDraw
 * can replay the same paths on screen through that matrix and getCache can draw them unchanged
 * onto the copy. Strokes wait in a pending list until saveAllPain moves them to the saved list;
 * both lists are drawn, and clearAllPain empties both. Double taps go through a gesture detector
 * to an optional listener.
 */
package com.lenovo.feedback.editimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * ImageView the user draws on with a finger. Strokes are kept in picture coordinates; the picture
 * with its strokes can be taken as a new bitmap (getCache).
 */
public class EditableImageView extends ImageView {

    public interface OtherGestureListener {
        void onDoubleTap();
    }

    /**
     * Set only through setImageBitmap; while it is null, touches draw nothing and getCache returns
     * null.
     */
    private Bitmap picture;
    /** Strokes drawn since the last save, and the saved ones. */
    private final ArrayList<Path> pending = new ArrayList<Path>();
    private final ArrayList<Path> saved = new ArrayList<Path>();
    /**
     * The stroke in progress, from ACTION_DOWN until ACTION_UP; it is null between strokes, so a
     * move without a down adds no point.
     */
    private Path current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused on each event to hold the inverse of the current image matrix.
     */
    private final Matrix toPicture = new Matrix();
    private OtherGestureListener otherGesture;
    private final GestureDetector detector;

    public EditableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (otherGesture != null) {
                    otherGesture.onDoubleTap();
                }
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        picture = bm;
        super.setImageBitmap(bm);
    }

    public void setOtherGesture(OtherGestureListener listener) {
        otherGesture = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event first and does not consume it, so each tap of a double tap
        // still adds a one-point stroke.
        detector.onTouchEvent(event);
        if (picture == null) {
            return true;
        }
        // Padding is subtracted before the inverse mapping because the image matrix works in the
        // content area; onDraw translates by the padding for the same reason. Example: with scale
        // 0.5 and no offset, a touch 100 px past the left padding maps to picture x 200.
        getImageMatrix().invert(toPicture);
        float[] pt = { event.getX() - getPaddingLeft(), event.getY() - getPaddingTop() };
        toPicture.mapPoints(pt);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Path();
                current.moveTo(pt[0], pt[1]);
                pending.add(current);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (current != null) {
                    current.lineTo(pt[0], pt[1]);
                }
                // UP keeps its final point, then ends the stroke.
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    current = null;
                }
                break;
            default:
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        // Paths and the 6 px stroke are scaled by the image matrix on screen, while getCache draws
        // them at picture scale.
        canvas.concat(getImageMatrix());
        for (Path p : saved) {
            canvas.drawPath(p, paint);
        }
        for (Path p : pending) {
            canvas.drawPath(p, paint);
        }
        canvas.restore();
    }

    /**
     * Keeps every stroke drawn so far.
     */
    public void saveAllPain() {
        saved.addAll(pending);
        pending.clear();
    }

    /**
     * Drops every stroke.
     */
    public void clearAllPain() {
        saved.clear();
        pending.clear();
        current = null;
        invalidate();
    }

    /**
     * True while nothing has been drawn.
     */
    public boolean isNotDraw() {
        return saved.isEmpty() && pending.isEmpty();
    }

    /**
     * A new bitmap of the picture with all strokes, at the picture's size; null without picture.
     */
    public Bitmap getCache() {
        if (picture == null) {
            return null;
        }
        // A mutable ARGB_8888 copy lets a Canvas draw on it and leaves the shown picture
        // untouched.
        Bitmap result = picture.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(result);
        for (Path p : saved) {
            canvas.drawPath(p, paint);
        }
        for (Path p : pending) {
            canvas.drawPath(p, paint);
        }
        return result;
    }
}
