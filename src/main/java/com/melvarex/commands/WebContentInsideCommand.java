/*
 * Replaces the contents frame with the in-app web content screen when the inherited menu flow
 * calls showContent.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.WebContentScreenFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;

public class WebContentInsideCommand extends MenuCommand {
	public WebContentInsideCommand(Context context) {
		super(context);
	}

	/**
	 * shows the web content inside the application
	 */
	@Override
	public void showContent() {
		String fragmentTag = GenericConst.OPEN_WEBVIEW_INSIDE_ACTION;
		
		// The tag lookup skips the transaction when the web content fragment is already attached,
		// so repeating the command keeps the current page.
		if ( ((Activity)context).getFragmentManager().findFragmentByTag(fragmentTag) == null ) {
			((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new WebContentScreenFragment(), fragmentTag).commit();
		}
	}
}
