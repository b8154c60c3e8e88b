package com.melvarex.mozzo.utils;

import org.apache.http.HttpResponse;

/**
 *	callback for asynchronous http requests 
 */
public interface MozzoResponseListener
{
	/**
	 * err is true when sending threw; response is then null.
	 */
	public void onResponseReceived(HttpResponse response, boolean err);
}
