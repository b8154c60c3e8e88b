/*
 * Static helpers that draw text and FCBitmap images onto an Android Canvas. The text helper
 * squeezes over-wide text horizontally and can strike it through at its center line. The bitmap
 * helpers build a filtering Paint, compute where the bitmap lands, and then either fill a
 * rectangle through a clamped BitmapShader when a_bHardwareAcc is set or call drawBitmap directly.
 * Each bitmap helper ends by clearing the FCBitmap's m_bLocked flag.
 */
package com.melvarex.bitmap;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

public class FCBitmapDrawing
{
	/**
	 * Draws the text vertically centered on a_nCenterY, and horizontally centered on a_nCenterX
	 * when a_bCenterX is set. The text is squeezed to fit into a_nMaxWidth.
	 */
	public static void drawTextCentered( Canvas a_oCanvas, String a_sText, int a_nColor, int a_nTextHeight, int a_nMaxWidth, int a_nCenterX, int a_nCenterY, boolean a_bCenterX )
	{
		// Delegates with a_bBarre false, so no strike-through line is drawn.
		drawTextCentered( a_oCanvas, a_sText, a_nColor, a_nTextHeight, a_nMaxWidth, a_nCenterX, a_nCenterY, a_bCenterX, false );
	}
	
	public static void drawTextCentered( Canvas a_oCanvas, String a_sText, int a_nColor, int a_nTextHeight,
											int a_nMaxWidth, int a_nCenterX, int a_nCenterY, boolean a_bCenterX, boolean a_bBarre )
	{
	    Paint oTextPaint = new Paint();
	    Rect bounds;
	    float fTextWidth;
	    
	    oTextPaint.setTextSize( a_nTextHeight );
	    oTextPaint.setColor( a_nColor );
	    oTextPaint.setAntiAlias( true );
	    
	    fTextWidth = oTextPaint.measureText( a_sText );
	    
	    // Text is only ever shrunk, never stretched: for example, a measured width of 200 with
	    // a_nMaxWidth 150 gives a scaleX of 0.75.
	    if( fTextWidth > a_nMaxWidth )
	    {
	    	oTextPaint.setTextScaleX( a_nMaxWidth/fTextWidth );
	    }
	    
	    bounds = new Rect();
	   	
	    // Bounds are measured after setTextScaleX, so they reflect the squeezed width. They are
	    // relative to the baseline origin, and left can be non-zero.
	    oTextPaint.getTextBounds( a_sText, 0, a_sText.length(), bounds );
	   	
	   	// The x position subtracts half the width and bounds.left so the visible glyphs are
	   	// centered. The baseline sits half the bounds height below a_nCenterY: a height of 20 with
	   	// a center of 100 gives a baseline of 110.
	   	a_oCanvas.drawText( a_sText, a_bCenterX ? a_nCenterX-(bounds.width()>>1)-bounds.left : a_nCenterX, (bounds.height()>>1)+a_nCenterY, oTextPaint );
	   	
	   	if(a_bBarre)
	   	{
	   		if(a_bCenterX)
	   		{
	   			// The strike line uses the text paint and runs along a_nCenterY across the
	   			// measured glyph width.
	   			a_oCanvas.drawLine( a_nCenterX-(bounds.width()>>1), a_nCenterY, (bounds.width()>>1)+a_nCenterX, a_nCenterY, oTextPaint);
	   		}
	   		else
	   		{
	   			a_oCanvas.drawLine( a_nCenterX, a_nCenterY, bounds.width()+a_nCenterX, a_nCenterY, oTextPaint);
	   		}	   		
	   	}
	}
	
	public static void drawBitmapSubRect( Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oSrc, Rect a_oDst, boolean a_bHardwareAcc, ColorFilter a_oCF )
	{
    	Paint oPaint = new Paint();

    	oPaint.setFilterBitmap( true );
		
		if( a_oCF != null )
			oPaint.setColorFilter( a_oCF );
		
    	// Scales the a_oSrc region of the bitmap into a_oDst using filtering.
    	a_oCanvas.drawBitmap( a_oBitmap.m_oBmp, a_oSrc, a_oDst, oPaint );
    	// Clearing m_bLocked after the draw is repeated at the end of every bitmap helper.
    	a_oBitmap.m_bLocked = false;
	}
	
