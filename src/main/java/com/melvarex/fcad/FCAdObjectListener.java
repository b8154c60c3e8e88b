package com.melvarex.fcad;

import java.util.Map;

/**
 * onFCADJSONReceived comes first. onFCAdReadyToDisplay follows only after the media update
 * finishes, on the main thread.
 */
public interface FCAdObjectListener {

	public void onFCAdReadyToDisplay();
	
	public void onFCADJSONReceived(boolean isValid, Map<String,String> parameters );
}
