/*
 * Test component that builds a MozzoTestView and adds it to the magazine view, but only when the
 * controller allows interactive components. Construction requires a Properties object in the JSON,
 * and toFullscreen does nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoTestView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_TEST extends MozzoIAComponent{
	
	private MozzoMagView mozzoMagView;
	private MozzoTestView testView;

	public MozzoIAC_TEST(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum, String type) throws JSONException{
		super(context, jsonContent, mzFile, pageNum, type);
		this.context=context;
	}
	
	public void activate(MozzoMagView magazine,MozzoPage currentPage,boolean inPaper){
		// When activation is disallowed, everything is skipped, including super.activate, and no
		// view is created.
		if(magazine.controller.IACanBeenActivated){
			super.activate(magazine,currentPage,inPaper);
			mozzoMagView=magazine;
			testView=new MozzoTestView(magazine.getContext(), currentPage, this,magazine);
			mozzoMagView.addComponentView(testView, inPaper);
		}
	}

	@Override
	protected void initSpecific(JSONObject jsonContent)	throws JSONException {
		// The result is discarded, so this call only makes a missing Properties object raise
		// JSONException.
		jsonContent.getJSONObject("Properties");
	}

	@Override
	public void toFullscreen(MozzoPage page, Context c,	MozzoReaderController controller, MozzoIAC_Button button, boolean inPaper) {
		
	}

}
