/*
 * Replaces the contents frame with the about screen when the inherited menu flow calls
 * showContent, and does nothing if a fragment with the credits tag is already present.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.AboutScreenFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;

public class CreditsCommand extends MenuCommand {
	public CreditsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String fragmentTag = GenericConst.OPEN_CREDITS_ACTION;
		
		if ( ((Activity)context).getFragmentManager().findFragmentByTag(fragmentTag) == null ) {
			((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new AboutScreenFragment(), fragmentTag).commit();	
		}
	}
}
