/*
 * Slide-and-fade helpers. showUpView starts a view one height below its place and transparent,
 * then animates it up and in. showDownView does the reverse. Both run for 500 ms with deceleration
 * and attach the listener only when it is non-null.
 */
package com.melvarex.utils;

import android.animation.Animator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class ViewAnimation {

    public static void showUpView(View animatedView, Animator.AnimatorListener animatorListener) {
        // Height is read at call time, so a view not yet laid out has height 0 and only fades.
        int height = animatedView.getHeight();
        animatedView.setTranslationY(height);
        animatedView.setAlpha(0f);

        if (animatorListener != null) {
            animatedView.animate().setInterpolator(new DecelerateInterpolator(1.0f)).translationY(0).alpha(1).setDuration(500).setListener(animatorListener);
        } else {
            animatedView.animate().setInterpolator(new DecelerateInterpolator(1.0f)).translationY(0).alpha(1).setDuration(500);
        }
    }

    public static void showDownView(View animatedView, Animator.AnimatorListener animatorListener) {
        int height = animatedView.getHeight();
        animatedView.setTranslationY(0);
        animatedView.setAlpha(1f);

        if (animatorListener != null) {
            animatedView.animate().setInterpolator(new DecelerateInterpolator(1.0f)).translationY(height).alpha(0).setDuration(500).setListener(animatorListener);
        } else {
            animatedView.animate().setInterpolator(new DecelerateInterpolator(1.0f)).translationY(height).alpha(0).setDuration(500);
        }
    }
}
