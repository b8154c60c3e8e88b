/*
 * Interactive audio component that reads a URL, a loop flag and a volume from its Properties JSON
 * and plays them through a MozzoAudioView. activate always creates a fresh view, starts playback
 * and registers it with the magazine view. toFullscreen instead reuses the view cached in
 * audioView and acts as a toggle: a playing track is closed when closeOthers is set, and a stopped
 * one is started otherwise.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoAudioView;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Audio extends MozzoIAComponent {

    public String URL;
    public boolean loop;
    public int volume;

    public MozzoAudioView audioView;

    public MozzoIAC_Audio(Context ctx, JSONObject obj, MozzoMzFile mzFile, int pageN, String iType) throws JSONException {
        super(ctx, obj, mzFile, pageN, iType);
    }

    @Override
    protected void initSpecific(JSONObject obj) throws JSONException {
        JSONObject properties = obj.getJSONObject("Properties");
        // URL is required and a missing key throws out of initSpecific, unlike Loop and Volume,
        // which fall back to defaults.
        URL = properties.getString("URL");
        try {
            loop = properties.getBoolean("Loop");
        } catch (Exception e) {
            loop = false;
        }
        try {
            // Any failure leaves the default 100, whether the key is missing or the value is not
            // numeric (for example "loud").
            volume = properties.getInt("Volume");
        } catch (Exception e) {
            volume = 100;
        }
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOthers) {
        // If activation authorized, activate component as usual
        if (magView.controller.IACanBeenActivated) {
            super.activate(magView, page, closeOthers);

            // Open and start audio component
            audioView = new MozzoAudioView(context, page, this, magView);
            // Playback starts before the view is registered with the magazine view.
            audioView.startPlayer();
            magView.addComponentView(audioView, closeOthers);
            if (MozzoReaderController.statistic != null) MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context ctx, MozzoReaderController controller, MozzoIAC_Button sender, boolean closeOthers) {

        // If AudioView not created then create
        if (audioView == null) audioView = new MozzoAudioView(ctx, page, this, controller.magView);

        // If audio not initialized, init player
        if (audioView.player == null) audioView.initPlayer();

        // If audio is already playing and other components are to be closed, then close it
        if (audioView.player != null && audioView.player.isPlaying() && closeOthers) {
            // Toggle off: the playing view is closed and the cache cleared, so the next call
            // builds a new view and player.
            controller.magView.closeActivated(audioView, false);
            audioView = null;
        }
        // Else start it
        else {
            // The player is checked again because it can still be null after initPlayer; in that
            // case nothing is started or registered.
            if (audioView.player != null && !audioView.player.isPlaying()) {
                audioView.startPlayer();
                controller.magView.addComponentView(audioView, closeOthers);
            }
        }
        // Reported on every call, including the call that closes the track.
        if (MozzoReaderController.statistic != null) MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
    }

}
