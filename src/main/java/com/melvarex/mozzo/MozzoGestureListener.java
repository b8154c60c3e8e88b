package com.melvarex.mozzo;

/**
 * Receives the gestures recognized by a MozzoGestureFilter.
 */
public interface MozzoGestureListener {

    /**
     * @param direction 1 up, 2 down, 3 left, 4 right
     * @param vx signed velocity along x (px/s)
     * @param vy signed velocity along y (px/s)
     */
    public void onSwipe(int direction, float startX, float startY, float vx, float vy);

    public void onDoubleTap(float x, float y);

    /**
     * @param distanceX previous x minus current x, as GestureDetector gives it
     * @param distanceY previous y minus current y
     */
    public void onScroll(float distanceX, float distanceY, float startX, float startY);

    public void onSingleTap(float x, float y);

    public void onScale(float focusX, float focusY, float factor);

    public void onTouchUp();

    public void onTouchDown(float x, float y);
}
