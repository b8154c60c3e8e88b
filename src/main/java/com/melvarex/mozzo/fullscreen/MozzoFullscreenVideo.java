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

    public static WeakReference<MozzoIAC_Video> component = null;
    private MozzoFullscreenVideoView view;
    private MozzoFullscreenVideoView mWebView;

    @Override
    public boolean dispatchTouchEvent(MotionEvent me) {
        return super.dispatchTouchEvent(me);
    }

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
        getWindowManager().getDefaultDisplay().getMetrics(MozzoUtils.dm);
        super.onCreate(icicle);
        
        MozzoNativeInterface.NATIVE_AVAILABLE = true; 
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        mWebView = new MozzoFullscreenVideoView(this, component.get());
        view = mWebView;
        
        MozzoFullscreenContainerView contaner = new MozzoFullscreenContainerView(this);
        contaner.setContainedView(mWebView);
        
        setContentView(contaner, params);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        mWebView.loadUrlInComponent();
        if (MozzoReaderController.statistic != null) {
            MozzoReaderController.statistic.onInterractivityStart(component.get().name, component.get().type, component.get().pageNum, true);   
        }
    }
    
    @Override
    public void finish() {
        if (MozzoReaderController.statistic != null) {
            MozzoReaderController.statistic.onInterractivityStop(component.get().name);
        }
        super.finish();
    }
    
    @Override
    public void onDestroy() {
        mWebView.loadUrl("");
        
        if (view!=null) {
            view.unload();
        }
        
        callHiddenWebViewMethod("onDestroy");
        
        super.onDestroy();
    }

}
