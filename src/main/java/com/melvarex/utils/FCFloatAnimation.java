package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Draws nothing itself. On each frame it hands the listener a float mapped linearly from the
 * animation time.
 */
public class FCFloatAnimation extends Animation {

	/**
	 * Listens to this animation's events.
	 */
	private FCFloatAnimationListener m_oListener;
	
	/**
	 * The animation mode.
	 */
	private int m_nMode;
	
	/**
	 * The animation's start value.
	 */
	private float m_fStart;
	
	/**
	 * The animation's finish value.
	 */
	private float m_fEnd;
	
	/**
	 * Constructs an animation that interpolates values between a_fStart and a_fEnd.
	 * @param a_oListener	The listener of the animation.
	 * @param a_nMode		The animation mode. Is returned by getMode() and given to the listener.
	 * @param a_fStart		The start value.
	 * @param a_fEnd		The finish value.
	 */
	public FCFloatAnimation(FCFloatAnimationListener a_oListener, int a_nMode, float a_fStart, float a_fEnd) {
		m_oListener = a_oListener;
		m_nMode = a_nMode;
		m_fStart = a_fStart;
		m_fEnd = a_fEnd;
	}
	
	/**
	 * Returns the animation's mode.
	 * @return The animation's mode.
	 */
	public int getMode() {
		return m_nMode;
	}
	
	@Override
	protected void applyTransformation(float a_fInterpolatedTime, Transformation a_oT) {
		// Start 10, end 30 and time 0.25 give 15. Interpolators that overshoot 1.0 push the value
		// past the end.
		final float fInterpolatedValue = (m_fEnd - m_fStart) * a_fInterpolatedTime + m_fStart;
		m_oListener.updateAnimation(m_nMode, fInterpolatedValue);
	}
}
