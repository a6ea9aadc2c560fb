package com.lenovo.imageview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Page image of the viewer: the picture is fitted into the view (zoom 1, getMiniZoom) and can be
 * zoomed about the view centre up to getMaxZoom and panned while zoomed. A new picture starts at
 * zoom 1, except the next frame of a GIF, which keeps the zoom.
 */
public class ImageViewEx extends ImageView {

    private static final float MAX_ZOOM = 3f;

    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final float[] values = new float[9];
    private boolean isGif = false;

    public ImageViewEx(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    public void setIsGif(boolean isGif) {
        this.isGif = isGif;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // the constructor of ImageView may get here before the fields are set
        if (zoomMatrix == null) {
            return;
        }
        if (!isGif) {
            zoomMatrix.reset();
        }
        fitImage();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        fitImage();
    }

    public float getScale() {
        zoomMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    public float getMiniZoom() {
        return 1f;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    public void zoomTo(float scale) {
        float delta = scale / getScale();
        zoomMatrix.postScale(delta, delta, getWidth() / 2f, getHeight() / 2f);
        applyMatrix();
    }

    /**
     * Moves the zoomed picture by dx, dy as far as its edges allow; false when it could not move
     * sideways at all (already at that edge, or not zoomed).
     */
    public boolean panBy(float dx, float dy) {
        RectF before = imageRect();
        zoomMatrix.postTranslate(dx, dy);
        applyMatrix();
        return before != null && Math.abs(imageRect().left - before.left) > 0.5f;
    }

    private void fitImage() {
        Drawable d = getDrawable();
        int vw = getWidth();
        int vh = getHeight();
        baseMatrix.reset();
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth();
            float dh = d.getIntrinsicHeight();
            float scale = Math.min(vw / dw, vh / dh);
            baseMatrix.postScale(scale, scale);
            baseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        applyMatrix();
    }

    /** Keeps the picture centred where it is smaller than the view and its edges on the view's. */
    private void applyMatrix() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        RectF rect = imageRect();
        if (rect != null) {
            float dx = 0;
            float dy = 0;
            if (rect.width() <= getWidth()) {
                dx = (getWidth() - rect.width()) / 2f - rect.left;
            } else if (rect.left > 0) {
                dx = -rect.left;
            } else if (rect.right < getWidth()) {
                dx = getWidth() - rect.right;
            }
            if (rect.height() <= getHeight()) {
                dy = (getHeight() - rect.height()) / 2f - rect.top;
            } else if (rect.top > 0) {
                dy = -rect.top;
            } else if (rect.bottom < getHeight()) {
                dy = getHeight() - rect.bottom;
            }
            zoomMatrix.postTranslate(dx, dy);
            drawMatrix.set(baseMatrix);
            drawMatrix.postConcat(zoomMatrix);
        }
        setImageMatrix(drawMatrix);
    }

    private RectF imageRect() {
        Drawable d = getDrawable();
        if (d == null) {
            return null;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        drawMatrix.mapRect(rect);
        return rect;
    }
}
