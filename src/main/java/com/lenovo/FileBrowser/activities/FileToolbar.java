/*
 * Runs a slide-up tools panel on an activity: an open button reveals a row of tool icons, and
 * tapping an icon starts the matching tool activity and closes the panel. Views are looked up
 * lazily on the first open, and later opens reuse them. Opening and closing start a chain of
 * ToolbarStepAnimator objects that slide the icons one at a time. The chain shares stepCount,
 * state, opened and the animator field with the outer class. Each step starts the next once its
 * icon passes the halfway point.
 */
package com.lenovo.FileBrowser.activities;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lenovo.FileBrowser.Pad.R;
import com.lenovo.cleanmode.activity.FileCleanMainActivity;
import com.lenovo.common.util.AppState;
import com.lenovo.common.util.StorageUtils;
import com.lenovo.keytransfer.activity.FilekeytransferMainActivity;
import com.lenovo.lps.reaper.sdk.AnalyticsTracker;
import com.lenovo.swiftp.FTPActivity;

public class FileToolbar {


    /**
     * Parallel to TOOL_ACTIVITIES: the tag at index i selects the activity class at the same
     * index, and clickListener treats the last index as the clean tool.
     */
    final static String TOOL_TAGS[] = {
            "ftp",
            "keytransfer",
            "clean",
    };

    final static Class<?> TOOL_ACTIVITIES[] = {
            FTPActivity.class,
            FilekeytransferMainActivity.class,
            FileCleanMainActivity.class
    };

    /**
     * openToolbar moves INVISIBLE or CLOSE to OPEN, and closeToolbar moves OPEN to CLOSE; step
     * animators read state to decide whether a closing step may run.
     */
    private enum ToolbarState {
        STATE_INVISIBLE,
        STATE_OPEN,
        STATE_CLOSE,
        STATE_ANIMATORING
    }

    /**
     * Distance in pixels that icons slide; it stays 0 until initViews computes it on the first
     * open.
     */
    private int iconOffset = 0;
    /**
     * Count of step animators started in the current chain; it is reset to 0 on open and close,
     * and its value becomes the icon index of the next step.
     */
    private int stepCount = 0;
    private LinearLayout openButton;
    private boolean openButtonVisible = true;
    private ToolbarState state = ToolbarState.STATE_INVISIBLE;

    private Intent pendingIntent = null;
    /**
     * Index of the last tapped tool; resetItemState sets it to itemLayouts.length to mean no tool
     * is selected.
     */
    private int currentIndex;

    public FileToolbar() {

    }

    /**
     * Makes the selected item visible again and stops its icon animation, then moves currentIndex
     * past the end so a repeated call does nothing.
     */
    public void resetItemState() {
        if (itemLayouts != null && currentIndex < itemLayouts.length) {
            itemLayouts[currentIndex].setVisibility(View.VISIBLE);
            icons[currentIndex].clearAnimation();
            currentIndex = itemLayouts.length;
        }
    }

