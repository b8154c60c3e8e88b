/*
 * Static helpers shared by the component views. generateMask builds a component's mask bitmap by
 * copying the 256-pixel HD page tiles that overlap the component's zone. Tiles load on demand from
 * the issue file, and a tile is unlocked once it is drawn. layout turns the zone's page
 * coordinates into view bounds inside MozzoMagView, taking into account the landscape two-page
 * spread, the Bump and Rotate effect sizes and the current zoom. Both methods read zone sizes
 * through the same m_wRatioForPicto and m_hRatioForPicto scale factors.
 */
package com.melvarex.mozzo.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

public class MozzoIAC_LayoutHelper {
	/**
	 * Returns at once when the view already has a mask or the component has no zone. The bitmap is
	 * ARGB_8888, so four bytes are reserved per pixel before it is created: a 100x50 zone asks the
	 * manager to free 20000 bytes. If freeing fails or the allocation runs out of memory, the
	 * method returns without drawing anything.
	 */
	public static void generateMask(MozzoPage page, MozzoMagView magView, MozzoIAComponent component, MozzoIACView cmp_view, boolean invert) throws IOException
	{
		if(cmp_view.getMasking() != null)
			return;
		if(component == null || component.zone == null)
			return;

		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(component.zone.maskWidth*component.zone.maskHeight<<2, false);
		} catch (Exception e) {
			return;
		}

	    Paint filtering  = new Paint();
	    filtering.setFilterBitmap(true);

		Bitmap bmp;
		try {
			bmp = Bitmap.createBitmap(component.zone.maskWidth, component.zone.maskHeight, Bitmap.Config.ARGB_8888);
		}
		catch(OutOfMemoryError e)
		{
			e.printStackTrace();
			return;
		}
		MozzoBitmapManager.instance.linkToComponent(bmp, cmp_view);

    	Canvas cbmp = new Canvas(bmp);
    	Paint paint = new Paint();

