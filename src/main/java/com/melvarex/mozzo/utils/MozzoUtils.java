/*
 * Converts between inches and pixels using the densities in the shared dm, which callers must fill
 * with display metrics before use.
 */
package com.melvarex.mozzo.utils;

import android.util.DisplayMetrics;

public class MozzoUtils
{
	public static DisplayMetrics dm = new DisplayMetrics();
	
	public static int getPixelHeightForInch(float inch)
	{
		// For example, 0.5 inch at 320 dpi gives 160 px, with fractions truncated.
		return (int)(inch * dm.ydpi);
	}

	public static int getPixelWidthForInch(float inch)
	{
		return (int)(inch * dm.xdpi);
	}

	public static float getInchForPixelWidth(float pixel)
	{
		return pixel / dm.xdpi;
	}
}
