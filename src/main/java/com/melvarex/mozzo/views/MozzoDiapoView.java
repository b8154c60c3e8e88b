/*
 * Draws a slideshow of the pictures in a MozzoIAC_Diapo component inside the magazine view and
 * lets the user flip between them. Gestures and auto play set flipFactor (the picture's horizontal
 * offset as a fraction of the width) and flipPictureIndex. onTouchUp then starts a
 * MozzoFlipAnimation, whose end advances currentPictureIndex. A separate effect animation drives
 * effectFactor for the entry and exit transitions, and ready gates the foreground image and the
 * gestures. Diaporamas in one group move together because scroll, touch up and auto play reach
 * every sibling view that magView returns. Bitmaps come from MozzoBitmapManager, and unload
 * releases the current and flip pictures.
 */
package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.animations.MozzoFlipAnimation;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.utils.MozzoUtils;

import java.io.IOException;

/**
 * Acts as its own listener for both the effect and the flip animations, so onAnimationStart and
 * onAnimationEnd must tell the two cases apart through ready and flipping.
 */
public class MozzoDiapoView extends View implements MozzoIACView, Animation.AnimationListener {
    public MozzoMagView magView;
    public MozzoIAC_Diapo component;
    public MozzoPage page;

    /**
     * -1 means no effect value has arrived yet: onDraw ignores effects while it is -1, and layout
     * only starts the entry effect while it is -1.
     */
    private float effectFactor = -1.0f;
    /**
     * Set by reverseEffect. It makes setEffectInterpolation invert its factor and makes
     * onAnimationEnd remove the view.
     */
    public boolean reversingEffect = false;
    /**
     * Kept in [-1, 1] by onScroll; a negative value flips towards the next picture (current + 1),
     * a positive value towards the previous one.
     */
    public float flipFactor;
    /**
     * True while the neighbouring picture is drawn beside the current one; onDraw clears it when
     * the neighbour bitmap cannot be got.
     */
    public volatile boolean flipping;
    /**
     * Marks a drag in progress, so a swipe during it completes the drag instead of starting a new
     * flip.
     */
    private boolean scrolling = false;

    /**
     * False until the entry effect has ended, or set at once when there is no effect; foreground
     * drawing, double tap and scroll wait for it.
     */
    private volatile boolean ready = false;
    /**
     * True from onAnimationStart to onAnimationEnd; setFlipFactor, onScroll, onTouchUp and
     * onDoubleTap do nothing while it is set.
     */
    private volatile boolean animating = false;

    /**
     * Mask bitmap for non-rectangular zones, drawn over the content only on the
     * hardware-accelerated path.
     */
    public MozzoBitmap masking = null;
    /**
     * Chooses between BitmapShader drawing with a mask overlay and plain drawBitmap with zone
     * clipping.
     */
    private boolean hardwareAcc = false;

    /**
     * Lets a swipe complete its flip even though its flipFactor of ±0.05 is below the 0.2
     * threshold in onTouchUp, which clears it again.
     */
    private boolean forceFlip = false;

    /**
     * onDraw wraps this back into range, because onAnimationEnd may move it one step past either
     * end of the list.
     */
    public int currentPictureIndex;

    /**
     * Wrapped into [0, size - 1] wherever onSwipe and onScroll set it.
     */
    private int flipPictureIndex;

    /**
     * Loop condition of autoPlayThread; user swipes, scrolls, double taps and unload clear it, and
     * the loop then ends after its current sleep.
     */
    private boolean autoPlaying = true;
    private Thread autoPlayThread = null;

    // Objects for onDraw optimization
    private Paint filtering = new Paint();
    private RectF dstRectImage = new RectF();
    private Matrix matrix = new Matrix();
    private RectF srcRect = new RectF();
    private RectF dstRect = new RectF();
    private RectF srcForegroundRect = new RectF();
    private RectF dstForegroundRect = new RectF();
    private Rect srcRectMask = new Rect();
    private Rect dstRectMask = new Rect();

