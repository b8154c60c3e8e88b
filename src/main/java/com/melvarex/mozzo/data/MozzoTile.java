/*
 * Locates one HD tile: offset and size for MZ files, index for MZV and BLUE, plus its loaded
 * bitmap.
 */
package com.melvarex.mozzo.data;

import com.melvarex.mozzo.MozzoBitmap;

public class MozzoTile {
	
	public int offset;
	public int size;
	public int index;
	public MozzoBitmap bmp;
	
	public MozzoTile (int o, int s) {
		offset = o;
		size = s;
		bmp = null;
	}
	
	public MozzoTile(int i) {
		index = i;
	}
}
