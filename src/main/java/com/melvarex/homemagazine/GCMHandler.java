package com.melvarex.homemagazine;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.WebserviceProxy;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class GCMHandler {
	
	private static GCMHandler gcmHandlerSharedInstance;
	private Context context;
	
	WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
		@Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
            GCMRegistrar.setRegisteredOnServer(context, true);
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
            GCMRegistrar.setRegisteredOnServer(context, false);
        	unregister();
        }
		
	};
	
	public static GCMHandler getGCMHandlerSharedInstance(Context context) {
		if (gcmHandlerSharedInstance == null)
			gcmHandlerSharedInstance = new GCMHandler(context);
		return gcmHandlerSharedInstance;
	}
	
	private GCMHandler(Context context) {
		this.context = context;
		initialize();
	}
	
    private void initialize() {
    	
		// Make sure the device has the proper dependencies.
		GCMRegistrar.checkDevice(context);
	
		// Make sure the manifest was properly set.
		GCMRegistrar.checkManifest(context);
	
		final String regId = GCMRegistrar.getRegistrationId(context);
	
		if (TextUtils.isEmpty(regId)) {
			// Automatically registers application on startup.
			GCMRegistrar.register(context, AppParameters.PUSH_ID);
		} else {
			// Device is already registered on GCM, check server.
			if (GCMRegistrar.isRegisteredOnServer(context)) {
				// Send the registration id to the server again.
				registerDeviceToServer(regId);
			} else {
				// Try to register again.
					GCMRegistrar.register(context, AppParameters.PUSH_ID);

			}
		}
	}
	
	void registerDeviceToServer(final String regId) {
		
		if (!regId.isEmpty()) {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair(GenericConst.REGISTRATION_ID_PARAM, regId));

			WebserviceProxy webserviceProxy = 
	                new WebserviceProxy.WebserviceProxyBuilder(context, "http://api.publisher.example/v1.1/registerAndroid")
	                .withParameters(nameValuePairs)
	                .responseCallback(webserviceProxyCallback)
	                .build();

			webserviceProxy.callWebservice();
		}
	}

	/**
	 * Unregister this device from GCM.
	 */
	private void unregister() {

		GCMRegistrar.unregister(context);

		GCMRegistrar.onDestroy(context);
	}
	
}
