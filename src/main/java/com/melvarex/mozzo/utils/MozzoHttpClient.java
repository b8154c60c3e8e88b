package com.melvarex.mozzo.utils;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 *	utils class for sending asynchronous http request
 */
public class MozzoHttpClient
{
	/**
	 * Carries the response and the error flag from the sender thread to the listener; run() is
	 * what a Handler executes.
	 */
	private static class CallbackWrapper implements Runnable
	{
		public HttpResponse	response = null;
		public boolean		connexionError = false;
		public MozzoResponseListener callbackResponder;
		
		public CallbackWrapper(MozzoResponseListener callbackResponder)
		{
			this.callbackResponder = callbackResponder;
		}

		@Override
		public void run()
		{
			callbackResponder.onResponseReceived(response, connexionError);
		}
	}

	private static class AsynchronousSender extends Thread
	{
		private final static DefaultHttpClient client = new DefaultHttpClient();
		private HttpUriRequest request;
		/**
		 * Null when the listener should run on the sender thread; otherwise it was created on the
		 * thread that called sendRequest and runs the wrapper there.
		 */
		private Handler handler;
		private CallbackWrapper wrapper;
		
		protected AsynchronousSender(HttpUriRequest request, Handler handler, CallbackWrapper wrapper)
		{
			this.request = request;
			this.handler = handler;
			this.wrapper = wrapper;
		}
		
		@Override
		public void run()
		{
			try
			{
				// the send operation is synchronized between AsynchronousSender instances;
				// each request uses its own client so an unread response keeps its connection
				synchronized(client)
				{
					wrapper.response = new DefaultHttpClient().execute(request);
				}
			}
			catch (Exception e)
			{
				// Any failure sets the flag and leaves response null.
				wrapper.connexionError = true;
			}
			finally
			{
				// Runs in finally so the listener is reached after both success and failure.
				if(handler != null)
				{
					handler.post(wrapper);
				}
				else
				{
					wrapper.callbackResponder.onResponseReceived(wrapper.response, wrapper.connexionError);
				}
			}
		}
		
	}
	
	/**
	 * 	send an asynchronous http request and pass the response to the public callback
	 * 
	 * @param request 		the request to send
	 * @param callback 		the callback function to treat the server response
	 * @param runInUIthread 	if the callback must be posted to a handler of the calling thread or run in the sender thread
	 */
	public static void sendRequest(HttpUriRequest request, MozzoResponseListener callback, boolean runInUIthread)
	{
		// we create a responder to call user callback while handling connexion errors
		(new AsynchronousSender(request, runInUIthread ? (new Handler()) : null, new CallbackWrapper(callback))).start();
	}
}
