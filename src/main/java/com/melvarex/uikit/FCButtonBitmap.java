package com.melvarex.uikit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;

/**
 * Button with a bitmap as background and no text <br/>
 * 
 */
@SuppressLint("DrawAllocation")
public class FCButtonBitmap extends FCButtonCustom {
    /** Background bitmap resource id */
    public int m_nResId;

    /**
     * Constructor without listener
     * 
     * @param a_oContext
     *            application context
     * @param a_nResId
     *            background bitmap resource id
     */
    public FCButtonBitmap(Context a_oContext, int a_nResId) {
        /* Initializes super class constructor */
        super(a_oContext, "");
        /* Sets resource id */
        m_nResId = a_nResId;
    }

    @Override
    public void onDraw(Canvas a_oCanvas) {
        ColorMatrix oCM;
        ColorFilter oCF = null;
        FCBitmap oBmp;
        boolean bHardwareAcc;

        /* Checks for hardware acceleration support */
        bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
        /* Loads background image from its resource id */
        try {
            oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
            /*
             * If component is pressed, apply a darkening color matrix filter to it
             */
            if (isPressed()) {
                oCM = new ColorMatrix();
                oCM.set(new float[] { 1, 0, 0, 0, -50, 0, 1, 0, 0, -50, 0, 0,
                        1, 0, -50, 0, 0, 0, 1, 0 });
                oCF = new ColorMatrixColorFilter(oCM);
            }
            if (oBmp != null) {
                FCBitmapDrawing.drawRectKeepRatio(a_oCanvas, oBmp, new Rect(0, 0, m_nWidth,
                        m_nHeight), true, bHardwareAcc, oCF);
            }
        } catch (FCException e) {
        }
    }

    /**
     * Measures the component and stores its measured size
     */
    @Override
    protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec) {
        /* Calls on measure from component's parent */
        super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
        /* With no text, a width that is not fixed follows the bitmap's width/height ratio */
        if (MeasureSpec.getMode(a_nWidthMeasureSpec) != MeasureSpec.EXACTLY) {
            try {
                FCBitmap oBmp = FCBitmapManager.g_oInstance.getFromResources(m_nResId);
                setMeasuredDimension(Math.min(oBmp.m_nWidth * getMeasuredHeight() / oBmp.m_nHeight, m_nMaxWidth), getMeasuredHeight());
                oBmp.m_bLocked = false;
            } catch (FCException e) {
            }
        }
        m_nWidth = getMeasuredWidth();
        m_nHeight = getMeasuredHeight();
    }
}
