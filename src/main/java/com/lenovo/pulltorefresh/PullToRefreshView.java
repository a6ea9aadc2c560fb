/*
 * onInterceptTouchEvent takes a drag only when no refresh is running and the first child that is
 * neither header nor footer cannot scroll further in the drag's direction. onTouchEvent then swaps
 * the row text as the drag crosses the threshold. On release, it either starts a refresh, which
 * calls the listener, or hides the row. A refresh stays on until the owner calls
 * onHeaderRefreshComplete or onFooterRefreshComplete, and no new pull starts while either refresh
 * is on. The rows are added in onFinishInflate, so the view expects to be inflated from XML with
 * its content child.
 */
package com.lenovo.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Vertical container around one scrolling list: dragging down while the list is at its top
 * refreshes (header), dragging up while it is at its end loads more (footer). The header and
 * footer are text rows that tell the state.
 */
public class PullToRefreshView extends LinearLayout {

    public interface OnHeaderRefreshListener {
        void onHeaderRefresh(PullToRefreshView view);
    }

    public interface OnFooterRefreshListener {
        void onFooterRefresh(PullToRefreshView view);
    }

    /**
     * pullMode records which row the current gesture drives; it is reset on each ACTION_DOWN and
     * on release.
     */
    private static final int PULL_NONE = 0;
    private static final int PULL_DOWN = 1;
    private static final int PULL_UP = 2;

    private final TextView headerView;
    /**
     * Not final, because removeFooterView sets it to null. After that, pull-up is refused and
     * footer calls do nothing.
     */
    private TextView footerView;
    private OnHeaderRefreshListener headerListener;
    private OnFooterRefreshListener footerListener;
    private boolean pullRefreshEnabled = true;
    private boolean pullLoadEnabled = true;
    private boolean headerRefreshing;
    private boolean footerRefreshing;
    private int pullMode = PULL_NONE;
    /**
     * Y of the last ACTION_DOWN seen by onInterceptTouchEvent; both handlers measure dy from it.
     */
    private float downY;
    private final int touchSlop;
    private final int threshold;

    private String pullText;
    private String releaseText;
    private String loadingText;
    private String lastUpdated;

