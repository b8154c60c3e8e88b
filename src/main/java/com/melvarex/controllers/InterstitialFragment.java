/*
 * Shows a start-up interstitial ad, either through the SAS SDK view or through the base
 * FCAdFragment view, depending on whether useSAS() was called before onCreateView. The ad ending,
 * a click, a SAS load failure or a SAS state event of type 2 all lead to flipToContentView. That
 * method moves any leftover V3 issue files first and then replaces this fragment with
 * MainFragment.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.fcad.FCAdFragment;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.V3MigrationManager;
import com.smartadserver.android.library.SASInterstitialView;
import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.ui.SASAdView;
import com.smartadserver.android.library.ui.SASRotatingImageLoader;

public class InterstitialFragment extends FCAdFragment implements FCAdViewListener {

	/**
	 * Passed as the campaign name in the click statistic tag.
	 */
	private String interstitialName = null;

	/**
	 * Has to be set through useSAS() before onCreateView runs, because both view callbacks branch
	 * on it.
	 */
	private boolean useSAS = false;

	/**
	 * Android needs a public no-argument constructor to recreate a fragment.
	 */
	public InterstitialFragment() {
		super();
	}

	public InterstitialFragment(FCAdObject adObject) {
		super(adObject);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = null;
		if (useSAS) {
			contentView = launchSAS();
		} else {
			// Registers this fragment so the base ad view reports clicks and its end through
			// onFCAdClick and onFCAdEnd.
			this.setFCAdViewListener(this);
			contentView = super.onCreateView(inflater, container, savedInstanceState);
		}
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The base onViewCreated runs only for the view the base class built, not for the SAS
		// view.
		if (!useSAS) {
			super.onViewCreated(view, savedInstanceState);
		}
	}

	public void setInterstitialName(String interstitialName) {
		this.interstitialName = interstitialName;
	}

	private void flipToContentView() {
		V3MigrationManager v3MigrationManager = new V3MigrationManager();
		v3MigrationManager.setV3MigrationCallback(v3MigrationCallback);
		// When files are moved, the switch to MainFragment waits for onMigratingFilesFinished
		// instead of happening at once.
		if (v3MigrationManager.areV3IssuesFilesStillInStorage()) {
			v3MigrationManager.moveV3IssuesToLocalStorage();
		} else {
			changeSplashScreenFragmentByMainFragment();
		}
	}
	
	V3MigrationManager.V3MigrationCallback v3MigrationCallback = new V3MigrationManager.V3MigrationCallback() {
		@Override
		public void onMigratingFilesFinished() {
			changeSplashScreenFragmentByMainFragment();
		}
	};

	private void changeSplashScreenFragmentByMainFragment() {
		String mainFragmentTag = GenericConst.MAIN_SCREEN_FRAGMENT_TAG;
		// The fragment may already be detached when an ad callback arrives, and then getActivity()
		// would not give a usable manager.
		if (isAdded()) {
			FragmentManager fragmentManager = getActivity().getFragmentManager();
			Fragment mainFragment = fragmentManager.findFragmentByTag(mainFragmentTag);
			// Finding an existing fragment by tag prevents a second MainFragment when several end
			// events fire.
			if (mainFragment == null) {
				mainFragment = new MainFragment();
				// commitAllowingStateLoss lets the swap go through even when the callback arrives
				// after the activity has saved its state.
				fragmentManager.beginTransaction().replace(R.id.main_frame, mainFragment, mainFragmentTag).commitAllowingStateLoss();
			}
		}
	}

	public void useSAS() {
		this.useSAS = true;
	}

	private SASInterstitialView launchSAS() {

		SASInterstitialView interstitialSASView = new SASInterstitialView(getActivity());
		View loaderView = new SASRotatingImageLoader(getActivity());
		loaderView.setBackgroundColor(Color.BLACK);
		interstitialSASView.setLoaderView(loaderView);

		SASAdView.OnStateChangeListener adStateChangeListener = new SASAdView.OnStateChangeListener() {
			@Override
			public void onStateChanged(SASAdView.StateChangeEvent stateChangeEvent) {
				// Only event type 2 moves on; all other state types are ignored.
				switch (stateChangeEvent.getType()) {
					case 2:
						flipToContentView();
					break;
				}

			}
		};

		SASAdView.AdResponseHandler interstitialSASResponseHandler = new SASAdView.AdResponseHandler() {
			public void adLoadingCompleted(SASAdElement adElement) {
			}

			public void adLoadingFailed(final Exception e) {
				flipToContentView();
			}
		};

		interstitialSASView.addStateChangeListener(adStateChangeListener);
		// The site and format ids are parsed with Integer.valueOf, which throws
		// NumberFormatException if either AppParameters value is not numeric.
		interstitialSASView.loadAd(Integer.valueOf(AppParameters.SAS_SITE_ID_ANDROID).intValue(), AppParameters.SAS_PAGE_ID_ANDROID,
				Integer.valueOf(AppParameters.SAS_FORMAT_ID_ANDROID).intValue(), true, "", interstitialSASResponseHandler);

		return interstitialSASView;
	}

	/**
	 * Opens the ad URL with ACTION_VIEW, records the click for analytics and statistics, then
	 * leaves the interstitial.
	 */
	public void onFCAdClick(String adUrl) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(adUrl));
		startActivity(i);
		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendEvent("Navigation", "Interstitial", "Click");
		StatisticManager.sendTag(new TagBuilder("CLICK_INTERSTITIEL").withCampaignName(interstitialName), StatisticType.FLURRY, StatisticType.XITI);
		flipToContentView();
	}

	public void onFCAdEnd() {
		flipToContentView();
	}
}
