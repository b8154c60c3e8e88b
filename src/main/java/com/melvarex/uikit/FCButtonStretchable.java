/*
 * Draws a button whose bitmap is split into a left border, a centre and a right border column. The
 * borders are scaled by the ratio of view height to bitmap height so they keep their proportions,
 * and the centre stretches across the width between them. With no positive border, the whole
 * bitmap is stretched over the view instead. The label goes on top, and a pressed button is
 * darkened by a colour filter.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

/**
 * <p>
 * Button whose background image is stretched horizontally, keeping its left and right borders.
 * </p>
 * 
 */
public class FCButtonStretchable extends FCButtonCustom {

	// Resource ID
	private int m_nResId;
	// Border width in the source image
	private int m_nBorder;

	public FCButtonStretchable(Context a_oContext, String a_sText, int a_nResId, int a_nBorder) {
		super(a_oContext, a_sText);

		// A border of zero or less selects the single-stretch path in onDraw.
		m_nBorder = a_nBorder;
		m_nResId = a_nResId;

	}

	@Override
	public void onDraw(Canvas a_oCanvas) {
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
		RectF oSrc;
		RectF oDst;

		try {
			// Gets background
			FCBitmap oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);

			ColorFilter oCF = null;
			if (isPressed()) {
				ColorMatrix oCM = new ColorMatrix();
				// The same darkening matrix as the other buttons: -50 on each colour channel,
				// alpha kept.
				oCM.set(new float[] { 1.0f, 0, 0, 0, -50, 0, 1.0f, 0, 0, -50, 0, 0, 1.0f, 0, -50, 0, 0, 0, 1.0f, 0 });
				oCF = new ColorMatrixColorFilter(oCM);
			}

			// Without the bitmap nothing is drawn, including the text.
			if (oBmp != null) {
				if (m_nBorder > 0) {
					// Example: border 12 on a 48-pixel-high bitmap in a 300 by 96 view gives nLeft
					// 24 and nRight 276; integer division truncates.
					int nLeft = (m_nBorder * m_nHeight) / oBmp.m_nHeight;
					int nRight = m_nWidth - (m_nBorder * m_nHeight) / oBmp.m_nHeight;

					// Left Part
					FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oBmp, new Rect(0, 0, m_nBorder, oBmp.m_nHeight),
							new Rect(0, 0, nLeft, m_nHeight), bHardwareAcc, oCF);

					// Right Part
					FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oBmp, new Rect(oBmp.m_nWidth - m_nBorder, 0,
							oBmp.m_nWidth, oBmp.m_nHeight), new Rect(nRight, 0, m_nWidth, m_nHeight), bHardwareAcc,
							oCF);

					// Center Part
					FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oBmp, new Rect(m_nBorder, 0, oBmp.m_nWidth
							- m_nBorder, oBmp.m_nHeight), new Rect(nLeft, 0, nRight, m_nHeight), bHardwareAcc, oCF);
				} else {
					// Whole-bitmap stretch, used when m_nBorder is not positive.
					oSrc = new RectF(0, 0, oBmp.m_nWidth, oBmp.m_nHeight);
					oDst = new RectF(0, 0, m_nWidth, m_nHeight);
					FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oBmp, oSrc, oDst, bHardwareAcc, oCF);
				}

				// Text
				drawText(a_oCanvas);
			}
		} catch (FCException e) {
			// Nothing to do
		}
	}
}
