package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.util.Log;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.zones.MozzoZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Interactive component reader class
 * (abstract)
 *
 */
public abstract class MozzoIAComponent {
	
	protected MozzoMzFile mzFile;
	public String name;
	public MozzoZone zone;
	public int backColor;
	public String type;
	public int pageNum;
	public MozzoIAC_Pictogram picto = null;
	public boolean hidePicto = false;
	public boolean autostart;
	public int autostartDelay;
	public String effect;
	public boolean hideInReader;
	public boolean reverseEffect;
	public boolean permanent;
	public int opacity;
	public String foregroundImage;
	public int layer = -1;
	public boolean eventsDisabled = false;
	public int flipAnimType = 0;
	public int flipAnimDirection = 0;
	public int flipAnimSpeed = 0;
	public boolean activateWithPicto = false;
	public boolean touchPicto = false;
	public Context context;
	
	/**
	 * Constructor, with no initialization
	 * @param context
	 * @param mzFile
	 */
	public MozzoIAComponent(Context context, MozzoMzFile mzFile){
		this.mzFile = mzFile;
		this.context = context;
	}
	
	/**
	 * Initialize the component from JSON
	 * @param context
	 * @param jsonComponent
	 * @param mzFile
	 * @param pageNum
	 * @param type
	 * @throws JSONException
	 */
	public MozzoIAComponent(Context context, JSONObject jsonComponent, MozzoMzFile mzFile, int pageNum, String type) throws JSONException{
		this.pageNum = pageNum;
		this.mzFile = mzFile;
		this.context = context;
		this.type = type;
		
		// Common fields are parsed before initSpecific, so subclasses can read zone, picto,
		// opacity and the others there. This call runs inside the super constructor, so a subclass
		// field initializer runs afterwards and overwrites any value initSpecific gave that field.
		this.initFromJSON(jsonComponent);
		
		this.initSpecific(jsonComponent);
	}

	/**
	 * Initialize from the JSON description of the interactivity (common to all interactivities)
	 * @param jsonComponent
	 * @throws JSONException
	 */
	private void initFromJSON(JSONObject jsonComponent) throws JSONException {

		// MainZone and Name are required: a missing one throws JSONException out of the
		// constructor. A zone that fails to parse is only logged and zone stays null, which
		// activate and onTouch check for.
		JSONObject jsonMainZone = jsonComponent.getJSONObject("MainZone");

		name = jsonComponent.getString("Name");

		try {
			zone = MozzoZone.instanciate(jsonMainZone);
		} catch (JSONException e) {
			Log.e("MOZZOJSON", "JSONException caught while initializing mainZone component of an interactivity", e);
		}

		// The component starts as picto-activated and falls back to zone activation if any Picto
		// key is missing. In that case picto is null.
		activateWithPicto = true;
		try {
			// Picto
			String pictoName = jsonComponent.getString("PictoName");
			int pictoX = Integer.parseInt(jsonComponent.getString("PictoX"));
			int pictoY = Integer.parseInt(jsonComponent.getString("PictoY"));
			int pictoW = Integer.parseInt(jsonComponent.getString("PictoW"));
			int pictoH = Integer.parseInt(jsonComponent.getString("PictoH"));
			float pictoAngle = Float.parseFloat(jsonComponent.getString("PictoAngle"));
			boolean pictoMX = jsonComponent.getBoolean("PictoMirrorX");
			boolean pictoMY = jsonComponent.getBoolean("PictoMirrorY");

			String pictoEffect = jsonComponent.getString("PictoEffect");

			picto = new MozzoIAC_Pictogram(mzFile, pictoName, pictoX, pictoY, pictoW, pictoH, pictoMX, pictoMY, pictoAngle,pictoEffect);
		} catch(JSONException e){
			picto = null;
			activateWithPicto = false;
		}
		
		//Trying to get the effect to apply to the component's view
		try {
			String effect = jsonComponent.getString("Effect");
			this.effect = effect;
		}catch(JSONException e){
			this.effect = null;
		}

		try {
			// Opaque is a percentage with a default of 100. It must be parsed before
			// BackgroundColor because it supplies the alpha byte there.
			this.opacity = Integer.parseInt(jsonComponent.getString("Opaque"));
		}catch(JSONException e){
			e.printStackTrace();
			this.opacity = 100;
		}

		//Trying to get the color of the background
		try {
			JSONObject bgColor = jsonComponent.getJSONObject("BackgroundColor");
			int r = Integer.parseInt(bgColor.getString("R"));
			int g = Integer.parseInt(bgColor.getString("G"));
			int b = Integer.parseInt(bgColor.getString("B"));

			// Alpha is opacity*255/100 and each channel is masked to 8 bits. For example, Opaque
			// 50 with R=255, G=0, B=0 gives 0x7FFF0000. With no BackgroundColor the result is
			// opaque black.
			backColor = (this.opacity * 255 / 100) << 24 | (r & 0xFF)<<16 | (g & 0xFF) << 8 | (b & 0xFF);
		} catch(JSONException e) {
			e.printStackTrace();
			backColor = 0xFF000000;
		}

		try {
			// Only the text "true" enables autostart. Any other value means off.
			autostart = jsonComponent.getString("AutoStart").equals("true");
		}catch(JSONException e){
			this.autostart = false;
		}

		try {
			// This catches Exception, so a non-numeric delay also falls back to 0.
			this.autostartDelay = Integer.parseInt(jsonComponent.getString("AutoStartDelay"));
		}catch(Exception e){
			this.autostartDelay = 0;
		}

		try {
			this.permanent = jsonComponent.getString("Permanent").equals("true");
		}catch(JSONException e){
			this.permanent = false;
		}

		try {
			this.foregroundImage = jsonComponent.getString("ForegroundImage");
		}catch (JSONException e){
			this.foregroundImage = null;
		}
		try {
			eventsDisabled = jsonComponent.getString("DisableEvents").equals("true");
		} catch (JSONException e){
			eventsDisabled = false;
		}
		try {
			// If any one of the three flip keys is missing, all three reset to 0.
			this.flipAnimType = jsonComponent.getInt("FlipAnimType");
			this.flipAnimDirection = jsonComponent.getInt("FlipAnimDirection");
			this.flipAnimSpeed = jsonComponent.getInt("FlipAnimSpeed");
		} catch (JSONException e){
			this.flipAnimType = 0;
			this.flipAnimDirection = 0;
			this.flipAnimSpeed = 0;
		}
		try {
			hideInReader = jsonComponent.getBoolean("HideInReader");
		} catch (JSONException e){
			hideInReader = false;
		}
		try {
			this.reverseEffect = jsonComponent.getBoolean("ReverseEffect");
		} catch (JSONException e){
			this.reverseEffect = false;
		}
	}
	
