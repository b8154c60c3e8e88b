package com.melvarex.mozzo;

/**
 * Listener interface for <i>Mozzo loaded bitmap</i> event.
 * 
 */

public interface MozzoBitmapLoadListener {
	/**
	 * This MozzoBitmapLoadListener callback method is called when a bitmap is
	 * loaded.
	 * 
	 * @param bitmap
	 *            Mozzo Bitmap
	 */

	public void bitmapLoaded(MozzoBitmap bitmap);

}
