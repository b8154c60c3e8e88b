package com.melvarex.mozzo.data;

import org.apache.http.client.methods.HttpPost;

/**
 * Supplies enlistment requests and messages. MozzoBlueWrapper treats a non-200 response or JSON
 * without "status" as a server error and an IOException as a network error. Only status 0 counts
 * as success.
 */
public interface MozzoEnlistListener {
	/**
	 * You will return an {@link HttpPost} that will be executed in a background thread. The response must be a JSON string formatted that way :
	 * <code>
	 * 	{<br/>
	 * 	 "status" : 0 //0 for OK, any other value for error<br/>
	 * 	 "error" : "String" //Any error message to display to the user if the status is not 0<br/>
	 * 	}<br/>
	 * </code><br/>
	 * @param contentId The identifier of the article or issue which would be downloaded.
	 * @param identifier Any identifier typed by the user.
	 * @return The HttpPost connecting to your server.
	 */
	public HttpPost getEnlistIdentifyService(String contentId, String identifier);	

	/**
	 * You will return an {@link HttpPost} that will be executed in a background thread. The response must be a JSON string formatted that way :
	 * <code>
	 * 	{<br/>
	 *   "status" : 0 //0 for OK, any other value for error<br/>
	 *   "error" : "String" //Any error message to display to the user if the status is not 0<br/>
	 * 	}<br/>
	 * </code><br/>
	 * @param contentId The identifier of the article or issue which would be downloaded.
	 * @param code Any activation code entered by the user. The code will be sent to your server for validation.
	 * @return The HttpPost connecting to your server.
	 */
	public HttpPost getEnlistCodeService(String contentId, String code);
	
	/**
	 * Return a generic error message, to be displayed in case of connection error to the server (error 404, 501, etc.).
	 * @return Error message.
	 */
	public String getServerErrorMsg();

	/**
	 * Return a generic error message, to be displayed in case of network failure or connection timeout.
	 * @return Error message.
	 */
	public String getNetworkErrorMsg();

	/**
	 * This method will be called when enlistment is cancelled by the user.
	 */
	public void enlistCancelled();

	/**
	 * This method will be called when enlistment has successfully ended.
	 */
	public void postEnlist();
}
