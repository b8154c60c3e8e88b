/*
 * Link component that jumps to another page: when activation is allowed, it asks the magazine view
 * to go to destPage, with or without the flip animation. It can be built from JSON, where "Page"
 * is 1-based, or directly over a rectangle with an already 0-based page. initializeForView adds a
 * mask view when there is an effect or a foreground image to draw.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_GoToPage extends MozzoIAComponent
{
	public boolean noFlipAnim;
	public int destPage;
	
	public MozzoIAC_GoToPage(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
	{
		super(context, json, mzfile, pageNumber, type);
		// Assigned after the base constructor returns, so the final value is false.
		activateWithPicto = false;
	}

	//Constructeur pour creer un "GoToPage" sans description JSON, sur une zone rectangulaire.
	public MozzoIAC_GoToPage(Context context, int pageNumber, String value, int x, int y, int width, int height, MozzoMzFile mzfile)
	{
		super(context, mzfile);
		
		this.name = "";
		this.zone = new MozzoZoneRectangle(x, y, width, height);
		this.picto = null;
		this.activateWithPicto = false;
		this.effect = null;
		this.opacity = 100;
		this.backColor = 0xFF000000;
		this.autostart = false;
		this.permanent = false;
		// The value argument becomes the foreground image, which makes initializeForView add a
		// mask view for it.
		this.foregroundImage = value;
		this.eventsDisabled = false;
		
		this.flipAnimType = 0;
		this.flipAnimDirection = 0;
		this.flipAnimSpeed = 0;
		// pageNumber is stored as is, without the -1 applied in initSpecific, so this path takes a
		// 0-based index.
		this.destPage = pageNumber;
	}

	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int pageNum)
	{
		super.initializeForView(page, magView, pageNum);
        if((effect != null && !effect.equals("None")) || foregroundImage != null)
        {
        	MozzoMaskView maskView = new MozzoMaskView(context, page, this, magView, foregroundImage, null);
            magView.addMaskView(maskView, page);
        }
	}
	
	@Override
	protected void initSpecific(JSONObject json) throws JSONException
	{
		//Properties du GoToPage
		JSONObject properties = json.getJSONObject("Properties");
		
		try
		{destPage = Integer.parseInt(properties.getString("Page"))-1;}
		catch(Exception ex)
		{destPage=1;}
		
		try
		{noFlipAnim=properties.getBoolean("NoFlipAnim");}
		catch(JSONException ex)
		{noFlipAnim=false;}

		// Components built from JSON are always marked permanent here.
		this.permanent=true;
	}

	
	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean fromPopup)
	{
		if(magView.controller.IACanBeenActivated)
		{
			super.activate(magView, page, fromPopup);

			magView.goToPage(this.destPage, this.noFlipAnim);
		}
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button button, boolean undeletePage) {
		//Pas d'action
	}

}
