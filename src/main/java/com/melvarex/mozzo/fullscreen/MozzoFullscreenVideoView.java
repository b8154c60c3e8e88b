/*
 * Plays an embedded video from one of several hosting platforms inside a WebView, choosing the
 * page to load from the platform, link and Brightcove fields of a video component. init builds a
 * wrapper FrameLayout that holds an inflated layout with a main content frame and a custom-view
 * frame, installs the chrome and view clients, and configures the WebView settings. The chrome
 * client moves the page's fullscreen video view into the custom-view frame and records it in
 * mCustomView, which inCustomView, hideCustomView and onKeyDown read. A MediaPlayer captured when
 * a video completes is stopped on touch and in unload. Callers construct the view, call
 * loadUrlInComponent, and call unload last, because it destroys the WebView.
 */
package com.melvarex.mozzo.fullscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoConsts;

public class MozzoFullscreenVideoView extends WebView {
    
    
    /**
     * Format templates filled by loadUrlInComponent. The DailyMotion one takes the whole link as
     * its prefix, while the YouTube and Vimeo ones take an id placed in the path.
     */
    private final String dailyMotionUrl = "%s?html=1&fullscreen=1&autoPlay=1";
    private final String youTubeUrl = "http://www.youtube.com/embed/%s?autoplay=1";
    private final String vimeoUrl = "http://player.vimeo.com/video/%s?autoplay=1";
    
    static final String TAG = "Mozzo Fullscreen VideoView";
    /**
     * Cast to Activity in init and in the title and progress callbacks, so the constructor must be
     * given an Activity.
     */
    private Context mContext;
    /**
     * Non-null only while a fullscreen view supplied by the page is shown; mCustomViewCallback is
     * the matching callback used to end it.
     */
    private View mCustomView;
    private FrameLayout mCustomViewContainer;
    private WebChromeClient.CustomViewCallback mCustomViewCallback;
    
    private FrameLayout mContentView;
    private FrameLayout mBrowserFrameLayout;
    private FrameLayout mLayout;    
    /**
     * Assigned only by the completion listener that onShowCustomView sets on a VideoView.
     */
    private MediaPlayer mediaPlayer;
    
    /**
     * Shared params that make a child fill its parent in both directions.
     */
    static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = 
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    
    private MozzoIAC_Video component;
    
    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    private void init(Context context) {
        // On API 19 and later the view is drawn with a software layer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        mContext = context;
        // Throws ClassCastException if the context is not an Activity.
        Activity activity = (Activity) mContext;
        
        mLayout = new FrameLayout(context);
        
        // Inflated with no parent, so the root's own layout params are not applied;
        // COVER_SCREEN_PARAMS sizes it when it is added to mLayout.
        mBrowserFrameLayout = (FrameLayout) LayoutInflater.from(activity).inflate(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN, null);
        
        mContentView = (FrameLayout) mBrowserFrameLayout.findViewById(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT);
        // Frame that receives the fullscreen views passed to onShowCustomView.
        mCustomViewContainer = (FrameLayout) mBrowserFrameLayout.findViewById(MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT);
        
        mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);
        
        // Kept in a field so hideCustomView can call onHideCustomView directly.
        mWebChromeClient = new MyWebChromeClient();
        setWebChromeClient(mWebChromeClient);
        
        setWebViewClient(new MyWebViewClient());
        
