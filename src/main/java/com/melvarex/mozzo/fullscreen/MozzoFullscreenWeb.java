/*
 * Activity that shows a web page full screen: a container holds a relative layout with a WebView
 * and a centered progress bar that hides when a page finishes loading. The page is the intent's
 * url extra or, without one, whatever the component in the static weak reference loads into the
 * WebView. onCreate records an interactivity start and finish the matching stop, each only while
 * the component is still reachable.
 */
package com.melvarex.mozzo.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.melvarex.mozzo.IAC.MozzoIAC_Web;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.utils.MozzoUtils;

import java.lang.ref.WeakReference;

public class MozzoFullscreenWeb extends Activity {

    /**
     * Read in onCreate, createView and finish; being weak it may be cleared, and each use then
     * skips its work.
     */
    public static WeakReference<MozzoIAC_Web> component = null;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Display display = getWindowManager().getDefaultDisplay();
        // Screen metrics are copied into the shared MozzoUtils.dm before super.onCreate.
        display.getMetrics(MozzoUtils.dm);
        super.onCreate(savedInstanceState);

        MozzoNativeInterface.NATIVE_AVAILABLE = true;
        
        //Remove title bar and notification bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // createView calls setContentView, so the window feature request above must come first.
        createView();

        MozzoIAC_Web startComponent = component != null ? component.get() : null;
        if (MozzoReaderController.statistic != null && startComponent != null) {
            MozzoReaderController.statistic.onInterractivityStart(startComponent.name, startComponent.type, startComponent.pageNum, true);   
        }
    }
    
    @SuppressLint("SetJavaScriptEnabled")
    private void createView() {
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);

        
        MozzoFullscreenContainerView contaner = new MozzoFullscreenContainerView(this);
        // The container is attached first; its contained view is filled in below.
        setContentView(contaner, params);
        
        final RelativeLayout layout = new RelativeLayout(this);
        LayoutParams relParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        relParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.setLayoutParams(relParam);
        
        contaner.setContainedView(layout);
        
        String urlToInvoque = getIntent().getStringExtra("url");
        final WebView webView = new WebView(this);
        ViewGroup.LayoutParams webviewParam = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(webviewParam);
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        // The WebView is added before the progress bar, so the bar is drawn on top of it.
        layout.addView(webView);
        
        final ProgressBar progressBar = new ProgressBar(this);
        LayoutParams progressParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressParam.addRule(RelativeLayout.CENTER_IN_PARENT);
        progressBar.setLayoutParams(progressParam);
        layout.addView(progressBar);
        
        webView.setWebViewClient(new WebViewClient() {
            // Hides the bar on every finished page; it is never shown again after the first.
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportZoom(false);
        // An explicit url extra takes priority; otherwise the component builds and loads the URL
        // itself, and with no component nothing is loaded and the spinner keeps turning.
        if(urlToInvoque != null) {
            webView.loadUrl(urlToInvoque);
        } else {
            if (component != null && component.get() != null) {
                component.get().constructUrlToInvoque(webView);
            }
        }
    }
    
    @Override
    public void finish() {
        // Stop is recorded only if the component is still reachable, matching the guard on start.
        MozzoIAC_Web stopComponent = component != null ? component.get() : null;
        if (MozzoReaderController.statistic != null && stopComponent != null) {
            MozzoReaderController.statistic.onInterractivityStop(stopComponent.name);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
