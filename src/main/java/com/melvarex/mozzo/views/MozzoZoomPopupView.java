package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;

import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.zones.MozzoZone;

import java.io.IOException;
import java.util.Iterator;

/**
 * Article popup: shows the page region of the popup's zone enlarged over the whole reader,
 * from the HD tiles (the thumbnail underneath while tiles are missing).
 * Scroll pans, pinch and double tap zoom, a tap closes it.
 */
public class MozzoZoomPopupView extends View implements MozzoIACView {

    private static final float MAX_ZOOM = 4f;

    private MozzoPage page;
    private MozzoIAC_Popup component;
    private MozzoMagView magView;
    private MozzoBitmap masking = null;

    private float zoom = 1, shiftX = 0, shiftY = 0;
    private Paint filtering = new Paint();
    private Matrix matrix = new Matrix();
    private RectF srcRect = new RectF();
    private RectF dstRect = new RectF();

    public MozzoZoomPopupView(Context context, MozzoPage page, MozzoIAC_Popup component, MozzoMagView magView) {
        super(context);
        this.page = page;
        this.component = component;
        this.magView = magView;
        filtering.setFilterBitmap(true);
        setWillNotDraw(false);
    }

    private float getScale() {
        MozzoZone zone = component.zone;
        return zoom * Math.min((float) getWidth() / zone.maskWidth, (float) getHeight() / zone.maskHeight);
    }

    private void clipShifts() {
        float scale = getScale();
        float maxX = Math.max(0, (component.zone.maskWidth * scale - getWidth()) / 2);
        float maxY = Math.max(0, (component.zone.maskHeight * scale - getHeight()) / 2);
        shiftX = Math.max(-maxX, Math.min(maxX, shiftX));
        shiftY = Math.max(-maxY, Math.min(maxY, shiftY));
    }

    // draws bmp over the page area (x, y, w, h), in page pixels
    private void drawInPage(Canvas canvas, Bitmap bmp, float left, float top, float scale, int x, int y, int w, int h) {
        MozzoZone zone = component.zone;
        srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        dstRect.set(left + (x - zone.xInPage) * scale, top + (y - zone.yInPage) * scale,
                left + (x + w - zone.xInPage) * scale, top + (y + h - zone.yInPage) * scale);
        matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(bmp, matrix, filtering);
    }

    @Override
    public void onDraw(Canvas canvas) {
        canvas.drawColor(0xC0000000);
        MozzoZone zone = component.zone;
        if (zone == null || zone.maskWidth <= 0 || zone.maskHeight <= 0 || page.hd_tiles == null) {
            return;
        }
        float scale = getScale();
        float left = (getWidth() - zone.maskWidth * scale) / 2 + shiftX;
        float top = (getHeight() - zone.maskHeight * scale) / 2 + shiftY;
        int saveCount = canvas.save();
        canvas.clipRect(left, top, left + zone.maskWidth * scale, top + zone.maskHeight * scale);

        MozzoBitmap thumb = MozzoBitmapManager.instance.lockBitmap(page.tb_bitmap);
        if (thumb != null) {
            drawInPage(canvas, thumb.bmp, left, top, scale, 0, 0, page.hd_width, page.hd_height);
            thumb.lock = false;
        }

        // tiles of 256 px, column after column, as in MozzoIAC_LayoutHelper
        int col = 0, row = 0;
        Iterator<MozzoTile> i = page.hd_tiles.iterator();
        while (i.hasNext()) {
            MozzoTile tile = i.next();
            if (zone.xInPage < col * 256 + 256 && zone.xInPage + zone.maskWidth >= col * 256
                    && zone.yInPage < row * 256 + 256 && zone.yInPage + zone.maskHeight >= row * 256) {
                try {
                    MozzoBitmapManager.instance.lockBitmap(tile.bmp);
                    if (tile.bmp == null) {
                        if (magView.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
                            MozzoBitmapManager.instance.getFromMz(page.hd_offset + tile.offset, tile.size, tile, null, false);
                        } else {
                            MozzoBitmapManager.instance.getFromMzvHD(page, page.index, tile.index, tile, false);
                        }
                    }
                    MozzoBitmap b = tile.bmp;
                    if (b != null && b.bmp != null) {
                        drawInPage(canvas, b.bmp, left, top, scale, col * 256, row * 256, b.width, b.height);
                        b.lock = false;
                    }
                } catch (IOException e) {
                    Log.e("MOZZO_READER", "IOException caught while drawing zoom popup", e);
                }
            }
            row++;
            if (row >= page.hd_rows) {
                row = 0;
                col++;
            }
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void layout() {
        layout(0, 0, magView.getWidth(), magView.getHeight());
        if (component.zone != null) {
            clipShifts();
        }
        postInvalidate();
    }

    @Override
    public MozzoPage getPage() {
        return page;
    }

    @Override
    public MozzoIAComponent getComponent() {
        return component;
    }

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
        return true;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        zoom = zoom > 1 ? 1 : 2;
        shiftX = 0;
        shiftY = 0;
        postInvalidate();
        return true;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        magView.closeActivated(this, true);
        return true;
    }

    @Override
    public boolean acceptScroll() {
        return true;
    }

    @Override
    public boolean onScroll(float x, float y, float pivotX, float pivotY) {
        if (component.zone == null) {
            return true;
        }
        shiftX -= x;
        shiftY -= y;
        clipShifts();
        postInvalidate();
        return true;
    }

    @Override
    public boolean acceptSwipe() {
        return true;
    }

    @Override
    public boolean onSwipe(int axe, float x, float y, float vx, float vy) {
        return true;
    }

    @Override
    public boolean acceptScale() {
        return true;
    }

    @Override
    public boolean onScale(float x, float y, float scale) {
        if (component.zone == null) {
            return true;
        }
        float newZoom = Math.max(1, Math.min(MAX_ZOOM, zoom * scale));
        float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        // keep the point under the fingers in place
        shiftX = x - centerX - (x - centerX - shiftX) * newZoom / zoom;
        shiftY = y - centerY - (y - centerY - shiftY) * newZoom / zoom;
        zoom = newZoom;
        clipShifts();
        postInvalidate();
        return true;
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
        if (getAnimation() != null) {
            getAnimation().cancel();
            setAnimation(null);
        }
        destroyDrawingCache();
    }

    @Override
    public void setEffectInterpolation(float interpolatedTime) {
        setAlpha(interpolatedTime);
    }

    @Override
    public void reverseEffect() {
        unload();
        component.hidePicto = false;
        magView.removeView(this);
        magView.routeEventsToActivated = false;
        magView.requestLayout();
    }
}
