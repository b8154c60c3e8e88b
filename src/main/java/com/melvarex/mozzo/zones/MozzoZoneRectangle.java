/*
 * Rectangular zone whose path and region both cover the box (X, Y) to (X+W, Y+H). It can be built
 * either from JSON or directly from four integers.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZoneRectangle extends MozzoZone {
	/**
	 * Rectangle
	 */
	public MozzoZoneRectangle(int x, int y, int w, int h) {
        // No name or JSON is involved here; the type string is set by hand to match the factory's
        // key.
        this.maskName = null;
        this.xInPage = x;
        this.yInPage = y;
        this.maskWidth = w;
        this.maskHeight = h;
        this.maskType = "rectangle";
        
        this.maskPath = new Path();
        this.maskPath.addRect(x, y, x+w, y + h, Path.Direction.CCW);
        this.maskRegion = new Region();
        this.maskRegion.setPath(this.maskPath, new Region(x,y, x + w, y + h));
        
	}
	
	public MozzoZoneRectangle(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		
		this.maskPath = new Path();
		this.maskPath.addRect(this.xInPage, this.yInPage, this.xInPage + this.maskWidth, this.yInPage + this.maskHeight, Path.Direction.CCW);
		// génère la region
		this.maskRegion = new Region();
		this.maskRegion.setPath(this.maskPath, new Region(this.xInPage, this.yInPage, this.xInPage + this.maskWidth, this.yInPage + this.maskHeight));
   		
	}
	
	/**
	 * Overrides with an empty body, so a rectangle zone neither fills a background nor changes the
	 * clip. The inherited drawPath still works on it.
	 */
	@Override
	public void setClipping(Canvas canvas, float ratioX, float ratioY, boolean back, int color, boolean invert, int shiftX, int shiftY) {
	}

}
