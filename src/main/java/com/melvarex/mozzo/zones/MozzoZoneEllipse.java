/*
 * Builds an oval zone, also used for "circle", inscribed in the box given by X, Y, W and H. It
 * keeps its own copy of those values and rebuilds the oval each time it is drawn.
 */
package com.melvarex.mozzo.zones;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZoneEllipse extends MozzoZone {
	public int maskCornerX, maskCornerY;
	public int maskRealWidth, maskRealHeight;
	/**
	 * Ellipse et Cercle
	 */
	public MozzoZoneEllipse(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		
		// These parse again without the base class fallback. A missing or non-integer X, Y, W or H
		// therefore throws here, even though the base constructor already set 0.
		this.maskCornerX = Integer.parseInt(zoneJSON.getString("X"));
		this.maskCornerY = Integer.parseInt(zoneJSON.getString("Y"));
		this.maskRealWidth = Integer.parseInt(zoneJSON.getString("W"));
		this.maskRealHeight = Integer.parseInt(zoneJSON.getString("H"));
		
		this.maskPath = new Path();
		// A circle is just an oval whose W equals H.
		this.maskPath.addOval(new RectF(this.maskCornerX, this.maskCornerY, this.maskCornerX + this.maskRealWidth, this.maskCornerY + this.maskRealHeight), Path.Direction.CCW);
		// génère la region
		this.maskRegion = new Region();
		this.maskRegion.setPath(this.maskPath, new Region(this.maskCornerX, this.maskCornerY, this.maskCornerX + this.maskRealWidth, this.maskCornerY + this.maskRealHeight));
		
	}
	
	@Override
	public Path drawPath(Canvas canvas, float ratioX, float ratioY, boolean back, int color, int shiftX, int shiftY) {
		Path oPath = new Path();
		oPath.addOval(new RectF(this.maskCornerX, this.maskCornerY, this.maskCornerX + this.maskRealWidth, this.maskCornerY + this.maskRealHeight), Path.Direction.CCW);
        
        // transforme le path
        Matrix m = new Matrix();
        // Because maskCornerX equals xInPage, the oval's corner maps onto the shift. For example,
        // X 100, Y 50, W 40, H 20, both ratios 2 and shift (10, 0) give bounds (10, 0) to (90,
        // 40).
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
            pathPaint.setMaskFilter(new BlurMaskFilter(2, BlurMaskFilter.Blur.SOLID));
            canvas.drawPath(oPath, pathPaint);
        }
        
        return oPath;
	}
}
