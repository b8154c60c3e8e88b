/*
 * Replaces the contents frame with the applications screen when the inherited menu command flow
 * calls showContent, tagging the fragment so a repeated request adds nothing.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.ApplicationsScreenFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;

public class AssociatedApplicationsCommand extends MenuCommand {
	public AssociatedApplicationsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String fragmentTag = GenericConst.OPEN_ASSOCIATED_APPS_ACTION;
		
		// The tag lookup skips the transaction when this screen is already attached.
		if ( ((Activity)context).getFragmentManager().findFragmentByTag(fragmentTag) == null ) {
			((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new ApplicationsScreenFragment(), fragmentTag).commit();
		}
	}
}
