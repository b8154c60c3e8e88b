/*
 * Interactive component that shows a 3D object view on the page. initSpecific reads the Zip
 * property into zipFilename. activate builds a Mozzo3DObjectView and adds it to the magazine view,
 * but only when the controller allows activation. It then reports the start to the statistics
 * recorder if one is set. Opening in fullscreen does nothing for this type.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.Mozzo3DObjectView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_3DObj extends MozzoIAComponent{

	public String zipFilename;
	
	public MozzoIAC_3DObj(Context ctx, JSONObject obj, MozzoMzFile mzFile, int pageN, String iType) throws JSONException {
		super(ctx, obj, mzFile, pageN, iType);
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean closeOthers) {
		// If activation authorized, activate component as usual
		if (magView.controller.IACanBeenActivated) {
			super.activate(magView, page, closeOthers);
			// The view is built only after the base activation has run, and closeOthers is passed
			// on unchanged to the magazine view.
			Mozzo3DObjectView diapo = new Mozzo3DObjectView(context, page, this, magView);
			magView.addComponentView(diapo, closeOthers);
			if (MozzoReaderController.statistic != null) MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
		}
	}
	
	@Override
	protected void initSpecific(JSONObject obj) throws JSONException {
		// Properties and Zip are both required, so a missing key throws a JSONException out of
		// initSpecific instead of leaving zipFilename null.
		JSONObject properties = obj.getJSONObject("Properties");
		zipFilename = properties.getString("Zip");
	}

	@Override
	public void toFullscreen(MozzoPage page, Context ctx, MozzoReaderController controller, MozzoIAC_Button sender, boolean closeOthers) {

	}

}