	public static void drawBitmapFillRect( Canvas a_oCanvas, FCBitmap a_oBitmap, RectF a_oSrc, RectF a_oDst, boolean a_bHardwareAcc, ColorFilter a_oCF )
	{
		BitmapShader oShader;
		Matrix oM;
    	Paint oPaint = new Paint();
    	
    	oM = new Matrix();
    	
    	// FILL scales x and y independently, so the aspect ratio is not kept: a 100x50 source
    	// drawn into a 200x200 destination is scaled 2 by 4.
    	oM.setRectToRect( a_oSrc, a_oDst, Matrix.ScaleToFit.FILL );
    	
    	oPaint.setFilterBitmap( true );
		
		if( a_oCF != null )
			oPaint.setColorFilter( a_oCF );
		
		// With a shader, the local matrix positions the bitmap and drawRect limits painting to
		// a_oDst. CLAMP repeats the edge pixels beyond the bitmap.
		if( a_bHardwareAcc )
		{
	    	oShader = new BitmapShader( a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
	    	
	    	oShader.setLocalMatrix( oM );
	    	
	    	oPaint.setShader( oShader );
	    	
	    	a_oCanvas.drawRect( a_oDst, oPaint );
		}
		else
		{
	    	a_oCanvas.drawBitmap( a_oBitmap.m_oBmp, oM, oPaint );
		}
    	
    	a_oBitmap.m_bLocked = false;
	}
	
	public static void drawRectKeepRatio( Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oDst, boolean a_bInner, boolean a_bHardwareAcc, ColorFilter a_oCF )
	{
		int nNewWidth;
		int nNewHeight;
		Rect oDst;
		BitmapShader oShader;
		Matrix oM;
    	Paint oPaint = new Paint();

    	float fResizeRatio;
    	
    	oM = new Matrix();
    	
    	/* Start with the ratio that fits the bitmap width into the destination width, keeping the width/height ratio */
    	fResizeRatio = (float)a_oBitmap.m_nWidth/a_oDst.width();
    	
    	oPaint.setFilterBitmap( true );
		
		if( a_oCF != null )
			oPaint.setColorFilter( a_oCF );
    	
    	// Inner mode keeps the larger ratio so the whole bitmap fits; outer mode keeps the smaller
    	// ratio so the bitmap covers the destination. For a 400x200 bitmap in a 200x200
    	// destination, the start ratio is 2, giving a height of 100. Inner keeps 2, for a 200x100
    	// image; outer switches to 1, for 400x200.
    	if( a_bInner )
    	{
	    	if( a_oBitmap.m_nHeight/fResizeRatio > a_oDst.height() )
	    		fResizeRatio = (float)a_oBitmap.m_nHeight/a_oDst.height();
    	}
    	else
    	{
	    	if( a_oBitmap.m_nHeight/fResizeRatio < a_oDst.height() )
	    		fResizeRatio = (float)a_oBitmap.m_nHeight/a_oDst.height();
    	}
    	
    	nNewWidth = (int)(a_oBitmap.m_nWidth/fResizeRatio);
    	nNewHeight = (int)(a_oBitmap.m_nHeight/fResizeRatio);
    	
    	// The centered rect is computed relative to a_oDst's own origin: a 200x100 image in a
    	// 200x200 destination gives (0,50,200,150).
    	oDst = new Rect( ( a_oDst.width()-nNewWidth )>>1, ( a_oDst.height()-nNewHeight )>>1,
					( a_oDst.width()+nNewWidth )>>1, ( a_oDst.height()+nNewHeight )>>1 );
    	
    	// The scale is taken from the integer rect rather than from fResizeRatio, so the drawn
    	// size matches the truncated width and height.
    	oM.setScale( (float)oDst.width()/a_oBitmap.m_nWidth, (float)oDst.height()/a_oBitmap.m_nHeight );
    	
    	oM.postTranslate( a_oDst.left+oDst.left, a_oDst.top+oDst.top );
    	
    	if( a_bHardwareAcc )
    	{
	    	oShader = new BitmapShader( a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
	    	
	    	oShader.setLocalMatrix( oM );
	    	
	    	oPaint.setShader( oShader );
		    
		    // Shifts oDst into canvas coordinates so drawRect covers the same area the matrix maps
		    // the bitmap to.
		    oDst.left += a_oDst.left;
		    oDst.right += a_oDst.left;
		    oDst.top += a_oDst.top;
		    oDst.bottom += a_oDst.top;
		    	    
	    	a_oCanvas.drawRect( oDst, oPaint );
    	}
    	else
    	{
	    	a_oCanvas.drawBitmap( a_oBitmap.m_oBmp, oM, oPaint );
    	}
    	
    	a_oBitmap.m_bLocked = false;
	}
	
	public static void drawCenterXRatioY( Canvas a_oCanvas, FCBitmap a_oBitmap, Rect a_oDst, float a_fWidthRatio, float a_fHeightRatio, float a_fHeightCenterRatio,
											boolean a_bInner, boolean a_bHardwareAcc )
	{
		int nNewWidth;
		int nNewHeight;
		Rect oDst;
		BitmapShader oShader;
		Matrix oM;
    	Paint oPaint;

    	float fResizeRatio;
    	
    	oM = new Matrix();
    	oPaint = new Paint();
    	
    	/* Start with the ratio that fits the bitmap width into the given part of the destination width, keeping the width/height ratio */
    	fResizeRatio = (float)a_oBitmap.m_nWidth/(a_oDst.width()*a_fWidthRatio);
    	
    	oPaint.setFilterBitmap( true );
    	
    	if( a_bInner )
    	{
	    	// Both fit tests compare against the given fraction of the destination rather than its
	    	// full size.
	    	if( a_oBitmap.m_nHeight/fResizeRatio > a_oDst.height()*a_fHeightRatio )
	    		fResizeRatio = (float)a_oBitmap.m_nHeight/(a_oDst.height()*a_fHeightRatio);
    	}
    	else
    	{
	    	if( a_oBitmap.m_nHeight/fResizeRatio < a_oDst.height()*a_fHeightRatio )
	    		fResizeRatio = (float)a_oBitmap.m_nHeight/(a_oDst.height()*a_fHeightRatio);
    	}
    	
    	nNewWidth = (int)(a_oBitmap.m_nWidth/fResizeRatio);
    	nNewHeight = (int)(a_oBitmap.m_nHeight/fResizeRatio);
    	
    	// The vertical center sits at a_fHeightCenterRatio of the destination height. A height of
    	// 400 with a ratio of 0.25 and nNewHeight 80 gives top 60 and bottom 140.
    	oDst = new Rect( ( a_oDst.width()-nNewWidth )>>1, (int)(a_oDst.height()*a_fHeightCenterRatio)-(nNewHeight>>1),
    					( a_oDst.width()+nNewWidth )>>1, (int)(a_oDst.height()*a_fHeightCenterRatio)+(nNewHeight>>1) );
    	// Offsetting here, before the matrix is built, lets the matrix translation and drawRect
    	// share one canvas-space rect.
    	oDst.offset( a_oDst.left, a_oDst.top );
    	
    	oM.setScale( (float)oDst.width()/a_oBitmap.m_nWidth, (float)oDst.height()/a_oBitmap.m_nHeight );
    	
    	oM.postTranslate( oDst.left, oDst.top );
    	
    	if( a_bHardwareAcc )
    	{
	    	oShader = new BitmapShader( a_oBitmap.m_oBmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP );
	    	
	    	oShader.setLocalMatrix( oM );
	    	
	    	oPaint.setShader( oShader );
	    		    		    	
	    	a_oCanvas.drawRect( oDst, oPaint );
    	}
    	else
    	{
	    	a_oCanvas.drawBitmap( a_oBitmap.m_oBmp, oM, oPaint );
    	}
    	
    	a_oBitmap.m_bLocked = false;
	}
}
