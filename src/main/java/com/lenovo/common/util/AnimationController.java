package com.lenovo.common.util;

import android.view.View;

/**
 * Fades a view in (made visible first) or out (gone at the end) over durationMs, after delayMs.
 */
public class AnimationController {

    public void show(View view, int durationMs, long delayMs) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(durationMs).setStartDelay(delayMs);
    }

    public void hide(final View view, int durationMs, long delayMs) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(durationMs).setStartDelay(delayMs)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
    }
}
