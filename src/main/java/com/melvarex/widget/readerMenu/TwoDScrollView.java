/*
 * Scrolls its first child in both directions by drag and fling. onInterceptTouchEvent watches
 * touches aimed at children and takes the gesture once it passes the touch slop, or at once if a
 * fling is still running. onTouchEvent then scrolls by each finger step and on release hands the
 * velocity to a Scroller, whose positions computeScroll applies frame by frame. All moves go
 * through scrollTo, which clamps to the child's measured size. The drag flag, last point, locked
 * axis and velocity tracker are shared by both touch methods and are reset on each down or end of
 * gesture.
 */
package com.melvarex.widget.readerMenu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.Scroller;

/**
 * A FrameLayout scrolling its single child both ways (drag and fling), clamped to the child size.
 * The listener is told of every scroll and asked before each move; mLockDirection keeps a drag on its main axis.
 */
public class TwoDScrollView extends FrameLayout {

    /**
     * The axis a drag is held to; it stays ANY_AXIS unless mLockDirection is set when the slop is
     * passed.
     */
    private static final int ANY_AXIS = 0, HORIZONTAL = 1, VERTICAL = 2;

    public boolean mLockDirection;
    public TwoDScrollViewListener listener;

    private final Scroller scroller;
    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    /**
     * Obtained on the first event of a gesture and recycled by endDrag.
     */
    private VelocityTracker velocityTracker;
    private float lastX, lastY;
    private boolean dragging;
    private int lockedAxis;

    public TwoDScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scroller = new Scroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        trackMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                lockedAxis = ANY_AXIS;
                // A down during a running fling is taken at once, so the tap that stops the fling
                // never reaches a child.
                dragging = !scroller.isFinished();
                scroller.abortAnimation();
                break;
            case MotionEvent.ACTION_MOVE:
                startDragIfBeyondSlop(ev);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Returning true takes the rest of the gesture away from the children and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        trackMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                scroller.abortAnimation();
                lastX = ev.getX();
                lastY = ev.getY();
                lockedAxis = ANY_AXIS;
                break;
            case MotionEvent.ACTION_MOVE:
                // When no child took the down, events arrive here directly and the slop still has
                // to be passed.
                if (!dragging)
                    startDragIfBeyondSlop(ev);
                if (dragging) {
                    // The step is cut to whole pixels and lastX moves by the same whole amount, so
                    // fractions are kept: going from 10.0 to 12.7 gives dx = -2, lastX becomes
                    // 12.0, and the leftover 0.7 counts in the next step.
                    int dx = (int) (lastX - ev.getX());
                    int dy = (int) (lastY - ev.getY());
                    lastX -= dx;
                    lastY -= dy;
                    moveBy(dx, dy);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
                    // Velocities are negated because the content scrolls opposite to the finger.
                    fling(-(int) velocityTracker.getXVelocity(), -(int) velocityTracker.getYVelocity());
                }
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
        }
        // Every event is consumed, including the down, so the following moves keep arriving here.
        return true;
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            // computeScrollOffset stays true while the fling runs, and each redraw calls
            // computeScroll again for the next frame.
            postInvalidate();
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            // Clamps to the child's size: a child 1200 wide in an 800-wide view allows x from 0 to
            // 400, and a child narrower than the view gives a negative bound, which max(0, ...)
            // turns into 0.
            x = Math.max(0, Math.min(x, child.getMeasuredWidth() - getMeasuredWidth()));
            y = Math.max(0, Math.min(y, child.getMeasuredHeight() - getMeasuredHeight()));
        }
        // Only real changes reach super, so the listener is not called for clamped, unchanged
        // positions.
        if (x != getScrollX() || y != getScrollY())
            super.scrollTo(x, y);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (listener != null)
            listener.onScrollChanged(l, t);
    }

    private void startDragIfBeyondSlop(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - lastX);
        float dy = Math.abs(ev.getY() - lastY);
        // A move past the slop on either axis starts the drag.
        if (dx > touchSlop || dy > touchSlop) {
            dragging = true;
            if (mLockDirection)
                lockedAxis = dx >= dy ? HORIZONTAL : VERTICAL;
            // Restarting from here keeps the slop distance itself from being scrolled.
            lastX = ev.getX();
            lastY = ev.getY();
        }
    }

    private void moveBy(int dx, int dy) {
        // A blocked axis is zeroed while the other one still moves.
        if (!mayScrollHorizontally(dx))
            dx = 0;
        if (!mayScrollVertically(dy))
            dy = 0;
        if (dx != 0 || dy != 0)
            scrollTo(getScrollX() + dx, getScrollY() + dy);
    }

    private void fling(int velocityX, int velocityY) {
        // Each axis flings only above the minimum velocity and only if it may scroll in that
        // direction.
        if (Math.abs(velocityX) < minFlingVelocity || !mayScrollHorizontally(velocityX))
            velocityX = 0;
        if (Math.abs(velocityY) < minFlingVelocity || !mayScrollVertically(velocityY))
            velocityY = 0;
        if ((velocityX != 0 || velocityY != 0) && getChildCount() > 0) {
            View child = getChildAt(0);
            // Fling bounds use the same limits as scrollTo, with max(0, ...) for a child smaller
            // than the view.
            scroller.fling(getScrollX(), getScrollY(), velocityX, velocityY,
                    0, Math.max(0, child.getMeasuredWidth() - getMeasuredWidth()),
                    0, Math.max(0, child.getMeasuredHeight() - getMeasuredHeight()));
            postInvalidate();
        }
    }

    private boolean mayScrollHorizontally(int direction) {
        // A positive direction means towards larger scroll values; the listener is only asked when
        // the axis is not locked to the other one.
        return direction != 0 && lockedAxis != VERTICAL && (listener == null || listener.canScrollHorizontal(this, direction));
    }

    private boolean mayScrollVertically(int direction) {
        return direction != 0 && lockedAxis != HORIZONTAL && (listener == null || listener.canScrollVertical(this, direction));
    }

    private void trackMovement(MotionEvent ev) {
        if (velocityTracker == null)
            velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(ev);
    }

    /**
     * lockedAxis is kept until the next down resets it.
     */
    private void endDrag() {
        dragging = false;
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }
}
