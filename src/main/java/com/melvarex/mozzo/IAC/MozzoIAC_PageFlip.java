/*
 * Page flip component that does nothing by itself: it has no properties, and no activation or
 * fullscreen behaviour. onTouch returns false so that touches in its zone fall through to the
 * magazine view.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_PageFlip extends MozzoIAComponent
{
	public MozzoIAC_PageFlip(Context context, JSONObject json, MozzoMzFile mzfile, int pageNumber, String type) throws JSONException
	{
		super(context, json, mzfile, pageNumber, type);
	}

	@Override
	protected void initSpecific(JSONObject json) throws JSONException
	{
		//Properties du PageFlip
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage page, boolean bPopup)
	{
		//Pas d'action
	}

	@Override
	public void toFullscreen(MozzoPage page, Context context, MozzoReaderController controller, MozzoIAC_Button button, boolean undeletePage) {
		//Pas d'action
	}

	@Override
	public boolean onTouch(int x, int y, boolean fullscreen)
	{
		return false;  //On laisse le MagView gerer les events
	}


}
