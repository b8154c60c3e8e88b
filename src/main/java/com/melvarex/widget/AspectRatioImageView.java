/*
 * Sizes the view to the largest box that keeps the drawable's height-to-width ratio inside the
 * measured space. When drawing, it shrinks a bitmap that reaches the canvas's maximum bitmap size.
 * onMeasure stores imageSideRatio, and onDraw reuses it to derive the scaled size, so drawing
 * relies on an earlier measure pass. The bitmapIsAlreadyScaled flag allows only one rescale until
 * reinitialise clears it.
 */
package com.melvarex.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    /**
     * Drawable height divided by width, written by onMeasure and read by onDraw; a 600 wide by 400
     * high image gives about 0.667.
     */
    private float imageSideRatio;
    private float viewSideRatio;
    /**
     * Set once a scaled copy has replaced the drawable, so later draws skip rescaling.
     */
    private boolean bitmapIsAlreadyScaled;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Clears the scaled flag. Without this call, a later oversized bitmap is drawn unscaled,
     * because the flag stays true after the first rescale.
     */
    public void reinitialise() {
        bitmapIsAlreadyScaled = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no drawable both sizes stay 0, so the view measures as 0 by 0.
        int resultWidth = 0;
        int resultHeight = 0;

        Drawable drawable = getDrawable();
        if (drawable != null) {
            imageSideRatio = (float) drawable.getIntrinsicHeight()  / (float) drawable.getIntrinsicWidth();
            viewSideRatio = (float) MeasureSpec.getSize(heightMeasureSpec) / (float) MeasureSpec.getSize(widthMeasureSpec);

            // Example: space 1000 wide by 500 high gives a view ratio of 0.5. A square image
            // (ratio 1.0) takes the first branch and becomes 500 by 500. An 800 by 200 image
            // (ratio 0.25) takes the second branch and becomes 1000 by 250.
            if (imageSideRatio >= viewSideRatio) {
                // Image's space is taller than view's space
                resultHeight = MeasureSpec.getSize(heightMeasureSpec);
                resultWidth = (int) (resultHeight / imageSideRatio);
            } else {
                // Image's space is larger than view's space
                resultWidth = MeasureSpec.getSize(widthMeasureSpec);
                resultHeight = (int) (resultWidth * imageSideRatio);
            }
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(resultWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(resultHeight, MeasureSpec.EXACTLY));
    }

    /** {@inheritDoc}
     * <strong>Note: </strong> On every pass through function {@link AspectRatioImageView#onDraw(android.graphics.Canvas)}, we check to see if the bitmap
     * is already scaled down to fit canvas off-screen buffer display capabilities before actually scaling the bitmap ad inconvenient for
     * large bitmaps.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        // Largest bitmap size this canvas accepts; bitmaps at or above it get scaled down.
        int maximumBitmapHeight = canvas.getMaximumBitmapHeight();
        int maximumBitmapWidth = canvas.getMaximumBitmapWidth();

        Drawable drawable = getDrawable();
        // Any drawable other than a BitmapDrawable is drawn unchanged.
        if (!(drawable instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
        Bitmap decodedBitmap = bitmapDrawable.getBitmap();

        int bitmapWidth;
        int bitmapHeight;

        // Width is checked first and height only when width fits. Example: a limit of 4096 and an
        // 8000 by 2000 image (ratio 0.25) give 4096 by 1024.
        if(bitmapDrawable.getIntrinsicWidth() >= maximumBitmapWidth) {
            bitmapWidth = maximumBitmapWidth;
            bitmapHeight =  (int) (maximumBitmapWidth * imageSideRatio);
            scaleDownBitmapToMaximumSupported(decodedBitmap, bitmapWidth, bitmapHeight);
        } else if (bitmapDrawable.getIntrinsicHeight() >= maximumBitmapHeight) {
            bitmapHeight = maximumBitmapHeight;
            bitmapWidth = (int) (maximumBitmapHeight/ imageSideRatio);
            scaleDownBitmapToMaximumSupported(decodedBitmap, bitmapWidth, bitmapHeight);
        }

        super.onDraw(canvas);
    }

    /**
     * Makes a scaled copy without filtering and installs it with setImageBitmap, so the
     * super.onDraw call that follows and all later draws use the smaller bitmap.
     */
    private void scaleDownBitmapToMaximumSupported(Bitmap decodedBitmap, int bitmapWidth, int bitmapHeight) {
        if(!bitmapIsAlreadyScaled) {
            decodedBitmap = Bitmap.createScaledBitmap(decodedBitmap, bitmapWidth, bitmapHeight, false);
            bitmapIsAlreadyScaled = true;
            setImageBitmap(decodedBitmap);
        }
    }
}
