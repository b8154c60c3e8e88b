package com.melvarex.mozzo;

import android.graphics.Bitmap;

import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.views.MozzoIACView;

/**
 * This class is the internal representation of a Bitmap.
 * 
 */
public class MozzoBitmap {

	/**
	 * the type of the bitmap.
	 */
	public int source;

	/**
	 * The number of times the bitmap has been requested.
	 */
	public int count;

	/**
	 * bitmap index
	 */
	public int index;

	/**
	 * bitmap width
	 */
	public int width;

	/**
	 * bitmap height
	 */
	public int height;

	/**
	 * bitmap name
	 */
	public String name;

	/**
	 * bitmap offset
	 */
	public int offset;

	/**
	 * tile index
	 */
	public int tileIndex;

	/**
	 * The page that carries the bitmap
	 */
	public MozzoPage page;

	/**
	 * The component that carries the bitmap
	 */
	public MozzoIACView component;

	/**
	 * bitmap of the bitmap
	 */
	public Bitmap bmp;

	/**
	 * URL of the bitmap (either path/filename of file, or path/filename inside
	 * zip file).
	 */
	public String URL;

	/**
	 * size of bitmap unzipped
	 */
	public int uncompressedSize;

	/**
	 * bitmap is a mini version of high Res bitmap
	 */
	public boolean mini;

	/**
	 * bitmap is 'using' lock
	 */
	public volatile boolean lock = false;

	/**
	 * reference to the Tile of this Bitmap
	 */
	public MozzoTile tile;

}
