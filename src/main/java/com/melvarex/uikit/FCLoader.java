/*
 * Plays a frame animation whose frames are consecutive resource IDs starting at m_nStartResId.
 * startAnimation launches a background thread that asks the view to redraw every 15 ms and steps
 * the shared frame index back and forth between the first and last frame. The view's drawing code
 * then calls one of the draw methods, which paint the current frame at its native size. The thread
 * keeps running while m_bAnimate is true.
 */
package com.melvarex.uikit;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;

public class FCLoader {

	public int m_nStartResId = -1;
	public int m_nCurrentFrame;
	public int m_nFrameNumber;
	public int m_nSens = 1;
	/**
	 * Volatile so that the animation loop sees a change made from another thread; clearing it
	 * stops the loop.
	 */
	public volatile boolean m_bAnimate = false;
	public View m_oView = null;

	public synchronized void startAnimation(final View a_oView, int a_nStartResId, int a_nFrameNumber) {

		if (a_oView != null) {
			this.m_oView = a_oView;
			m_nFrameNumber = a_nFrameNumber;
			m_nStartResId = a_nStartResId;
			m_nCurrentFrame = 0;
			// Starts at -1 so the first step at frame 0 flips it to +1; with three frames the
			// index runs 0, 1, 2, 1, 0, 1 and so on.
			m_nSens = -1;
			Thread oAnimationThread = new Thread() {
				@Override
				public void run() {
					while (m_bAnimate) {
						try {
							Thread.sleep(15);
						} catch (Exception e) {
							// An interrupted sleep ends the loop after the current step.
							m_bAnimate = false;
						}
						// postInvalidate may be called from this non-UI thread; the redraw itself
						// happens on the UI thread.
						m_oView.postInvalidate();

						// Ping-pong between the first and the last frame
						if (m_nCurrentFrame == (m_nFrameNumber - 1) || m_nCurrentFrame == 0) {
							m_nSens *= -1;
						}
						m_nCurrentFrame += m_nSens;

					}
				}
			};
			// Starts Animation
			m_bAnimate = true;
			oAnimationThread.start();
		}
	}

	public void drawCenteredNoTransformation(Canvas a_oCanvas, int a_nWidth, int a_nHeight, boolean a_bHardwareAcc) {
		FCBitmap oFrame;
		RectF oSrc;
		RectF oDst;

		try {
			// Frame i is the resource m_nStartResId + i.
			oFrame = FCBitmapManager.g_oInstance.getFromResources(m_nCurrentFrame + m_nStartResId);
			if (oFrame != null) {
				oSrc = new RectF(0, 0, oFrame.m_nWidth, oFrame.m_nHeight);
				// Example: a 20 by 10 frame in a 100 by 60 area lands at (40, 25, 60, 35).
				oDst = new RectF((a_nWidth - oFrame.m_nWidth) >> 1, (a_nHeight - oFrame.m_nHeight) >> 1,
						(oFrame.m_nWidth + a_nWidth) >> 1, (oFrame.m_nHeight + a_nHeight) >> 1);
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oFrame, oSrc, oDst, a_bHardwareAcc, null);
			}
		} catch (FCException e) {
			// Nothing to do
		}
	}

	public void drawCenteredAt(Canvas a_oCanvas, int a_nX, int a_nY, boolean a_bHardwareAcc) {
		FCBitmap oFrame;
		RectF oSrc;
		RectF oDst;

		try {
			oFrame = FCBitmapManager.g_oInstance.getFromResources(m_nCurrentFrame + m_nStartResId);
			if (oFrame != null) {
				oSrc = new RectF(0, 0, oFrame.m_nWidth, oFrame.m_nHeight);
				// Example: a 20 by 10 frame centred at (50, 50) lands at (40, 45, 60, 55).
				oDst = new RectF(a_nX - (oFrame.m_nWidth >> 1), a_nY - (oFrame.m_nHeight >> 1), (oFrame.m_nWidth >> 1)
						+ a_nX, (oFrame.m_nHeight >> 1) + a_nY);
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oFrame, oSrc, oDst, a_bHardwareAcc, null);
			}
		} catch (FCException e) {
			// Nothing to do
		}
	}
}
