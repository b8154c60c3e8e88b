/*
 * Holds one page's image data: offsets and sizes for its HD tiles, thumbnail (tb) and mini-thumb
 * (mtb), plus the bitmaps once loaded. Every load goes through MozzoBitmapManager.instance, using
 * getFromMz for FORMAT_MZ and the Mzv calls for FORMAT_MZV and FORMAT_BLUE, according to the open
 * file's format. HD tiles load on a background thread that unloadHD can cancel. The static HD_Lock
 * serializes tile additions, HD loads and HD unloads across all pages.
 */
package com.melvarex.mozzo.data;

import android.util.Log;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoHDLoadedListener;
import com.melvarex.mozzo.MozzoNativeInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class MozzoPage {

	public int hd_offset, tb_offset, mtb_offset;
	public int hd_width, hd_height, hd_rows, hd_columns;
	
	public int tb_size, mtb_size;
	
	public int index;
	public MozzoIssue.MozzoFormat format;
	
	public MozzoBitmap tb_bitmap;
	public MozzoBitmap mtb_bitmap;
	
	/**
	 * Also serves as the cancel flag: unloadHD clears it, and the loader thread checks it before
	 * each tile.
	 */
	private volatile boolean hd_loading;
	public volatile boolean hd_loaded;
	
	public ArrayList<MozzoIAComponent> components = null;
	public ArrayList<MozzoTile> hd_tiles;
	private int tiles_size;
	/**
	 * Static, so a single lock is shared by every page.
	 */
	static final Object HD_Lock = new Object();
	
	public MozzoPage (int hdOffset, int hdWidth, int hdHeight, int rows, int cols, int i, MozzoIssue.MozzoFormat f) {
		hd_offset = hdOffset;
		// Thumbnail offsets stay at -1 and their sizes at 0 until a caller sets the public fields.
		tb_offset = -1;
		mtb_offset = -1;
		hd_width = hdWidth;
		hd_height = hdHeight;
		hd_rows = rows;
		hd_columns = cols;
		
		hd_loading = false;
		hd_loaded = false;
		
		index = i;
		format = f;
		
		hd_tiles = null;
		tiles_size = 0;
		
		tb_size = 0;
		mtb_size = 0;
		
		tb_bitmap = null;
		mtb_bitmap = null;
	}

	/**
	 * Creates the list on first use; loadHD and unloadHD read hd_tiles without a null check, so at
	 * least one tile must be added first.
	 */
	public void addTile (MozzoTile t) {
		synchronized (HD_Lock) {
			if (hd_tiles == null) {
				hd_tiles = new ArrayList<MozzoTile>();
			}
			
			tiles_size += t.size;
			hd_tiles.add(t);
		}
	}
	
	@SuppressWarnings("unchecked")
	public void loadHD (final MozzoHDLoadedListener listener) {
		
		// Repeated calls are ignored while a load is running or after it has finished.
		if (hd_loaded || hd_loading) {
			return;
		}

		hd_loading = true;
		hd_loaded = false;
		
		Thread hdLoader = new Thread() {
			
			@Override
			public void run() {
				
				synchronized (HD_Lock) {
					
					ArrayList<MozzoTile>hd_tiles_copy = (ArrayList<MozzoTile>) hd_tiles.clone();
	
					if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE)
					{
						// These formats fetch tiles by index, so tiles load in ascending index
						// order.
						Collections.sort(hd_tiles_copy, new Comparator<MozzoTile> () {
							
							@Override
							public int compare(MozzoTile t1, MozzoTile t2) {
								return (t1.index < t2.index)?-1:((t1.index > t2.index)?1:0);
							}
						});
					}
					
					Iterator<MozzoTile> i = hd_tiles_copy.iterator();
					
					while (i.hasNext()) {
					
						// loading cancelled
						if (!hd_loading) {
							// A cancelled load returns without setting hd_loaded or calling the
							// listener.
							return;
						}
						
						MozzoTile current = i.next();
						
						MozzoBitmap b = null;
						
						try {
							if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
								// MZ tile offsets are relative to the page's hd_offset; hd_offset
								// 5000 plus tile offset 200 reads at 5200.
								b = MozzoBitmapManager.instance.getFromMz(current.offset + hd_offset, current.size, current, null, false);
							} else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
								b = MozzoBitmapManager.instance.getFromMzvHD(MozzoPage.this, index, current.index, current, true);
							}
							
							if (b != null) {
								b.lock = false;
							}
							
						}catch(IOException e) {
							Log.e("MOZZO_READER", "IOException while loading HD bitmap", e);
						}
					}
					
					hd_loading = false;
					hd_loaded = true;
					// The listener runs on the loader thread while HD_Lock is still held.
					listener.hdLoaded();
				}				
			}			
		};
		
		hdLoader.setPriority(Thread.MIN_PRIORITY);

		hdLoader.start();
	}
	
	/**
	 * Loads the thumbnail and the mini-thumb of the page.
	 * 
	 * @throws IOException
	 */
	public void load() throws IOException {
		// Each fetched bitmap has its lock flag cleared at once, unlike the getters below, which
		// loop until the flag is set.
		MozzoBitmap b = null;
		
		if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
			b = MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
		} else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
			b = MozzoBitmapManager.instance.getFromMzv(false, index, this);
		}
		
		if(b != null) {
			b.lock = false;
		}

		if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
			b = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
		} else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
			b = MozzoBitmapManager.instance.getFromMzv(true, index, this);
		}

		if(b != null) {
			b.lock = false;
		}
	}
	
	public MozzoBitmap getMiniThumb () throws IOException {
		
		// Loops until mtb_bitmap exists and has lock set: a missing bitmap is fetched, and an
		// unlocked one is replaced by lockBitmap's result. For MZ, a failed fetch ends with null;
		// for MZV and BLUE, it keeps retrying with a yield unless native support is unavailable.
		while (mtb_bitmap == null || !mtb_bitmap.lock) {			

			if (mtb_bitmap == null) {

				if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
					mtb_bitmap = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
					
					if (mtb_bitmap == null)
						break;
				} else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
					mtb_bitmap = MozzoBitmapManager.instance.getFromMzv(true, index, this);
					
					if (mtb_bitmap == null && !MozzoNativeInterface.NATIVE_AVAILABLE)
						break;
				}

			} else {				
				mtb_bitmap = MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
			}
			
			
			Thread.yield();
				
		}
		
		return mtb_bitmap;
	}
	
	public MozzoBitmap getBitmapForSize (int screenWidth, int screenHeight, boolean authorizeHD) throws IOException {
		
		MozzoBitmap toReturn = null;
		
		// Picks by size: below 400x500 in both dimensions (e.g. 320x480) gets the mini-thumb; at
		// least 1025 in both with HD allowed and no HD load running returns null; anything else,
		// such as 800x1280, gets the thumbnail.
		if (screenWidth < 400 && screenHeight < 500) {
		
			while (mtb_bitmap == null || !mtb_bitmap.lock) {			
	
				if (mtb_bitmap == null) {
	
					if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
						mtb_bitmap = MozzoBitmapManager.instance.getFromMz(mtb_offset, mtb_size, null, this, true);
						
						if (mtb_bitmap == null)
							break;
					} else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
						mtb_bitmap = MozzoBitmapManager.instance.getFromMzv(true, index, this);
						
						if (mtb_bitmap == null && !MozzoNativeInterface.NATIVE_AVAILABLE)
							break;
					}
	
				} else {				
					MozzoBitmapManager.instance.lockBitmap(mtb_bitmap);
				}
				
				
				Thread.yield();
					
			}
			
			toReturn = mtb_bitmap;
		} else if (screenWidth >= 1025 && screenHeight >= 1025 && authorizeHD && !hd_loading) {
			
			// action mode : do nothing
			
		} else {
			// slightly zoomed screens
			
			while (tb_bitmap == null || !tb_bitmap.lock) {			
				
				if (tb_bitmap == null) {
					
					if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
						tb_bitmap = MozzoBitmapManager.instance.getFromMz(tb_offset, tb_size, null, this, false);
						
						if (tb_bitmap == null)
							break;
					} else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
						tb_bitmap = MozzoBitmapManager.instance.getFromMzv(false, index, this);
						
						if (tb_bitmap == null && !MozzoNativeInterface.NATIVE_AVAILABLE)
							break;
					}
					
				} else {					
					MozzoBitmapManager.instance.lockBitmap(tb_bitmap);
				}

				Thread.yield();					
			}
		
			toReturn = tb_bitmap;					
		}
		
		return toReturn;
	}
	
	public void unloadHD () {
		if (!hd_loaded && !hd_loading) {
			return;
		}
		
		// Cleared before taking HD_Lock so that a running loader stops at its next tile and
		// releases the lock.
		hd_loading = false;
		
		synchronized (HD_Lock) {
			Iterator<MozzoTile> i = hd_tiles.iterator();

			while (i.hasNext()) {
				MozzoTile current = i.next();
				if (current.bmp != null) {
					MozzoBitmapManager.instance.unload(current.bmp);
				}
			}

			hd_loaded = false;
		}


	}
	
	/**
	 * Releases both thumbnails and then any HD tiles; the bitmap fields keep their references.
	 */
	public void unload () {
		if (tb_bitmap != null) {
			MozzoBitmapManager.instance.unload(tb_bitmap);
		}

		if (mtb_bitmap != null) {
			MozzoBitmapManager.instance.unload(mtb_bitmap);
		}
		
		unloadHD();
	}
}
