/*
 * A WebView that plays a YouTube video. The constructor enables JavaScript, hides zoom controls
 * and scroll bars, and extracts the video ID from the link. The first onMeasure then builds an
 * HTML page that embeds the player at the measured size and loads it. m_bLoaded makes that load
 * happen once, so later layout passes do not reload the page.
 */
package com.melvarex.uikit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

public class FCVideoView extends WebView {

	private String m_sYouTubeID;
	private boolean m_bLoaded;

	public FCVideoView(Context a_oContext, String a_sVideoURL) {
		super(a_oContext);
		m_bLoaded = false;

		// Settings
		getSettings().setJavaScriptEnabled(true);
		getSettings().setBuiltInZoomControls(false);
		setInitialScale(100);
		// Scroller
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);

		// Extract the YTID
		if (a_sVideoURL.contains("youtube")) {
			// Links without "youtube" leave the ID unset.
			getYouTubeTagFromLink(a_sVideoURL);
		}
	}

	public void getYouTubeTagFromLink(String a_sVideoURL) {
		if (a_sVideoURL.startsWith("http")) {
			// indexOf returns -1 when "v=" is absent, so after adding 2 the test below sees 1 and
			// falls through to the embed case.
			int nStart = a_sVideoURL.indexOf("v=");
			nStart += 2;

			if (nStart > 1) {
				// Example: a link ending in watch?v=abc&t=5 gives "abc"; without a following "&"
				// the ID runs to the end of the string.
				int nEnd = a_sVideoURL.indexOf("&", nStart);
				if (nEnd == -1) {
					nEnd = a_sVideoURL.length();
				}
				m_sYouTubeID = a_sVideoURL.substring(nStart, nEnd);
			}
			// Embed Case
			else if (a_sVideoURL.contains("embed")) {
				// The embed form takes everything after the last slash.
				int nEnd = a_sVideoURL.lastIndexOf("/");
				if (nEnd != -1) {
					m_sYouTubeID = a_sVideoURL.substring(nEnd + 1);
				}
			}
		}
	}

	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec) {
		String sContent;
		super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
		// Loads Content if needed
		if (!m_bLoaded) {
			// The player's width and height come from the measured size, and the ID is URI-encoded
			// before it is inserted.
			sContent = "<html><head><style>" + "* {" + "margin:0;" + "padding:0;" + "}" + "</style></head>" + "<body>"
					+ "<object width=\"" + getMeasuredWidth() + "\" height=\"" + getMeasuredHeight() + "\">"
					+ "<embed src=\"http://www.youtube.com/v/" + Uri.encode(m_sYouTubeID)
					+ "?version=3&autoplay=1&showsearch=0&enablejsapi=1&controls=0&showinfo=0&rel=0\" "
					+ "type=\"application/x-shockwave-flash\" width=\"" + getMeasuredWidth() + "\" height=\""
					+ getMeasuredHeight() + "\"/>" + "</body>" + "</html>";
			loadData(sContent, "text/html", "utf-8");

			m_bLoaded = true;
		}
	}

	public void unload() {
		destroy();
		destroyDrawingCache();
	}
}
