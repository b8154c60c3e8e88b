/*
 * HTML text component: initSpecific reads Properties.Body, and activate loads that markup into a
 * MozzoWebView at 100% scale and adds it to the magazine view. Activation is skipped when the
 * controller disallows interactive components, and the start is reported only when a shared
 * statistics reporter is set. toFullscreen does nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoWebView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Text extends MozzoIAComponent {

	public String body;

	public MozzoIAC_Text(Context context, JSONObject jsonComponent, MozzoMzFile mzFile, int pageNum, String type) throws JSONException {
		super(context, jsonComponent, mzFile, pageNum, type);
	}

	@Override
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		body = jsonContent.getJSONObject("Properties").getString("Body");
	}

	@Override
	public void activate(MozzoMagView magazine, MozzoPage page, boolean inPaper) {
		/**
		 * Only activates when iac components are allowed
		 */
		if(magazine.controller.IACanBeenActivated){
			super.activate(magazine, page, inPaper);
			MozzoWebView web = new MozzoWebView(context, page, this, magazine);
			web.setInitialScale(100);
			// Body is passed unchanged as the whole page, so it must already be complete HTML or a
			// fragment that WebView can render.
			web.loadData(body, "text/html", "utf-8");
			magazine.addComponentView(web, inPaper);
			
			// statistic is a static field shared by the whole reader, and null means no reporting
			// takes place.
			if(MozzoReaderController.statistic != null)
				MozzoReaderController.statistic.onInterractivityStart(this.name,this.type,page.index,false);
			
		}
	}

	@Override
	public void toFullscreen(MozzoPage page, Context c, MozzoReaderController controller, MozzoIAC_Button button, boolean inPaper) {
	}
}
