package com.melvarex.utils;

import org.apache.http.HttpResponse;

/**
 * Called on the sender thread, or on the thread that called sendRequest when a Handler was
 * requested. The response is null whenever a_bConnectionError is true.
 */
public interface FCHttpResponseListener {

	/**
	 * Called when sendRequest returns.<br/>
	 * The response is not guaranteed to be valid. If the a_bConnectionError parameter
	 * is true, the response is null. It is still necessary to test the response returned by the server though.
	 * @param a_oResponse		The resulting response sent by the server or null if a connection error occurred.
	 * @param a_bConnectionError	If an error occurs during connection, this will be true and the response will be null.
	 */
	public void onResponseReceived(HttpResponse a_oResponse, boolean a_bConnectionError);
}
