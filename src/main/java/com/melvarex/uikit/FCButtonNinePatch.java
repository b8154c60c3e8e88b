/*
 * Draws a button background by cutting a bitmap resource into a three-by-three grid of fixed-size
 * border cells and painting each cell into the matching cell of the view, so corners keep their
 * pixel size while edges and centre stretch. onMeasure builds the destination rects from the
 * measured size, and onDraw builds the source rects from the bitmap size, then paints corners,
 * edges and centre before the label. Drawing depends on onMeasure having run first, which the
 * Android view lifecycle does before the first draw. While the button is pressed, every cell is
 * darkened with the same colour filter.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.view.View;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

/**
 * <p>
 * Button object to directly load a 9-patch file.
 * </p>
 * 
 */
public class FCButtonNinePatch extends FCButtonCustom {

	// Resource ID
	private int m_nResId;
	// Border size
	private int m_nBorder;
	// Corner rects to extract
	private Rect m_oUpSrcRight = null;
	/**
	 * Source and destination rects come in pairs by position, and each pair is passed together to
	 * drawBitmapSubRect in onDraw.
	 */
	private Rect m_oBottomSrcLeft = null;
	private Rect m_oBottomSrcRight = null;
	// Rect to draw
	private Rect m_oUpLeft;
	/**
	 * Destination rects are in view coordinates and are rebuilt on every onMeasure.
	 */
	private Rect m_oUpDstRight;
	private Rect m_oBottomDstLeft;
	private Rect m_oBottomDstRight;
	private Rect m_oUpDst;
	private Rect m_oLeftDst;
	private Rect m_oRightDst;
	private Rect m_oBottomDst;
	private Rect m_oCenterDst;
	// Rect to extract
	private Rect m_oUpSrc;
	/**
	 * Source rects are in bitmap pixel coordinates; with border b on a W by H bitmap the centre
	 * source is (b, b, W - b, H - b).
	 */
	private Rect m_oLeftSrc;
	private Rect m_oRightSrc;
	private Rect m_oBottomSrc;
	private Rect m_oCenterSrc;
	/**
	 * While set, onDraw rebuilds the source rects from the current bitmap's size before drawing.
	 */
	private boolean m_bComputeRects = true;

	/**
	 * Creates a new instance of FCButtonNinePatch
	 * 
	 * @param a_nResId
	 *            : Id of the button image.
	 * @param a_nBorder
	 *            : Border size (fixed depending of the button image).
	 */
	public FCButtonNinePatch(Context a_oContext, String a_sText, int a_nResId, int a_nBorder) {
		super(a_oContext, a_sText);

		m_nResId = a_nResId;
		// The same border width applies to both bitmap and view, so corners are copied at their
		// pixel size.
		m_nBorder = a_nBorder;
	}

	@Override
	public void onDraw(Canvas a_oCanvas) {
		boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);