    	// For a hardware-accelerated WebView, the mask shape comes from the zip image instead of
    	// per-tile clipping. That image is drawn first, then the paint switches to SRC_IN, or
    	// SRC_OUT when invert is set, so later tiles keep only the pixels inside or outside the
    	// shape. The temporary bitmap is unlocked before it is handed back to the manager.
    	if(WebView.class.isInstance(cmp_view))
    	{
    		if(MozzoHardwareAcc.isHardwareAccelerated((View)cmp_view))
    		{
    			MozzoBitmap bmpTmp = MozzoBitmapManager.instance.getFromZip(component.zone.maskName);
    			if(bmpTmp!=null)
    			{
    				cbmp.drawBitmap(bmpTmp.bmp, 0, 0, null);
    				bmpTmp.lock = false;
    		   		MozzoBitmapManager.instance.unload(bmpTmp);
    			}
    			if(invert)
    				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));
    			else
    				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
    		}
    	}

    	MozzoTile hdTile;

		// Tiles are 256x256 and are visited column by column. nbrLig advances with each tile and
		// wraps to 0 at hd_rows, at which point nbrCol advances. With hd_rows 3, the fifth tile is
		// column 1, row 1, covering x and y from 256 to 512.
		int longueur = 256;
		int largeur = 256;
		int nbrCol = 0;
		int nbrLig = 0;

		Iterator<MozzoTile> i = page.hd_tiles.iterator();
		int offset;

		while(i.hasNext()) {
			hdTile = (MozzoTile)i.next();
			// Byte position of the tile's data in the issue file: the page's HD block start plus
			// the tile's own offset.
			offset = page.hd_offset + hdTile.offset;

			// Overlap test between the zone and the current tile. The right and bottom edges use
			// >=, so a zone that ends exactly on a tile's left or top edge still counts. For
			// example, a zone at x 300 with width 50 overlaps the tile spanning 256 to 512.
			if(	component.zone.xInPage < nbrCol*largeur+largeur &&
				component.zone.xInPage+component.zone.maskWidth >= nbrCol*largeur &&
				component.zone.yInPage < nbrLig*longueur+longueur &&
				component.zone.yInPage+component.zone.maskHeight >= nbrLig*longueur)
			{
				try {
					if(hdTile.bmp==null) //Load tile from file
	       			{
						if(MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ)
							MozzoBitmapManager.instance.getFromMz(offset, hdTile.size, hdTile, null, false);
						else if(MozzoBitmapManager.instance.mzFile.format==MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format==MozzoIssue.MozzoFormat.FORMAT_BLUE)
							MozzoBitmapManager.instance.getFromMzvHD(page, page.index, hdTile.index, hdTile, false);

						// When a tile cannot be loaded, the mask is cleared and generation stops,
						// leaving the bitmap partly drawn.
						if(hdTile.bmp==null || hdTile.bmp.bmp == null)
						{
							cmp_view.setMasking(null);
							return;
						}
					}

					paint.setFilterBitmap(true);

					if(WebView.class.isInstance(cmp_view) && MozzoHardwareAcc.isHardwareAccelerated((View)cmp_view))
					{
						//Already applied
					}
					else {
						// Without the hardware-accelerated WebView path, the zone's own clipping
						// is applied to the canvas before each tile is drawn.
						component.zone.setClipping(cbmp, 1, 1, false, 0, invert, 0, 0);
					}
					// Places the tile relative to the zone origin, shifted by one pixel. Zone x
					// 300 in column 1 gives -300+256+1 = -43.
					cbmp.drawBitmap(hdTile.bmp.bmp, -component.zone.xInPage+nbrCol*largeur+1, -component.zone.yInPage+nbrLig*longueur+1, paint);
					// Unlocks the tile once it has been copied so the bitmap manager may reclaim
					// it.
					hdTile.bmp.lock = false;
				}
				catch(IOException e)
				{
					Log.e("MOZZO_READER", "IOException caught while generating mask", e);
					throw e;
				}
			}
			nbrLig ++;

			if (nbrLig >= page.hd_rows) {
				nbrLig = 0;
				nbrCol ++;
			}
		}
	}

	/**
	 * An animationFactor of -1 turns off effect-based sizing, so the view is placed at the plain
	 * zone bounds.
	 */
	public static void layout(MozzoMagView magView, MozzoIACView cmp_view, View view, float animationFactor)
	{
		MozzoIAComponent component = cmp_view.getComponent();
		MozzoPage page = cmp_view.getPage();

	    if(component.zone != null)
		{
			// Screen position = half the margin that centres the magazine in magView, plus the pan
			// shift, plus the zone's page coordinate scaled by the pictogram ratio.
			int x = (int)((((magView.getWidth()-magView.magWidth)>>1) + magView.shiftX + magView.m_wRatioForPicto*((float)component.zone.xInPage)));
	    	int y = (int)((((magView.getHeight()-magView.magHeight)>>1) + magView.shiftY + magView.m_hRatioForPicto*((float)component.zone.yInPage)));
			// In landscape two pages share the screen. The page picked below depends on the
			// reading direction and the parity of currentPage; a component on that page moves
			// right by half magWidth. For example, left to right with currentPage 3 picks page 4.
			if(magView.landscape)
			{
				MozzoPage page_tmp=null;
				if(magView.controller.mzFile.readingDirection== MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)
				{
					if((magView.currentPage&1) == 0)
						page_tmp=magView.mzFile.getPage(magView.currentPage);
					else
						page_tmp=magView.mzFile.getPage(magView.currentPage+1);
				}
				else if(magView.controller.mzFile.readingDirection== MozzoIssue.ReadingDirection.RIGHT_TO_LEFT)
				{
					if((magView.currentPage&1) == 0)
						page_tmp=magView.mzFile.getPage(magView.currentPage-1);
					else
						page_tmp=magView.mzFile.getPage(magView.currentPage);
				}
				if(page_tmp==page)
					x+=(magView.magWidth>>1);
			}

			float maskWidthRatio = component.zone.maskWidth*magView.m_wRatioForPicto;
			float maskHeightRatio = component.zone.maskHeight*magView.m_hRatioForPicto;

			// Bump grows the box by animationFactor times its size on every side. MozzoMaskView
			// caps that factor at 0.06, so a 200-pixel-wide zone gains up to 12 pixels left and
			// right.
			if(animationFactor!=-1 && component.effect!=null && component.effect.equals("Bump"))
			{
				float a = (animationFactor*maskWidthRatio);
				float b = (animationFactor*maskHeightRatio);

				view.layout(x - (int)a, y - (int)b, (int)a + x + (int)maskWidthRatio, (int)b + y + (int)maskHeightRatio);	
			}
			else if(animationFactor!=-1 &&  component.effect!=null && component.effect.equals("Rotate"))
			{
				// The factor runs from 0 to 1, so the angle swings between -10 and +10 degrees.
				// The box becomes the bounding box of the rotated rectangle plus a 10-pixel
				// margin, centred on the unrotated one. For example, 100x50 at 10 degrees gives
				// about 117x77, with offsets 8 and 13.
				float rotation_angle = 20*(animationFactor-0.5f);

				double alpha = Math.toRadians(Math.abs(rotation_angle));

				float marging = 10;

				float width = (float)(maskHeightRatio*Math.sin(alpha)) + (float)(maskWidthRatio*Math.cos(alpha)) + marging;
				float height = (float)(maskHeightRatio*Math.cos(alpha)) + (float)(maskWidthRatio*Math.sin(alpha)) + marging;

				int offset_h = (int)((height-maskHeightRatio)/2);
				int offset_w = (int)((width-maskWidthRatio)/2);

				// Until these view types have been laid out once (width 0), they take the plain
				// path. After that they are laid out at size divided by zoom and scaled back up by
				// zoom. Scaling happens around the view centre, so the translation of (w*zoom -
				// w)/2 keeps the top-left corner at x,y: at zoom 2 and width 100, that shift is
				// 50.
				if((MozzoWebView.class.isInstance(view) || MozzoVideoView.class.isInstance(view) || MozzoRealVideoView.class.isInstance(view) || MozzoTooltipView.class.isInstance(view) || MozzoTestView.class.isInstance(view)) && view.getWidth() > 0)
				{
					view.layout(x-offset_w, y-offset_h, (int)(x+width/magView.currentZoom), (int)(y+height/magView.currentZoom));
					view.setScaleX(magView.currentZoom);
					view.setScaleY(magView.currentZoom);
					view.setTranslationX((view.getWidth()*magView.currentZoom-view.getWidth())/2);
					view.setTranslationY((view.getHeight()*magView.currentZoom-view.getHeight())/2);
				}
				else view.layout(x-offset_w, y-offset_h, x-offset_w+(int)width, y-offset_h+(int)height);
			}
			else
			{
				if((MozzoWebView.class.isInstance(view) || MozzoVideoView.class.isInstance(view) || MozzoRealVideoView.class.isInstance(view) || MozzoTooltipView.class.isInstance(view) || MozzoTestView.class.isInstance(view)) && view.getWidth() > 0)
				{
					view.layout(x, y, (int)(x+maskWidthRatio/magView.currentZoom), (int)(y+maskHeightRatio/magView.currentZoom));

					view.setScaleX(magView.currentZoom);
					view.setScaleY(magView.currentZoom);
					view.setTranslationX((view.getWidth()*magView.currentZoom-view.getWidth())/2);
					view.setTranslationY((view.getHeight()*magView.currentZoom-view.getHeight())/2);
					view.invalidate();
				}
				else {
					view.layout(x, y, (int)maskWidthRatio + x, (int)maskHeightRatio + y);

					// Other WebViews follow zoom through text size instead: a zoom of 1.5 gives a
					// text zoom of 150 percent.
					if(MozzoWebView.class.isInstance(view))
					{
						float zoomPercentage = 100*magView.currentZoom;
						((MozzoWebView)view).getSettings().setTextZoom((int)zoomPercentage);
					}
				}
			}
		}
	}
}
