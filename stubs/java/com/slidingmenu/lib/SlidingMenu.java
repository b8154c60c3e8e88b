// Stand-in for the SlidingMenu library (com.slidingmenu.lib.SlidingMenu): the menu (behind view) lies
// under the content; showing the menu moves the content aside by the menu width at once, no animation.
package com.slidingmenu.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Showing or hiding the menu toggles the behind view and shifts the content by the menu width in
 * one step, without the library's slide animation or touch dragging.
 */
public class SlidingMenu extends FrameLayout {
    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behind, above;
    private boolean showing;
    private int behindWidth;
    private OnClosedListener closedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SlidingMenu(Context context) {
        super(context);
        behind = new FrameLayout(context);
        above = new FrameLayout(context);
        behind.setVisibility(INVISIBLE);
        addView(behind, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBehindWidthRes(int resId) {
        behindWidth = getResources().getDimensionPixelSize(resId);
        behind.getLayoutParams().width = behindWidth;
        requestLayout();
    }

    /**
     * Both shadow setters ignore their argument, so no shadow is drawn, unlike the library.
     */
    public void setShadowWidthRes(int resId) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setMenu(int layoutRes) {
        behind.removeAllViews();
        behind.addView(LayoutInflater.from(getContext()).inflate(layoutRes, behind, false));
    }

    public void setContent(View view) {
        above.removeAllViews();
        above.addView(view);
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu() {
        setShowing(true);
    }

    public void showContent() {
        setShowing(false);
    }

    private void setShowing(boolean show) {
        if (showing == show) return;
        showing = show;
        behind.setVisibility(show ? VISIBLE : INVISIBLE);
        above.setTranslationX(show ? behindWidth : 0);
        if (!show) {
            // the library calls back once its closing animation has ended
            handler.post(new Runnable() {
                public void run() {
                    if (!showing && closedListener != null) closedListener.onClosed();
                }
            });
        }
    }
}
