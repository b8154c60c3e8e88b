/*
 * Draws a button from three separate bitmap resources: a left cap and a right cap, each scaled to
 * the view height with its aspect ratio kept, and a middle image stretched to fill the space
 * between them. The caps are drawn first because their scaled widths give the middle's bounds. A
 * missing resource is skipped while the text is still drawn, and a pressed button is darkened by a
 * colour filter.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

public class FCButtonThreePatch extends FCButtonCustom {

	// Resource IDs
	private int m_nLeftResId;
	private int m_nMiddleResId;
	private int m_nRightResId;

	/**
	 * Arguments come in the order left, right, middle, which differs from the field order.
	 */
	public FCButtonThreePatch(Context a_oContext, String a_sText, int a_nLeftResId, int a_nRightResId, int a_nMiddleResId) {
		super(a_oContext, a_sText);

		m_nLeftResId = a_nLeftResId;
		m_nRightResId = a_nRightResId;
		m_nMiddleResId = a_nMiddleResId;
	}

	@Override
	public void onDraw(Canvas a_oCanvas) {
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);

		RectF oSrc;
		RectF oDst;

		try {
			FCBitmap oLeftPatch = FCBitmapManager.g_oInstance.getFromResources(m_nLeftResId);

			// These stay 0 when a cap is missing, so the middle's matching edge falls back to 0.
			int nLeft = 0;
			int nRight = 0;
			ColorFilter oCF = null;
			if (isPressed()) {
				ColorMatrix oCM = new ColorMatrix();
				oCM.set(new float[] { 1.0f, 0, 0, 0, -50, 0, 1.0f, 0, 0, -50, 0, 0, 1.0f, 0, -50, 0, 0, 0, 1.0f, 0 });
				oCF = new ColorMatrixColorFilter(oCM);
			}
			// Left Part
			if (oLeftPatch != null) {
				// Example: a 20 by 40 left image in a 60-pixel-high view gives nLeft 30;
				// multiplication runs before division, so only the final result is truncated.
				nLeft = m_nHeight * oLeftPatch.m_nWidth / oLeftPatch.m_nHeight;
				oSrc = new RectF(0, 0, oLeftPatch.m_nWidth, oLeftPatch.m_nHeight);
				oDst = new RectF(0, 0, nLeft, m_nHeight);
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oLeftPatch, oSrc, oDst, bHardwareAcc, oCF);
			}
			// Right Part
			FCBitmap oRightPatch = FCBitmapManager.g_oInstance.getFromResources(m_nRightResId);
			if (oRightPatch != null) {
				// The right cap is anchored to the view's right edge; a 20 by 40 image in a 200 by
				// 60 view gives nRight 170.
				nRight = m_nWidth - m_nHeight * oRightPatch.m_nWidth / oRightPatch.m_nHeight;
				oSrc = new RectF(0, 0, oRightPatch.m_nWidth, oRightPatch.m_nHeight);
				oDst = new RectF(nRight, 0, m_nWidth, m_nHeight);
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oRightPatch, oSrc, oDst, bHardwareAcc, oCF);
			}
			// Middle Part
			FCBitmap oMiddlePatch = FCBitmapManager.g_oInstance.getFromResources(m_nMiddleResId);
			if (oMiddlePatch != null) {
				oSrc = new RectF(0, 0, oMiddlePatch.m_nWidth, oMiddlePatch.m_nHeight);
				// The middle spans from the left cap's right edge to the right cap's left edge.
				oDst = new RectF(nLeft, 0, nRight, m_nHeight);
				FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oMiddlePatch, oSrc, oDst, bHardwareAcc, oCF);
			}

			// Text
			drawText(a_oCanvas);
		} catch (FCException e) {
			// Nothing to do
		}
	}
}
