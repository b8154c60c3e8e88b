package com.melvarex.utils;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Draws nothing itself. On each frame it hands the listener an int mapped from the animation time.
 */
public class FCIntAnimation extends Animation {

	/**
	 * Listens to this animation's events.
	 */
	private FCIntAnimationListener m_oListener;
	
	/**
	 * The animation mode.
	 */
	private int m_nMode;
	
	/**
	 * The animation's start value.
	 */
	private int m_nStart;
	
	/**
	 * The animation's finish value.
	 */
	private int m_nEnd;
	
	/**
	 * Constructs an animation that interpolates values between a_nStart and a_nEnd.
	 * @param a_oListener	The listener of the animation.
	 * @param a_nMode		The animation mode. Is returned by getMode() and given to the listener.
	 * @param a_nStart		The start value.
	 * @param a_nEnd		The finish value.
	 */
	public FCIntAnimation(FCIntAnimationListener a_oListener, int a_nMode, int a_nStart, int a_nEnd) {
		m_oListener = a_oListener;
		m_nMode = a_nMode;
		m_nStart = a_nStart;
		m_nEnd = a_nEnd;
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
		// Only the product is cut toward zero before adding the start. Start 0, end 10 and time
		// 0.55 give 5, and the end value is reached only at time 1.0.
		final int nInterpolatedValue = (int)((m_nEnd - m_nStart) * a_fInterpolatedTime) + m_nStart;
		m_oListener.updateAnimation(m_nMode, nInterpolatedValue);
	}
}
