/*
 * Opens the URL of the menu entry registered for the outside-webview action through an ACTION_VIEW
 * intent, once the inherited menu flow calls showContent.
 */
package com.melvarex.commands;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;

public class WebContentOutsideCommand extends MenuCommand {
	public WebContentOutsideCommand(Context context) {
		super(context);
	}

	/**
	 * opens the menu entry's url in an external browser
	 */
	@Override
	public void showContent() {
		// The entry is looked up by action on each call, so its current URL is used rather than
		// one captured at construction.
		MenuEntry menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(GenericConst.OPEN_WEBVIEW_OUTSIDE_ACTION);
		
		Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(menuEntry.urlToOpen));
		
		context.startActivity(browserIntent);
	}
}
