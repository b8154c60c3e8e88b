/*
 * Defines shaped zones read from JSON, each holding its outline twice in page coordinates: as a
 * Path for drawing and clipping, and as a Region for area tests and boolean combination. The
 * static factory picks a subclass from the "Type" key. Each subclass constructor first calls the
 * base constructor for the shared fields, then builds maskPath and maskRegion. At draw time
 * drawPath maps a copy of the outline from page space to canvas space and may fill it, and
 * setClipping uses that mapped path to restrict the canvas.
 */
package com.melvarex.mozzo.zones;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MozzoZone {
	/**
	 * Both stay null until a subclass constructor fills them; they hold the outline in page
	 * coordinates.
	 */
	public Region maskRegion = null;
	public Path maskPath = null;
	public String maskName;
	public int xInPage, yInPage;
	public int maskWidth, maskHeight;
	public String maskType; // rectangle, circle, ellipse, poly, cubic, boolean

	public MozzoZone() {}
	
	// construit une zone a partir d'un objet JSON
	public MozzoZone(JSONObject zoneJSON) throws JSONException {
		// "Mask" and "Type" are required, so a missing key makes getString throw JSONException. X,
		// Y, W and H below instead fall back to 0 on any failure, whether the key is missing or
		// the value is not an integer.
		this.maskName = zoneJSON.getString("Mask");
		
		try {
			this.xInPage = Integer.parseInt(zoneJSON.getString("X"));
		} catch (Exception e) {
			e.printStackTrace();
			this.xInPage = 0;
		}
		
		try {
			this.yInPage = Integer.parseInt(zoneJSON.getString("Y"));
		} catch (Exception e) {
			e.printStackTrace();
			this.yInPage = 0;
		}
		
		try {
			this.maskWidth = Integer.parseInt(zoneJSON.getString("W"));
		} catch (Exception e) {
			e.printStackTrace();
			this.maskWidth = 0;
		}
		
		try {
			this.maskHeight = Integer.parseInt(zoneJSON.getString("H"));
		} catch (Exception e) {
			e.printStackTrace();
			this.maskHeight = 0;
		}
		
		this.maskType = zoneJSON.getString("Type");
		
	}
	
	public Path drawPath(Canvas canvas, float ratioX, float ratioY, boolean back, int color, int shiftX, int shiftY) {
		Path oPath;
		// Copies the stored path so that the transform below leaves maskPath in page coordinates
		// for later calls.
		oPath = new Path(this.maskPath);

        Matrix m = new Matrix();
        // Maps a page point p to (p - zone origin) * ratio + shift; e.g. with xInPage 100, ratioX
        // 2 and shiftX 10, page x 130 lands at (130 - 100) * 2 + 10 = 70.
        m.preTranslate(- this.xInPage, - this.yInPage);
        m.postScale(ratioX, ratioY);
        m.postTranslate(shiftX, shiftY);
        oPath.transform(m);

        // s'il y a du back-color
        if (back) {
            Paint pathPaint = new Paint();
            pathPaint.setAntiAlias(true);
            pathPaint.setStyle(Paint.Style.FILL);
            pathPaint.setColor(color);
            // SOLID blur keeps the fill opaque and adds a soft 2-pixel edge outside it.
            pathPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.SOLID));
            canvas.drawPath(oPath, pathPaint);
        } 
        return oPath;
	}
	

	public void setClipping(Canvas canvas, float ratioX, float ratioY, boolean back, int color, boolean invert, int shiftX, int shiftY) {
        
		Path oPath = this.drawPath(canvas, ratioX, ratioY, back, color, shiftX, shiftY);
        
        // définit le clip
        if (invert) {
            // DIFFERENCE keeps everything except the shape, while the other branch keeps only the
            // shape.
            canvas.clipPath(oPath, Region.Op.DIFFERENCE);
        } else {
            canvas.clipPath(oPath);
        }
	}
	
	public static MozzoZone instanciate(JSONObject zoneJSON) throws JSONException {
		// An empty object, or a type matching none of the names below, yields null.
		if (zoneJSON.length() != 0) {
			String type = zoneJSON.getString("Type");
			if (type.equals("rectangle")) {
				return new MozzoZoneRectangle(zoneJSON);
			} else if (type.equals("circle") || type.equals("ellipse")) {
				return new MozzoZoneEllipse(zoneJSON);
			} else if (type.equals("poly")) {
				return new MozzoZonePoly(zoneJSON);
			} else if (type.equals("cubic")) {
				return new MozzoZoneCubic(zoneJSON);
			} else if (type.equals("boolean")) {
				return new MozzoZoneBool(zoneJSON);
			} 
		}
		return null;
	}
	
}
