/*
 * Logs the user in to an editor subscription through a web service and records the outcome in
 * SecureDataHandler. connectToEditor posts the login and password, and the JSON reply's data
 * object is kept in dataJSONObject. If the reply carries editorSubscriptionInvokesURL, a web form
 * popup is shown first and the reply is parsed only when that form is validated; otherwise it is
 * parsed at once. parseWebServiceResponse stores either subscription dates with menus or a list of
 * content ids, then saves the credentials and passes the server message to the callback. Errors
 * clear the stored subscription, and cancelling the form reports failedToConnect.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Context;

import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.WebserviceProxy;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscriptionManager {

	// Special callbacks that warn the EditorSubscriptionViewController about the operation results or errors
	public interface EditorSubscriptionManagerCallback {
		void connecetdToEditorSubscriptionWithMessage(String message);
		void failedToConnectWithMessage(String message);
		void failedToConnect();
	}
	
	private Context context;
	private SecureDataHandler secureDataHandler;
	private EditorSubscriptionManagerCallback editorSubscriptionManagerCallback;
	/**
	 * Data object of the last reply; shared between the web service callback and the form callback
	 * because parsing may wait until the form is validated.
	 */
	private JSONObject dataJSONObject;
	/**
	 * login and password are kept so they are stored only once a reply has been parsed
	 * successfully.
	 */
	private String login;
	private String password;
	/**
	 * Once set by a reply, it is not reset by this class, so it stays for later replies on the
	 * same instance.
	 */
	private String urlToForm;
	private WebFormPopupHandler webFormPopupHandler;
	
	/**
	 * context must be an Activity when a reply carries a form URL, because the popup code casts it
	 * to reach the window.
	 */
	public EditorSubscriptionManager(Context context){
		this.context = context;
		secureDataHandler = SecureDataHandler.getSecureDataHandler();
		webFormPopupHandler = new WebFormPopupHandler();
		webFormPopupHandler.setWebFormPopupHandlerCallback(webFormPopupHandlerCallback);

	}
	
	public void setEditorSubscriptionManagerCallback(EditorSubscriptionManagerCallback editorSubscriptionManagerCallback){
		this.editorSubscriptionManagerCallback = editorSubscriptionManagerCallback;
	}
	
	// Method called to perform a login operation 
	public void connectToEditor(String editorLogin, String editorPassword){
		
		List<NameValuePair> param = new ArrayList<NameValuePair>();
		login = editorLogin;
		password = editorPassword;
		
		param.add(new BasicNameValuePair("login", editorLogin));
		param.add(new BasicNameValuePair("password", editorPassword));
		WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, GenericConst.LOGIN_TO_EDITOR_URL).withParameters(param).
				responseCallback(webserviceProxyCallback)
				.build();
		// The outcome comes back through webserviceProxyCallback, not as a return value.
		webserviceProxy.callWebservice();
	}
	
	// Callback that handles the successful or the failure webservice responses
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		
		@Override
		public void onJSONObjectReturned(int taskCode, JSONObject jsonObject) {
			
			try {
				// A missing data object or any JSON error below ends in the catch, which only
				// prints the stack trace; no manager callback is invoked then.
				dataJSONObject = jsonObject.getJSONObject("data");
				
				if (dataJSONObject.has("editorSubscriptionInvokesURL"))
					urlToForm = dataJSONObject.getString("editorSubscriptionInvokesURL");
				
				// The form is shown only when a callback is registered; with a URL but no callback
				// the reply is parsed directly.
				if (urlToForm != null  && editorSubscriptionManagerCallback != null){
					// The Activity window's root content view is the anchor for the popup.
					webFormPopupHandler.showFormPopup(((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content), urlToForm);
				}
				
				else
					parseWebServiceResponse();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void onError(JSONObject jsonObject, int taskCode, int errorCode) {
			// Any stored subscription is cleared before the failure is reported.
			secureDataHandler.setDisconnectedFromEditorSubscription();
			String messageError = null;
			// errorCode 1 gives the login failure text; any other code gives the no-network text.
			if (errorCode == 1)
				messageError = context.getString(R.string.login_failed);
			else
				messageError = context.getString(R.string.error_no_network);

			if (jsonObject != null){
				try {
					// A server alertMsg replaces the default; if it is absent, getString throws
					// before the assignment, so the default text is kept.
					messageError = jsonObject.getJSONObject("data").getString("alertMsg");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (editorSubscriptionManagerCallback != null) editorSubscriptionManagerCallback.failedToConnectWithMessage(messageError);
		}
		
		
	};
	
	private WebFormPopupHandler.WebFormPopupHandlerCallback webFormPopupHandlerCallback = new WebFormPopupHandler.WebFormPopupHandlerCallback() {

        @Override
        public void onFormValidationPerformed() {
            try {
                // Parses the reply saved in dataJSONObject before the form was shown.
                parseWebServiceResponse();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onFormValidationCancelled() {
            if (editorSubscriptionManagerCallback != null)  editorSubscriptionManagerCallback.failedToConnect();
        }
    };
	
	// Treatment of a successful webservice response
	private void parseWebServiceResponse() throws JSONException{

		// Two reply shapes are handled; if neither startDate nor issues is present, only the
		// message and credentials below are handled.
		if (dataJSONObject.has("startDate") ){							// the response holds the start date, end date and associated menus
			String subscriptionStartDate = dataJSONObject.getString("startDate");
			// Once startDate is present, endDate and associatedMenus are required, and a missing
			// one throws JSONException to the caller.
			String subscriptionEndDate = dataJSONObject.getString("endDate");
			List<String> listOfAssociatedMenus = new ArrayList<String>();
			JSONArray menusJSONArray = dataJSONObject.getJSONArray("associatedMenus");

			for (int i = 0; i < menusJSONArray.length(); i++){
				listOfAssociatedMenus.add(menusJSONArray.getString(i));
			}

			secureDataHandler.setConnectedToEditorSubscription(subscriptionStartDate, subscriptionEndDate, listOfAssociatedMenus);

		}
		else if (dataJSONObject.has("issues")){						// the response holds a list of content ids used to deliver the contents
			JSONArray issuesIdsArray = dataJSONObject.getJSONArray("issues");
			List<String> contentIdsToDeliverArray = new ArrayList<String>();

			for (int i = 0; i < issuesIdsArray.length(); i++){
				contentIdsToDeliverArray.add(issuesIdsArray.getString(i));
			}
			secureDataHandler.setConnectedToEditorSubscription(contentIdsToDeliverArray);
		}

		// alertMsg is required; an empty value, for example "", is replaced by the built-in
		// success text.
		String loginSuccessMessage = dataJSONObject.getString("alertMsg");									// pick the text message sent by the WS
		if (loginSuccessMessage.isEmpty()) loginSuccessMessage = context.getString(R.string.editor_login_successfull);
		// Credentials are saved only after the subscription data above was stored without error.
		secureDataHandler.setEditorSubscriptionCredentials(login, password);

		if (editorSubscriptionManagerCallback != null)  editorSubscriptionManagerCallback.connecetdToEditorSubscriptionWithMessage(loginSuccessMessage);
	}
}
