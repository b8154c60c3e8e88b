/*
 * Builds a closed polygon zone from the "Points" list of [x, y] pairs, joined in list order by
 * straight edges. The constructor keeps the points, then builds maskPath and a Region clipped to
 * the zone box. drawPath rebuilds the same polygon from the points, maps it to canvas space and
 * may fill it.
 */
package com.melvarex.mozzo.zones;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZonePoly extends MozzoZone {
	/**
	 * Vertices in page coordinates, in drawing order.
	 */
	public ArrayList<Point> maskPoints;
	
	public MozzoZonePoly(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		
		JSONArray points = zoneJSON.getJSONArray("Points");
		this.maskPoints = new ArrayList<Point>();
		
		Point newPoint;
		int i_end = points.length();
		for (int i = 0; i < i_end; i++) {
			JSONArray point = points.getJSONArray(i);
			newPoint = new Point(Integer.parseInt(point.getString(0)), Integer.parseInt(point.getString(1)));
			this.maskPoints.add(newPoint);
		}
		
		// creation du path
		Iterator<Point> i = this.maskPoints.iterator();
		Point currentPoint;
		boolean bFirst = true;
		this.maskPath = new Path();
		while(i.hasNext()) {
			currentPoint = i.next();
			if (bFirst) {
				// The first point starts the outline and each later one adds an edge. close then
				// joins the last point back to the first, so a triangle needs only its three
				// vertices.
				this.maskPath.moveTo(currentPoint.x, currentPoint.y);
				bFirst = false;
			} else {
				this.maskPath.lineTo(currentPoint.x, currentPoint.y);
			}
		}
		this.maskPath.close();
		// génère la region
		this.maskRegion = new Region();
		// If W or H fell back to 0 in the base constructor, this clip box is empty and so is the
		// region, although maskPath still holds the full polygon.
		this.maskRegion.setPath(this.maskPath, new Region(this.xInPage, this.yInPage, this.xInPage + this.maskWidth, this.yInPage + this.maskHeight));
                		
	}

	@Override
	public Path drawPath(Canvas canvas, float ratioX, float ratioY, boolean back, int color, int shiftX, int shiftY) {
		// Rebuilt from maskPoints rather than copied from maskPath. Changing maskPoints after
		// construction therefore changes what is drawn but not maskRegion.
		Path oPath = new Path();
		Iterator<Point> i = this.maskPoints.iterator();
		Point currentPoint;
		boolean bFirst = true;
		while(i.hasNext()) {
			currentPoint = i.next();
			if (bFirst) {
				oPath.moveTo(currentPoint.x, currentPoint.y);
				bFirst = false;
			} else {
				oPath.lineTo(currentPoint.x, currentPoint.y);
			}
		}
		oPath.close();
        
        // transforme le path
        Matrix m = new Matrix();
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
