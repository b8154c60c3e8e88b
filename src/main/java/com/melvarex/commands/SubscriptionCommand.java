/*
 * Shows the subscription screen and marks the subscription entry as selected in the menu drawer.
 * The command registers as the sliding menu's close listener. executeAfterMenuClosed shows at once
 * in landscape; in portrait it closes the menu and shows either now or on close.
 * contentIsAlreadyShown keeps onClosed from showing a second time after a portrait show.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;

import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.MenuDrawerFragment;
import com.melvarex.controllers.SubscriptionScreenFragment;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.slidingmenu.lib.SlidingMenu;

public class SubscriptionCommand implements SlidingMenu.OnClosedListener {
	public enum SubscriptionSection {
		STORE,
		EDITOR
	}
	
	/** main context*/
	Context context;
	/** indicates wether coontent is already shown */
	private boolean contentIsAlreadyShown;
	private SlidingMenu slidingMenu;
	/**
	 * Used only through its name as the fragment tag, so STORE yields the tag STORE and EDITOR the
	 * tag EDITOR.
	 */
	private SubscriptionSection subscriptionSection;

	/**
	 * main constructor
	 * @param context
	 * @param subscriptionSection
	 */
	public SubscriptionCommand(Context context, SubscriptionSection subscriptionSection) {
		super();
		this.context = context;
		
		slidingMenu = MainFragment.getSlidingMenu();
	
		if ( slidingMenu != null ) {
			slidingMenu.setOnClosedListener(this);
		}
		
		this.subscriptionSection = subscriptionSection;
	}

	/**
	 * Method to call to execute comand
	 * @param waitTillMenuClosed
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
		GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		// The fragment in the menu frame must be a MenuDrawerFragment. Its selection is set to the
		// index of the entry whose action is the subscription action.
		MenuDrawerFragment menuDrawerFragment = (MenuDrawerFragment)((Activity)context).getFragmentManager().findFragmentById(R.id.menu_frame);
		menuDrawerFragment.setMenuEntrySelectedAtIndex(genericMagDataHolder.getIndexByMenuEntry(genericMagDataHolder.getMenuEntryByAction(GenericConst.OPEN_SUBSCRIPTION_ACTION)));
		
		// No tag lookup guards the replace, so each call swaps in a new subscription fragment.
		String fragmentTag = subscriptionSection.name();
		
		((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new SubscriptionScreenFragment(), fragmentTag).commit();	
	}
}
