package com.melvarex.utils;

import com.melvarex.fcad.FCAdGetterListener;

/**
 * Listener class for the fcadgetter module.
 * This class is used in the constructor of the FCAdGetter object.
 */
public class FCAdListener implements FCAdGetterListener {

	/**
	 * Called when an ad has been retrieved.
	 * @param a_sAdJson			The JSON string describing the ad.
	 */
	public void onJSONReceived(String a_sAdJson) {
		
	}
	
	/**
	 * Called when an error occured while retrieving the ad.
	 */
	public void onError() {
		
	}
}
