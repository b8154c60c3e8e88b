package com.melvarex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.melvarex.commands.AssociatedApplicationsCommand;
import com.melvarex.commands.ContentsCommand;
import com.melvarex.commands.CorporateCommand;
import com.melvarex.commands.CreditsCommand;
import com.melvarex.commands.LibraryCommand;
import com.melvarex.commands.SettingsCommand;
import com.melvarex.commands.SubscriptionCommand;
import com.melvarex.commands.SubscriptionCommand.SubscriptionSection;
import com.melvarex.controllers.MenuDrawerFragment;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.utils.StatisticManager.TagBuilder;

/**
 * Opens whatever a menu entry's action points to, sends a statistics tag for it, and marks the
 * entry as selected in the left menu.
 */
public class BannerManager
{
/**
 * Show Menu Item Content OR start the right Command assigned to the menu item given its action name.
 * @param context The context in the current Activity
 * @param menuEntryActionName The corresponding action name
 * @param waitTll Whether the content is shown only once the menu is closed (categories and kiosks)
 * @param parameter Option for the subscription page ("editor" opens the editor section)
 */
	public static void showMenuItemWithActionName(Context context, String menuEntryActionName, boolean waitTll,String parameter) 
	{
		GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
		
		// An unknown action returns here, so no command runs, no tag is sent and the menu
		// selection is left unchanged.
		MenuEntry menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuEntryActionName);
		if(menuEntry == null)
			return;
		
		//for category
		if(menuEntry.isACategory) {
			// start a Contents Command for the given category
			ContentsCommand contentsCommand = new ContentsCommand(context, menuEntry);
			// Only categories and kiosks honour waitTll. Library always passes true, subscription
			// always passes false, and the remaining pages execute at once.
			contentsCommand.executeAfterMenuClosed(waitTll);
			
			// keep the selected menu action in sync
			dataHolder.currentlySelectedMenuAction = menuEntry.entryAction;
			
			TagBuilder tagBuilder = new TagBuilder("CATEGORY")
	    	.withCategoryName(menuEntry.entryAction);      	
	    	StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
		}
		// for kiosque
		else if (menuEntry.isAKiosque)
		{
			// Start a corporate command for this Kiosk
			
			CorporateCommand corpCommand = new CorporateCommand(context, menuEntry);
			corpCommand.executeAfterMenuCloded(waitTll);
			
			// Kiosks are tagged as "CATEGORY" too, with the entry action as the category name.
			TagBuilder tagBuilder = new TagBuilder("CATEGORY")
	    	.withCategoryName(menuEntry.entryAction);      	
	    	StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
		}
		else if(TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_LIBRARY_ACTION))
		{
			//Open library
			LibraryCommand command = new LibraryCommand(context);
			command.executeAfterMenuClosed(true);
			
			TagBuilder tagBuilder = new TagBuilder("LIBRARY");
		    StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
								
		}
		else if(TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_SUBSCRIPTION_ACTION))
		{
			//Open subscription page
			SubscriptionCommand subscriptionCommand;
			// Any value other than "editor" opens the store section.
			if(parameter.equals("editor")){
				subscriptionCommand = new SubscriptionCommand(context, SubscriptionSection.EDITOR);
			}else{
				subscriptionCommand = new SubscriptionCommand(context, SubscriptionSection.STORE);
			}
			
			subscriptionCommand.executeAfterMenuClosed(false);

			TagBuilder tagBuilder = new TagBuilder("SUBSCRIPTION");
			StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
					
		}
		else if(TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_ASSOCIATED_APPS_ACTION)){
			//Open associated applications page
			AssociatedApplicationsCommand command = new AssociatedApplicationsCommand(context);
			command.execute();
			TagBuilder tagBuilder = new TagBuilder("ASSOCIATE_APPLICATIONS");
			StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
						
		}else if(TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_SETTINGS_ACTION)){
			//Open the Settings page
			
			SettingsCommand command = new SettingsCommand(context);
			command.execute();
			
			TagBuilder tagBuilder = new TagBuilder("SETTINGS");
			StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
								
		}else if(TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_CREDITS_ACTION)){
			//Open Credits page
			
			CreditsCommand command = new CreditsCommand(context);
			command.execute();
			
			TagBuilder tagBuilder = new TagBuilder("CREDITS");
			StatisticManager.sendTag(tagBuilder, StatisticType.FLURRY, StatisticType.XITI);
								
		}

		// Set the left menu selected item.
		MenuDrawerFragment menuDrawerFragment = (MenuDrawerFragment) ((Activity) context).getFragmentManager().findFragmentById(R.id.menu_frame);
		// This runs for every matched entry, even one whose action fits no branch above. The
		// context must be an Activity that hosts a MenuDrawerFragment in R.id.menu_frame, or the
		// cast fails.
		menuDrawerFragment.setMenuEntrySelectedAtIndex(dataHolder.getIndexByMenuEntry(menuEntry));
	}
}
