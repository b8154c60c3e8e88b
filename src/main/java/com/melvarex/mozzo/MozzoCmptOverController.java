package com.melvarex.mozzo;

import android.view.View;

/**
 * This is the interface implemented by component "overlay" controllers in
 * Mozzo.
 * 
 */
public interface MozzoCmptOverController {

    /**
     * Destroy the controller and all graphical components created by herself.
     */
    public void destroy();

    /**
     * Controller setup method.
     * 
     * @param componentController
     *            the reader controller
     * @param width
     *            the width dimension fixed for the controller root view
     * @param height
     *            the height fixed for the controller root view
     */
    public void measure(MozzoReaderController componentController, int width, int height);

    /**
     * Return the root controller view(s)
     * 
     * @return the root view of all the controller views
     */
    public View getView();

    /**
     * Controller layout method.
     * 
     * @param readerController
     *            the readerController
     */
    public void layout(MozzoReaderController readerController);

    /**
     * Called by the Reader Controller when the user touches the screen for a
     * simple tap.
     * 
     * @param dx
     *            the local X coordinate
     * @param dy
     *            the local Y coordinate
     * @param isInPageZone
     *            true if the coordinate is on page in reader zone
     */
    public boolean onSingleTap(float dx, float dy, boolean isInPageZone);

    /**
     * Called by the Reader Controller when the user double-touches the screen.
     * 
     * @param dx
     *            the local X coordinate
     * @param dy
     *            the local Y coordinate
     */
    public boolean onDoubleTap(float dx, float dy);

    /**
     * Called by the Reader Controller when the user scrolls the page.
     * 
     * @param distanceX
     *            horizontal distance of document displacement requested by user
     *            input
     * @param distanceY
     *            vertical distance of document displacement requested by user
     *            input
     */
    public boolean onScroll(float distanceX, float distanceY, float x, float y);

    /**
     * Called by the Reader Controller when the user zooms on the page using
     * pinch.
     * 
     * @param scaleFactor
     *            the scale factor
     */
    public boolean onScale(float scaleFactor, float focusX, float focusY);

    /**
     * Called by the Reader Controller when a swipe occurs.
     * 
     * @param direction
     *            the direction of the swipe
     * @param velocityX
     *            the x velocity
     * @param velocityY
     *            the y velocity
     */
    public boolean onSwipe(int direction, float x, float y, float velocityX, float velocityY);
}
