package com.melvarex.mozzo.data;

/**
 * Implemented by the host UI. Each prompt should pass the entered value to the matching
 * MozzoBlueWrapper verify method. That method calls back here on failure with an error message,
 * which is null on a first prompt.
 */
public interface MozzoEnlistUI {
	/**
	 * Called by {@link MozzoBlueWrapper}, asks for any identifier the user has to enter.
	 * @param contentId The identifier of the article or issue which would be downloaded.
	 * @param enlistListener This will be given to you by the current method. Return this object to {@link MozzoBlueWrapper#enlistVerifyIdentifier(String, String, MozzoEnlistListener, MozzoEnlistUI)}.
	 * @param errorMessage The error message you have returned in the JSON answer from your server's identifier URL.
	 */
	public void askForEnlistmentIdentifier(String contentId, MozzoEnlistListener enlistListener, String errorMessage);
	
	/**
	 * Called by {@link MozzoBlueWrapper}, asks for a specific activation code.
	 * @param contentId The identifier of the article or issue which would be downloaded.
	 * @param enlistListener This will be given to you by the current method. Return this object to {@link MozzoBlueWrapper#enlistVerifyCode(String, String, MozzoEnlistListener, MozzoEnlistUI)}.
	 * @param errorMessage The error message you have returned in the JSON answer from your server's code URL.
	 */
	public void askForEnlistmentCode(String contentId, MozzoEnlistListener enlistListener, String errorMessage);
}
