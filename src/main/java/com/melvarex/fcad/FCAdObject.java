/*
 * Drives one ad from request to display. launchFCAdRequest fetches the JSON through FCAdGetter,
 * and onJSONReceived stores it in the FCAdData shared for the ad id and starts FCAdUpdate to fetch
 * media. OnUpdateEnd then marks the ad ready and notifies the listeners. For interstitials that
 * deliver content during the activation period, it also hands the delivery dates to the content
 * listener.
 */
package com.melvarex.fcad;

import android.net.ParseException;
import android.os.AsyncTask;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class FCAdObject implements FCAdGetterListener, FCAdUpdate.OnUpdateListener {

	public enum FCAdType {
		BANNER , INTERSTITIAL
	}

	private String adId = null;
	private String serveur_url = null;
	private FCAdType type = null;
	private FCAdData data = null;
	private FCAdObjectListener mAdObjectListener;
	private FCDeliverContentListener deliverContentlistener;
	private boolean isReadyToDisplay = false;
	
	public FCAdObject( String adId, String serveur_url, FCAdType type ) {
		this.adId = adId;
		this.serveur_url = serveur_url ;
		this.type = type ;
		this.isReadyToDisplay = false;
		// Objects built with the same ad id share this data, so JSON and files resolved earlier
		// under that id are visible here.
		data = FCAdData.getInstance(adId);
	}
	
	public void setFCAdObjectListener( FCAdObjectListener adObjectListener )
	{
		this.mAdObjectListener = adObjectListener;		
	}
	
	public void setFCDeliverContentListener( FCDeliverContentListener listener )
	{
		this.deliverContentlistener = listener;		
	}
	
	
	public void launchFCAdRequest()
	{
		FCAdGetter fcadGetter = new FCAdGetter(this.adId, this.serveur_url, this);
		fcadGetter.execute();
	}

	@Override
	public void onJSONReceived(String m_sAdJson) {

		Map<String,String> parameters = null;
		boolean hasJSON = false;
        // A null or empty body, or exactly "404 Document Not Found", counts as no ad. The listener
        // still hears about it, with hasJSON false and null parameters.
        if (m_sAdJson != null && !m_sAdJson.isEmpty() && !m_sAdJson.equals("404 Document Not Found")) {

            data.setJSON(m_sAdJson);
            FCAdEntry currentEntry = data.getCurrentEntrie();
            if (currentEntry != null) {
    		    parameters =currentEntry.convertToMap();
            }
    		// Runs even if parsing failed, so it acts on whatever entry the shared data still
    		// holds, and hasJSON is reported true.
    		startCampaign(this);
            hasJSON = true;
        }
        if( mAdObjectListener != null )
		{
			mAdObjectListener.onFCADJSONReceived(hasJSON, parameters);
		}

	}
	
	public void onError()
	{
		Log.e("FCADObject", "Error while guetting FCAd JSON");
	}
	
	private void startCampaign(FCAdUpdate.OnUpdateListener onUpdateListener)
	{
		if(data.getCurrentEntrie()!=null)
		{
			FCAdUpdate updateTask = new FCAdUpdate(adId);
			updateTask.setOnUpdateListener(onUpdateListener);
			updateTask.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	@Override
	public void OnUpdateEnd() {
		this.isReadyToDisplay = true;
		if( mAdObjectListener != null )
		{
			mAdObjectListener.onFCAdReadyToDisplay();
		}
		if( type == FCAdType.INTERSTITIAL && data.getCurrentEntrie().deliverContentDuringAdActivationPeriod && deliverContentlistener != null)
		{
			// Dates use "yyyy-MM-dd". If the start fails to parse, the end is never parsed, so
			// both stay at the current time. If only the end fails, only the end stays at the
			// current time.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		    Date startDeliverDate = new Date();
		    Date endDeliverDate = new Date();
			try {
				startDeliverDate = dateFormat.parse(data.getCurrentEntrie().deliverContentStartDate);
				endDeliverDate = dateFormat.parse(data.getCurrentEntrie().deliverContentEndDate);
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (java.text.ParseException e) {
				e.printStackTrace();
			}

			deliverContentlistener.onFCADisDeliveringContentOnPeriod(startDeliverDate, endDeliverDate);

		}       
	}
	
	public FCAdData getData()
	{
		return data;
	}
	
	public FCAdType getType()
	{
		return type;
	}

	public FCAdObjectListener getAdObjectListener()
	{
		return mAdObjectListener;
	}
	
	public boolean isReadyToDisplay()
	{
		return isReadyToDisplay;
	}
	

}
