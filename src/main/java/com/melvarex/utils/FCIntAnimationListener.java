package com.melvarex.utils;

/**
 * Receives each frame's value from FCIntAnimation, tagged with its mode.
 */
public interface FCIntAnimationListener {

	/**
	 * Tells the listener to update with the given interpolated value.
	 * @param a_nMode				The animation mode.
	 * @param a_fInterpolatedValue	The current interpolated value.
	 */
	public void updateAnimation(int a_nMode, int a_fInterpolatedValue);
}