    public PullToRefreshView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Moves shorter than the system touch slop stay with the child, so taps and small jitters
        // still reach the list.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 60 dp in pixels: on a density of 2.0 that is 120 px.
        threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
        headerView = newRow(context);
        footerView = newRow(context);
        setDefaultHeaderTexts();
    }

    private static TextView newRow(Context context) {
        TextView row = new TextView(context);
        row.setGravity(Gravity.CENTER);
        // The padding is in raw pixels, not dp.
        row.setPadding(0, 16, 0, 16);
        // Rows start hidden and appear only through showRow.
        row.setVisibility(GONE);
        return row;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The header goes to index 0, above the inflated content, and the footer goes to the end;
        // the XML children already exist at this point.
        addView(headerView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(footerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
        headerListener = listener;
    }

    public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
        footerListener = listener;
    }

    public void setPullRefreshEnabled(boolean enabled) {
        pullRefreshEnabled = enabled;
    }

    public void setPullLoadEnabled(boolean enabled) {
        pullLoadEnabled = enabled;
    }

    public void removeFooterView() {
        // The null check lets a second call pass without effect.
        if (footerView != null) {
            removeView(footerView);
            footerView = null;
        }
    }

    public void setDefaultHeaderTexts() {
        pullText = "\u2193";
        releaseText = "\u2191";
        loadingText = "\u2026";
    }

    public void setHeaderTexts(String pull, String release, String loading, String none) {
        pullText = pull;
        releaseText = release;
        loadingText = loading;
    }

    public void setLastUpdated(String text) {
        lastUpdated = text;
    }

    /**
     * Shows the header as refreshing and asks the listener to refresh.
     */
    public void headerRefreshing() {
        // The flag is set before the listener runs. So isRefreshing is already true inside
        // onHeaderRefresh, and a listener that finishes at once can clear it through
        // onHeaderRefreshComplete.
        headerRefreshing = true;
        showRow(headerView, loadingText);
        if (headerListener != null) {
            headerListener.onHeaderRefresh(this);
        }
    }

    /**
     * Private: only a released pull-up starts a footer refresh, while a header refresh can also be
     * started from code.
     */
    private void footerRefreshing() {
        footerRefreshing = true;
        showRow(footerView, loadingText);
        if (footerListener != null) {
            footerListener.onFooterRefresh(this);
        }
    }

    /**
     * True while a header refresh runs.
     */
    public boolean isRefreshing() {
        return headerRefreshing;
    }

    public void onHeaderRefreshComplete() {
        headerRefreshing = false;
        // Only hides the row; this view never scrolls or offsets its content.
        headerView.setVisibility(GONE);
    }

    public void onFooterRefreshComplete() {
        footerRefreshing = false;
        if (footerView != null) {
            footerView.setVisibility(GONE);
        }
    }

    private void showRow(TextView row, String text) {
        // A removed footer arrives here as null.
        if (row == null) {
            return;
        }
        // Header text gets lastUpdated as a second line when it is non-empty; footer text never
        // does.
        if (row == headerView && lastUpdated != null && lastUpdated.length() > 0) {
            text = text + "\n" + lastUpdated;
        }
        row.setText(text);
        row.setVisibility(VISIBLE);
    }

    private View content() {
        // Returns the first child that is not a row; any further content children play no part in
        // the scroll test.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != headerView && child != footerView) {
                return child;
            }
        }
        return null;
    }

    private boolean busy() {
        return headerRefreshing || footerRefreshing;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down event always goes on to the child; interception is decided on later
                // moves.
                downY = ev.getY();
                pullMode = PULL_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                View content = content();
                // A running refresh, or a missing content child, blocks new pulls.
                if (busy() || content == null) {
                    break;
                }
                // canScrollVertically(-1) is false when the content is at its top, and a downward
                // drag past the slop then belongs to this view. Returning true sends the rest of
                // the gesture to onTouchEvent and cancels it for the child.
                if (dy > touchSlop && pullRefreshEnabled && !content.canScrollVertically(-1)) {
                    pullMode = PULL_DOWN;
                    return true;
                }
                // The mirror case: an upward drag while the content cannot scroll further down,
                // allowed only while a footer exists.
                if (dy < -touchSlop && pullLoadEnabled && footerView != null && !content.canScrollVertically(1)) {
                    pullMode = PULL_UP;
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // A positive dy means the finger has moved down since ACTION_DOWN.
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claims a down that no child took, so the later events of that gesture come here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pullMode == PULL_DOWN) {
                    // With a threshold of 120 px, a drag of 80 px shows pullText and one of 130 px
                    // shows releaseText. The text switches back if the finger returns below the
                    // threshold.
                    showRow(headerView, dy >= threshold ? releaseText : pullText);
                } else if (pullMode == PULL_UP) {
                    showRow(footerView, -dy >= threshold ? releaseText : pullText);
                }
                return pullMode != PULL_NONE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int mode = pullMode;
                pullMode = PULL_NONE;
                if (mode == PULL_DOWN) {
                    // A refresh starts only on a real ACTION_UP past the threshold; a cancel or a
                    // short drag just hides the row.
                    if (dy >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        headerRefreshing();
                    } else {
                        // Reuses the completion method to hide the row.
                        onHeaderRefreshComplete();
                    }
                } else if (mode == PULL_UP) {
                    // Mirrored for pull-up, where -dy is the upward distance.
                    if (-dy >= threshold && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                        footerRefreshing();
                    } else {
                        onFooterRefreshComplete();
                    }
                }
                // Reports the event as handled only when a pull was in progress.
                return mode != PULL_NONE;
            default:
                return false;
        }
    }
}
