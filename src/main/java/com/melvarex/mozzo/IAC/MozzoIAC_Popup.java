/*
 * Zoom popup component: it adds a mask view over its zone when an effect other than "None" is set.
 * When activation is allowed, it adds a MozzoZoomPopupView to the magazine view and turns on the
 * magazine view's routing of events to the activated component.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoZoomPopupView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Popup extends MozzoIAComponent
{

	public MozzoIAC_Popup(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
	{
		super(context, json, mzfile, pageNumber, type);
		// Assigned after the base constructor has run, so the final value is false.
		activateWithPicto = false;
	}

	/**
	 * Properties du Popup
	 */
	@Override
	protected void initSpecific(JSONObject json) throws JSONException
	{
	}
	
	
	@Override
	public void initializeForView(MozzoPage page, MozzoMagView magView, int pageNum)
	{
		super.initializeForView(page, magView, pageNum);
		
		// Both null and "None" mean no effect, and in either case no mask view is added.
		if(effect != null && !effect.equals("None"))
        {
        	MozzoMaskView maskView = new MozzoMaskView(context, page, this, magView, null, null);
            magView.addMaskView(maskView, page);
        }
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean bPopup)
    {
		if(magView.controller.IACanBeenActivated)
		{
			super.activate(magView, page, bPopup);
			
			MozzoZoomPopupView zoomPopup = new MozzoZoomPopupView(context, page, this, magView);
			magView.addComponentView(zoomPopup, bPopup);

            //Les evenements sont routes vers le composant active tant que le popup est affiche
			magView.routeEventsToActivated = true;
		}
    }

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button button, boolean undeletePage) {
		//Pas d'action
	}


}
