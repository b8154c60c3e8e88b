/*
 * Represents a video component whose platform, link, control-bar flag and loop flag come from the
 * JSON "Properties" object read in initSpecific. activate places an inline view on the page:
 * Kewego and Explicit videos get a MozzoRealVideoView, and every other platform gets a
 * MozzoVideoView. toFullscreen either opens a fullscreen activity or hands the link to an external
 * app through an intent. For Kewego, the stream URL comes from two HTTP API calls, an app token
 * first and then the stream, each run by the inner HttpOperation task. The calling thread blocks
 * on that task and reads the result from the shared httpResponse and exception fields.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenRealVideo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenVideo;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 
 * The video interactive component class. Manage Youtube, Vimeo, Kewego videos, .. adn any other .mp4 video
 *
 */
public class MozzoIAC_Video extends MozzoIAComponent {
	/** video url */
	public String			link;
	/** flag to know if the controllbar is displayed when video is played or not */
	public boolean			controlBar;
	/** platform (Youtube, Vimeo, ...) */
	public String			plateforme;
	/** Brigthcove id */
	public String			brightCoveId;
	/** Brigthcove key */
	public String			brightCoveKey;
	/** flag which indicate if the video must be played in loop */
	public boolean			loop;

	/** Kewego app token (require for kewego video, which has to do an api call) */
	private String			kewegoAppToken;

	/**
	 * Written by HttpOperation on its background thread and read by the caller after get()
	 * returns. It holds the response body on HTTP 200 and "error" when the request throws, and it
	 * is left unchanged for any other status.
	 */
	private String			httpResponse;
	/**
	 * Set only together with httpResponse = "error", so the caller can rethrow the matching
	 * exception type.
	 */
	private Exception		exception;

	public MozzoIAC_Video(Context context, JSONObject json, MozzoMzFile mzFile, int pageNumber, String type) throws JSONException {
		super(context, json, mzFile, pageNumber, type);

		// A null token makes the first getKewegoStreamURL call fetch one before it asks for the
		// stream.
		kewegoAppToken = null;
		this.context = context;
	}

