/*
 * Full-view overlay for a popup component: it darkens the magazine view and draws the popup's mask
 * bitmap, scaled to fit and centred. On the first draw with no mask, the view hands itself to
 * MozzoIAC_LayoutHelper.generateMask. Later draws pass the mask back through
 * MozzoBitmapManager.lockBitmap and clear its lock flag once it is drawn. A single tap asks the
 * MozzoMagView to close this view, and reverseEffect then detaches it and stops events being
 * routed to it.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

/**
 * Article popup: shows the page region of the popup's zone enlarged to fit the reader. A tap closes it.
 */
public class MozzoZoomPopupView extends View implements MozzoIACView {

    private MozzoPage page;
    private MozzoIAC_Popup component;
    private MozzoMagView magView;
    private MozzoBitmap masking = null;

    private Paint filtering = new Paint(Paint.FILTER_BITMAP_FLAG);
    private RectF dstRect = new RectF();

    public MozzoZoomPopupView(Context context, MozzoPage page, MozzoIAC_Popup component, MozzoMagView magView) {
        super(context);
        this.page = page;
        this.component = component;
        this.magView = magView;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Fills the whole view with 75% opaque black (alpha 0xC0 = 192 of 255) before the image
        // goes on top.
        canvas.drawColor(0xC0000000);
        if (masking == null) {
            // masking is read again only after this call, so a mask the helper hands back to this
            // view is drawn in this same pass; on IOException the popup shows only the dark
            // background.
            try {
                MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, false);
            } catch (IOException e) {
                Log.e("MOZZO_READER", "IOException caught while generating zoom popup", e);
            }
        } else {
            // The manager returns the bitmap to draw and that result replaces the field, so the
            // object may differ from the one passed in.
            masking = MozzoBitmapManager.instance.lockBitmap(masking);
        }
        if (masking != null) {
            // Fit-inside scale that keeps the aspect ratio: a 1000x500 mask in an 800x1200 view
            // gives min(0.8, 2.4) = 0.8, so it is drawn 800x400.
            float scale = Math.min((float) getWidth() / masking.width, (float) getHeight() / masking.height);
            // Centres the scaled image: with the numbers above, left = (800 - 800) / 2 = 0 and top
            // = (1200 - 400) / 2 = 400.
            float left = (getWidth() - masking.width * scale) / 2;
            float top = (getHeight() - masking.height * scale) / 2;
            dstRect.set(left, top, left + masking.width * scale, top + masking.height * scale);
            // A null source rectangle takes the whole bitmap, and the FILTER_BITMAP_FLAG paint
            // smooths the scaling into dstRect.
            canvas.drawBitmap(masking.bmp, null, dstRect, filtering);
            // Cleared right after drawing, so the flag is only set while this pass uses the
            // bitmap.
            masking.lock = false;
        }
    }

    @Override
    public void layout() {
        // Covers the whole magazine view so that a tap anywhere reaches this popup.
        layout(0, 0, magView.getWidth(), magView.getHeight());
    }

    @Override
    public MozzoPage getPage() {
        return page;
    }

    @Override
    public MozzoIAComponent getComponent() {
        return component;
    }

    /**
     * Every accept method here returns false; the single tap below is the only gesture that does
     * anything.
     */
    @Override
    public boolean acceptTouchDown() {
        return false;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        return false;
    }

    @Override
    public boolean acceptTouchUp() {
        return false;
    }

    @Override
    public boolean onTouchUp() {
        return false;
    }

    @Override
    public boolean acceptDoubleTap() {
        return false;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        // Any tap closes the popup, wherever it lands; x and y are not used.
        magView.closeActivated(this, true);
        return true;
    }

    @Override
    public boolean acceptScroll() {
        return false;
    }

    @Override
    public boolean onScroll(float x, float y, float pivotX, float pivotY) {
        return false;
    }

    @Override
    public boolean acceptSwipe() {
        return false;
    }

    @Override
    public boolean onSwipe(int axe, float x, float y, float vx, float vy) {
        return false;
    }

    @Override
    public boolean acceptScale() {
        return false;
    }

    @Override
    public boolean onScale(float x, float y, float scale) {
        return false;
    }

    @Override
    public void setMasking(MozzoBitmap masking) {
        this.masking = masking;
    }

    @Override
    public MozzoBitmap getMasking() {
        return masking;
    }

    @Override
    public void unload() {
    }

    @Override
    public void setEffectInterpolation(float interpolatedTime) {
    }

    @Override
    public void reverseEffect() {
        // The picto is restored before the view leaves, so it shows again in the layout requested
        // below.
        component.hidePicto = false;
        magView.removeView(this);
        magView.routeEventsToActivated = false;
        magView.requestLayout();
    }
}
