/*
 * Flips a row's round icon between its front (the contact picture) and its back (the selected
 * mark). The side to show is made visible and the other hidden at once; the shown side then turns
 * in with a short rotation around the Y axis.
 */
package com.dallavan.callrecorder.data;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.View;

public class CardFlipHelper {
    private static final long FLIP_DURATION = 150;

    public static void flipCard(Context context, View back, View front, boolean showBack) {
        View shown = showBack ? back : front;
        View hidden = showBack ? front : back;
        hidden.setVisibility(View.GONE);
        shown.setVisibility(View.VISIBLE);
        ObjectAnimator.ofFloat(shown, "rotationY", -90f, 0f).setDuration(FLIP_DURATION).start();
    }
}
