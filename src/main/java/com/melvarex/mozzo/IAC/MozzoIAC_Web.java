package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenWeb;
import com.melvarex.mozzo.views.MozzoWebView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * The webview interactive component class
 *
 */
public class MozzoIAC_Web extends MozzoIAComponent {
	/** the url to invoke (file or URL) */
	public String			url;
	/** list of keys (keys to replace) */
	public ArrayList<String>	keys;

	/** flag indicating if the web content may trigger rules through "mozzorules://" urls */
	public boolean			hasEmbedRules;

	private MozzoMagView	mozzoMagView;
	private MozzoWebView	webView;

	public MozzoIAC_Web(Context context, JSONObject json, MozzoMzFile mzFile, int pageNumber, String type) throws JSONException {
		super(context, json, mzFile, pageNumber, type);

		this.context = context;
	}

	@Override
	public void activate(MozzoMagView magView, MozzoPage from, boolean ajouterALaListe) {
		if (magView.controller.IACanBeenActivated) {
			super.activate(magView, from, ajouterALaListe);

			mozzoMagView = magView;

			// construction of the webview
			webView = new MozzoWebView(magView.getContext(), from, this, magView);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (hasEmbedRules && url.startsWith("mozzorules://")) {
						String jsonToInterpret = url.substring(13);
						try {
							ArrayList<MozzoIAC_Rule> rules = MozzoIAC_Rule.getRuleFromJSON(new JSONArray(jsonToInterpret), pageNum);
							if (rules != null && rules.size() > 0) {
								for (MozzoIAC_Rule r : rules)
									r.apply(mozzoMagView);
							}
						} catch (Exception e) {
						}

						return true;
					}

					return false;
				}
			});

			webView.clearCache(true);

			// null when the decrypted page was already loaded into webView.
			String urlToLoad = constructUrlToInvoque(webView);
			if (urlToLoad != null)
				webView.loadUrl(urlToLoad);

			magView.addComponentView(webView, ajouterALaListe);

			if (MozzoReaderController.statistic != null)
				MozzoReaderController.statistic.onInterractivityStart(name, this.type, from.index, false);
		}
	}

	/**
	 * Build the url from all information (e.g. a string with all parameters: "&key1=value1&key2=value2").
	 * For an encrypted local file, the decrypted page is loaded into the given webview and null is returned.
	 */
	public String constructUrlToInvoque(WebView wv) {
		String urlToInvoque;

		if (url.startsWith("http://") || url.startsWith("https://")) {// if it is an URL
			if (url.contains("www.google.fr/maps/")) { // for google maps view
				urlToInvoque = "https://maps.google.com/?ll=37.0625,-95.677068";
			} else if (url.substring(url.length() - 4).equals(".pdf")) { // for pdf display
				urlToInvoque = "https://docs.google.com/viewer?url=" + url;
			} else { // other types of urls
				urlToInvoque = url;
			}
		} else { // if it is a relative url (file) -> get the tempFile
			// An HTML kit "kit.zip" is read from the directory contentId/kit, opening its
			// index.html.
			if (url.endsWith(".zip")) {
				// HTML kit
				File htmlKit = MozzoFileProxy.getDir(mzFile.contentId + "/" + url.substring(0, url.length() - 4));
				urlToInvoque = "file://" + htmlKit.getAbsolutePath() + "/" + "index.html";
			} else {
				File tempFile = MozzoFileProxy.getFile(url, mzFile.contentId);
				urlToInvoque = "file://" + tempFile.getAbsolutePath();
			}
		}

		// add additional parameters if there is parameters
		if (keys != null && keys.size() > 0) {
			String parameters = "";
			boolean first = true;

			if (!urlToInvoque.contains("?"))
				parameters = "?";
			else
				first = false;

			Iterator<String> it = keys.iterator();
			while (it.hasNext()) {
				String key = it.next();

				if (!first)
					parameters += "&" + key + "=" + MozzoTextKeyManager.instance.getValueForKey(key);
				else
					parameters += key + "=" + MozzoTextKeyManager.instance.getValueForKey(key);

				first = false;
			}

			urlToInvoque += parameters;
		}

		// is file encrypted
		if (mzFile.cryptKey != null && !url.startsWith("http://") && !url.startsWith("https://")) {
			// uncrpytage du fichier & mise à jour du code html dans la vue

			// l'uncryptage n'est faite que sur la vue utilisée pour le loading
			// parce que sur les autres c'est celle du loading encore qui est chargée -> vue en cache
			if (wv != null) {
				File indexFile = url.endsWith(".zip") ? new File(MozzoFileProxy.getDir(mzFile.contentId + "/" + url.substring(0, url.length() - 4)), "index.html") : MozzoFileProxy.getFile(url, mzFile.contentId);
				File htmlKit = indexFile.getAbsoluteFile().getParentFile();

				// Buffer sized to the whole file; the native call fills it in place.
				byte[] cryptFile = new byte[(int) indexFile.length()];

				// decrypt page
				synchronized (MozzoNativeInterface.NATIVE_LOCK) {
					if (MozzoNativeInterface.NATIVE_AVAILABLE) {
						MozzoNativeInterface.naUncryptFileAES(mzFile.cryptKey.getBytes(), mzFile.cryptIv.getBytes(), cryptFile, indexFile.getAbsolutePath());
					}
				}

				wv.loadDataWithBaseURL(urlToInvoque, new String(cryptFile), "text/html", "utf-8", null);
			}

			return null;
		}

		return urlToInvoque;
	}

	@Override
	protected void initSpecific(JSONObject json) throws JSONException {
		JSONObject propsJson = json.getJSONObject("Properties");
		try {
			this.url = propsJson.getString("URL");
		} catch (JSONException e1) {
			// A missing URL becomes "", which takes the local-file branch.
			this.url = "";
		}

		try {
			this.hasEmbedRules = propsJson.getBoolean("EmbedRules");
		} catch (JSONException e1) {
			this.hasEmbedRules = false;
		}

		try {
			JSONArray keysValues = propsJson.getJSONArray("Keys");
			// Keys stay null when absent or empty, so no parameters are appended.
			if (keysValues != null && keysValues.length() > 0) {
				this.keys = new ArrayList<String>();
				for (int i = 0; i < keysValues.length(); i++) {
					this.keys.add(keysValues.getString(i));
				}
			}
		} catch (JSONException e1) {
			keys = null;
		}
	}

	@Override
	public void toFullscreen(MozzoPage from, Context currentContext, MozzoReaderController docViewer, MozzoIAC_Button caller, boolean setActive) {
		docViewer.magView.closeAllActivated(true, false);
		docViewer.doNotDestroy = true;

		MozzoFullscreenWeb.component = new WeakReference<MozzoIAC_Web>(this);

		// Matches "mailto:" anywhere in url and removes every occurrence to get the recipient.
		if (url.contains("mailto:")) {
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			String emailValue = url.replace("mailto:", "");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { emailValue });
			currentContext.startActivity(Intent.createChooser(emailIntent, ""));
		} else {
			Intent myIntent = new Intent(currentContext, MozzoFullscreenWeb.class);

			// With no webview, encrypted local content yields no "url" extra.
			String urlToLoad = constructUrlToInvoque(null);
			if (urlToLoad != null)
				myIntent.putExtra("url", urlToLoad);

			currentContext.startActivity(myIntent);
		}
	}
}
