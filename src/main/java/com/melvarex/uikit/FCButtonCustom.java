package com.melvarex.uikit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.widget.Button;

/**
 * Button whose width follows its text, scaled by m_nTextRatio and capped at m_nMaxWidth.
 */
@SuppressLint("DrawAllocation")
public class FCButtonCustom extends Button{
	/* Measured width of the component */
	protected int m_nWidth;
	/* Measured height of the component */
	protected int m_nHeight;
	/* Width of the text in the component in percentage of the total width */
	public int m_nTextRatio;
	/* Maximum width of the component */
	public int m_nMaxWidth;
	
	/**
	 * Constructor with default attribute values<br/>
	 * Measure of the component is wrap_content<br/>
	 * Max width is max int value<br/>
	 * Text ratio is equal to 100% of component size<br/> 
	 * 
	 * @param a_oContext application context
	 * @param a_sText button text
	 */
	public FCButtonCustom(Context a_oContext, String a_sText) {
		super(a_oContext);
        setText(a_sText);
        /* Sets a background that redraws the button on state change */
        setBackgroundDrawable(new StateListDrawable() {
		// Redraws on every state change, such as pressed. Returning false reports no change to the
		// drawable itself.
		@Override
		protected synchronized boolean onStateChange(int[] states) {
			postInvalidate();
			return false;
		}	
        });
        /* Declaration of the button for the views tree */
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
        /* Initializes the max width */
        m_nMaxWidth = Integer.MAX_VALUE;
        /* Initializes text ratio spec */
        m_nTextRatio = 100;
	}
	
    /**
     * Computes measures specs to adjust size and text size to container layout
     */
    @Override
	protected void onMeasure (int a_nWidthMeasureSpec, int a_nHeightMeasureSpec) {
        // When the width is not exact, the text height is half the height spec, or the text size
        // if the height is unspecified. The width is text width * 100 / m_nTextRatio, capped at
        // m_nMaxWidth, and the height is twice the text height. Text 90 wide at ratio 60 gives
        // width 150. m_nTextRatio must not be zero.
        int nTextHeight;
        int nTextWidth;
        int nButtonWidth;
        /*
         * If component width mode is EXACTLY,
         * no need to manipulate size values
         */
        if (MeasureSpec.getMode(a_nWidthMeasureSpec) == MeasureSpec.EXACTLY) {
            /* Measure specs are used as given */
            super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
        }
        /* If the width of the button is not fixed */
        else {
            /* Initializes text height and button width values */
            nTextHeight = MeasureSpec.getSize(a_nHeightMeasureSpec) >> 1;
            if (MeasureSpec.getMode(a_nHeightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
                /* No height given by the parent: use the button text size */
                nTextHeight = (int) getTextSize();
            }
            Paint oTextPaint = new Paint();
            oTextPaint.setAntiAlias(true);
            oTextPaint.setTextSize(nTextHeight);
            /* Computes text size width */
            nTextWidth = (int) oTextPaint.measureText(getText().toString());
    		/* Compute button width */
    		nButtonWidth = (nTextWidth * 100)/m_nTextRatio;
    		/* Caps button width with max width value */
    		if(nButtonWidth > m_nMaxWidth){
    			nButtonWidth =  m_nMaxWidth;
    		}
            /* Parent measure is set on fixed values by using makeMeasureSpec */
            super.onMeasure(
                    MeasureSpec.makeMeasureSpec (nButtonWidth, 
                            MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec (nTextHeight << 1, 
                                    MeasureSpec.EXACTLY));
        }
        /* Get width and height of the component object after onMeasure */
        m_nWidth = getMeasuredWidth();
        // Stored for drawText and for the onDraw of subclasses.
        m_nHeight = getMeasuredHeight();
    }
	
	
	/**
	 * Centers text relatively to the component size and writes it<br/>
	 * In case where the desired size exceeds the text ratio,  
	 * the text width scale is set to fit requirements
	 * 
	 * @param a_oCanvas: canvas to draw text on
	 */
	protected void drawText(Canvas a_oCanvas){
		/* Color and size settings */
		Paint oTextPaint;
		float fTextWidth;
		oTextPaint = new Paint();
		oTextPaint.setColor(0xFFFFFFFF);
		oTextPaint.setAntiAlias(true);
		// The text is half the button height.
		oTextPaint.setTextSize(m_nHeight >> 1);
		/* Check if text scaling is needed */
        fTextWidth = oTextPaint.measureText(getText().toString());
        // The limit uses integer division: width 200 at ratio 80 allows 160 px, so 200 px of text
        // is scaled by 0.8.
        if(fTextWidth > (m_nWidth * m_nTextRatio)/100){
			oTextPaint.setTextScaleX((m_nWidth * m_nTextRatio)/100 / fTextWidth);
		}
        
        Rect oBounds = new Rect();
		oTextPaint.getTextBounds(getText().toString(),
				0, getText().toString().length(), oBounds);
		// Centred horizontally, with the baseline half the text height below the middle.
		a_oCanvas.drawText(getText().toString(),
				(m_nWidth - oBounds.width()) >> 1, 
				(m_nHeight + oBounds.height()) >> 1, oTextPaint);

	}
}
