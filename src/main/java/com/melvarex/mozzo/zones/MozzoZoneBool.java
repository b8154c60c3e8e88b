/*
 * Combines child zones with one boolean operation chosen by "Operation"; each child is built
 * through the factory from the "Zones" array. The combined Region is computed once at
 * construction. setClipping replays the same operation on the canvas clip using each child's path.
 * In both, the first child is the base and each later child is applied to it in array order.
 */
package com.melvarex.mozzo.zones;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Region;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoZoneBool extends MozzoZone {
	public ArrayList<MozzoZone> zones = new ArrayList<MozzoZone>();
	public Region.Op boolOp;
	public int boolOperation;
	public JSONArray jsonZones;
	/**
	 * Operation booléenne
	 */
	public MozzoZoneBool(JSONObject zoneJSON) throws JSONException {
		super(zoneJSON);
		
		this.boolOperation = Integer.parseInt(zoneJSON.getString("Operation"));
		
		// oppération booléenne uttilisée
		this.boolOp = Region.Op.UNION;
		// 0 is union, 1 is intersection and 2 is difference; any other number keeps the union set
		// just above.
		switch (this.boolOperation) {
		case 0:
			this.boolOp = Region.Op.UNION;
			break;
		case 1:
			this.boolOp = Region.Op.INTERSECT;
			break;
		case 2:
			this.boolOp = Region.Op.DIFFERENCE;
			break;
		}
		
		// construction de la liste des zones du masque booléen   	
		this.zones = new ArrayList<MozzoZone>();
		this.jsonZones = zoneJSON.getJSONArray("Zones");
		int i_end = this.jsonZones.length();
		MozzoZone newZone;
		for (int i = 0; i < i_end; i++) {
			// A child that is itself "boolean" recurses. An empty or unknown child comes back null
			// and is stored as is.
			newZone = MozzoZone.instanciate(this.jsonZones.getJSONObject(i));
			this.zones.add(newZone);
		}
		
		// mondification de la region à afficher
		this.maskRegion = this.zones.get(0).maskRegion;
		this.maskPath = this.zones.get(0).maskPath;
		Iterator<MozzoZone> itZones = this.zones.iterator();
        MozzoZone currentZone;
        boolean bFirst = true;
        while (itZones.hasNext()) {
        	currentZone = itZones.next();
        	if (!bFirst) {
	        	this.maskRegion.op(currentZone.maskRegion, this.boolOp);
        	} else {
        		bFirst = false;
        	}
        }
        
	}
	
	@Override
	public void setClipping(Canvas canvas, float ratioX, float ratioY, boolean back, int color, boolean invert, int shiftX, int shiftY) {
		// The bool zone's own X and Y serve as the origin for every child path, so all children
		// share one mapping from page to canvas.
		Path oPath = new Path(this.zones.get(0).maskPath);
		
        // transforme le path
        Matrix m = new Matrix();
        m.preTranslate(- this.xInPage, - this.yInPage);
        m.postScale(ratioX, ratioY);
        m.postTranslate(shiftX, shiftY);
        oPath.transform(m);
        canvas.clipPath(oPath);
        
        Iterator<MozzoZone> itZones = this.zones.iterator();
        MozzoZone currentZone;
        boolean bFirst = true;
        while (itZones.hasNext()) {
        	currentZone = itZones.next();
        	if (!bFirst) {
        		Path oCurrentPath = new Path(currentZone.maskPath);
        		oCurrentPath.transform(m);
        		// Order matters for DIFFERENCE: each later child is cut from the clip built so
        		// far.
        		canvas.clipPath(oCurrentPath, this.boolOp);
        	} else {
        		bFirst = false;
        	}
        }
        
	    if (invert) {
            // définit le clip à l'inverse
			Path oInvert = new Path();
	    	oInvert.addRect(0f, 0f, this.maskWidth * ratioX, this.maskHeight * ratioY, Path.Direction.CCW);
            // REVERSE_DIFFERENCE sets the clip to this rectangle minus the current clip. The
            // combined shape thus becomes a hole in a box of W by H, scaled by the ratios and
            // starting at the canvas origin.
            canvas.clipPath(oInvert, Region.Op.REVERSE_DIFFERENCE);
        }       
	}
}
