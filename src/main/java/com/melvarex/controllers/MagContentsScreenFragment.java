/*
 * Lists the issues of one menu entry, chosen by its action string, and shows an ad banner with
 * them. The action comes from the constructor or, after recreation, from the saved state under
 * "menuAction", so onSaveInstanceState must keep storing it. onCreateContentView reads the entry's
 * issues and starts the banner request. The request's listener methods then make the banner
 * visible, attach the ad object to the banner view and route banner clicks to an in-app menu or an
 * external view intent.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.fcad.FCAdViewListener;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.IssueViewCover;
import com.melvarex.views.MagContentsView;

import java.util.Map;

public class MagContentsScreenFragment extends ContentsScreenFragmentTemplate implements FCAdViewListener, FCAdObjectListener {

	private String menuAction;
	private MagContentsView contentsView;
	private FCAdObject fcadObjet;
	private String bannerName;

	/**
	 * This constructor leaves menuAction null, so a fragment created this way finds its entry only
	 * through saved state.
	 */
	public MagContentsScreenFragment() {

	}

	public MagContentsScreenFragment(String menuAction) {

		this.menuAction = menuAction;
	}

	@Override
	public ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		contentsView = (MagContentsView) inflater.inflate(R.layout.mag_contents_list_layout, container, false);
		contentsView.setContentsViewCallback(this);

		if(savedInstanceState != null) {
			menuAction = savedInstanceState.getString("menuAction");
		}

		menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);

		// If no entry matches, the title, header flag and issuesArrayList are left unset.
		if(menuEntry != null) {

			contentsView.showALaUneHeader = menuEntry.isALaUneMenu;

			contentsView.setViewTitle(menuEntry.entryName);

			issuesArrayList = this.menuEntry.getIssuesArrayList();

			contentsView.setTotalNumberOfIssuesToShow(issuesArrayList.size());
		}

		contentsView.setShareButtonCallback(shareButtonCallback);

		// The banner request starts on every view creation; its answers arrive through the
		// listener methods below.
		fcadObjet = new FCAdObject(AppParameters.FCAD_ID_BANNER, GenericConst.FCAD_SERVER_URL, FCAdObject.FCAdType.BANNER);
		fcadObjet.setFCAdObjectListener(this);
		fcadObjet.launchFCAdRequest();

		return contentsView;
	}

	@Override
	void fillAllIssueViewAdaptersWithDataFromModel() {
		IssueViewCover.IssueViewAdapter issueViewAdapter;

		// The adapter list is rebuilt from scratch so covers from an earlier fill are not kept
		// twice; each issue's local storage path is set before its adapter is filled.
		if(!contentsView.issueViewAdaptersListFromModel.isEmpty()) {
			contentsView.issueViewAdaptersListFromModel.clear();
		}

		for(int i = 0; i < issuesArrayList.size(); i++) {

			issuesArrayList.get(i).setLocalStoragePath(AppParameters.ISSUE_FILES_PATH);

			issueViewAdapter = new IssueViewCover.IssueViewAdapter();

			if (contentsView.showALaUneHeader && contentsView.issueViewAdaptersListFromModel.isEmpty()) {
				fillOneIssueAdapterFromIssueModel(issueViewAdapter, issuesArrayList.get(i), i);
			} else {
				fillOneIssueAdapterFromIssueModel(issueViewAdapter, issuesArrayList.get(i), i);
			}

			contentsView.issueViewAdaptersListFromModel.add(issueViewAdapter);
		}

    	contentsView.fillContentListWithData(contentsView.issueViewAdaptersListFromModel);

		// The banner view may be absent; when present, it reports clicks to onFCAdClick.
		if (contentsView.getBannerView() != null)	{
			contentsView.getBannerView().setFCAdViewListener(this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("menuAction", menuAction);
	}

	@Override
	public void onFCAdClick(String action) {
		String http = "http://";
		String page = "page=";
		String option = "option=";
		if (action.contains(http + page) ) {
			// open action

			String[] params = action.substring(http.length()).split("&");
			String actionMenu = params[0].substring(page.length());

			String opt = "";
			if(params.length > 1){
				opt = params[1].substring(option.length());
			}

			BannerManager.showMenuItemWithActionName(getActivity(), actionMenu, false, opt);

		} else {
			try	{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(action));
				startActivity(intent);
			} catch (Exception e) {
				Toast.makeText(getActivity(), "Error: url format error", Toast.LENGTH_LONG).show();
			}
		}

		// The click is counted with the campaign name received earlier, which stays null if no
		// campaignName was sent.
		StatisticManager.sendTag(new StatisticManager.TagBuilder("CLICK_BANNER")
						.withCampaignName(bannerName),
				StatisticConstants.StatisticType.FLURRY,
				StatisticConstants.StatisticType.XITI);

		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendEvent("Navigation", "Banner", "Click");

	}

	@Override
	public void onFCAdEnd() {

	}

	@Override
	public void onFCADJSONReceived(boolean hasCampaign, Map<String, String> parameters) {
		if (hasCampaign) {
			if (parameters.containsKey("campaignName")) {
				bannerName = parameters.get("campaignName");
			}

			Activity activity = getActivity();
			if (activity != null) {
				// The visibility change runs on the UI thread and is skipped when there is no
				// activity or no view.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if(contentsView != null) {
							contentsView.setBannerVisibilityToVisible();
						}
					}
				});
			}
		}
	}

	@Override
	public void onFCAdReadyToDisplay() {
		// The ad object is attached only when both the banner view and the object exist; the
		// animation runs either way.
		if (contentsView.getBannerView() != null && fcadObjet != null)	{
			contentsView.getBannerView().setFCAdObject(fcadObjet);
		}
		contentsView.displayBannerViewWithAnimation();

	}

	@Override
	void onIssueInstallationError() {

	}
}
