/*
 * Slideshow component. initSpecific copies the picture list, the credit list and the display
 * options from the Properties JSON. activate shows the slideshow inline through a MozzoDiapoView,
 * and toFullscreen hands the component to the MozzoFullscreenDiapo activity. The activity receives
 * the component through a static weak reference rather than through the intent, so this object
 * must stay strongly reachable elsewhere until the activity has read it.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.views.MozzoDiapoView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Diapo extends MozzoIAComponent {

    public ArrayList<String> pictures;
    public ArrayList<String> credits;
    public String scaleType;
    public String alignType;
    public boolean pageControl;
    public boolean autoPlay;
    public float autoPlayDelay;
    public JSONArray diapoLinkedName;

    /**
     * Never assigned in this class; it starts null.
     */
    public MozzoIAC_DiapoGroup group = null;
    public MozzoDiapoView diapoView = null;


    public MozzoIAC_Diapo(Context ctx, JSONObject obj, MozzoMzFile mzFile, int pageN, String iType) throws JSONException {
        super(ctx, obj, mzFile, pageN, iType);
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOthers) {
        // If activation authorized, activate component as usual
        if (magView.controller.IACanBeenActivated) {
            super.activate(magView, page, closeOthers);
            diapoView = new MozzoDiapoView(context, page, this, magView);
            magView.addComponentView(diapoView, closeOthers);
            if (MozzoReaderController.statistic != null) MozzoReaderController.statistic.onInterractivityStart(name, type, page.index, false);
        }
    }

    @Override
    protected void initSpecific(JSONObject obj) throws JSONException {
        JSONObject properties = obj.getJSONObject("Properties");

        // Pictures and Credits are required arrays, and a missing key throws out of initSpecific.
        // The two lists are filled independently, so their lengths may differ.
        JSONArray pictures = properties.getJSONArray("Pictures");
        this.pictures = new ArrayList<String>();
        for (int i = 0, end = pictures.length(); i < end; ++i) {
            this.pictures.add(pictures.getString(i));
        }

        JSONArray credits = properties.getJSONArray("Credits");
        this.credits = new ArrayList<String>();
        for (int i = 0, end = credits.length(); i < end; ++i) {
            this.credits.add(credits.getString(i));
        }

        scaleType = properties.getString("ScaleType");
        alignType = properties.getString("AlignType");

        try {
            // Only the exact string "true" enables the page control; any other value, or a missing
            // key, gives false.
            pageControl = properties.getString("HasPageControl").equals("true");
        } catch (Exception e) {
            pageControl = false;
        }

        try {
            autoPlay = properties.getString("AutoPlay").equals("true");
            // AutoPlay "true" with AutoPlayDelay "2.5" gives autoPlay true and a delay of 2.5.
            // With a delay of "fast", or with no delay at all, autoPlay falls back to false and
            // autoPlayDelay keeps its previous value.
            autoPlayDelay = Float.parseFloat(properties.getString("AutoPlayDelay"));
        } catch (Exception e) {
            autoPlay = false;
        }

        try {
            // Kept as the raw JSON array of names; null when absent.
            diapoLinkedName = properties.getJSONArray("LinkedDiaporamas");
        } catch (Exception e) {
            diapoLinkedName = null;
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context ctx, MozzoReaderController controller, MozzoIAC_Button sender,
                             boolean closeOthers) {
        // Every active view is closed and the controller's doNotDestroy flag is set before the
        // activity starts.
        controller.magView.closeAllActivated(true, false);
        controller.doNotDestroy = true;
        // A black background is forced only when a button opens the slideshow; a null sender keeps
        // the configured backColor.
        if (sender != null) backColor = Color.BLACK;
        MozzoFullscreenDiapo.component = new WeakReference<MozzoIAC_Diapo>(this);
        Intent intent = new Intent(ctx, MozzoFullscreenDiapo.class);
        ctx.startActivity(intent);

    }

}
