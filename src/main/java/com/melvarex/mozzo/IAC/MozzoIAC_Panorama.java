/*
 * Panorama component: it reads the image name from "Properties" and, when activation is allowed,
 * runs the base activation and adds a MozzoPanoramaView to the magazine view. It then reports the
 * start to statistics if a statistic handler is set.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoPanoramaView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	PANORAMA 360
 * Gestion des IA Component de type Panorama
 */
public class MozzoIAC_Panorama extends MozzoIAComponent
{

	public String picture360;

	public MozzoIAC_Panorama(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
	{
		super(context, json, mzfile, pageNumber, type);
	}


	@Override
	protected void initSpecific(JSONObject json) throws JSONException
	{
		//Properties du Panorama
		JSONObject properties = json.getJSONObject("Properties");
		// "Image" is required: getString throws JSONException when it is missing, and that
		// exception propagates out of initSpecific to the constructor's caller.
		picture360 = properties.getString("Image");
	}


	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean fromPopup)
	{
		if(magView.controller.IACanBeenActivated)
		{
			super.activate(magView, page, fromPopup);

			MozzoPanoramaView diapo = new MozzoPanoramaView(context, page, this, magView);

			magView.addComponentView(diapo, fromPopup);

			if(MozzoReaderController.statistic != null)
				MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
		}
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button button, boolean undeletePage) {
		//Pas d'action
	}
}
