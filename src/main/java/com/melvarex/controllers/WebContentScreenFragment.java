/*
 * Shows the URL of a menu entry in a web view, but only after a network check reports a
 * connection. The check runs through ConnectionChecker, and its result arrives later through
 * connectionCheckerCallback. If the device is connected, the web view is shown and the URL is
 * loaded. If it is disconnected, the web view is hidden and a dialog offers Retry, which starts a
 * new check, or Cancel. menuEntry and materialDialogController are fields because the callbacks
 * read them after onCreateView or showNetworkFailurePopup has returned.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.views.WebContentView;
import com.melvarex.widget.MaterialDialogController;

/**
 * WebContentScreenFragment deals with a view implementing a webview.
 * It is intended to open internal links on a web view inside the menu fragment.
 */
public class WebContentScreenFragment extends ContentBaseFragment {

    /******************** ATTRIBUTES *********************/

    private WebContentView webContentView;

    /**
     * Set in onCreateView and read later in deviceIsConnected.
     */
    private MenuEntry menuEntry;

    /**
     * Kept as a field because the button listeners are created before build() and need the built
     * dialog to dismiss it.
     */
    private MaterialDialogController materialDialogController;
    private ConnectionChecker connectionChecker;

    /**************** INTERFACE IMPLEMENTATION ************/

    /**
     * Implementation of the connection checker for this fragment
     */
    private ConnectionChecker.ConnectionCheckerCallback connectionCheckerCallback = new ConnectionChecker.ConnectionCheckerCallback() {
        @Override
        public void deviceIsConnected() {

            // Showing the view before loading undoes the hideWebView from an earlier disconnected
            // result when a retry succeeds.
            webContentView.showWebView();
            webContentView.loadUrlInWebView(menuEntry.urlToOpen);
        }

        @Override
        public void deviceIsDisconnected() {
            webContentView.hideWebView();

            showNetworkFailurePopup();
        }
    };

    /******************* INSTANTIATION *******************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webContentView = (WebContentView) inflater.inflate(R.layout.web_content_layout, container, false);


        // Looked up by the OPEN_WEBVIEW_INSIDE_ACTION action; if no entry matches and null is
        // returned, the next line throws.
        menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(GenericConst.OPEN_WEBVIEW_INSIDE_ACTION);
        webContentView.setViewTitle(menuEntry.entryName);
        webContentView.setShareButtonCallback(shareButtonCallback);

        // Only starts the check; the view is returned before the result is known.
        launchNetworkCheck();
        
        // Send screen name tag for Google Analytics
        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("WEB_MENU");

        return webContentView;
    }


    /********************* UTILS **************************/

    /**
     * Launches a network check
     */
    private void launchNetworkCheck() {
        // A new checker is built on every attempt, including each retry, and is bound to the
        // current activity.
        connectionChecker = new ConnectionChecker(getActivity());
        connectionChecker.setConnectionCheckerCallback(connectionCheckerCallback);

        connectionChecker.execute();
    }

    /**
     * Shows the network failure popup and associates the right events
     */
    private void showNetworkFailurePopup() {
        MaterialDialogController.MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogController.MaterialDialogControllerBuilder(getActivity())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.error_no_network));

        materialDialogControllerBuilder.setPositiveButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new check starts before this dialog closes. If it fails again,
                // showNetworkFailurePopup builds a new dialog and replaces
                // materialDialogController.
                launchNetworkCheck();
                materialDialogController.dismissPopup();
            }
        });

        materialDialogControllerBuilder.setNegativeButton(R.string.cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialogController.dismissPopup();
            }
        });

        // Assigned before showDialog, so any button click sees this dialog in the field.
        materialDialogController = materialDialogControllerBuilder
                .build();

        materialDialogController.showDialog();
    }
}