    /**
     * Runs its body only while stubView is non-null, and clears stubView at the end, so the
     * lookups and listener setup happen once per instance.
     */
    private void initViews() {
        if (stubView != null) {
            stubView.setVisibility(View.VISIBLE);
            icons = new ImageView[TOOL_TAGS.length];
            itemLayouts = new LinearLayout[TOOL_TAGS.length];
            closeButton = (LinearLayout) activity.findViewById(R.id.toolbar_icon_close);
            toolsLayout = (LinearLayout) activity.findViewById(R.id.toolslayoutmain);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    closeToolbar();

                }
            });
            int i = 0;
            itemLayouts[i] = (LinearLayout) activity.findViewById(R.id.filelistFTP);
            icons[i] = (ImageView) activity.findViewById(R.id.FTPImage);
            icons[i].setOnClickListener(clickListener);
            icons[i].setOnTouchListener(touchListener);
            // The index is taken before i++ runs, so with i = 0 the FTP icon gets TOOL_TAGS[0] and
            // i is then 1.
            icons[i++].setTag(TOOL_TAGS[i - 1]);
            itemLayouts[i] = (LinearLayout) activity.findViewById(R.id.filelistkeytransfer);
            icons[i] = (ImageView) activity.findViewById(R.id.keytransferImage);
            icons[i].setOnClickListener(clickListener);
            icons[i].setOnTouchListener(touchListener);
            icons[i].setTag(TOOL_TAGS[i]);
            String externelPath = StorageUtils.getExternalPath(activity);
            // Key transfer is hidden when StorageUtils reports no external storage path.
            if (TextUtils.isEmpty(externelPath))
                itemLayouts[i].setVisibility(View.GONE);
            i++;

            itemLayouts[i] = (LinearLayout) activity.findViewById(R.id.filelistclean);
            // The clean item is always set GONE here, so its icon is not shown even though it is
            // wired up.
            itemLayouts[i].setVisibility(View.GONE);
            icons[i] = (ImageView) activity.findViewById(R.id.cleanImage);
            icons[i].setOnClickListener(clickListener);
            icons[i].setOnTouchListener(touchListener);
            icons[i++].setTag(TOOL_TAGS[i - 1]);
            // Sum of the icon, text and bottom padding heights, so an icon translated by this
            // amount sits fully below its resting position.
            iconOffset = activity.getResources().getDimensionPixelSize(R.dimen.tools_icon_height) +
                    activity.getResources().getDimensionPixelSize(R.dimen.tools_text_height) +
                    activity.getResources().getDimensionPixelSize(R.dimen.toolbox_pading_bottom);

            // Fill-after keeps the pressed scale in place after the animation ends, until
            // touchListener clears it.
            downAnimation = AnimationUtils.loadAnimation(activity, R.anim.imagebutton_down);
            downAnimation.setFillEnabled(true);
            downAnimation.setFillAfter(true);
            downAnimation.setFillBefore(false);
            upAnimation = AnimationUtils.loadAnimation(activity, R.anim.imagebutton_up);
            upAnimation.setFillEnabled(true);
            upAnimation.setFillAfter(true);
            upAnimation.setFillBefore(false);
            upAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation arg0) {
                }

                @Override
                public void onAnimationRepeat(Animation arg0) {
                }

                @Override
                public void onAnimationEnd(Animation arg0) {
                    if (currentIndex < itemLayouts.length) {
                        activity.startActivity(pendingIntent);
                        itemLayouts[currentIndex].setVisibility(View.INVISIBLE);
                        Log.v("FileBrowser", "touchListener onAnimationEnd = ");
                    }

                }
            });
            stubView = null;
        }
    }

    private boolean opened = false;

    private void openToolbar() {
        // initViews must run first because the icons and toolsLayout arrays used below are created
        // there.
        initViews();
        if (state == ToolbarState.STATE_INVISIBLE || state == ToolbarState.STATE_CLOSE) {
            opened = true;
            state = ToolbarState.STATE_OPEN;
            stepCount = 0;
            // The first step, for index 0, hides toolsLayout, so the layout is made visible below
            // only after the chain has started.
            new ToolbarStepAnimator(opened, stepCount).animate();

            for (int i = 0; i < icons.length; i++) {
                icons[i].setTranslationY(iconOffset);
            }
            toolsLayout.setVisibility(View.VISIBLE);
            openButton.setVisibility(View.GONE);
        }
    }

    /**
     * toolsLayout is set only in initViews, so this needs the toolbar to have been opened once;
     * the views hide at once, and the slide-out runs only from OPEN.
     */
    public void closeToolbar() {

        toolsLayout.setVisibility(View.GONE);
        openButton.setVisibility(View.VISIBLE);
        opened = false;
        if (state == ToolbarState.STATE_OPEN) {
            state = ToolbarState.STATE_CLOSE;
            stepCount = 0;
            new ToolbarStepAnimator(opened, stepCount).animate();
        }
    }

    public void setOpenButtonVisible(boolean visible) {

        openButtonVisible = visible;
        if (openButtonVisible)
            openButton.setVisibility(View.VISIBLE);
        else
            openButton.setVisibility(View.GONE);
    }

    /**
     * Returns false so the touch still reaches clickListener; down starts the press animation and
     * up or cancel clears it.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    v.clearAnimation();
                    v.startAnimation(downAnimation);
                    Log.v("FileBrowser", "touchListener start DownAnim");
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.clearAnimation();
                    Log.v("FileBrowser", "touchListener start upanim");
                    break;
            }
            return false;
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.v("FileBrowser", "touchListener onClick");

            if (v instanceof ImageView) {
                ImageView icon = (ImageView) v;
                String listName = (String) icon.getTag();
                Class<?> className = null;
                int i = 0;
                int itemsSize = TOOL_TAGS.length;
                // After the loop, i is the matched index, or TOOL_TAGS.length when no tag matches,
                // and the analytics check below relies on that.
                for (i = 0; i < itemsSize; i++) {
                    if (listName.equals(TOOL_TAGS[i])) {
                        currentIndex = i;
                        className = TOOL_ACTIVITIES[i];
                        break;
                    }
                }
                // The intent is kept in pendingIntent, so the last launched intent stays reachable
                // after this click.
                pendingIntent = new Intent(activity, className);
                activity.startActivity(pendingIntent);
                // TOOL_TAGS.length - 1 is the index of "clean", so this records entry to the clean
                // screen, and only while AppState.trackingEnabled is set.
                if (i == TOOL_TAGS.length - 1 && AppState.trackingEnabled) {
                    AnalyticsTracker.getInstance().trackEvent("CleanActivity", "Enter", null, 0);
                }

                // Closing here puts the panel back behind the open button while the tool activity
                // starts.
                closeToolbar();
            }
            return;
        }
    };

    /**
     * Reflects the last open or close call, not whether a slide animation is still running.
     */
    public boolean isOpen() {
        return opened;
    }

    private Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {
            Log.v("FileBrowser", "onAnimationRepeat onAnimationStart");
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Every step overwrites animator, so the field holds the most recent step and is
            // cleared when any step ends.
            animator = null;
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }
    };

    /**
     * The context is cast to Activity, so a non-activity context fails here; a null context leaves
     * openButton unset.
     */
    public FileToolbar(Context context) {

        if (context != null) {
            activity = (Activity) context;
            stubView = activity.findViewById(R.id.toolsStub);
            openButton = (LinearLayout) activity.findViewById(R.id.toolbar_icon_open);
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openToolbar();
                }
            });
        }

    }

    private View stubView;

    private Animation downAnimation;
    private Animation upAnimation;
    private LinearLayout closeButton;
    private LinearLayout[] itemLayouts;

    private LinearLayout toolsLayout;
    Activity activity;

    private ImageView[] icons;

    private ValueAnimator animator;

    /**
     * Slides one icon; once it passes the midpoint, the next icon's animation is started.
     */
    public class ToolbarStepAnimator {

        int index = 0;
        int startY = 0;
        int endY = 0;
        int duration = 200;
        /**
         * Captured when the step is built; with iconOffset 120, midY is 60.
         */
        int midY = iconOffset / 2;

        boolean triggered = false;

        private boolean opening = false;


        /**
         * pos is the icon this step moves; callers pass stepCount, so steps go 0, 1, 2.
         */
        public ToolbarStepAnimator(boolean open, int pos) {
            opening = open;
            index = pos;
        }

        public void animate() {

            // stepCount is advanced before any successor exists. When it reaches icons.length, for
            // example 3 on the step for index 2, triggered is set so the last icon starts no
            // successor.
            stepCount++;
            if (stepCount >= icons.length) {
                triggered = true;
            }

            if (opening) {
                startY = iconOffset;
                endY = 0;
                if (index == 0) {
                    toolsLayout.setVisibility(View.GONE);
                }
            } else {
                // A closing step does nothing while the toolbar was never opened; a closing slide
                // also runs 100 ms, half the 200 ms open.
                if (state == ToolbarState.STATE_INVISIBLE)
                    return;
                startY = 0;
                endY = iconOffset;
                duration = 100;
            }

            animator = ValueAnimator.ofFloat(startY, endY);
            // The overshoot makes the value pass its target and return, so an opening icon briefly
            // rises above its resting position.
            animator.setInterpolator(new OvershootInterpolator());
            animator.setDuration(duration);
            animator.addListener(animatorListener);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (Float) animation.getAnimatedValue();
                    if (index < icons.length) {
                        icons[index].setTranslationY(animatedValue);
                        if (!triggered) {
                            if (opening) {
                                if (animatedValue < midY) {
                                    // The successor gets the outer opened flag, not this step's
                                    // direction. If the toolbar closes mid-chain, the remaining
                                    // steps slide down. Opening from 120 to 0 fires it once the
                                    // value drops under midY 60.
                                    new ToolbarStepAnimator(opened, stepCount).animate();
                                    triggered = true;
                                }
                            } else {
                                if (animatedValue > midY) {
                                    new ToolbarStepAnimator(opened, stepCount).animate();
                                    triggered = true;
                                }
                            }
                        }
                        Log.v("FileBrowser", "FBMultiOpeManager animatedValue = " + animatedValue);
                    }
                }
            });
            animator.start();
        }
    }

}
