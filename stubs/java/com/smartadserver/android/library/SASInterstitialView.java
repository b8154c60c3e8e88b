// Stand-in for the Smart AdServer SDK's SASInterstitialView (com.smartadserver.android.library): a full-screen ad view that gets no ad.
package com.smartadserver.android.library;

import android.content.Context;

import com.smartadserver.android.library.ui.SASAdView;

public class SASInterstitialView extends SASAdView {
    public SASInterstitialView(Context context) {
        super(context);
    }
}