		try {
			// Gets background
			FCBitmap oNinePatch = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
			// When the resource is not available nothing is drawn, not even the text.
			if (oNinePatch != null) {
				// Computes Rect
				if (m_bComputeRects) {
					// Example: border 8 on a 32 by 24 bitmap gives the top-right source (24, 0,
					// 32, 8) and the bottom-left source (0, 16, 8, 24).
					m_oUpSrcRight = new Rect(oNinePatch.m_nWidth - m_nBorder, 0, oNinePatch.m_nWidth, m_nBorder);
					m_oBottomSrcLeft = new Rect(0, oNinePatch.m_nHeight - m_nBorder, m_nBorder, oNinePatch.m_nHeight);
					m_oBottomSrcRight = new Rect(oNinePatch.m_nWidth - m_nBorder, oNinePatch.m_nHeight - m_nBorder,
							oNinePatch.m_nWidth, oNinePatch.m_nHeight);
					m_oUpSrc = new Rect(m_nBorder, 0, oNinePatch.m_nWidth - m_nBorder, m_nBorder);
					m_oLeftSrc = new Rect(0, m_nBorder, m_nBorder, oNinePatch.m_nHeight - m_nBorder);
					m_oRightSrc = new Rect(oNinePatch.m_nWidth - m_nBorder, m_nBorder, oNinePatch.m_nWidth,
							oNinePatch.m_nHeight - m_nBorder);
					m_oBottomSrc = new Rect(m_nBorder, oNinePatch.m_nHeight - m_nBorder, oNinePatch.m_nWidth
							- m_nBorder, oNinePatch.m_nHeight);
					m_oCenterSrc = new Rect(m_nBorder, m_nBorder, oNinePatch.m_nWidth - m_nBorder,
							oNinePatch.m_nHeight - m_nBorder);
				}

				ColorFilter oCF = null;
				if (isPressed()) {
					ColorMatrix oCM = new ColorMatrix();
					// ColorMatrix reads this as a 4 by 5 row-major matrix: identity on each
					// channel plus an offset of -50 on red, green and blue, with alpha unchanged;
					// a pixel (200, 120, 30) becomes (150, 70, 0) after clamping.
					oCM.set(new float[] { 1.0f, 0, 0, 0, -50, 0, 1.0f, 0, 0, -50, 0, 0, 1.0f, 0, -50, 0, 0, 0, 1.0f, 0 });
					oCF = new ColorMatrixColorFilter(oCM);
				}

				// Corner
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oUpLeft, m_oUpLeft, bHardwareAcc, oCF);
				// The top-left corner above reuses m_oUpLeft as both source and destination
				// because that cell is (0, 0, border, border) in bitmap and view alike; the other
				// corners need separate rects.
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oUpSrcRight, m_oUpDstRight, bHardwareAcc, oCF);
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oBottomSrcLeft, m_oBottomDstLeft,
						bHardwareAcc, oCF);
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oBottomSrcRight, m_oBottomDstRight,
						bHardwareAcc, oCF);
				// Edges
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oUpSrc, m_oUpDst, bHardwareAcc, oCF);
				// Edges stretch along one axis: the top edge source spans W - 2b bitmap pixels,
				// but its destination spans width - 2b view pixels.
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oLeftSrc, m_oLeftDst, bHardwareAcc, oCF);
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oRightSrc, m_oRightDst, bHardwareAcc, oCF);
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oBottomSrc, m_oBottomDst, bHardwareAcc, oCF);
				// The centre stretches in both directions to fill whatever the borders leave.
				FCBitmapDrawing.drawBitmapSubRect(a_oCanvas, oNinePatch, m_oCenterSrc, m_oCenterDst, bHardwareAcc, oCF);

				// Text
				drawText(a_oCanvas);
			}
		} catch (FCException e) {
			// Nothing to do
		}
	}

	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec) {
		// The rects below use the sizes carried by the incoming specs, not getMeasuredWidth, so
		// they follow the size the parent offered.
		super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);

		int nWidth = View.MeasureSpec.getSize(a_nWidthMeasureSpec);
		int nHeight = View.MeasureSpec.getSize(a_nHeightMeasureSpec);

		// Computes rect
		m_oUpLeft = new Rect(0, 0, m_nBorder, m_nBorder);
		m_oUpDstRight = new Rect(nWidth - m_nBorder, 0, nWidth, m_nBorder);
		m_oBottomDstLeft = new Rect(0, nHeight - m_nBorder, m_nBorder, nHeight);
		m_oBottomDstRight = new Rect(nWidth - m_nBorder, nHeight - m_nBorder, nWidth, nHeight);
		m_oUpDst = new Rect(m_nBorder, 0, nWidth - m_nBorder, m_nBorder);
		m_oLeftDst = new Rect(0, m_nBorder, m_nBorder, nHeight - m_nBorder);
		m_oRightDst = new Rect(nWidth - m_nBorder, m_nBorder, nWidth, nHeight - m_nBorder);
		m_oBottomDst = new Rect(m_nBorder, nHeight - m_nBorder, nWidth - m_nBorder, nHeight);
		// Example: border 10 in a 100 by 40 view gives the centre (10, 10, 90, 30) and the
		// top-right corner (90, 0, 100, 10).
		m_oCenterDst = new Rect(m_nBorder, m_nBorder, nWidth - m_nBorder, nHeight - m_nBorder);
	}
}
