/*
 * Builds the settings screen. onCreateView reports the screen name, fills SettingsView with the
 * menu title, the app and reader versions and a device text chosen from two flags, and registers
 * this fragment for the view's callbacks. onSendUDIDButtonClicked opens an email chooser with the
 * device's ANDROID_ID in the body.
 */
package com.melvarex.controllers;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.Utils;
import com.melvarex.views.SettingsView;

public class SettingsScreenFragment extends ContentBaseFragment implements SettingsView.SettingsViewCallback {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        dataHolder.getGoogleAnalyticsManager().sendScreenNameTag("SETTINGS");

        SettingsView settingsView = (SettingsView) inflater.inflate(R.layout.settings_layout, container, false);
        // The title is the name of the menu entry whose action opens settings.
        settingsView.setViewTitle(dataHolder.getMenuEntryByAction(GenericConst.OPEN_SETTINGS_ACTION).entryName);
        settingsView.setApplicationVersion(Utils.getAppVersionNameFromManifest(getActivity()));
        settingsView.setReaderVersion(MozzoConsts.VERSION);
        // The case where both flags are true is tested first, so it is not caught by the
        // single-flag branches below.
        if (AppParameters.IS_MOZZO_READER_DEVICE && AppParameters.IS_FREE_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.mozzo_and_free_reader_device));
        } else if (AppParameters.IS_MOZZO_READER_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.mozzo_reader_device));
        } else if (AppParameters.IS_FREE_DEVICE) {
            settingsView.setMozzoReaderDeviceText(getString(R.string.free_reader_device));
        } else {
            settingsView.hideMozzoReaderDeviceInfo();
        }
        settingsView.setShareButtonCallback(shareButtonCallback);
        settingsView.setSettingsViewCallback(this);
        return settingsView;
    }

    @Override
    public void onSendUDIDButtonClicked() {
        // ANDROID_ID is appended directly after the email body string, with no separator added
        // here.
        String udid = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle email.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.email_subject));
        emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.email_body) + udid);
        // The tag is sent before the chooser opens, so it counts taps even when no email app is
        // installed.
        StatisticManager.sendTag(new TagBuilder("SEND_UUID").withXitiType(XitiType.action), StatisticType.FLURRY, StatisticType.XITI);
        try {
            startActivity(Intent.createChooser(emailIntent, getString(R.string.choose_email_client)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), getString(R.string.no_email_client), Toast.LENGTH_SHORT).show();
        }
    }
}
