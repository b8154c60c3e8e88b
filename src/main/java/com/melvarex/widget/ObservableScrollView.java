/*
 * HorizontalScrollView that passes every scroll change to a weakly held listener. It reports a
 * stop once 300 ms pass without another change. Each onScrollChanged posts a delayed message
 * carrying the position. The handler calls onScrollStopped only for a message that finds no newer
 * one queued.
 */
package com.melvarex.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import java.lang.ref.WeakReference;

public class ObservableScrollView extends HorizontalScrollView {

    private static final int WHAT = 1;

    /**
     * Created with no looper argument, so it runs on the looper of the thread that builds the
     * view. As an inner class it reads the listener reference.
     */
    private Handler handler =  new MyHandler();

    /**
     * Held weakly, so the view does not keep the listener alive. If nothing else references it,
     * callbacks stop without notice.
     */
    private WeakReference<ScrollViewListener> scrollViewListenerWeakReference;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        scrollViewListenerWeakReference = new WeakReference<ScrollViewListener>(scrollViewListener);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        Message msg = Message.obtain();
        msg.arg1 = l;
        msg.arg2 = t;
        msg.what = WHAT;
        // Example: changes at 0, 100 and 200 ms queue messages due at 300, 400 and 500 ms. The
        // first two still find later ones queued, so only the 500 ms message reports a stop.
        handler.sendMessageDelayed(msg, 300);
        if(scrollViewListenerWeakReference != null && scrollViewListenerWeakReference.get() != null) {
            scrollViewListenerWeakReference.get().onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface ScrollViewListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);

        void onScrollStopped(int l, int t);
    }

    class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Scrolling counts as stopped once no newer scroll message is pending
            if (!hasMessages(WHAT)) {
                // Reports the position carried by this last message, which is the final scroll
                // position.
                if(scrollViewListenerWeakReference != null && scrollViewListenerWeakReference.get() != null) {
                    scrollViewListenerWeakReference.get().onScrollStopped(msg.arg1, msg.arg2);
                }
            }
        }
    }
}
