/*
 * Opens the corporate kiosk screen for a menu entry after fetching its contents from a web
 * service. The constructor registers the command as the sliding menu's close listener.
 * executeAfterMenuCloded shows at once in landscape, or in portrait when not waiting; otherwise
 * onClosed does it once. showContent stores the fragment tag and starts the request. The callback
 * then parses the JSON and replaces the contents frame, and on error it still shows the screen
 * along with a toast.
 */
package com.melvarex.commands;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.widget.Toast;

import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.controllers.CorporateContentsScreenFragment;
import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.WebserviceProxy;
import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CorporateCommand implements SlidingMenu.OnClosedListener {
	Context context;
	private boolean contentIsAlreadyShown;
	private MenuEntry menuEntry;
	private SlidingMenu slidingMenu;

	/**
	 * Written by showContent before the request starts and read in the callback, so the fragment
	 * gets the tag of the latest request.
	 */
	private String tag;
	
	public CorporateCommand(Context context, MenuEntry menuEntry) {
		super();
		
		this.context = context;
		this.menuEntry = menuEntry;
		
		slidingMenu = MainFragment.getSlidingMenu();
	
		if ( slidingMenu != null ) {
			slidingMenu.setOnClosedListener(this);
		}
	}

	public void executeAfterMenuCloded(boolean waitTillMenuClosed) {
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
		tag = GenericConst.CORPORATE_SCREEN_FRAGMENT_TAG + menuEntry.entryAction;
		
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		// The entry action is sent as the kiosk id parameter.
		nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_ID, menuEntry.entryAction));
		
		// The response is saved locally and delivered to webserviceProxyCallback; the fragment
		// replacement waits for that callback rather than happening here.
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.FETCH_CONTENTS_URL).withParameters(nameValuePairs).responseIsToBeSavedLocally(true)
				.responseCallback(webserviceProxyCallback).build();

		webserviceProxy.callWebservice();
	}
	
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		
		@Override
		public void onJSONObjectReturned(int method, JSONObject responseJsonObject) {
			// The response is parsed before the screen fragment is created and committed.
			FetchContentJSONParser.parseJson(responseJsonObject);
		
			((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new CorporateContentsScreenFragment(menuEntry.entryAction), tag).commitAllowingStateLoss();
		}

		// On failure the same screen is still shown, followed by a long toast saying the kiosk
		// failed to open.
		@Override
		public void onError(JSONObject errorJsonObject, int task, int errorCode) {
			((Activity)context).getFragmentManager().beginTransaction().replace(R.id.contents_frame, new CorporateContentsScreenFragment(menuEntry.entryAction), tag).commitAllowingStateLoss();
			
			Toast.makeText(context.getApplicationContext(), context.getString(R.string.failed_to_open_kiosque), Toast.LENGTH_LONG).show();		
		}
	};
}
