package com.melvarex.utils;

/**
 * Receives gestures decoded by FCGestureFilter, in pixel coordinates of the received events. A
 * swipe direction is one of the FCGestureFilter.SWIPE_ values, with signed velocities. onScroll
 * gets the start point, and onScale gets the focal point of the pinch.
 */
public interface FCGestureListener {

	/**
	 * Called when a swipe gesture occured.
	 * @param a_nDirection	The direction of the swipe.
	 * @param a_fX			The absolute X value of the finger.
	 * @param a_fY			The absolute Y value of the finger.
	 */
	public void onSwipe(int a_nDirection, float a_fX, float a_fY, float a_fVX, float a_fVY);
	
	/**
	 * Called when a double tap occured.
	 * @param a_fX		The absolute X value of the finger.
	 * @param a_fY		The absolute Y value of the finger.
	 */
	public void onDoubleTap(float a_fX, float a_fY);
	
	/**
	 * Called when a single tap occured.
	 * @param a_fX		The absolute X value of the finger.
	 * @param a_fY		The absolute Y value of the finger.
	 */
	public void onSingleTap(float a_fX, float a_fY);

	/**
	 * Called when a scrolling is beginning.
	 * @param a_fDistanceX		The x scrolling values.
	 * @param a_fDistanceY		The y scrolling values.
	 * @param a_fX				The absolute X value of the finger.
	 * @param a_fY				The absolute Y value of the finger.
	 */
	public void onScroll(float a_fDistanceX, float a_fDistanceY, float a_fX, float a_fY);
	
	/**
	 * Called when two fingers move closer or away from each other.
	 * @param a_fX				The absolute X value of the first finger.
	 * @param a_fY				The absolute Y value of the first finger.
	 * @param a_fChangeFactor	The scale factor.
	 */
	public void onScale(float a_fX, float a_fY, float a_fChangeFactor);
	
	/**
	 * Called when a touch earlier released is touched again.
	 * @param a_fX				The absolute X value of the finger.
	 * @param a_fY				The absolute Y value of the finger.
	 */
	public void onTouchDown(float a_fX, float a_fY);
	
	/**
	 * Called when a touch earlier touched is released.
	 */
	public void onTouchUp();
}
