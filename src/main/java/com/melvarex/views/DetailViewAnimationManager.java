/*
 * Plays entry animations that fade views in and slide them back to their resting position,
 * staggered in time. Each call adds three quarters of the duration to a shared delay: 225 ms with
 * the 300 ms default. So after one back-label call and two vertical calls, the back label starts
 * at once, the first view after 225 ms and the second after 450 ms. resetAnimation sets the delay
 * back to zero for a new sequence.
 */
package com.melvarex.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

public class DetailViewAnimationManager {
    /**
     * Must be an Activity, because the back-label animation casts it to reach the window manager.
     */
    private Context context;
    private long animationDuration = 300;
    private long delayBeforeAnimation;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    private Handler handler;

    DetailViewAnimationManager(Context context) {
        this.animationDuration = 300;
        this.accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
        // A Handler created with no arguments posts to the looper of the thread that builds it, so
        // construct this object on the UI thread.
        this.handler = new Handler();
        this.context = context;
    }

    public void animateGoBackTextView(TextView goBackTextView) {
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        int screenWidth = size.x;
        // The label starts offset toward the screen's center, less two menu button sizes. For
        // example, a 1080-wide screen, a 200-wide label and a menu size of 60 give 440 - 120 =
        // 320, and the label slides from there to 0.
        int translationX = (screenWidth - goBackTextView.getMeasuredWidth()) / 2 - (int) context.getResources().getDimension(R.dimen.menu_button_size) * 2;
        goBackTextView.setTranslationX(translationX);
        goBackTextView.setAlpha(0);
        Utils.setViewHasTransientState(goBackTextView);

        // Started directly rather than through the handler, so it ignores the built-up delay, yet
        // it still pushes back every later animation.
        goBackTextView.animate()
                .setDuration(animationDuration)
                .translationX(0)
                .alpha(1)
                .setInterpolator(accelerateDecelerateInterpolator);
        delayBeforeAnimation += animationDuration * 3 / 4;
    }

    public void animateViewVertically(final View animatedView, float translationY) {
        animatedView.setAlpha(0);
        animatedView.setTranslationY(translationY);
        Utils.setViewHasTransientState(animatedView);

        // The delay is read when the runnable is posted, so later increases do not affect this
        // view.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animatedView.animate()
                        .setInterpolator(accelerateDecelerateInterpolator)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(animationDuration);
            }
        }, delayBeforeAnimation);
        delayBeforeAnimation += animationDuration * 3 / 4;
    }

    /**
     * Like animateViewVertically, this method offsets and animates translationY and takes the next
     * slot in the stagger.
     */
    public void animateViewHorizontallyToDirection(final View animatedView, float translationY) {
        animatedView.setAlpha(0);
        animatedView.setTranslationY(translationY);
        Utils.setViewHasTransientState(animatedView);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animatedView.animate()
                        .setInterpolator(accelerateDecelerateInterpolator)
                        .translationY(0)
                        .alpha(1)
                        .setDuration(animationDuration);
            }
        }, delayBeforeAnimation);
        delayBeforeAnimation += animationDuration * 3 / 4;
    }

    /**
     * Call this before each new sequence; otherwise the delays keep growing from the previous
     * sequence.
     */
    public void resetAnimation() {
        delayBeforeAnimation = 0;
    }
}
