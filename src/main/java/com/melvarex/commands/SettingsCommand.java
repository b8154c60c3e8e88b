/*
 * Replaces the contents frame with the settings screen when the inherited menu flow calls
 * showContent, and does nothing if a fragment with the settings tag is already present.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;

import com.melvarex.controllers.SettingsScreenFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;

public class SettingsCommand extends MenuCommand {
	public SettingsCommand(Context context) {
		super(context);
	}

	@Override
	public void showContent() {
		String fragmentTag = GenericConst.OPEN_SETTINGS_ACTION;
		
		if ( ((Activity)context).getFragmentManager().findFragmentByTag(fragmentTag) == null ) {
			((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new SettingsScreenFragment(), fragmentTag).commit();
		}
	}
}
