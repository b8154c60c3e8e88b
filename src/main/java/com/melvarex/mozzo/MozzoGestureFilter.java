package com.melvarex.mozzo;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Recognizes swipes (1 up, 2 down, 3 left, 4 right, with signed velocities), taps, double taps,
 * scrolls and pinches from the events an activity's dispatchTouchEvent hands to it, and forwards
 * them to a MozzoGestureListener. A single touch used by a gesture is cancelled for the views
 * below; a single tap is replayed to the activity as a plain ACTION_UP.
 */
public class MozzoGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    private static final int ACTION_FAKE = 13;

    private int swipeMinDistance;
    private int swipeMaxDistance;
    private int swipeMinVelocity;

    private MozzoGestureListener listener;
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    private Activity context;

    public MozzoGestureFilter(Activity context, MozzoGestureListener listener) {
        this.context = context;
        this.listener = listener;
        float density = Math.max(1f, context.getResources().getDisplayMetrics().density);
        swipeMinDistance = (int) (100 * density);
        swipeMaxDistance = (int) (500 * density);
        swipeMinVelocity = (int) (75 * density);
        gestureDetector = new GestureDetector(context, this);
        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void onTouchEvent(MotionEvent event) {
        if (event.getPointerCount() == 2) {
            scaleGestureDetector.onTouchEvent(event);
        } else {
            boolean result = gestureDetector.onTouchEvent(event);

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                listener.onTouchDown(event.getX(), event.getY());
            }

            if (event.getAction() == ACTION_FAKE) {
                event.setAction(MotionEvent.ACTION_UP);
            } else if (result) {
                event.setAction(MotionEvent.ACTION_CANCEL);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                listener.onTouchUp();
            }
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (e1 != null) {
            listener.onScroll(distanceX, distanceY, e1.getX(), e1.getY());
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float diffAbsX = Math.abs(e1.getX() - e2.getX());
        float diffAbsY = Math.abs(e1.getY() - e2.getY());

        if (diffAbsX > swipeMaxDistance || diffAbsY > swipeMaxDistance) {
            return false;
        }

        if (Math.abs(velocityX) > swipeMinVelocity && diffAbsX > swipeMinDistance) {
            listener.onSwipe(e1.getX() > e2.getX() ? 3 : 4, e1.getX(), e1.getY(), velocityX, velocityY);
            return true;
        }
        if (Math.abs(velocityY) > swipeMinVelocity && diffAbsY > swipeMinDistance) {
            listener.onSwipe(e1.getY() > e2.getY() ? 1 : 2, e1.getX(), e1.getY(), velocityX, velocityY);
            return true;
        }
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
        listener.onDoubleTap(ev.getX(), ev.getY());
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        ev.setAction(ACTION_FAKE);
        context.dispatchTouchEvent(ev);
        listener.onSingleTap(ev.getX(), ev.getY());
        return false;
    }

    @Override
    public synchronized boolean onScale(ScaleGestureDetector detector) {
        if (detector.getScaleFactor() > 0.05f) {
            listener.onScale(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());
            return true;
        }
        return false;
    }

    @Override
    public synchronized boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public synchronized void onScaleEnd(ScaleGestureDetector detector) {
    }
}
