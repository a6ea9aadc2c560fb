/*
 * Turns touches into zoomed-picture panning or page moves. Each event first reaches the optional
 * gesture detector. A move while the selected page's ImageViewEx is zoomed pans it, and the
 * gallery only scrolls once panBy reports no sideways movement. lastX and lastY carry the previous
 * touch point between events.
 */
package com.lenovo.imageview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

import com.lenovo.FileBrowser.Pad.R;

/**
 * Pager of the viewer. Every touch also goes to the detector set by setDetector (taps, double
 * taps); a drag pans a zoomed picture until its edge before the pages move, and a fling turns
 * exactly one page.
 */
public class GalleryEx extends Gallery {

    /**
     * Null means touches go only to the gallery.
     */
    private GestureDetector detector;
    /**
     * Updated on every event, so each move delta is measured from the previous event, starting at
     * the down point.
     */
    private float lastX;
    private float lastY;

    public GalleryEx(Context context) {
        super(context);
    }

    public GalleryEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GalleryEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDetector(GestureDetector detector) {
        this.detector = detector;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (detector != null) {
            detector.onTouchEvent(event);
        }
        ImageViewEx image = selectedImage();
        // Panning needs a move event and a zoom above the minimum, e.g. scale 2 against
        // getMiniZoom 1; at scale 1 the gallery scrolls.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && image != null
                && image.getScale() > image.getMiniZoom()) {
            boolean moved = image.panBy(event.getX() - lastX, event.getY() - lastY);
            lastX = event.getX();
            lastY = event.getY();
            // The event is consumed when the picture moved sideways; at its edge panBy returns
            // false and the same move scrolls the pages.
            if (moved) {
                return true;
            }
        }
        lastX = event.getX();
        lastY = event.getY();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A positive velocityX (finger moving right) sends DPAD_LEFT, which steps to the previous
        // page; a negative one steps to the next page.
        onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
        return true;
    }

    private ImageViewEx selectedImage() {
        View page = getSelectedView();
        // Panning needs the page to hold an ImageViewEx with id myImageView; otherwise this
        // returns null.
        View image = page == null ? null : page.findViewById(R.id.myImageView);
        return image instanceof ImageViewEx ? (ImageViewEx) image : null;
    }
}
