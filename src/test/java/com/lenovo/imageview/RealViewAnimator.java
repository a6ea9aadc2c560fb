package com.lenovo.imageview;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Takes the place of Robolectric's ViewAnimator shadow, which counts the shown child apart from
 * the platform's field that ViewSwitcher.getNextView reads (so an ImageSwitcher always fills the
 * same child): the platform's own code runs.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
