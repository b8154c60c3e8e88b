/*
 * Callback that receives a bitmap once an asynchronous URL download has been cached.
 */
package com.melvarex.bitmap;

public interface FCBitmapLoadListener
{
	public void bitmapLoaded( FCBitmap a_oBitmap );
}
