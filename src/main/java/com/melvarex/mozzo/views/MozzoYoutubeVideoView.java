/*
 * Plays a component's YouTube video inside a vertical layout holding a VideoView with a
 * MediaController. The constructor starts an RTSPUrlTask. On a background thread the task fetches
 * the component's video feed as XML and picks a stream URL from its media:content entries. On the
 * UI thread it hands that URL to startPlaying, which sizes the VideoView to this view and starts
 * playback. The remaining members fill the interactive-view contract with fixed or
 * eventsDisabled-based gesture answers, no mask, and a reverseEffect that removes the view from
 * the mag view.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class MozzoYoutubeVideoView extends LinearLayout implements MozzoIACView {

	public MozzoPage page;
	public MozzoIAC_Video component;
	public MozzoMagView magView;
	
	/**
	 * Fullscreen
	 */
	private boolean mIsFullscreen = false;
	
	private Uri uriYouTube;
	
	/**
	 * Videoview
	 */
	private VideoView videoView;
	
	/**
	 * MediaController
	 */
	private MediaController mController;
	
	public MozzoYoutubeVideoView(Context context, MozzoPage page, MozzoIAC_Video component, MozzoMagView magView) {
		super(context);
		this.page = page;
		this.component = component;
		this.magView = magView;
		
		setOrientation(LinearLayout.VERTICAL);
		
		videoView = new VideoView(getContext());
		
		//Initiate the mController for the video
		mController = new MediaController(getContext());   
		videoView.setMediaController(mController);
		videoView.requestFocus();
		
    	RTSPUrlTask rtspUrlTask = new RTSPUrlTask();
    	// The task gets null as its fallback URL, so when no stream URL is found, onPostExecute
    	// skips playback.
    	rtspUrlTask.execute(new String[]{null});
    	
		addView(videoView);
	}

	@Override
	public void unload() {
		if (MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		destroyDrawingCache();
	}

	@Override
	public void layout() {
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1.0f);
	}

	/**
     * Getters
     */
	@Override
	public MozzoIAComponent getComponent() { return component; }
	
	@Override
	public MozzoPage getPage() { return page; }
	
	/**
	 * Callbacks
	 */
	@Override
	public void setEffectInterpolation(float factor) { }
	
	/**
	 * Event handlers
	 */
	@Override
	public boolean acceptScroll() { return true; }

	/**
	 * Double tap, scale and swipe follow the component's eventsDisabled flag. Scroll and single
	 * tap always report true, and touch up/down always report false.
	 */
	@Override
	public boolean acceptDoubleTap() { return !component.eventsDisabled; }

	@Override
	public boolean acceptScale() { return !component.eventsDisabled; }

	@Override
	public boolean acceptSwipe() { return !component.eventsDisabled; }

	@Override
	public boolean acceptTouchUp() { return false; }

	@Override
	public boolean acceptTouchDown() { return false; }

	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velX, float velY) { return !component.eventsDisabled; }

	@Override
	public boolean onDoubleTap(float x, float y) { return !component.eventsDisabled; }

	@Override
	public boolean onScroll(float dx, float dy, float ddx, float ddy) { return true; }

	@Override
	public boolean onSingleTap(float x, float y) { return true; }

	@Override
	public boolean onScale(float x, float y, float factor) { return !component.eventsDisabled; }

	@Override
	public boolean onTouchUp() { return false; }

	@Override
	public boolean onTouchDown(float x, float y) { return false; }

	@Override
	public MozzoBitmap getMasking() { return null; }

	@Override
	public void setMasking(MozzoBitmap mBmp) { }

	@Override
	public void reverseEffect()
	{
		// Unload runs before the view is removed from the mag view, and the relayout lets the page
		// redraw without the video.
		unload();
		component.hidePicto = false;
		magView.removeView(this);
		magView.routeEventsToActivated = false;
		magView.requestLayout();
	}
	
	/**
	 * Runs on the UI thread from onPostExecute. The VideoView takes this view's width and height
	 * as they are at that moment, with weight 1, before the URI is set and playback starts.
	 */
	void startPlaying(String url) {
		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(getWidth(), getHeight(), 1.0f);
				
				videoView.setLayoutParams(param);
				uriYouTube = Uri.parse(url);  
				videoView.setVideoURI(uriYouTube);
				videoView.start();
	}
	
	
	/**
	 * doInBackground runs off the UI thread so the network fetch does not block it, and
	 * onPostExecute runs on the UI thread, where views may be changed.
	 */
	private class RTSPUrlTask extends AsyncTask<String, Void, String> {
	     @Override
	     protected String doInBackground(String... params) {
	         return getRTSPVideoUrl(params[0]);
	     }

	     @Override
	     protected void onPostExecute(String result) {
	         if (result != null)
	             startPlaying(result);
	     }
	     
	     /**
	      * Returns urlYoutube when anything in the fetch or parse throws. It also returns it when
	      * no entry with yt:format has a url attribute, because streamURL starts as that value.
	      */
	     public String getRTSPVideoUrl(String urlYoutube){
	    		try{
	    			
	    			String gdSchema = "http://gdata.youtube.com/feeds/api/videos/";
	    			
		            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		            DocumentBuilder db = dbf.newDocumentBuilder();
		            // Never resolve external entities from the remote feed
		            db.setEntityResolver(new EntityResolver() {
		                @Override
		                public InputSource resolveEntity(String publicId, String systemId) {
		                    return new InputSource(new StringReader(""));
		                }
		            });
		            
		            // The feed address is the fixed feed base followed by the tag taken from the
		            // component's link.
		            String link = component.getYouTubeTagFromLink();
		            URL url = new URL(gdSchema+link);
		            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		            Document doc = db.parse(urlConnection .getInputStream());

		            Element docElement = doc.getDocumentElement();
		            NodeList nodelist= docElement.getElementsByTagName("media:content");

		            String streamURL= urlYoutube;

		            // Each media:content element's attributes are copied into a map. An element
		            // with yt:format replaces streamURL with its url attribute when it has one,
		            // and the loop stops at the first element whose format is "1". Formats 6 (url
		            // A) then 1 (url B) give B, while formats 6 (A) and 5 (C) give C, the last one
		            // seen.
		            for(int i=0; i<nodelist.getLength(); i++)
		            {
		                Node node = nodelist.item(i);
		                if (node!= null) {

		                    NamedNodeMap nm = node.getAttributes();
		                    HashMap<String, String> mapAttributes=new HashMap<String, String>();

		                    for (int j = 0; j < nm.getLength(); j++) {
		                        Attr att=(Attr) nm.item(j);
		                        mapAttributes.put(att.getName(),att.getValue());
		                    }

		                    if(mapAttributes.containsKey("yt:format")){
		                        String val=mapAttributes.get("yt:format");
		                        if(mapAttributes.containsKey("url"))   streamURL=mapAttributes.get("url");
		                        if(val.equals("1")){       
		                           break;
		                        }
		                    }
		                }

		            }

		            return streamURL;

		        }catch(Exception e){
		        }

		    	
		    	return urlYoutube;
		    	
	     }
	     /**
	      * Splits the URL's query on & and = and returns the value of the last v parameter, or
	      * null when there is none. For ?v=abc&t=5 it returns abc.
	      */
	     public String extractYoutubeId(String url) throws MalformedURLException {
		        String query = new URL(url).getQuery();
		        String[] param = query.split("&");
		        String id = null;
		        for (String row : param) {
		            String[] param1 = row.split("=");
		            if (param1[0].equals("v")) {
		                id = param1[1];
		            }
		        }
		        return id;
		    }

	}
	
	 

}
