/*
 * Plain record for one cached bitmap: its source (resource id or URL), estimated byte size,
 * dimensions, and the age counter and lock and recycled flags that the manager and the drawing
 * helpers share.
 */
package com.melvarex.bitmap;

import android.graphics.Bitmap;

public class FCBitmap
{
    public static final int FC_RESOURCES = 1;
    public static final int FC_URL = 2;
    
    public int m_nSource;
    public int m_nResId;
    public int m_nUncompressedSize;
    public Bitmap m_oBmp;
    public int m_nCount;
    public volatile boolean m_bLocked;
    public volatile boolean m_bRecycled;
    
    public String m_sURL;
    
    public int m_nWidth;
    public int m_nHeight;
}
