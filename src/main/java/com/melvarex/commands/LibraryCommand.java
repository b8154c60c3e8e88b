/*
 * Shows the library screen in the contents frame, coordinated with the sliding menu. The command
 * registers as the menu's close listener on creation. executeAfterMenuClosed shows immediately in
 * landscape; in portrait it closes the menu and either shows now or defers to onClosed, with
 * contentIsAlreadyShown stopping a second show.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.slidingmenu.lib.SlidingMenu;

public class LibraryCommand implements SlidingMenu.OnClosedListener {
	/** main context*/
	Context context;
	/** indicates wether coontent is already shown */
	private boolean contentIsAlreadyShown;
	private SlidingMenu slidingMenu;

	
	/**
	 * main constructor
	 * @param context
	 */
	public LibraryCommand(Context context) {
		super();
		this.context = context;
		
		
		slidingMenu = MainFragment.getSlidingMenu();
	
		if ( slidingMenu != null ) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	
	/**
	 * Method to call to execute comand
	 * @param waitTillMenuClosed
	 */
	public void executeAfterMenuClosed(boolean waitTillMenuClosed) {
		if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ) {
			showContent();
		} else if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			// The portrait path calls the menu without the constructor's null check, so it
			// requires a sliding menu from MainFragment.
			if (slidingMenu.isMenuShowing() )	{
				slidingMenu.showContent();
			}
			
			if (!waitTillMenuClosed ) {
				showContent();
				contentIsAlreadyShown = true;
			}
		}
	}

	/**
	 * OnClosedListener implementation
	 * 
	 * @see com.slidingmenu.lib.SlidingMenu.OnClosedListener
	 */
	@Override
	public void onClosed() {
		if ( !contentIsAlreadyShown ) {
			showContent();
			
			contentIsAlreadyShown = true;
		}
	}

	/**
	 * This method is used to show content
	 */
	private void showContent() {
		// There is no lookup by tag, so each call replaces the frame with a new library fragment.
		String fragmentTag = GenericConst.OPEN_LIBRARY_ACTION;
		
		((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new LibraryScreenFragment(), fragmentTag).commit();	
	}
}