	/**
	 * Initialize specific fields
	 * @param jsonComponent
	 * @throws JSONException
	 */
	protected abstract void initSpecific(JSONObject jsonComponent) throws JSONException;
	
	/***
	 * Action to be performed when the page containing the component is loaded
	 * @param currentPage
	 * @param mag
	 * @param layer
	 */
	public void initializeForView(MozzoPage currentPage, MozzoMagView mag, int layer){
		// The layer stays -1 until the page holding the component is loaded.
		this.layer = layer;
	}
	
	/***
	 * Action to be performed when the component is activated
	 * @param mag
	 * @param currentPage
	 * @param firstActivation
	 */
	public void activate(MozzoMagView mag, MozzoPage currentPage, boolean firstActivation){
		// Fullscreen buttons never hide their picto.
		if (!(this instanceof MozzoIAC_Button) || !((MozzoIAC_Button) this).fullscreen) {
			if (this.picto!=null && this.zone!=null && this.zone.maskType.equals("rectangle")) {
				// A picto is hidden only when it lies strictly inside a rectangular zone, with
				// picto x and y as its centre. For example, a zone spanning x 0..100 and a picto
				// at x 50 with width 20 (40..60) is inside.
				float l1 = this.zone.xInPage;
				float r1 = this.zone.xInPage+this.zone.maskWidth;
				float t1 = this.zone.yInPage;
				float b1 = this.zone.yInPage+this.zone.maskHeight;
				
				float l2 = this.picto.x-this.picto.width/2;
				float r2 = this.picto.x+this.picto.width/2;
				float t2 = this.picto.y-this.picto.height/2;
				float b2 = this.picto.y+this.picto.height/2;
				
				if (r2<r1 && b2<b1 && l2>l1 && t2>t1 && !(this instanceof MozzoIAC_GoToPage)) { //GoToPage picto stays visible
					this.hidePicto = true;
				}
			}
		}
	}
	
	/**
	 * Action to be performed when this component is touched by the user
	 * @param x
	 * @param y
	 * @param noPictoTest
	 * @return true if the zone or the picto was hit
	 */
	public boolean onTouch(int x, int y, boolean noPictoTest) {
		boolean hit = false;
		// This is reset on every call, so it reflects only the current touch.
		this.touchPicto = false;
		
		if (this.zone!=null) {
	
			// The zone counts only when activation is not through the picto, or when the caller
			// passes noPictoTest. The bounding box test is strict, and non-rectangular masks are
			// then checked against maskRegion.
			if (((!this.activateWithPicto || noPictoTest)) && (x>this.zone.xInPage && x<this.zone.xInPage+this.zone.maskWidth && y>this.zone.yInPage && y<this.zone.yInPage+this.zone.maskHeight)
					&& (this.zone.maskType.equals("rectangle") || this.zone.maskRegion.contains(x, y))){
				hit = true;
			}
			
			// The picto box is centred on x and y, with half sizes from >>1. For example, width 21
			// gives a half of 10.
			if (this.picto!=null && (x>this.picto.x-(this.picto.width>>1) && x<this.picto.x+(this.picto.width>>1) && y>this.picto.y-(this.picto.height>>1) && y<this.picto.y+(this.picto.height>>1))){
				this.touchPicto = true;
				hit = true;
			}
		}
		
		return hit;
	}
	
	/**
	 * Action to be performed when an interactive component subclass button is pressed to display its content in full screen
	 * @param page
	 * @param context
	 * @param readerController
	 * @param caller
	 * @param fullscreen
	 */
	public abstract void toFullscreen(MozzoPage page, Context context, MozzoReaderController readerController, MozzoIAC_Button caller, boolean fullscreen);

	
}
