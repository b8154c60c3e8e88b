/*
 * Shows a contents screen for one menu entry, timed against the sliding menu. The constructor
 * registers the command as the menu's close listener. executeAfterMenuClosed then either shows the
 * screen at once or leaves it to onClosed, and the contentIsAlreadyShown flag keeps both paths
 * from replacing the frame.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MagContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.slidingmenu.lib.SlidingMenu;

public class ContentsCommand implements SlidingMenu.OnClosedListener{
	Context context;
	/**
	 * Set after a portrait show or a close-triggered show, so a later onClosed does not replace
	 * the frame again; the landscape path leaves it unset.
	 */
	private boolean contentIsAlreadyShown;
	private MenuEntry menuEntry;
	private SlidingMenu slidingMenu;

	public ContentsCommand(Context context, MenuEntry menuEntry) {
		super();
		this.context = context;
		this.menuEntry = menuEntry;
		
		slidingMenu = MainFragment.getSlidingMenu();
		
		if ( slidingMenu != null ) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	
	/**
	 * Landscape shows immediately without touching the menu or the flag. Portrait closes the menu
	 * first, and with waitTillMenuClosed true the screen appears only when onClosed fires.
	 */
	public void executeAfterMenuClosed(boolean waitTillMenuClosed) {
		if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			showContent();
		} else if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			if (slidingMenu.isMenuShowing() )	{
				slidingMenu.showContent();
			}
			
			if (!waitTillMenuClosed ) {
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	@Override
	public void onClosed() {
		if ( !contentIsAlreadyShown ) {
			showContent();
			
			contentIsAlreadyShown = true;
		}
	}

	private void showContent() {
		// The tag joins the fragment prefix with the entry action, so each entry's screen gets its
		// own tag. commitAllowingStateLoss does not throw if the activity state has already been
		// saved.
		String fragmentTag = GenericConst.MENU_SCREEN_FRAGMENT_TAG + menuEntry.entryAction;
		
		((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new MagContentsScreenFragment(menuEntry.entryAction), fragmentTag).commitAllowingStateLoss();
	}
}
