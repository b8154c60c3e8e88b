/*
 * Shows a web page filling the whole screen, with no title bar or status bar, loading the address
 * passed in the launching intent's URL extra.
 */
package com.melvarex.uikit;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

public class FCFullscreenWebAct extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Removes window bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Window features must be requested before any content is set, so these calls come before
		// setContentView.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Sets view
		ViewGroup.LayoutParams oLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		WebView oView = new WebView(this);
		oView.loadUrl(getIntent().getExtras().getString("URL"));
		this.setContentView(oView, oLayoutParams);
	}
}
