/*
 * Shows a full-screen ad as a fragment: it inflates an FCAdView into a FrameLayout, then gives it
 * the ad object and listener once the view exists. If the current entry has a positive duration, a
 * timer reports the ad's end to the listener unless the close button was pushed first.
 */
package com.melvarex.fcad;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FCAdFragment extends Fragment{
	
	
	private FCAdView fcadView;
	private FCAdObject fcAdObject = null;
	private FCAdViewListener adViewListener = null;
	
	
	public FCAdFragment(){
	}
	
	public FCAdFragment(FCAdObject fcadobject){
		this.fcAdObject = fcadobject;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// the ad object and listener live only in this instance: keep it when the activity is recreated
		setRetainInstance(true);
	}
	
	@Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(getActivity());	
		// The layout is found by name in the app's own package, and its root must be an FCAdView;
		// it is not attached because it is added to the frame below.
		fcadView = (FCAdView) inflater.inflate(ResourcesManager.getResourseIdByName(getActivity().getPackageName(),"layout","fcadview"), container, false);	 
		fcadView.setBackgroundColor(Color.BLACK);
		fcadView.displayCloseButton();
		view.addView(fcadView);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		fcadView.setVisibility(View.VISIBLE);
		fcadView.setFCAdViewListener(adViewListener);
		fcadView.setFCAdObject(fcAdObject);
		// Needs the ad object from the second constructor; duration is in seconds, so 5 fires
		// after 5000 ms.
		int duration = fcAdObject.getData().getCurrentEntrie().duration;
		// close the interstitial view once its duration has elapsed
		if(duration>0){
			  Handler handler = new Handler();
		 
			  handler.postDelayed(new Runnable() {
			   @Override
			   public void run() {
				   // The listener field is read when the timer fires.
				   if(adViewListener!=null&&!fcadView.isCloseButtonPushed())	adViewListener.onFCAdEnd();
			  }
			  }, duration*1000);
		}
		
	}
	
	/**
	 * The view only receives the listener in onViewCreated, so set it before then.
	 */
	public void setFCAdViewListener(FCAdViewListener fcadViewListener){
		this.adViewListener = fcadViewListener;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }
}
