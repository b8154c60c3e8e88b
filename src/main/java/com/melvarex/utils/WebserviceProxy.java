/*
 * Posts form parameters to a URL in the background and returns the JSON reply through a weakly
 * held callback. callWebservice adds the app id, a cache timestamp, locale, device details,
 * version and an MD5 token. A status 0 reply goes to the listener and, with caching on, is saved
 * encrypted under a name derived from the URL. With caching on, an errorCode 0 reply or a network
 * failure is answered from the saved file.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WebserviceProxy {

	//REP Status Codes
	public static final int DATA_UP_TO_DATE = 0;
	/**
	 * Server errorCode values besides DATA_UP_TO_DATE; they are passed to onError unchanged.
	 */
	public static final int BAD_CREDENTIALS = 1;
	public static final int TOKEN_ERROR = 2;
	public static final int DEVICE_NOT_ALLOWED = 11;
	//Sytem status code
	public static final int SYSTEM_ERROR = -1;


	private PostRestTask postRestTask;

	private String urlString;
	private Context context;
	private String jsonFileName;
	private boolean responseIsToBeSavedLocally;
	private List<NameValuePair> parameters;
	private int taskCode = 99;
	/**
	 * Stays 99 when a status 1 reply has no errorCode, and otherwise keeps the value set by an
	 * earlier reply on this instance.
	 */
	private int errorCode = 99;
	private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

	/**
	 * Every branch is skipped once the listener is collected; status values other than 0 and 1
	 * trigger no callback.
	 */
	PostRestTask.PostRestResponseCallback restPostResponseCallback = new PostRestTask.PostRestResponseCallback() {
		@Override
		public void onRequestSuccess(int taskCode, String response) {
			if (webserviceProxyCallbackWeakReference != null && webserviceProxyCallbackWeakReference.get() != null) {
				try {
					JSONObject responseJSONObject = new JSONObject(response);
					int status = responseJSONObject.getInt("status");

					if (status == 0) {
						webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, responseJSONObject);
						// The raw response text is saved after the listener has had it.
						if (responseIsToBeSavedLocally) {
							FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, jsonFileName, response);
						}
					} else if (status == 1) {
						if (responseJSONObject.has("errorCode")) {
							errorCode = responseJSONObject.getInt("errorCode");
						}
						// For a reply such as {"status":1,"errorCode":0} with caching on, the
						// saved copy is returned in place of an error.
						if (errorCode == DATA_UP_TO_DATE && responseIsToBeSavedLocally) {
							try {
								String jsonDataFromFile = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
								webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, new JSONObject(jsonDataFromFile));
							} catch (IOException e) {
								e.printStackTrace();
								webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
							}
						} else {
							webserviceProxyCallbackWeakReference.get().onError(responseJSONObject, taskCode, errorCode);
						}
					}

				} catch (JSONException e) {
					handleError(taskCode, e);
				}
			}
		}

		@Override
		public void onRequestError(int taskCode) {
			if (webserviceProxyCallbackWeakReference != null && webserviceProxyCallbackWeakReference.get() != null) {
				String responseFromLocalStorage;
				// Without caching, a failed request reaches onError as SYSTEM_ERROR with
				// {"error":"SYSTEM_ERROR"}.
				if (!responseIsToBeSavedLocally) {
					try {
						JSONObject errorJsonObject = new JSONObject();
						errorJsonObject.put("error", "SYSTEM_ERROR");
						webserviceProxyCallbackWeakReference.get().onError(errorJsonObject, taskCode, SYSTEM_ERROR);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					try {
						// With caching, the last saved reply is served; a missing or unparsable
						// file goes to handleError.
						responseFromLocalStorage = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, jsonFileName);
						webserviceProxyCallbackWeakReference.get().onJSONObjectReturned(taskCode, new JSONObject(
								responseFromLocalStorage));
					} catch (IOException e) {
						handleError(taskCode, e);
					} catch (JSONException e) {
						handleError(taskCode, e);
					}
				}
			}
		}

		// Reports SYSTEM_ERROR with a null JSON object.
		private void handleError(int taskCode, Exception e) {
			e.printStackTrace();
			webserviceProxyCallbackWeakReference.get().onError(null, taskCode, SYSTEM_ERROR);
		}
	};

	public static class WebserviceProxyBuilder {

		private Context context;
		private String urlString;
		private boolean responseIsToBeSavedLocally;
		private List<NameValuePair> parameters;
		/**
		 * -1 unless withTaskCode is called.
		 */
		private int taskCode = -1;
		private WeakReference<WebserviceProxyCallback> webserviceProxyCallbackWeakReference;

		public WebserviceProxyBuilder(Context context, String urlString) {
			this.context = context;
			this.urlString = urlString;
		}

		public WebserviceProxyBuilder withParameters(List<NameValuePair> parameters) {
			this.parameters = parameters;
			return this;
		}

		public WebserviceProxyBuilder responseIsToBeSavedLocally(boolean responseIsToBeSavedLocally) {
			this.responseIsToBeSavedLocally = responseIsToBeSavedLocally;
			return this;
		}

		public WebserviceProxyBuilder responseCallback(WebserviceProxyCallback webserviceProxyCallback) {
			this.webserviceProxyCallbackWeakReference = new WeakReference<WebserviceProxyCallback>(webserviceProxyCallback);
			return this;
		}

		public WebserviceProxyBuilder withTaskCode(int taskCode) {
			this.taskCode = taskCode;
			return this;
		}

		public WebserviceProxy build() {
			return new WebserviceProxy(this);
		}
	}

	/**
	 * A given parameter list is used as is, so callWebservice appends to the caller's list. The
	 * context comes from the shared GenericMagDataHolder instance, not the builder.
	 */
	private WebserviceProxy(WebserviceProxyBuilder webserviceProxyBuilder) {
		this.context = GenericMagDataHolder.getSharedInstance();

		this.urlString = webserviceProxyBuilder.urlString;
		this.responseIsToBeSavedLocally = webserviceProxyBuilder.responseIsToBeSavedLocally;

		if (webserviceProxyBuilder.parameters == null) {
			this.parameters = new ArrayList<NameValuePair>();
		} else {
			this.parameters = webserviceProxyBuilder.parameters;
		}
		this.webserviceProxyCallbackWeakReference = webserviceProxyBuilder.webserviceProxyCallbackWeakReference;
		this.taskCode = webserviceProxyBuilder.taskCode;
	}

	public void callWebservice() {
		parameters.add(new BasicNameValuePair(GenericConst.APP_ID_PARAM, AppParameters.APP_ID));

		// Sent as 0 when caching is off or no saved file exists.
		int timestamp = 0;

		if (responseIsToBeSavedLocally) {
			timestamp = constructJSONFileName(parameters);
		}

		parameters.add(new BasicNameValuePair(GenericConst.TIMESTAMP, String.valueOf(timestamp)));

		parameters.add(new BasicNameValuePair(GenericConst.LOCALE, Locale.getDefault().getLanguage()));
		parameters.add(new BasicNameValuePair(GenericConst.OS, "ANDROID"));
		String deviceType;

		if (MainActivity.DEVICE_IS_A_TABLET) {
			deviceType = "T";
		} else {
			deviceType = "S";
		}

		parameters.add(new BasicNameValuePair(GenericConst.DEVICE_TYPE, deviceType));
		parameters.add(new BasicNameValuePair(GenericConst.UUID, Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID)));
		parameters.add(new BasicNameValuePair(GenericConst.VERSION, Utils.getAppVersionNameFromManifest(context)));

		addSecurisationParams();

		postRestTask = new PostRestTask(context, parameters, taskCode);
		postRestTask.setResponseCallback(restPostResponseCallback);
		// The serial executor runs this task one at a time with other serial AsyncTasks.
		postRestTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, urlString);
	}

	/**
	 * The token is the MD5 of "url|seconds|appId|random"; Locale.US keeps %d in ASCII digits. For
	 * random -42 and seconds 1000 the string ends "|1000|<app id>|-42".
	 */
	private void addSecurisationParams() {
		int randomNumber = new Random().nextInt();
		parameters.add(new BasicNameValuePair(GenericConst.RANDOM, Integer.toString(randomNumber)));
		String nowTimestamp = Long.toString(System.currentTimeMillis() / 1000);
		parameters.add(new BasicNameValuePair(GenericConst.CURRENT_TIMESTAMP, nowTimestamp));

		String token = String.format(Locale.US, "%s|%s|%s|%d", urlString, nowTimestamp, AppParameters.APP_ID, randomNumber);
		parameters.add(new BasicNameValuePair(GenericConst.TOKEN, Utils.md5(token)));
	}

	/**
	 * Names the cache file after the URL's last path segment, plus "_" and the KIOSQUE_ID value
	 * when present, as in "getIssues_7". It returns that file's modification time in seconds, or 0
	 * if the file is absent.
	 */
	private int constructJSONFileName(List<NameValuePair> parameters) {
		int timestamp = 0;

		String[] urlArray = urlString.split("/");
		String webserviceName = urlArray[urlArray.length - 1];

		jsonFileName = String.format("%s", webserviceName);

		for (NameValuePair nameValuePair : parameters) {
			if (nameValuePair.getName().equals(GenericConst.KIOSQUE_ID)) {
				jsonFileName = String.format("%s_%s", webserviceName, nameValuePair.getValue().toString());
				break;
			}
		}

		File file = new File(AppParameters.JSON_FILES_PATH + File.separatorChar + jsonFileName);
		if (file.exists()) {
			timestamp = (int) (file.lastModified() / 1000);
		}
		return timestamp;
	}

	/**
	 * Works only after callWebservice, which creates postRestTask.
	 */
	public void cancelWebserviceCall() {
		postRestTask.cancel(true);
	}

	/**
	 * Both methods carry the task code, so one listener can tell its requests apart.
	 */
	public interface WebserviceProxyCallback {
		public void onJSONObjectReturned(int taskCode, JSONObject jsonObject);

		public void onError(JSONObject jsonObject, int taskCode, int errorCode);
	}
}
