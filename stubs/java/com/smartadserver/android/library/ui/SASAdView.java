// Stand-in for the Smart AdServer SDK's SASAdView (com.smartadserver.android.library.ui): an ad view that
// never gets an ad; loadAd reports the failure on the main thread so the app moves on.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.smartadserver.android.library.model.SASAdElement;

/**
 * loadAd requests no ad, unlike the SDK: it shows the loader view, then removes it on the main
 * thread and reports failure; state listeners are ignored.
 */
public class SASAdView extends FrameLayout {
    public interface OnStateChangeListener {
        void onStateChanged(StateChangeEvent stateChangeEvent);
    }

    public interface AdResponseHandler {
        void adLoadingCompleted(SASAdElement adElement);

        void adLoadingFailed(Exception e);
    }

    public static class StateChangeEvent {
        public int getType() {
            return 0;
        }
    }

    private View loaderView;

    public SASAdView(Context context) {
        super(context);
    }

    public void setLoaderView(View loaderView) {
        this.loaderView = loaderView;
    }

    public void addStateChangeListener(OnStateChangeListener listener) {
    }

    public void loadAd(int siteId, String pageId, int formatId, boolean master, String target, final AdResponseHandler handler) {
        if (loaderView != null && loaderView.getParent() == null) addView(loaderView);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                removeView(loaderView);
                if (handler != null) handler.adLoadingFailed(new Exception("No ad: Smart AdServer stand-in"));
            }
        });
    }
}
