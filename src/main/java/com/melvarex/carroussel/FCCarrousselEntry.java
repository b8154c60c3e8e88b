package com.melvarex.carroussel;

import android.graphics.Canvas;
import android.graphics.RectF;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapLoadListener;

public abstract class FCCarrousselEntry {
	public int m_nDegree;
	public float m_fOrgX;
	public float m_fOrgY;
	public float m_fOrgZ;
	public float m_fOriginalSize;
	public RectF m_oDstRect;
	public float m_fScreenX;
	public float m_fScreenY;
	public float m_fSizeRatio;
	public FCCarroussel m_oCarroussel = null;

	public abstract FCBitmap provideBitmap(FCBitmapLoadListener a_oListener);
	public abstract void 	onTap();
	public abstract void 	preAdditionnalDraw(Canvas a_oCanvas, boolean a_bHardwareAcc);
	public abstract void 	postAdditionnalDraw(Canvas a_oCanvas, boolean a_bHardwareAcc);
	
	 /**
	  * Verifies if the point specified by its coordinates in the carroussel view is included in the entry
	  * @param a_nX x coordinate
	  * @param a_nY y coordinate
	  * @return true if yes, false if not
	  */
	public boolean contains(int a_nX, int a_nY) {
		return m_oDstRect.contains(a_nX, a_nY);
	 }
}
