/*
 * Shows the list of associated applications and opens one when it is tapped. onCreateView inflates
 * the view, sends a webservice request and sets the title from the menu entry whose action opens
 * associated apps. When the response arrives, the callback parses it, then reads the shared
 * holder's associatedApplicationsList to build one adapter per app and fill the grid; a failure
 * shows a toast instead. A tap indexes the same list by position and either launches the installed
 * app or opens its store link, sending analytics tags in both cases.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.JSONParsers.AssociatedApplicationsJSONParser;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AssociatedApplication;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.GoogleAnalyticsManager;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.ApplicationsView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Represents the associated applications section of the menu
 */

public class ApplicationsScreenFragment extends ContentBaseFragment {

    private ApplicationsView applicationsView;
    /**
     * Both callbacks read associatedApplicationsList from this holder, so it is assigned before
     * the request is sent.
     */
    private GenericMagDataHolder genericMagDataHolder;
    private GoogleAnalyticsManager googleAnalyticsManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        applicationsView = (ApplicationsView)inflater.inflate(R.layout.applications_list_layout,container, false);
        applicationsView.setApplicationsViewCallback(applicationsViewCallback);
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        // Results come back through webserviceProxyCallback rather than as a return value, so the
        // view setup below does not wait on them.
        getAssociatedApplicationsFromWebservice();

        MenuEntry menuEntry = genericMagDataHolder.getMenuEntryByAction(GenericConst.OPEN_ASSOCIATED_APPS_ACTION);
        applicationsView.setViewTitle(menuEntry.entryName);
        applicationsView.setShareButtonCallback(shareButtonCallback);

        googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();
        googleAnalyticsManager.sendScreenNameTag("ASSOCIATE_APPLICATIONS");
        return applicationsView;
    }

    private void getAssociatedApplicationsFromWebservice() {

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        // Sends an empty parameter list and asks the proxy to keep the response locally; neither
        // callback looks at taskCode.
        WebserviceProxy webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(getActivity(),"http://api.magazine.example/v1.1/getAssociatedApplications")
                .withParameters(nameValuePairs)
                .responseIsToBeSavedLocally(true)
                .responseCallback(webserviceProxyCallback)
                .build();

        webserviceProxy.callWebservice();

    }

    WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject) {
            // Parsing runs first so the loop reads from the holder's list rather than from the
            // JSON; adapters are added in list order, which the click handler depends on when it
            // indexes by position.
            AssociatedApplicationsJSONParser.parseJson(responseJsonObject);
                //fill associated apps list contained in the
            // genericMagDataHolder with data from the json; fill the adapters and the grid
                for (AssociatedApplication associatedApplication : genericMagDataHolder.associatedApplicationsList) {
                    applicationsView
                            .addApplicationViewAdapterToList(associatedApplication.label,
                                    associatedApplication.description,
                                    associatedApplication.iconURL);
                }
                // The grid is filled once, after every adapter for this response has been added.
                applicationsView.fillGridWithApplicationViewAdapters();
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int errorCode) {
            //show toast informing about the error
            if (getActivity() == null) {
                // Returns early when the fragment is detached, since both getString and the
                // application context need an attached activity.
                return;
            }
            Toast.makeText(getActivity().getApplicationContext(),getString(R.string.failed_to_load_associated_apps),Toast.LENGTH_LONG).show();
        }
    };


    ApplicationsView.ApplicationsViewCallback applicationsViewCallback = new ApplicationsView.ApplicationsViewCallback() {
        @Override
        public void onAssociatedApplicationClicked(int position) {

            // position is an index into the list the grid was built from, so tapping the third
            // tile reads element 2.
            AssociatedApplication associatedApplication = genericMagDataHolder.associatedApplicationsList.get(position);
            // getLaunchIntentForPackage yields null when the package is not installed or has no
            // launchable entry, which selects the store branch below.
            Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(associatedApplication.packageName);
            googleAnalyticsManager.sendEvent("Navigation", "ASSOCIATE_APPLICATIONS", associatedApplication.label);
            //if the app is already installed, launch it
            if (intent != null) {
                // NEW_TASK starts the other app in its own task instead of on top of this one.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                StatisticManager.sendTag(
                        new StatisticManager.TagBuilder("ASSOCIATE_APPLICATION_LAUNCHING")
                                .withXitiType(StatisticConstants.XitiType.exitPage)
                                .withBundleId(associatedApplication.packageName),
                        StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
            } else { //if the app isn't installed, display the market
                intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(associatedApplication.linkInStore));
                // NEW_DOCUMENT also asks for the store page to open as its own entry in the recent
                // tasks list.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

                StatisticManager.sendTag(
                        new StatisticManager.TagBuilder("ASSOCIATE_APPLICATION_DOWNLOAD")
                                .withXitiType(StatisticConstants.XitiType.exitPage)
                                .withBundleId(associatedApplication.packageName),
                        StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
            }
            startActivity(intent);
        }
    };
}
