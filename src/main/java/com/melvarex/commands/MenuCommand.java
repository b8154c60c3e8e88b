package com.melvarex.commands;

import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MainFragment;
import com.slidingmenu.lib.SlidingMenu;

/**
 * Base for commands that show their content straight away in landscape and only after the sliding
 * menu closes in portrait.
 */
public abstract class MenuCommand implements SlidingMenu.OnClosedListener {
	Context context;
	private SlidingMenu slidingMenu;

	
	/**
	 * 
	 * @param context
	 */
	public MenuCommand(Context context) {
		super();
		this.context = context;
		
		
		slidingMenu = MainFragment.getSlidingMenu();
	
		if ( slidingMenu != null ) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	
	/**
	 * Mehod that executes the command
	 */
	public void execute() {
		// In portrait, content is shown only from onClosed; if the menu is not showing, execute
		// shows nothing.
		if ( context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ) {
			if (slidingMenu.isMenuShowing() )	{
				
				slidingMenu.showContent();
			}
		} else {
			showContent();
		}
	}

	@Override
	public void onClosed() {
		// Unregistering first makes onClosed show the content only once per command.
		slidingMenu.setOnClosedListener(null);
		showContent();
	}
	
	/**
	 * abstract method implemented by all child commands to show the content of their action
	 */
	public abstract void showContent();
}
