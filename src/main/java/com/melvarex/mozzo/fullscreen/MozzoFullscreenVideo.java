/*
 * Activity that shows the video component passed in the static weak reference inside a full-screen
 * web view wrapped by a container view. onCreate sizes the window, builds the view, asks it to
 * load the component's player page and records an interactivity start; finish records the matching
 * stop. Pause, resume and destroy are forwarded to the web view by method name through reflection.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.utils.MozzoUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MozzoFullscreenVideo extends Activity {

    /**
     * Read in onCreate and finish; being weak, it may be cleared, and onCreate then closes the
     * activity at once.
     */
    public static WeakReference<MozzoIAC_Video> component = null;
    private MozzoFullscreenVideoView view;
    /**
     * Holds the same object as view.
     */
    private MozzoFullscreenVideoView mWebView;

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        return super.dispatchTouchEvent(me);
    }

    /**
     * Looks up a public no-argument WebView method by name and calls it on the view; does nothing
     * if the view was never built, and any lookup or call failure is ignored.
     */
    private void callHiddenWebViewMethod(String name) {
        if (view != null) {
            try {
                Method method = WebView.class.getMethod(name);
                method.invoke(view);
            } catch (NoSuchMethodException e) {
            } catch (IllegalAccessException e) {
            } catch(InvocationTargetException e) {
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        callHiddenWebViewMethod("onPause");              
    }
    
    @Override
    public void onResume() {
        super.onResume(); 
        callHiddenWebViewMethod("onResume");
    }
    
    @Override
    public void onCreate(Bundle icicle) {
        // Screen metrics are copied into the shared MozzoUtils.dm before anything else runs.
        getWindowManager().getDefaultDisplay().getMetrics(MozzoUtils.dm);
        super.onCreate(icicle);
        
        MozzoNativeInterface.NATIVE_AVAILABLE = true; 
        
        // Must come before setContentView, which the framework requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        MozzoIAC_Video video = component != null ? component.get() : null;
        if (video == null) {
            // Calling super.finish bypasses the override, so no stop is recorded; no start was
            // recorded either.
            super.finish();
            return;
        }
        mWebView = new MozzoFullscreenVideoView(this, video);
        view = mWebView;
        
        MozzoFullscreenContainerView contaner = new MozzoFullscreenContainerView(this);
        contaner.setContainedView(mWebView);
        
        setContentView(contaner, params);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        mWebView.loadUrlInComponent();
        if (MozzoReaderController.statistic != null) {
            MozzoReaderController.statistic.onInterractivityStart(video.name, video.type, video.pageNum, true);   
        }
    }
    
    @Override
    public void finish() {
        MozzoIAC_Video video = component != null ? component.get() : null;
        if (MozzoReaderController.statistic != null && video != null) {
            MozzoReaderController.statistic.onInterractivityStop(video.name);
        }
        super.finish();
    }
    
    @Override
    public void onDestroy() {
        if (view!=null) {
            // The page is emptied before unload destroys the web view.
            mWebView.loadUrl("");
            view.unload();
        }
        
        callHiddenWebViewMethod("onDestroy");
        
        super.onDestroy();
    }

}
