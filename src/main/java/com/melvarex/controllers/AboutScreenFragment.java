/*
 * Builds the credits screen: it logs a screen-name tag through the shared analytics manager,
 * inflates the about layout, reuses the base fragment's share behavior and hides developer
 * identity details when the app parameter asks for it.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.views.AboutView;

/**
 * Represents the credits section of the menu
 */

public class AboutScreenFragment extends ContentBaseFragment {

    private AboutView aboutView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag("CREDITS");
        // Inflated without attaching to the container, because the fragment framework attaches the
        // returned view itself.
        aboutView = (AboutView) inflater.inflate(R.layout.about_layout, container, false);
        aboutView.setShareButtonCallback(shareButtonCallback);

        if (AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN) {
            aboutView.hideDeveloperIdentityInformation();
        }

        return aboutView;
    }
}
