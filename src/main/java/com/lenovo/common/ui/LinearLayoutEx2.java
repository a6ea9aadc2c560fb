/*
 * Simpler variant of LinearLayoutEx. While bIsCanDispatchTouch is false, it intercepts every touch
 * and passes it to the listener's onTouchRedirect; otherwise touch handling is plain LinearLayout.
 * It has no drag detection and no ListViewEx check, and it still reports each layout and draw pass
 * to the listener.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class LinearLayoutEx2 extends LinearLayout {

    public interface LayoutEx2Listener {
        public void onTouchRedirect(MotionEvent ev);

        public void onDispatchDraw();

        public void onLayoutChanged();
    }

    private LayoutEx2Listener mLinearLayoutExInterface;
    private boolean bIsCanDispatchTouch = true;

    public LinearLayoutEx2(Context context) {
        super(context);
    }

    public LinearLayoutEx2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutEx2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!bIsCanDispatchTouch) {
            Log.v("FileBrowser", "LinearLayoutEx onInterceptTouchEvent");
            return true;
        }

        // With dispatching on, children receive events as in a normal LinearLayout.
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bIsCanDispatchTouch) {
            if (mLinearLayoutExInterface != null) {
                mLinearLayoutExInterface.onTouchRedirect(event);
            }
            // The event is consumed even with no listener set, so it is dropped rather than
            // handled by LinearLayout.
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Runs after the superclass has positioned the children, on every layout pass.
        if (mLinearLayoutExInterface != null) {
            mLinearLayoutExInterface.onLayoutChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mLinearLayoutExInterface != null) {
            // Called after the children are drawn, once per draw pass.
            mLinearLayoutExInterface.onDispatchDraw();
        }
    }

    public void setCanDispatchTouch(boolean canDispatch) {
        bIsCanDispatchTouch = canDispatch;
    }

    public void setOnLinearLayoutExInterface(LayoutEx2Listener lhd) {
        mLinearLayoutExInterface = lhd;
    }
}
