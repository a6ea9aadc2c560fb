/*
 * LinearLayout that can take over touch input and reports layout and draw passes to a single
 * LayoutExListener. While bIsCanDispatchTouch is false, it intercepts every event and passes it to
 * onTouchRedirect. When child clicks are allowed, dispatchTouchEvent watches for a drag and
 * switches into that mode itself, so the gesture moves from the children to the listener. The flag
 * stays off until setCanDispatchTouch(true) is called.
 */
package com.lenovo.common.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class LinearLayoutEx extends LinearLayout {

    public interface LayoutExListener {
        public void onTouchRedirect(MotionEvent ev);

        public void onDispatchDraw();

        public void onLayoutChanged();
    }

    private LayoutExListener mLinearLayoutExInterface;
    private boolean bIsCanDispatchTouch = true;
    private boolean bIsCanClickChild = false;
    private float mDownX;
    private float mDownY = 0;
    private float mMoveX;
    private float mMoveY = 0;

    public LinearLayoutEx(Context context) {
        super(context);
    }

    public LinearLayoutEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutEx(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting sends the event to this view's own onTouchEvent, which forwards it to the
        // listener.
        if (!bIsCanDispatchTouch) {
            Log.v("FileBrowser", "LinearLayoutEx onInterceptTouchEvent");
            return true;
        }

        // Children get the gesture only when ListViewEx's static flag allows it; otherwise this
        // layout intercepts even while dispatching is enabled.
        if (ListViewEx.sListViewDispatchTouch) {
            return super.onInterceptTouchEvent(ev);
        }

        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!bIsCanDispatchTouch) {
            if (mLinearLayoutExInterface != null) {
                mLinearLayoutExInterface.onTouchRedirect(event);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Drag tracking runs only when dispatching and child clicks are both enabled.
        if (bIsCanDispatchTouch && bIsCanClickChild) {
            final int action = ev.getAction();
            final int pAction = action & MotionEvent.ACTION_MASK;
            if (pAction == MotionEvent.ACTION_MOVE && mLinearLayoutExInterface != null) {
                mMoveX = ev.getX();
                mMoveY = ev.getY();
                // A drag beyond 10px hands the gesture over to the listener as a new down event
                if (spacing(mDownX, mDownY, mMoveX, mMoveY) > 10) {
                    // Once cleared, every later event, including later gestures, is intercepted
                    // until setCanDispatchTouch(true) is called.
                    bIsCanDispatchTouch = false;
                    ev.setAction(MotionEvent.ACTION_DOWN);
                }
            } else if (pAction == MotionEvent.ACTION_DOWN) {
                mDownX = ev.getX();
                mDownY = ev.getY();
                mMoveX = 0;
                mMoveY = 0;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Euclidean distance. Example: a down at (0,0) and a move to (6,8) give exactly 10, which does
     * not trigger the handover, while (6,9) gives about 10.8, which does.
     */
    private double spacing(float dx, float dy, float mx, float my) {
        float x = dx - mx;
        float y = dy - my;
        return Math.sqrt(x * x + y * y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Fires after the superclass has placed the children, on every layout pass whether or not
        // anything changed.
        if (mLinearLayoutExInterface != null) {
            mLinearLayoutExInterface.onLayoutChanged();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mLinearLayoutExInterface != null) {
            mLinearLayoutExInterface.onDispatchDraw();
        }
    }

    /**
     * Only direct children are changed; deeper descendants keep their own enabled state.
     */
    public void setEnabledEx(boolean enabled) {
        setEnabled(enabled);

        final int itemsSize = getChildCount();
        for (int i = 0; i < itemsSize; i++) {
            View view = getChildAt(i);
            if (view != null) {
                view.setEnabled(enabled);
            }
        }
    }

    public void setCanDispatchTouch(boolean canDispatch) {
        bIsCanDispatchTouch = canDispatch;
    }

    public void setCanClickChild(boolean canClick) {
        bIsCanClickChild = canClick;
    }

    public void setOnLinearLayoutExInterface(LayoutExListener lhd) {
        mLinearLayoutExInterface = lhd;
    }
}
