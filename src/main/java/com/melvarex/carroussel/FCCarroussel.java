/*
 * Draws a ring of entries seen in perspective and turns it through gestures and animations. The
 * ring snaps so that one entry stops at the front angle of 270 degrees. Each entry keeps a
 * whole-number angle; rotate and initPositionForEntries keep it in 0..359, and computePositions
 * projects it to a screen rectangle, rebuilds the ring's hit box and sorts the entries from far to
 * near. Gesture methods cancel the running animation or start an FCIntAnimation, whose
 * updateAnimation calls rotate. The end of a velocity animation calls touchUp, which snaps the
 * ring. Geometry comes from onMeasure, so positions only match the view once it has been measured.
 */
package com.melvarex.carroussel;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.uikit.FCLoader;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;
import com.melvarex.utils.FCTrigo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class FCCarroussel extends View implements FCIntAnimationListener, Animation.AnimationListener, FCBitmapLoadListener {
	/**
	 * Last absolute angle seen in degree mode; 360 marks that the next value should only be
	 * recorded as the baseline.
	 */
	public  int m_nLastDegree;
	/**
	 * Kept sorted from far to near by computePositions, so the list order is the draw order and
	 * the last entry is the nearest.
	 */
	private ArrayList<FCCarrousselEntry> m_oEntries = new ArrayList<FCCarrousselEntry>();
	/**
	 * These geometry defaults hold only until onMeasure replaces them from the view size.
	 */
	public float m_fNearPlane = 1;
	public float m_fCircleRay = 1f;
	public float m_fXForCircle = 0f;
	public float m_fYForCircle = -1f;
	public float m_fZForCircle = 2f;
	public float m_fFOV = 30f;
	public float m_fIconSize = 1;
	/**
	 * Stays true while a drag goes on, so scroll keeps turning the ring even when the finger
	 * leaves the hit box.
	 */
	public boolean m_bScrolling = false;
	private RectF m_oCarrousselRect = null;
	public boolean m_bReflect = true;
	/**
	 * -1 means no shadow is drawn.
	 */
	public int m_nShadowResId = -1;
	/**
	 * Degree mode carries an absolute angle; velocity mode carries the step to rotate by on each
	 * update.
	 */
	private static final int DEGREE_ANIMATION_MODE = 1;
	private static final int VELOCITY_ANIMATION_MODE = 2;

	private FCLoader m_oLoader = new FCLoader();
	
	public FCCarroussel(Context a_oContext) {
		super(a_oContext);
	}
	
	/**
	 * Adds an entry to the carroussel.
	 * @param a_oEntry the entry to add to the carroussel
	 *
	 */
	public synchronized void addEntry(FCCarrousselEntry a_oEntry) {
		// Neither the angle nor the rectangle is set here; initPositionForEntries must run before
		// the entry can be drawn or hit.
		m_oEntries.add(a_oEntry);
		a_oEntry.m_oCarroussel = this;
	}
	
	/**
	 * Rotates the circle of entries
	 * @param a_nDegree the angle of rotation ( in degrees )
	 */
	private synchronized void rotate(int a_nDegree) {
		Iterator<FCCarrousselEntry> oIterator = m_oEntries.iterator();
		FCCarrousselEntry oCurrent;
		while (oIterator.hasNext()) {
			oCurrent = oIterator.next();
			// Wraps the angle into 0..359 because it indexes the trig tables: 350 + 25 gives 15,
			// and 10 - 30 gives 340.
			oCurrent.m_nDegree += a_nDegree;
			while(oCurrent.m_nDegree >= 360) {
				oCurrent.m_nDegree -= 360;
			}
			while(oCurrent.m_nDegree < 0) {
				oCurrent.m_nDegree += 360;
			}
		}
		computePositions();
	}
	
	
	public synchronized void initPositionForEntries() {
		// The first entry starts at 270, the front slot that touchUp aligns on.
		int nCurrentDegree = 270;
		FCCarrousselEntry oCurrent;
		if(m_oEntries.size() == 0 ) return;
		// Integer division: 7 entries give a step of 51 and leave a 3 degree gap, while more than
		// 360 entries give 0 and stack them all at 270.
		int nStep = 360/m_oEntries.size();
		
		Iterator<FCCarrousselEntry> oIterator = m_oEntries.iterator();
		while (oIterator.hasNext()) {
			oCurrent = oIterator.next();
			oCurrent.m_nDegree = nCurrentDegree;
			nCurrentDegree += nStep;
			// With 4 entries the angles become 270, 0, 90 and 180.
			while(oCurrent.m_nDegree >= 360) {
				oCurrent.m_nDegree -= 360;
			}
			while(oCurrent.m_nDegree < 0) {
				oCurrent.m_nDegree += 360;
			}
		}
		computePositions();
	}
	
	/**
	 * Makes the connection with the representation by computing some parameters
	 * - The near plane of the perspective
	 * - The ray of the circle that we use to display our stuff
	 * - The icon size
	 */
	@Override
	protected void onMeasure(int a_nMeasureSpecWidth, int a_nMeasureSpecHeight) {
		super.onMeasure(a_nMeasureSpecWidth, a_nMeasureSpecHeight);
		
		final int nWidth = MeasureSpec.getSize(a_nMeasureSpecWidth);
		final int nHeight = MeasureSpec.getSize(a_nMeasureSpecHeight);
		
		// Build the logical screen
		m_fNearPlane = (float) (( nHeight >> 1 ) / ( Math.tan(m_fFOV * Math.PI / 180d)));
		// The circle lies below the eye at y = -height. Its z centre puts the point with sine -1
		// on the near plane, where the scale is 1.
		m_fCircleRay = nWidth >> 1;
		m_fXForCircle = 0;
		m_fYForCircle = -nHeight;
		m_fZForCircle = m_fNearPlane + m_fCircleRay;
		m_fIconSize = nHeight >> 2;
		// computePositions changes and sorts the shared list, so it runs under the same lock as
		// the other list methods.
		synchronized(this) {
			computePositions();
		}
	}

	
	private void computePositions() {
		Iterator<FCCarrousselEntry> oIterator = m_oEntries.iterator();
		FCCarrousselEntry oCurrent;
		m_oCarrousselRect = new RectF(Float.MAX_VALUE,Float.MAX_VALUE,Float.MIN_VALUE,Float.MIN_VALUE);
		while (oIterator.hasNext()) {
			oCurrent = oIterator.next();
			
			//We project the position of the entry on the perspective
			//Computing the distance between the point and the screen plane
			//Recomputing the position on the virtual screen
			//Migrating the point on real screen points
			oCurrent.m_fOrgX = FCTrigo.g_oCOS[oCurrent.m_nDegree] * m_fCircleRay + m_fXForCircle;
			oCurrent.m_fOrgY = m_fYForCircle;
			
			oCurrent.m_fOrgZ = FCTrigo.g_oSIN[oCurrent.m_nDegree] *  m_fCircleRay + m_fZForCircle;
			
			//Migrating the point on real screen points
			oCurrent.m_fSizeRatio = m_fNearPlane / oCurrent.m_fOrgZ;
			oCurrent.m_fScreenX = oCurrent.m_fOrgX * oCurrent.m_fSizeRatio;
			// y is negated, so the bottom edge falls lower on screen, and it is lifted by a third
			// of the icon size.
			oCurrent.m_fScreenY = oCurrent.m_fOrgY * oCurrent.m_fSizeRatio * -1 - (m_fIconSize / 3);
			oCurrent.m_fOriginalSize = m_fIconSize;
			// Half the scaled icon size. The rectangle is a square centred on the view's middle
			// plus the screen x, with its bottom edge at the screen y.
			final float fSize = oCurrent.m_fSizeRatio * m_fIconSize * 0.5f;
			oCurrent.m_oDstRect = new RectF(
					(getMeasuredWidth() >> 1) + oCurrent.m_fScreenX - fSize, 
					oCurrent.m_fScreenY - fSize * 2,
					(getMeasuredWidth() >> 1) + oCurrent.m_fScreenX  + fSize,
					oCurrent.m_fScreenY);
		}
		//Generates the bounding box
		float fPerspectiveRatio = m_fNearPlane / m_fZForCircle;
		float fSize = m_fNearPlane / m_fZForCircle * m_fIconSize * 0.5f;
		m_oCarrousselRect.left = (getMeasuredWidth() >> 1) + (FCTrigo.g_oCOS[179] * m_fCircleRay + m_fXForCircle) * fPerspectiveRatio - fSize;
		m_oCarrousselRect.right = (getMeasuredWidth() >> 1) + (FCTrigo.g_oCOS[0] * m_fCircleRay + m_fXForCircle) * fPerspectiveRatio + fSize;
		
		// Top uses angle 89, the farthest and highest entry, including its full height.
		fPerspectiveRatio = m_fNearPlane / (FCTrigo.g_oSIN[89] * m_fCircleRay + m_fZForCircle);
		fSize = m_fIconSize * fPerspectiveRatio * 0.5f;
		m_oCarrousselRect.top = m_fYForCircle * fPerspectiveRatio * -1 - (m_fIconSize / 3) - fSize * 2;
		
		// Bottom uses angle 269, the nearest entry, plus half an icon below its bottom edge.
		fPerspectiveRatio = m_fNearPlane / (FCTrigo.g_oSIN[269] * m_fCircleRay + m_fZForCircle);
		fSize = m_fIconSize * fPerspectiveRatio * 0.5f;
		m_oCarrousselRect.bottom = m_fYForCircle * fPerspectiveRatio * -1 - (m_fIconSize / 3) + fSize;
		
		// Farthest entries first so the nearest ones are drawn on top
		Comparator<FCCarrousselEntry> oComparator = new Comparator<FCCarrousselEntry>() {
			@Override
			public int compare(FCCarrousselEntry a_oRef1, FCCarrousselEntry a_oRef2) {
				// Sorts by falling z; equal depths compare as 0 and the stable sort keeps their
				// order.
				if( a_oRef1.m_fOrgZ > a_oRef2.m_fOrgZ) return -1;
				if( a_oRef1.m_fOrgZ < a_oRef2.m_fOrgZ) return 1;
				return 0;
			}
		};
		Collections.sort(m_oEntries,oComparator);
	}
	
	/**
	 * Verifies if the point specified by its absolute coordinates on the screen is included in the carroussel
	 * @param a_fX x coordinate
	 * @param a_fY y coordinate
	 * @return true if yes, false if no
	 */ 
	private boolean contains(float a_fX, float a_fY) {
		boolean bOK = false;
		if( m_oCarrousselRect != null ) {
			// Converts raw screen coordinates to view coordinates. Bounds are inclusive, and the
			// result is false before the first measure leaves no box.
			final int[] oLocation = new int[2];
			getLocationOnScreen(oLocation);
			int nLocalX = (int)a_fX - oLocation[0];
			int nLocalY = (int)a_fY - oLocation[1];
			if( nLocalX >= m_oCarrousselRect.left && nLocalX <= m_oCarrousselRect.right ) {
    			if( nLocalY >= m_oCarrousselRect.top && nLocalY <= m_oCarrousselRect.bottom ) {
    				bOK = true;
    			}
    		}
		}
		return bOK;

	}
	
    @Override 
    public void onDraw( final Canvas a_oCanvas ) {
    	int i;
    	final boolean bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
    	FCCarrousselEntry oCurrent; 
    	FCBitmap   oBmp;
    	Paint      oPaint;
    	
    	oPaint = new Paint();
    	oPaint.setAntiAlias(true);
    	oPaint.setFilterBitmap(true);
    	
    	// While the loader animates it replaces the whole ring.
    	if( m_oLoader.m_bAnimate) {
    		m_oLoader.drawCenteredNoTransformation(a_oCanvas, getWidth(), getHeight(), bHardwareAcc);
    	} else if( m_oEntries.size() > 0 ) {
    		try {
    			// The shadow is stretched over the ring's hit box; a null bitmap is skipped, and
    			// an FCException is logged without stopping the draw.
    			if( m_nShadowResId  != -1 ) {
    				FCBitmap oShadow = FCBitmapManager.g_oInstance.getFromResources(m_nShadowResId);
    				if( oShadow  != null ) 
    					FCBitmapDrawing.drawBitmapFillRect(a_oCanvas, oShadow, new RectF(0,0,oShadow.m_nWidth,oShadow.m_nHeight), m_oCarrousselRect, bHardwareAcc, null);
    			}
    		} catch( FCException a_oEx ) {
    			Log.e("Melvarex", a_oEx.toString());
    			a_oEx.printStackTrace();
    		}
	    	for( i = 0; i < m_oEntries.size(); i++ ) {
	    		oCurrent = m_oEntries.get(i);
	    		
		    	oCurrent.preAdditionnalDraw(a_oCanvas, bHardwareAcc);
		    	// The view is passed as listener so bitmapLoaded can redraw; until then a null
		    	// bitmap draws the grey placeholder.
		    	oBmp = oCurrent.provideBitmap(this);
	    		//Creates the reflect in the image
	    		if( oBmp != null ) {
	    			if( m_bReflect ) {
				    	// Maps bitmap row h to the rectangle's bottom and row 0 to bottom +
				    	// height, so the mirror hangs below the icon.
				    	final Matrix oReflect = new Matrix();
				    	//First we move up
				    	oReflect.preTranslate(0, -oBmp.m_nHeight);
				    	//Then we flip vertically
				    	oReflect.postScale(oCurrent.m_oDstRect.width() / oBmp.m_nWidth, -oCurrent.m_oDstRect.height() / oBmp.m_nHeight );
				    	//We put it at the right position
				    	oReflect.postTranslate(oCurrent.m_oDstRect.left, oCurrent.m_oDstRect.bottom);
				    	//We draw a gradient that goes from 0x80ffffff to 0x00000000
				    	// Create a compose shader using the luminance layout
				    	final Shader oAlphaGradient = new LinearGradient(
			 	            0, oCurrent.m_oDstRect.bottom,
			 	            0, oCurrent.m_oDstRect.bottom + oCurrent.m_oDstRect.height() / 3,
			 	           //Don't change those colors as by defaults, the opacity is unset (0) ( like the hex = 0x123456 instead of the hex =0xff123456 which means  255
			 	            0x80ffffff, 0x00000000, Shader.TileMode.CLAMP
				    	);
				    	final BitmapShader oBmpShader = new BitmapShader(oBmp.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
				    	final Paint oAlphaPaint = new Paint();

				    	oBmpShader.setLocalMatrix(oReflect);
				    	
	 			       	// DST_IN keeps the bitmap's pixels at the gradient's alpha. That is 0x80
	 			       	// at the icon's bottom, fading to 0 a third of its height lower.
	 			       	final ComposeShader oCmpShader = new ComposeShader(
	 			            oBmpShader,
	 			            oAlphaGradient,
	 			            PorterDuff.Mode.DST_IN
	 			       	);
	 			       	oAlphaPaint.setShader(oCmpShader);
	 			       	oAlphaPaint.setFilterBitmap(true);
	 			       	oAlphaPaint.setAntiAlias(true);
			    		// Only that third-height strip under the icon is painted.
			    		a_oCanvas.drawRect(oCurrent.m_oDstRect.left, oCurrent.m_oDstRect.bottom,oCurrent.m_oDstRect.right, oCurrent.m_oDstRect.bottom + oCurrent.m_oDstRect.height() / 3, oAlphaPaint);
	    			}
	    			//now we add the icon
		    		final Matrix oM = new Matrix();
			    	// FILL stretches the bitmap to the rectangle without keeping its aspect ratio.
			    	oM.setRectToRect( new RectF(0,0,oBmp.m_nWidth,oBmp.m_nHeight), oCurrent.m_oDstRect, Matrix.ScaleToFit.FILL );
			    	a_oCanvas.drawBitmap(oBmp.m_oBmp, oM, oPaint);
			    	oBmp.m_bLocked = false;
				   } else {
				    	// Placeholder for an entry with no bitmap yet: a grey rounded rectangle
				    	// with radius 16.
				    	final Paint oSolid = new Paint();
				    	oSolid.setColor(0xff888888); //Grey
				    	oSolid.setStyle(Paint.Style.FILL);
				    	oSolid.setAntiAlias( true );
				    	a_oCanvas.drawRoundRect(oCurrent.m_oDstRect, 16, 16, oSolid);
				    }
			    	oCurrent.postAdditionnalDraw(a_oCanvas, bHardwareAcc);
				} 
	    }
    }


	@Override
	public void updateAnimation(int a_nMode, int a_nValue) {
		// For each new value the ring turns by its change from the last one. From 300 the first
		// value only sets the baseline, and then 295 gives rotate(-5).
		if( a_nMode == DEGREE_ANIMATION_MODE ) {
	    	if( m_nLastDegree == 360 ) {
	    		m_nLastDegree = a_nValue;
	    	} else if( a_nValue != m_nLastDegree ) {
	    		rotate(a_nValue - m_nLastDegree);
				m_nLastDegree = a_nValue;
	    	}
		} else if(a_nMode==VELOCITY_ANIMATION_MODE) {
	    	rotate(a_nValue);
	    }
		// postInvalidate queues the redraw, so the call also works off the UI thread.
		postInvalidate();
	}


	@Override
	public void onAnimationStart(Animation arg0) {
	}

	@Override
	public void onAnimationRepeat(Animation arg0) {
	}


	public void singleTap(float a_fX, float a_fY) {
		if( contains(a_fX, a_fY) ) {
			final int[] oLocation = new int[2];
			getLocationOnScreen(oLocation);
			int nLocalX = (int)a_fX - oLocation[0];
			int nLocalY = (int)a_fY - oLocation[1];
			FCCarrousselEntry oCurrent;
			synchronized(this) {
				// Scans from the nearest entry, which is drawn on top, so only the front one of
				// two overlapping entries gets the tap.
				for (int i = m_oEntries.size() - 1; i >= 0; i--) {
					oCurrent = m_oEntries.get(i);
					if( oCurrent.contains(nLocalX, nLocalY ) ) {
						oCurrent.onTap();
						break;
					}
				}
			}
		}
	   	// Runs whether or not an entry was hit, so every tap re-aligns the ring.
	   	touchUp();
	}
	
	public void swipe(int a_nDirection, float a_fVelocityX, float a_fX, float a_fY) {
		if( !m_oLoader.m_bAnimate ) { 
			if( contains(a_fX, a_fY ) ) {
				m_bScrolling = false;
				// A left swipe reverses the rotation
				if( a_nDirection == FCGestureFilter.SWIPE_LEFT ) a_fVelocityX *= -1;
				// A speed of 2000 becomes 6 after truncation; any speed under about 334 truncates
				// to 0.
				float fAdaptedVelocityX = a_fVelocityX * 0.003f;
				FCIntAnimation oAnimation = new FCIntAnimation(this,VELOCITY_ANIMATION_MODE,(int)(fAdaptedVelocityX),0);
				// With the view as listener, onAnimationEnd can snap the ring when the spin ends.
				oAnimation.setAnimationListener(this);
				oAnimation.setDuration(1500);
				this.startAnimation(oAnimation);
			}
		}
	}

	/**
	 * Handles the last rotation of the carroussel and realigns it on the entry closest to the front position (270 degrees)
	 */
	public void touchUp() {
		if( m_oLoader == null || !m_oLoader.m_bAnimate ) {
		 	if(m_oEntries != null && m_oEntries.size() != 0) {
		    	FCCarrousselEntry oMin = null;
		    	FCCarrousselEntry oCurrent;
		    	int nMinValue = 720;
		    	Iterator<FCCarrousselEntry> oIterator = m_oEntries.iterator();
		    	while (oIterator.hasNext()) {
		    		oCurrent = oIterator.next();
		    		// The distance does not wrap: an entry at 5 counts as 265 away, not 95. Ties
		    		// keep the earlier entry in the list.
		    		int nDegree = Math.abs(oCurrent.m_nDegree - 270);
		    		if( oMin == null || nDegree < nMinValue ) {
		    			nMinValue = nDegree;
		    			oMin = oCurrent;
		    		}
		    	}
		    	// Makes updateAnimation take the first degree value as its baseline.
		    	m_nLastDegree = 360;
		    	m_bScrolling = false;
		    	if( oMin != null ) {
		    		FCIntAnimation oAnimation = new FCIntAnimation(this,DEGREE_ANIMATION_MODE,oMin.m_nDegree, 270);
			    	// 30 ms per degree, so 20 degrees take 600 ms; an entry already at 270 gets a
			    	// duration of 0.
			    	oAnimation.setDuration(Math.abs(oMin.m_nDegree - 270) * 30);
			    	this.startAnimation(oAnimation);
		    	}
		 	}
		}
	}
	
	
	/**
	 * Scrolls the carroussel
	 */
	public void scroll(float velocityX, float velocityY, float a_fStartX, float a_fStartY) {
		if( !m_oLoader.m_bAnimate ) {
			// m_bScrolling lets a drag that began inside the box go on outside it.
			if( m_bScrolling || contains(a_fStartX, a_fStartY) ) {
				if( this.getAnimation() != null ) {
					// Stops a running spin or snap so it does not fight the drag.
					this.getAnimation().cancel();
					this.setAnimation(null);
				}
				m_bScrolling = true;
				// The cast binds first and the shift rounds down: a speed of 10 gives -3, and -10
				// gives 2.
				rotate((int)-velocityX>>2);
				postInvalidate();
			}
		}
	}


	public void touchDown(float a_fX, float a_fY) {
		if( !m_oLoader.m_bAnimate ) {
			if( contains(a_fX, a_fY) ) {
				// A touch inside the box stops any running spin.
				if( this.getAnimation() != null ) {
					this.getAnimation().cancel();
					this.setAnimation(null);
				}
			}
		}
	}


	@Override
	public void bitmapLoaded(FCBitmap a_oLoaded) {
		postInvalidate();
	}


	public synchronized void deleteAllEntries() {
		m_oEntries.clear();
	}


	public void setLoadingAnimation(boolean a_bAnimate, int a_nNumberOfFrames, int a_nStartId) {
		// Nothing happens if the loader is asked to start while running or to stop while stopped;
		// stopping also clears the view's animation.
		if( !(m_oLoader.m_bAnimate && a_bAnimate ) ) {
			if( m_oLoader.m_bAnimate || a_bAnimate ) { 
				if (!a_bAnimate) {
					setAnimation(null);
					m_oLoader.m_bAnimate = false;
				} else if( !m_oLoader.m_bAnimate ) {
					m_oLoader.startAnimation(this,a_nStartId,a_nNumberOfFrames);
				}
			}
		}
 	}


	@Override
	public void onAnimationEnd(Animation a_oAnimation) {
		// Only a velocity animation leads to the snap; the degree animation started by touchUp
		// does not trigger it again.
		if( a_oAnimation.getClass() == FCIntAnimation.class && ((FCIntAnimation)a_oAnimation).getMode() == VELOCITY_ANIMATION_MODE) {
			m_bScrolling = true;
			touchUp();
		}
	}



}
