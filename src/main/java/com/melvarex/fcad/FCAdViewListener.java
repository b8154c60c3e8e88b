/*
 * Receives FCAdView's close event and the tapped ad's click URL.
 */
package com.melvarex.fcad;

public interface FCAdViewListener
{
	public void onFCAdEnd();
	public void onFCAdClick(String url);
}