	/**
	 * 
	 * Get the url of the kewego video by doing an API Call
	 *
	 * @return the Url of the kewego video
	 * @throws JSONException
	 * @throws ClientProtocolException
	 * @throws IOException
	 */
	public String getKewegoStreamURL() throws JSONException, ClientProtocolException, IOException {
		// find the kewego code
		String sSig = link.substring(link.lastIndexOf("/") + 1); // the kewego code = the string AFTER the last "/" in the link
		// Strips the file extension, so a link ending in "/abc123.mp4" gives the sig "abc123"; a
		// dot at index 0 is kept.
		int nExtension = sSig.indexOf(".");
		if (nExtension > 0) {
			sSig = sSig.substring(0, nExtension);
		}

		// check the kewego app token
		if (kewegoAppToken == null || kewegoAppToken.equals("")) {
			// Stores the token in kewegoAppToken, and later calls reuse it.
			getKewegoAppToken();
		}

		// find the video link
		String sApiCallURL = "http://api.kewego.com/iphone/getStreamURL/?format=iphone&APIFormat=json&appToken=" + kewegoAppToken + "&sig=" + sSig;

		// Resets the shared fields so a previous request's body or error cannot be mistaken for
		// this one's.
		httpResponse = "";
		exception = null;
		HttpOperation ho = new HttpOperation();
		ho.execute(new String[] { sApiCallURL });
		try {
			// get() blocks this thread until doInBackground finishes; its own exceptions are only
			// printed, and the outcome is then read from the fields.
			ho.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// The cause was already logged in the background task. If the stored exception is neither
		// type, the code falls through to JSON parsing, which then fails on "error".
		if (TextUtils.equals(httpResponse, "error")) {
			if (exception instanceof ClientProtocolException) {
				Log.e("MOZZO_READER", "ClientProtocolException caught while getting kewego video url", exception);
				throw new ClientProtocolException();
			} else if (exception instanceof IOException) {
				Log.e("MOZZO_READER", "IOException caught while getting kewego video url", exception);
				throw new IOException();
			}
		}
		
		try {
			Log.d("HTTP RESPONSE", httpResponse);
			// Expects kewego_response.message.videoStream; an empty or non-JSON body ends up in
			// the JSONException branch.
			return new JSONObject(httpResponse).getJSONObject("kewego_response").getJSONObject("message").getString("videoStream");
		} catch (JSONException e1) {
			Log.e("MOZZO_READER", "JSONException caught while getting kewego video url", e1);
			throw e1;
		}
	}

	/**
	 * 
	 * Get a kewego app token by doing an API Call and store it
	 *
	 * @throws ClientProtocolException
	 * @throws IOException
	 * @throws JSONException
	 */
	private void getKewegoAppToken() throws ClientProtocolException, IOException, JSONException {
		String sApiCallURL = "http://api.kewego.com/app/getToken/?appKey=" + MozzoConsts.kewegoKey + "&APIFormat=json";

		// Leaves the token empty until parsing succeeds, so a failed fetch is retried by the next
		// getKewegoStreamURL call.
		kewegoAppToken = "";

		HttpOperation ho = new HttpOperation();
		ho.execute(new String[] { sApiCallURL });
		try {
			ho.get();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (TextUtils.equals(httpResponse, "error")) {
			if (exception instanceof ClientProtocolException) {
				throw new ClientProtocolException();
			} else if (exception instanceof IOException) {
				throw new IOException();
			}
		}
		
		try {
			// The same response shape as the stream call, with the token under message.appToken.
			kewegoAppToken = new JSONObject(httpResponse).getJSONObject("kewego_response").getJSONObject("message").getString("appToken");
			Log.d("kewegoAppToken", "app token received");
		} catch (JSONException e) {
			Log.e("MOZZO_READER", "JSONException caught while getting kewego app token", e);
			throw e;
		}
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage from, boolean ajouterALaListe) {
		// Does nothing while the controller forbids activation, and then no statistic is recorded
		// either.
		if (magView.controller.IACanBeenActivated) {
			super.activate(magView, from, ajouterALaListe);

			// construction & ajout du composant vidéo
			if (plateforme.equals("Kewego") || plateforme.equals("Explicit")) {// Kewego & explicit => MozzoRealVideoView
				// Kewego and Explicit take their view from getInstance, while other platforms
				// build a new view on every activation.
				MozzoRealVideoView v = MozzoRealVideoView.getInstance(magView.getContext(), from, this, magView);
				magView.addComponentView(v, ajouterALaListe);
			} 
			else { // Vimeo, Youtube, Daily => MozzoVideoView
				MozzoVideoView v = new MozzoVideoView(magView.getContext(), from, this, magView);
				magView.addComponentView(v, ajouterALaListe);								
			}

			// The interactivity start is reported only after the view has been added to the page.
			if (MozzoReaderController.statistic != null)
				MozzoReaderController.statistic.onInterractivityStart(name, this.type, from.index, false);
		}
	}

	/**
	 * Extract the youtube tag from the link of the video
	 *
	 * @return the youtube tag
	 */
	public String getYouTubeTagFromLink() {
		String eid = link;

		if (eid.startsWith("http")) {
			int debIndex = eid.indexOf("v=") + 2;
			int finIndex = eid.indexOf("&", debIndex);
			if (finIndex == -1)
				finIndex = eid.length();

			eid = eid.substring(debIndex, finIndex);
		}

		return eid;
	}

	@Override
	protected void initSpecific(JSONObject json) throws JSONException {
		// Platform, Link and ControlBar are required here, and getString throws JSONException if
		// any is missing.
		JSONObject propsJson = json.getJSONObject("Properties");
		this.plateforme = propsJson.getString("Platform");
		this.link = propsJson.getString("Link");
		this.controlBar = propsJson.getString("ControlBar").equals("true");

		// The BrightCove id and key are read only for that platform and stay null otherwise.
		if (this.plateforme.equals("BrightCove")) {// if brightCove => get the id & the key
			this.brightCoveId = propsJson.getString("BrightCoveID");
			this.brightCoveKey = propsJson.getString("BrightCoveKey");
		}

		try {
			this.loop = propsJson.getBoolean("AutoReplay");
			this.controlBar = propsJson.getBoolean("ControlBar");
		} catch (JSONException e1) {
			this.loop = false;
		}
	}

	@Override
	public void toFullscreen(MozzoPage from, Context currentContext, MozzoReaderController docViewer, MozzoIAC_Button caller, boolean setActive) {
		// Closes the active components and sets doNotDestroy before another activity takes over
		// the screen.
		docViewer.magView.closeAllActivated(true, false);
		docViewer.doNotDestroy = true;

		if (plateforme.equals("Kewego") || plateforme.equals("Explicit")) { 
			try {
				// Frees bitmaps before the fullscreen player starts, and any failure is ignored so
				// the launch still proceeds.
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, false);
			} catch (Exception e1) {}

			// The fullscreen activity receives the component and file through static weak
			// references rather than intent extras, so it holds neither strongly.
			MozzoFullscreenRealVideo.component = new WeakReference<MozzoIAC_Video>(this);
			MozzoFullscreenRealVideo.mzFile = new WeakReference<MozzoMzFile>(mzFile);
			Intent myIntent = new Intent(currentContext, MozzoFullscreenRealVideo.class);
			currentContext.startActivity(myIntent);
		}
		else { 
			if (this.plateforme.equals("YouTube")) {
				try {
					// Hands the tag to whichever app handles the vnd.youtube scheme. On success it
					// returns early, skipping the bitmap freeing and the MozzoFullscreenVideo
					// reference. If startActivity throws, the code falls through to those steps.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube://" + getYouTubeTagFromLink()));
					intent.putExtra("force_fullscreen", true);
					currentContext.startActivity(intent);

					return;
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (this.plateforme.equals("Vimeo")) {
				// For Vimeo, link holds only the video id, which is appended to the player URL.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://player.vimeo.com/video/" + link));
				currentContext.startActivity(intent);
			} else if (this.plateforme.equals("DailyMotion")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
				currentContext.startActivity(intent);
			}

			// optimisation mémoire
			// tuer les bitmaps qui baladent ...
			try {
				MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, false);
			} catch (Exception e) {
			}

			// Set for every platform in this branch, including unrecognised ones that launch
			// nothing, except after a successful YouTube launch.
			MozzoFullscreenVideo.component = new WeakReference<MozzoIAC_Video>(this);
		}
	}
	
	/**
	 * Runs one GET on params[0] and returns nothing itself; its only output is the two outer
	 * fields.
	 */
	class HttpOperation extends AsyncTask<String, Void, Void>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params)
		{
			DefaultHttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(params[0]);
			try {
				HttpResponse localHttpResponse = httpClient.execute(httpGet);
				// Any status other than 200 leaves both fields untouched, so the caller parses
				// whatever httpResponse held before.
				if(localHttpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
					HttpEntity localHttpEntity = localHttpResponse.getEntity();
					InputStream localInputStream = localHttpEntity.getContent();
					BufferedReader localBufferedReader = new BufferedReader(new InputStreamReader(localInputStream));
					StringBuilder sBuilder = new StringBuilder();

					String line;
					// readLine drops line breaks, so a multi-line body is joined into a single
					// line; JSON parsing is unaffected by this.
					while ((line = localBufferedReader.readLine()) != null) {
						sBuilder.append(line);
					}

					httpResponse = sBuilder.toString(); 
				}
			} catch (ClientProtocolException e) {
				Log.e("MOZZO_READER", "ClientProtocolException caught while doing httpRequest in video component", e);
				exception = e;
				httpResponse = "error";
			} catch (IOException e) {
				Log.e("MOZZO_READER", "IOException caught while doing httpRequest in video component", e);
				exception = e;
				httpResponse = "error";
			}

			return null;
		}
		protected void onPostExecute() {
		}
	}
}