    /**
     * Starts at picture 0 with picture 1 as the first neighbour to flip in.
     */
    public MozzoDiapoView(Context context, MozzoPage pageParam, MozzoIAC_Diapo component, MozzoMagView magView) {
        super(context);

        page = pageParam;
        this.component = component;
        this.magView = magView;
        currentPictureIndex = 0;
        flipPictureIndex = 1;

        // Only an ungrouped component, or the first diaporama of its group, gets an auto-play
        // thread, so a group is advanced by a single thread and not once per member.
        if(component.autoPlay && (component.group != null && component.group.diaporamas.get(0) == component || component.group == null)) {
            // The thread never touches the view directly; it posts each step to the UI thread.
            // There, onSwipe(3) with zero velocities acts as a forward swipe that leaves
            // autoPlaying set, because only nonzero velocities stop auto play.
            autoPlayThread = new Thread() {
                @Override
                public void run() {
                    while(autoPlaying) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if(MozzoDiapoView.this.component.group != null) {
                                    // Every group member that has a view is swiped, so all
                                    // slideshows of the group advance together; members without a
                                    // view are skipped.
                                    for(MozzoIAC_Diapo diaporama: MozzoDiapoView.this.component.group.diaporamas) {
                                        MozzoDiapoView current = (MozzoDiapoView)MozzoDiapoView.this.magView.getViewForComponent(diaporama);

                                        if(current != null) {
                                            current.onSwipe(3, 0, 0, 0, 0);
                                        }
                                    }
                                }
                                else {
                                    onSwipe(3, 0, 0, 0, 0);
                                }
                            }
                        });

                        try {
                            // With autoPlayDelay 2.5 the thread sleeps 2500 + 500 = 3000 ms; the
                            // added 500 ms covers the longest flip animation onTouchUp can start.
                            sleep(((int) (MozzoDiapoView.this.component.autoPlayDelay * 1000)) + 500);
                        }
                        catch(Exception ex) {}
                    }
                }
            };
            autoPlayThread.start();
        }

        setWillNotDraw(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Recomputed on every draw from the API level alone, replacing the value layout() got from
        // MozzoHardwareAcc.
        hardwareAcc = Build.VERSION.SDK_INT > 11;

        int nSaveCount = canvas.save();

        dstRect.set(0, 0, getWidth(), getHeight());

        filtering.setAlpha(255);

        // The software path clips to the zone shape here; the hardware path paints the mask over
        // everything at the end instead.
        if(!hardwareAcc) {
            component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, ready, component.backColor, false, 0, 0);
        }

        int nShiftX = 0, nShiftY = 0;
        float alphaEffect = 1.0f;

        // Effects apply only while one runs (entry not finished, or reversing) and a value has
        // arrived. For example, PushLeft with effectFactor 0.25 on a 400 px width gives nShiftX =
        // -(0.75 * 400) = -300, so the picture slides in from 300 px left as the factor reaches 1.
        if((!ready || reversingEffect) && effectFactor != -1.0f) {
            // These three effects fade instead of moving; alphaEffect scales both the background
            // and the picture alpha.
            if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide")) {
                alphaEffect = effectFactor;
            }
            else if(component.effect.equals("PushLeft")) {
                nShiftX -= (int)( (1.0-effectFactor)*getWidth());
                dstRect.left += nShiftX;
                dstRect.right += nShiftX;
            }
            else if(component.effect.equals("PushRight")) {
                nShiftX = (int)( (1.0-effectFactor)*getWidth());
                dstRect.left += nShiftX;
                dstRect.right += nShiftX;
            }
            else if(component.effect.equals("PushTop")) {
                nShiftY -= (int)( (1.0-effectFactor)*getHeight());
                dstRect.top += nShiftY;
                dstRect.bottom += nShiftY;
            }
            else if(component.effect.equals("PushDown")) {
                nShiftY = (int)( (1.0-effectFactor)*getHeight());
                dstRect.top += nShiftY;
                dstRect.bottom += nShiftY;
            }
        }
        else if(!magView.zooming && !flipping) {
            filtering.setFilterBitmap(true);
            filtering.setAntiAlias(true);
        }

        drawBackground(canvas, alphaEffect);

        // drawBackground changed the paint alpha, so the pictures get the effect alpha here; 0.5
        // gives 127.
        filtering.setAlpha((int)(255*alphaEffect));

        MozzoBitmap currentBitmap = null, flipBitmap = null;

        try {
            // Wraps the index left out of range by onAnimationEnd: with 3 pictures, index 3
            // becomes 0 and index -1 becomes 2.
            if(currentPictureIndex >= component.pictures.size()) {
                currentPictureIndex = 0;
            }
            else if(currentPictureIndex < 0) {
                currentPictureIndex = component.pictures.size() - 1;
            }

            if(currentPictureIndex >= component.pictures.size()) {
                currentPictureIndex = 0;
            }

            currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPictureIndex));

            if(flipping) {
                flipBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPictureIndex));
            }

            if(currentBitmap == null) {
                return;
            }

            // When the neighbour bitmap is missing, the flip is dropped and only the current
            // picture is drawn.
            if(flipBitmap == null) {
                flipping = false;
            }
        } catch (IOException e) {

            Log.e("MOZZO_READER", "IOException caught while getting MozzoBitmap in diaporama", e);
            canvas.restoreToCount(nSaveCount);
            return;
        }

        // Whichever bitmap is wider in pixels is drawn second, so it ends up on top where the two
        // overlap.
        if(flipping) {
            if(currentBitmap.width > flipBitmap.width) {
                displayImage(canvas, flipBitmap, flipPictureIndex, true, nShiftX, nShiftY);
                displayImage(canvas, currentBitmap, currentPictureIndex, false, nShiftX, nShiftY);
            }
            else {
                displayImage(canvas, currentBitmap, currentPictureIndex, false, nShiftX, nShiftY);
                displayImage(canvas, flipBitmap, flipPictureIndex, true, nShiftX, nShiftY);
            }
        }
        else {
            displayImage(canvas, currentBitmap, currentPictureIndex, false, nShiftX, nShiftY);
        }

        // Display foregroundImage
        if(ready && component.foregroundImage != null && !component.foregroundImage.equals("")) {
            try {
                MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);

                if(foregroundImage != null) {
                    drawForegroundImage(canvas, foregroundImage);
                }
            } catch (IOException e) {
                Log.e("MOZZO_READER", "IOException caught while drawing foreground image in diaporama", e);
            }
        }

        // Page control
        if(component.pageControl) {
            drawPageControl(canvas);
        }

        if(hardwareAcc && !component.zone.maskType.equals("rectangle")) {
            drawMask(canvas);
        }

        canvas.restoreToCount(nSaveCount);
    }

    /**
     * component.opacity is a percentage: opacity 50 with alphaEffect 0.5 gives 50 * 0.5 * 255 /
     * 100 = 63. setAlpha runs after setColor, so it overrides the alpha of backColor.
     */
    private void drawBackground(Canvas canvas, float alphaEffect) {
        if(component.opacity > 0) {
            filtering.setColor(component.backColor);
            if(component.opacity < 100) {
                filtering.setAlpha((int)((component.opacity * alphaEffect)*255/100));
            }
            else {
                filtering.setAlpha((int)(alphaEffect*255));
            }

            filtering.setStyle(Paint.Style.FILL);

            canvas.drawRect(dstRect, filtering);
        }
    }

    /**
     * Picks a destination rectangle by scale type using integer arithmetic. For a 400x300 view and
     * an 800x400 image, h = 200: "Aspect fit" gives (0, 50, 400, 250); "Aspect fill" raises h to
     * 300 and w to 600, giving (-100, 0, 500, 300) with the excess outside the view. Any other
     * scale type stretches the image to the whole view.
     */
    private void drawImage(Canvas canvas, MozzoBitmap image, float nShiftX, float nShiftY, boolean isFlippingImage) {
        srcRect.set(0, 0, image.width, image.height);

        int w, h;
        w = getWidth();
        h = getWidth() * image.height / image.width;

        if(component.scaleType.equals("Aspect fit")) {
            if(h > getHeight()) {
                h = getHeight();
                w = h * image.width / image.height;
                dstRectImage.set((getWidth()-w)>>1, 0, (getWidth()+w)>>1, getHeight());
            }
            else {
                dstRectImage.set(0, (getHeight()-h)>>1, getWidth(), (getHeight()+h)>>1);
            }
        }
        else if(component.scaleType.equals("Aspect fill")) {
            if(h < getHeight()) {
                h = getHeight();
                w = h * image.width / image.height;
                dstRectImage.set((getWidth()-w)>>1, 0, (getWidth()+w)>>1, getHeight());
            }
            else {
                dstRectImage.set(0, (getHeight()-h)>>1, getWidth(), (getHeight()+h)>>1);
            }
        }
        else {
            dstRectImage.set(0, 0, getWidth(), getHeight());
        }

        // flipFactor -0.25 on a 400 px width moves the picture 100 px left; nShiftX adds the
        // push-effect offset.
        dstRectImage.left += flipFactor * getWidth() + nShiftX;
        dstRectImage.right += flipFactor * getWidth() + nShiftX;
        dstRectImage.top += nShiftY;
        dstRectImage.bottom += nShiftY;

        // The neighbour sits one full width away on the opposite side. With flipFactor -0.25 it
        // gets +400, so its left edge is at 300 and it enters from the right.
        if(isFlippingImage) {
            dstRectImage.left += (flipFactor > 0 ? -1 : 1)*getWidth();
            dstRectImage.right += (flipFactor > 0 ? -1 : 1)*getWidth();
        }

        matrix.reset();
        // FILL maps the whole bitmap onto the destination, so the stretch case may scale the two
        // axes differently.
        matrix.setRectToRect(srcRect, dstRectImage, Matrix.ScaleToFit.FILL);
        canvas.drawBitmap(image.bmp, matrix, filtering);

        image.lock = false;
    }

    /**
     * Scaling half the bitmap size by the view/bitmap ratio makes the image span the whole view.
     * With integer halving, a 101 px wide bitmap on a 400 px view gets ratio 3.96 and spans 2 to
     * 398.
     */
    private void drawForegroundImage(Canvas canvas, MozzoBitmap image) {
        float wRatio = (float)getWidth()/image.bmp.getWidth();
        float hRatio = (float)getHeight()/image.bmp.getHeight();

        srcForegroundRect.set(0, 0, image.bmp.getWidth(), image.bmp.getHeight());
        dstForegroundRect.set((getWidth()>>1) - (image.bmp.getWidth()>>1)*wRatio, (getHeight()>>1) - (image.bmp.getHeight()>>1)*hRatio, (getWidth()>>1) + (image.bmp.getWidth()>>1)*wRatio, (getHeight()>>1) + (image.bmp.getHeight()>>1)*hRatio);

        matrix.reset();
        matrix.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);

        // On the hardware path the bitmap is drawn as a shader over the destination rectangle. The
        // shader is removed afterwards so that later draws with the shared paint are not textured.
        if(hardwareAcc) {
            BitmapShader shader = new BitmapShader(image.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            shader.setLocalMatrix(matrix);

            filtering.setShader(shader);
            canvas.drawRect(dstForegroundRect, filtering);
            filtering.setShader(null);
        }
        else {
            canvas.drawBitmap(image.bmp, matrix, filtering);
        }

        image.lock = false;
    }

    /**
     * Dots of radius r are spaced 4r apart centre to centre, leaving gaps equal to one diameter,
     * so n dots span (2n - 1) * 2r. With n = 3, r = 5 and xCenter 200, the width is 50 and startX
     * is 200 - 25 + 5 = 180, giving dots at 180, 200 and 220.
     */
    private void drawPageControl(Canvas canvas) {
        int xCenter = getWidth() >> 1;
        int pageControlRadius = MozzoUtils.getPixelWidthForInch(0.025f);    // Radius of 0.025 inches in pixels
        int pageControlWidth = ((component.pictures.size() << 1) - 1) * (pageControlRadius * 2);     // Radius * 2 * (size * 2 - 1)
        int startX = xCenter - (pageControlWidth >> 1) + pageControlRadius; // xCenter - pageControlWidth / 2 + pageControlRadius
        int yCenter = getHeight() - pageControlRadius*2;                    // Place pageControl two radii above the bottom of the view
        // Anti-aliasing set here stays on the shared paint for whatever is drawn later.
        filtering.setAntiAlias(true);
        filtering.setStyle(Paint.Style.FILL);

        for(int i = 0; i < component.pictures.size(); i++) {
            if(currentPictureIndex == i) {
                // The dot for the displayed picture is the lighter grey; all others are darker.
                filtering.setColor(0xFFAAAAAA);
            }
            else {
                filtering.setColor(0xFF666666);
            }

            canvas.drawCircle(startX, yCenter, pageControlRadius, filtering);

            startX += pageControlRadius * 4;
        }
    }

    /**
     * If no mask exists yet, generation is requested. masking is checked again afterwards, so
     * drawing happens only if the field now holds a mask. An existing mask is replaced by what
     * lockBitmap returns.
     */
    private void drawMask(Canvas canvas) {
        if(masking == null) {
            try {
                MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
            } catch (IOException e) {
                Log.e("MOZZO_READER", "IOException caught while generating mask for diapo view");
            }
        }
        else {
            masking = MozzoBitmapManager.instance.lockBitmap(masking);
        }

        if(masking != null) {
            srcRectMask.set(0, 0, masking.width, masking.height);
            dstRectMask.set(0, 0, getWidth(), getHeight());

            if(hardwareAcc) {
                BitmapShader shader = new BitmapShader(masking.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                matrix.reset();
                // Scales the mask to the view: a 100x50 mask on a 400x300 view gets factors 4 and
                // 6.
                matrix.setScale((float)dstRectMask.width()/masking.width, (float)dstRectMask.height()/masking.height);
                shader.setLocalMatrix(matrix);

                filtering.setShader(shader);
                canvas.drawRect(dstRectMask, filtering);
                filtering.setShader(null);
            }
            else {
                canvas.drawBitmap(masking.bmp, srcRectMask, dstRectMask, null);
            }

            masking.lock = false;
        }
    }

    /**
     * Skips out-of-range indices and missing bitmaps, so a stale index never reaches drawImage.
     */
    private void displayImage(Canvas canvas, MozzoBitmap image, int imageIndex, boolean isFlippingImage, float nShiftX, float nShiftY) {
        if(imageIndex < component.pictures.size() && imageIndex >= 0 && image != null) {
            drawImage(canvas, image, nShiftX, nShiftY, isFlippingImage);
        }
    }

    @Override
    public MozzoIAComponent getComponent() {
        return component;
    }

    @Override
    public MozzoPage getPage() {
        return page;
    }

    @Override
    public void layout() {
        MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
        hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);

        if(hardwareAcc && !component.zone.maskType.equals("rectangle")) {
            try {
                MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
            } catch (IOException e) {
                Log.e("MOZZO_READER", "IOException caught while generating mask for diapo view");
            }
        }

        // The 1000 ms effect reports back through onAnimationEnd, which sets ready. Without an
        // effect, ready is set at once. If an effect value has already arrived, nothing restarts.
        if(!ready) {
            if(effectFactor == -1.0f && component.effect != null && !component.effect.equals("None")) {
                MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
                oEffect.setDuration(1000);
                oEffect.setAnimationListener(this);
                startAnimation(oEffect);
            }
            else if(component.effect == null || component.effect.equals("None")) {
                ready = true;
            }
        }
    }

    @Override
    public void unload() {
        if(MozzoReaderController.statistic != null) {
            MozzoReaderController.statistic.onInterractivityStop(component.name);
        }

        this.autoPlaying = false;

        destroyDrawingCache();
        MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPictureIndex));

        if(bmp != null) {
            MozzoBitmapManager.instance.unload(bmp);
        }

        // The flip picture is released only when its index lies within the list.
        if(flipPictureIndex >= 0 && flipPictureIndex < component.pictures.size()) {
            bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPictureIndex));
            if(bmp != null) {
                MozzoBitmapManager.instance.unload(bmp);
            }
        }
    }

    @Override
    public void setEffectInterpolation(float factor) {
        if(reversingEffect) {
            effectFactor = 1 - factor;
        }
        else {
            effectFactor = factor;
        }

        postInvalidate();
    }

    @Override
    public boolean acceptScroll() {
        return true;
    }

    @Override
    public boolean acceptDoubleTap() {
        return true;
    }

    @Override
    public boolean acceptSwipe() {
        return !component.eventsDisabled;
    }

    @Override
    public boolean acceptScale() {
        return false;
    }

    @Override
    public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
        boolean ret = false;

        if(component.pictures.size() >= 2) {
            if(component.eventsDisabled && velocityX != 0 && velocityY != 0) {
                return false;
            }

            if(velocityX != 0 && velocityY != 0) {
                this.autoPlaying = false;
            }

            if(scrolling) {
                forceFlip = true;
                flipping = true;
                ret = onTouchUp();
            }
            else {
                if(direction == 3) {
                    flipFactor = -0.05f;
                    forceFlip = true;
                    flipping = true;
                }
                else if(direction == 4) {
                    flipFactor = 0.05f;
                    forceFlip = true;
                    flipping = true;
                }

                if(flipFactor < 0) {
                    flipPictureIndex = currentPictureIndex + 1;
                }
                else {
                    flipPictureIndex = currentPictureIndex - 1;
                }

                if(flipPictureIndex < 0) {
                    flipPictureIndex = component.pictures.size() - 1;
                }

                // With 3 pictures, a forward swipe from index 2 gives 3, which wraps to 0.
                if(flipPictureIndex >= component.pictures.size()) {
                    flipPictureIndex = 0;
                }

                if(forceFlip) {
                    ret = onTouchUp();
                }
                else {
                    ret = true;
                }
            }
        }

        return ret;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;

        if(!ready) {
            ready = true;

            if(reversingEffect) {
                // Posted so that hiding, unloading and removing the view from magView happen on
                // the UI thread after the animation callback returns.
                post(new Runnable() {
                    @Override
                    public void run() {
                        setVisibility(View.INVISIBLE);
                        unload();
                        component.hidePicto = false;
                        magView.removeView(MozzoDiapoView.this);
                        magView.routeEventsToActivated = false;
                        magView.requestLayout();
                    }
                });
                return;
            }
        }
        else if(flipping) {
            if(currentPictureIndex >= component.pictures.size() || currentPictureIndex < 0) {
                return;
            }

            MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPictureIndex));

            if(bmp != null) {
                MozzoBitmapManager.instance.unload(bmp);
            }

            if(flipFactor < 0) {
                currentPictureIndex++;
            }
            else {
                currentPictureIndex--;
            }
        }

        // Resets all flip state after any animation, so the next gesture starts from offset 0.
        flipping = false;
        flipFactor = 0;
        scrolling = false;
        postInvalidate();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationStart(Animation animation) {
        animating = true;
    }

    /**
     * Values are applied only while an animation runs, so any that arrive after onAnimationEnd are
     * ignored.
     */
    public void setFlipFactor(float factor) {
        if(animating) {
            flipFactor =  factor;
            postInvalidate();
        }
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if(ready && !animating) {
            this.autoPlaying = false;
            magView.closeActivated(this, false);
            component.toFullscreen(page, getContext(), magView.controller, null, true);
        }

        return true;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY, float velocityX, float velocityY) {
        if(ready && !animating && component.pictures.size() >= 2) {
            if(component.group != null) {
                for(MozzoIAC_Diapo diaporama: component.group.diaporamas) {
                    MozzoDiapoView current = (MozzoDiapoView)magView.getViewForComponent(diaporama);

                    if(current != null && current.component != this.component) {
                        current.autoPlaying = false;
                        current.scrolling = true;
                        current.flipping = true;
                        current.flipFactor -= distanceX / current.getWidth() * ((float)current.getWidth() / getWidth());

                        // Clamped to ±1, which is one full picture width in either direction.
                        if(current.flipFactor > 1) {
                            current.flipFactor = 1;
                        }
                        else if(current.flipFactor < -1) {
                            current.flipFactor = -1;
                        }

                        if(current.flipFactor < 0) {
                            current.flipPictureIndex = current.currentPictureIndex + 1;
                        }
                        else {
                            current.flipPictureIndex = current.currentPictureIndex - 1;
                        }

                        if(current.flipPictureIndex < 0) {
                            current.flipPictureIndex = current.component.pictures.size() - 1;
                        }

                        if(current.flipPictureIndex >= current.component.pictures.size()) {
                            current.flipPictureIndex = 0;
                        }

                        postInvalidate();
                    }
                }
            }

            this.autoPlaying = false;
            scrolling = true;
            flipping = true;
            flipFactor -= distanceX / getWidth();

            if(flipFactor > 1) {
                flipFactor = 1;
            }
            else if(flipFactor < -1) {
                flipFactor = -1;
            }

            if(flipFactor < 0) {
                flipPictureIndex = currentPictureIndex + 1;
            }
            else {
                flipPictureIndex = currentPictureIndex - 1;
            }

            if(flipPictureIndex < 0) {
                flipPictureIndex = component.pictures.size() - 1;
            }

            if(flipPictureIndex >= component.pictures.size()) {
                flipPictureIndex = 0;
            }

            postInvalidate();
        }

        return true;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return true;
    }

    @Override
    public boolean onScale(float focusX, float focusY, float scaleFactor) {
        return false;
    }

    @Override
    public boolean acceptTouchUp() {
        return true;
    }

    @Override
    public boolean acceptTouchDown() {
        return false;
    }

    @Override
    public boolean onTouchUp() {
        if(!animating && (scrolling || flipFactor != 0)) {
            if(Math.abs(flipFactor) < 0.2 && !forceFlip) {
                flipping = false;
            }

            forceFlip = false;
            final MozzoFlipAnimation animation = new MozzoFlipAnimation(flipFactor < 0 ? -1 : 1, flipFactor, this);
            animation.setAnimationListener(this);
            animation.setDuration((int)(500*(1-Math.abs(flipFactor))));
            startAnimation(animation);

            if(flipPictureIndex >= component.pictures.size()) {
                currentPictureIndex = 0;
            }

            // Siblings take this view's flipping decision and a duration computed from this view's
            // flipFactor, so the whole group settles together.
            if(component.group != null) {
                for(MozzoIAC_Diapo diaporama: component.group.diaporamas) {
                    MozzoDiapoView current = (MozzoDiapoView)magView.getViewForComponent(diaporama);
                    if(current != null && current.component != this.component) {
                        current.flipping = flipping;
                        current.forceFlip = false;

                        MozzoFlipAnimation animationForGroup = new MozzoFlipAnimation(current.flipFactor < 0 ? -1 : 1, current.flipFactor, current);
                        animationForGroup.setAnimationListener(current);
                        animationForGroup.setDuration((int)(500*(1-Math.abs(flipFactor))));
                        current.startAnimation(animationForGroup);
                    }
                }
            }
        }

        return true;
    }

    @Override
    public boolean onTouchDown(float x, float y) {
        return false;
    }

    @Override
    public MozzoBitmap getMasking() {
        return masking;
    }

    @Override
    public void setMasking(MozzoBitmap mask) {
        masking = mask;
    }

    @Override
    public void reverseEffect() {
        reversingEffect = true;
        ready = false;

        MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
        oEffect.setDuration(1000);
        oEffect.setAnimationListener(this);

        startAnimation(oEffect);
    }
}
