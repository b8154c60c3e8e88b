package com.melvarex.utils;

import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class FCHttpClient {	
	/**
	 * Runs one request on its own thread, then delivers the response directly or through a
	 * Handler.
	 */
	private static class AsynchronousSender extends Thread {

		/**
		 * The DefaultHttpClient used by the sender thread.
		 */
		private static final DefaultHttpClient m_oClient = new DefaultHttpClient();

		private HttpUriRequest m_oRequest;
		private Handler m_oHandler;
		
		private CallbackWrapper m_oWrapper;
		
		protected AsynchronousSender(HttpUriRequest a_oRequest, Handler a_oHandler, CallbackWrapper a_oWrapper) {
			m_oRequest = a_oRequest;
			m_oHandler = a_oHandler;
			m_oWrapper = a_oWrapper;
		}

		@Override
		public void run() {
			// Every sender shares one static client and locks on it, so requests run one at a
			// time. With a Handler, the lock is held until the callback has run, so a slow
			// callback delays the next request.
			synchronized(m_oClient) { //Wait for any current answer-listening to finish to execute this request
				try {
					m_oWrapper.m_oResponse = m_oClient.execute(m_oRequest);
				} catch (ClientProtocolException e) {
					m_oWrapper.m_bConnexionError = true;
				} catch (IOException e) {
					m_oWrapper.m_bConnexionError = true;
				} finally {
					if (m_oHandler != null) {
						// If the post fails, for instance because the Looper is quitting, the
						// callback never runs and the lock is released at once.
						if (m_oHandler.post(m_oWrapper)) {
							try {
								m_oWrapper.m_oDone.await(); //Keep the client until the answer has been handled
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
							}
						}
					}
					else m_oWrapper.m_oCallbackResponder.onResponseReceived(m_oWrapper.m_oResponse, m_oWrapper.m_bConnexionError);
				}
			}
		}
	}
	
	/**
	 * Makes the bridge between the callback (onResponseReceived of a_oCallbackResponder)
	 * and the Handler, by encapsulating both of them in one object.
	 */
	private static class CallbackWrapper implements Runnable {
		
		public HttpResponse m_oResponse = null;
		public boolean m_bConnexionError = false;
		public FCHttpResponseListener m_oCallbackResponder;
		/**
		 * Counted down in a finally, so the sender thread is released even when the callback
		 * throws.
		 */
		public final CountDownLatch m_oDone = new CountDownLatch(1);
		
		public CallbackWrapper(FCHttpResponseListener a_oCallbackResponder) {
			m_oCallbackResponder = a_oCallbackResponder;
		}
		
		@Override
		public void run() {
			try {
				m_oCallbackResponder.onResponseReceived(m_oResponse, m_bConnexionError);
			} finally {
				m_oDone.countDown();
			}
		}
	}
	
    /**
     * Starts send request that will call back the object when it is finished.
     * @param a_oRequest		A HttpGet or HttpPost.
     * @param a_oCallback		This class's onResponseReceived will be called with the answer that the server gave.
     * @param a_bHandleThread	If true, the callback is posted to a Handler of the calling thread instead of being called in the sender thread.
     */
    public static void sendRequest(HttpUriRequest a_oRequest, FCHttpResponseListener a_oCallback, boolean a_bHandleThread) {
    	// new Handler() binds to the calling thread's Looper. Passing true from a thread without a
    	// Looper throws a RuntimeException.
    	new AsynchronousSender(a_oRequest, (a_bHandleThread ? new Handler() : null), new CallbackWrapper(a_oCallback)).start();
    }
}