        WebSettings settings = getSettings();
        settings.setBuiltInZoomControls(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setSaveFormData(true);
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        
        // Plugin state is set only on API levels below 18.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            settings.setPluginState(WebSettings.PluginState.ON);
        }
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
    }
    
    public MozzoFullscreenVideoView(Context context, MozzoIAC_Video comp) {
        super(context);
        this.component = comp;
        init(context);
        
        // Any touch stops a player captured by the completion listener. Returning false leaves the
        // touch to the WebView, so scrolling and taps still work.
        setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                return false;
            }
        });
    }
    
    public void loadUrlInComponent() {
        if (component.plateforme.equals("YouTube")) { 
            loadUrl(String.format(youTubeUrl, component.getYouTubeTagFromLink()));
        } else if (component.plateforme.equals("DailyMotion")) { 
            loadUrl(String.format(dailyMotionUrl, component.link));
        } else if(component.plateforme.equals("Vimeo")) {
            Log.e("Vimeo url", String.format(vimeoUrl, component.link));
            loadUrl(String.format(vimeoUrl, component.link));
        } else if (component.plateforme.equals("BrightCove")) { 
            // getWidth and getHeight are 0 until the view has been laid out, which gives "0" for
            // both params if this runs earlier.
            String sW = View.MeasureSpec.getSize(getWidth()) + "";
            String sH = View.MeasureSpec.getSize(getHeight()) + "";

            // The page loads the Brightcove script, declares a player object with size, player id,
            // key and video params, then calls createExperiences to build the player in place.
            String data = "<html><head/><body style=\"margin:0;\">" +

                    "<div style=\"display:none\">" +
                    "</div>" +
                    
                    "<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>" +
                    
                    "<object id=\"myVideo\" class=\"BrightcoveExperience\">" +
                    "<param name=\"bgcolor\" value=\"#FFFFFF\" />" +
                    "<param name=\"width\" value=\"" + sW + "\" />" +
                    "<param name=\"height\" value=\"" + sH + "\" />" +
                    "<param name=\"playerID\" value=\"" + component.brightCoveId + "\" />" +
                    "<param name=\"playerKey\" value=\"" + component.brightCoveKey + "\" />" +
                    "<param name=\"isVid\" value=\"true\" />" +
                    "<param name=\"isUI\" value=\"true\" />" +
                    "<param name=\"dynamicStreaming\" value=\"true\" />" + 
                    " <param name=\"@videoPlayer\" value=\"" + component.link + "\" />" +
                    " </object>" +
                    
                    "<script type=\"text/javascript\">brightcove.createExperiences();</script>" +
                    
                    "</body></html>";
            // A null base URL means the markup has no page origin. The script and player are
            // fetched by absolute URL.
            loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
        } else if(component.plateforme.equals("Explicit")) {
        	loadUrl(component.link);
        }
    }
    public FrameLayout getLayout() {
        return mLayout;
    }

    public boolean inCustomView() {
        return (mCustomView != null);
    }
    
    /**
     * Does nothing if no fullscreen view is shown, because onHideCustomView returns early.
     */
    public void hideCustomView() {
        mWebChromeClient.onHideCustomView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the previous page only when no fullscreen view is shown and history exists;
        // otherwise the default handling runs.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mCustomView == null && canGoBack()) {
            goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    public void unload() {
        // Stop the sound when quit
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        clearCache(false);
        // After destroy the WebView must not be used again.
        destroy();
        destroyDrawingCache();
    }
    
    private class MyWebChromeClient extends WebChromeClient {
        private View mVideoProgressView;
        
        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) { 
            // The WebView is hidden before the check below, so it is GONE even when a second
            // request is dismissed.
            setVisibility(View.GONE);
            
            // Only one fullscreen view at a time. A request made while one is shown is ended at
            // once through its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden();
                return;
            }
            
            mCustomViewContainer.addView(view);
            mCustomView = view;
            mCustomViewCallback = callback;
            mCustomViewContainer.setVisibility(View.VISIBLE);
            
            // If the fullscreen view is a FrameLayout whose focused child is a VideoView, that
            // VideoView is moved into the container, and its completion listener records the
            // player for later stopping.
            if (view instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) view;
                if (frame.getFocusedChild() instanceof VideoView) {
                    VideoView video = (VideoView) frame.getFocusedChild();
                    frame.removeView(video);
                    mCustomViewContainer.addView(video);
                    video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer mp) {
                            mediaPlayer = mp;
                        }
                    });
                }
            }
        }
        
        @Override
        public View getVideoLoadingProgressView() {
            // Supplies an indeterminate spinner that is shown while the video loads.
            if (mVideoProgressView == null) {
                ProgressBar view = new ProgressBar(getContext());
                view.setIndeterminate(true);                    
                return view;
            }
            return mVideoProgressView;
        }
        
        @Override
        public void onHideCustomView() {
            // Returns early so repeated calls do nothing.
            if (mCustomView == null)
                return;        
            
            mCustomView.setVisibility(View.GONE);
            mCustomViewContainer.removeAllViews();
            mCustomView = null;
            mCustomViewContainer.setVisibility(View.GONE);
            // Tells the WebView that fullscreen has ended; then the WebView is made visible again.
            mCustomViewCallback.onCustomViewHidden();
            setVisibility(View.VISIBLE);
            Log.i(TAG, "set it to webVew");
        }
        
        @Override
        public Bitmap getDefaultVideoPoster() {
            // A 1×1 ARGB_8888 bitmap starts fully transparent, so no poster image appears.
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Log.i(TAG, consoleMessage.lineNumber() + " > " + consoleMessage.toString());
            // Returning true marks the message as handled after it is logged.
            return true;
        }
        
        @Override
        public void onReceivedTitle(WebView view, String title) {
            Log.d(TAG, "onReceivedTitle");
            ((Activity) mContext).setTitle(title);
        }
        
        @Override
        public void onProgressChanged(WebView view, int progress) {
            Log.d(TAG, "onProgressChanged. progress: " + progress);
            ((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress * 100);
        }
        
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is always denied, and retain=false means the choice is not remembered.
            callback.invoke(origin, false, false);
        }
    }
    
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.i(TAG, "shouldOverrideUrlLoading: " + url );
            // Returning false lets the WebView load every URL itself.
            return false;
        }    
        
        @Override
        public void onLoadResource(WebView view, String url) {
            Log.d(TAG, "onLoadResource. url: " + url);
            super.onLoadResource(view, url);
        }
    }  
    
    private MyWebChromeClient mWebChromeClient;
}
