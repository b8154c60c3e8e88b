/*
 * Lays out a splash screen by hand and plays its intro animation. After inflation, initView looks
 * up the children, scales the main logo to four times its size and animates it back to normal
 * size. When that ends, one of two paths runs. Either a Timer makes the three views in
 * animatedView slide up one after another, or, if hideDeveloperIdentityInformation was called
 * first, the progress bar is shown at once. Both paths end by showing the progress bar and calling
 * splashAnimationFinished on the registered callback. onMeasure sizes the children from the
 * screen's width or height, and onLayout stacks the three lower views near the bottom, then
 * centres the logo and progress bar in the space above them.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;
import com.melvarex.widget.OpenSansTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class SplashScreenView extends ViewGroup {

    private ImageView splashBackgroundImageView;
    private ImageView logoImageView;
    private ProgressBar progressBar;
    private TextView digitalPublishingTextView;
    /**
     * Views that slide in, in the order they were added; animatedViewsCounter is the index of the
     * next one to animate.
     */
    private ArrayList<View> animatedView;
    private ImageView separatorImageView;
    private ImageView logoMozzoImageView;
    /**
     * Set in onMeasure and read in onLayout, so layout depends on a measure pass having run first.
     */
    private int marginBetweenViews;
    private Timer timer;
    private WeakReference<SplashScreenViewCallBack> splashScreenWeakReference;
    private int animatedViewsCounter;
    /**
     * Read only when the logo zoom ends, so it must be set before then to have any effect.
     */
    private boolean isDeveloperIdentityHidden;

    public SplashScreenView(Context context) {
        super(context);
    }

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SplashScreenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The children exist only once inflation is done, so the lookups happen here rather than
        // in the constructors.
        initView();
    }

    public void setSplashScreenCallBack(SplashScreenViewCallBack splashScreenViewCallBack)
    {
        // The view keeps only a weak reference, so the callback is notified only while something
        // else still holds it strongly.
        splashScreenWeakReference = new WeakReference<>(splashScreenViewCallBack);
    }

    public void initView()
    {
        splashBackgroundImageView = (ImageView) findViewById(R.id.splash_background_image_view);
        logoImageView = (ImageView) findViewById(R.id.logo_image_view);
        // The logo starts at 4x scale and the animator below brings it back to 1x over 500 ms.
        // Scale changes drawing only, not the measured size, so layout is unaffected.
        logoImageView.setScaleX(4);
        logoImageView.setScaleY(4);
        Utils.setViewHasTransientState(logoImageView);
        logoImageView.animate()
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .scaleX(1)
                .scaleY(1)
                .setDuration(500)
                .setListener(logoZoomAnimatorListener);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.primary), PorterDuff.Mode.MULTIPLY);
        // The order of the add calls below sets the order in which the views slide in.
        animatedView = new ArrayList<>();
        digitalPublishingTextView = (OpenSansTextView) findViewById(R.id.digital_publishing_text_view);
        animatedView.add(digitalPublishingTextView);
        separatorImageView = (ImageView) findViewById(R.id.separator_image_view);
        animatedView.add(separatorImageView);
        logoMozzoImageView = (ImageView) findViewById(R.id.logo_mozzo_image_view);
        animatedView.add(logoMozzoImageView);
        // Created here but scheduled only when the logo zoom ends.
        timer = new Timer();
        logoImageView.animate();
    }

    private Animator.AnimatorListener logoZoomAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if(!isDeveloperIdentityHidden)
            {
                // The first tick runs at once and later ticks come every 200 ms; each tick slides
                // in one view.
                timer.schedule(animationTimerTask, 0, 200);
            }
            else
            {
                // In this path the three lower views are never animated, so they keep whatever
                // visibility the layout gives them.
                progressBar.setVisibility(VISIBLE);
                if(splashScreenWeakReference.get() != null)
                    splashScreenWeakReference.get().splashAnimationFinished();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private void animateViewEnterFromBottom(View view)
    {
        view.setVisibility(VISIBLE);
        // Each view starts 500 px below its laid-out position and fully transparent, then eases
        // into place over 300 ms.
        view.setTranslationY(500);
        view.setAlpha(0);
        Utils.setViewHasTransientState(view);
        ViewPropertyAnimator viewPropertyAnimator = view.animate();
        viewPropertyAnimator.setInterpolator(new DecelerateInterpolator(2))
                .translationY(0)
                .alpha(1)
                .setDuration(300);
        // The counter is incremented only after this method returns, so with three views the
        // condition holds only at index 2, the last one. Only that view's animation-end listener
        // completes the splash.
        if(animatedViewsCounter >= animatedView.size() - 1)
        {
            viewPropertyAnimator.setListener(myMozzoLogoAnimatorListener);
        }
    }

    TimerTask animationTimerTask = new TimerTask() {
        @Override
        public void run() {
            ((Activity)getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Trace with three views: ticks at 0, 200 and 400 ms animate indices 0, 1 and
                    // 2. The tick at 600 ms finds 3 >= 3 and cancels the timer.
                    if(animatedViewsCounter >= animatedView.size())
                        timer.cancel();
                    else
                    {
                        animateViewEnterFromBottom(animatedView.get(animatedViewsCounter));
                        animatedViewsCounter ++;
                    }
                }
            });
        }
    };

    Animator.AnimatorListener myMozzoLogoAnimatorListener = new Animator.AnimatorListener() {

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Fires once the last sliding view has arrived, so the progress bar appears only after
            // the whole sequence.
            progressBar.setVisibility(VISIBLE);
            if(splashScreenWeakReference.get() != null)
                splashScreenWeakReference.get().splashAnimationFinished();
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    public void hideDeveloperIdentityInformation()
    {
        isDeveloperIdentityHidden = true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Only the sizes are used; the spec modes are ignored.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        splashBackgroundImageView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));

        int logoImageViewWidth = 0;
        // The aspect ratio comes from the drawable's intrinsic size, so the logo height can be
        // derived from its width without distortion.
        float logoImageSideRatio = (float)logoImageView.getDrawable().getIntrinsicWidth() / logoImageView.getDrawable().getIntrinsicHeight();
        // 1.6180339887 is the golden ratio
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            // Example: a portrait tablet 1600 px wide gives (int)(1600 / 1.618...) = 988. A
            // portrait phone 1080 px wide gives 1080 * 7.5 / 10 = 810. Landscape with a height of
            // 1080 gives 667.
            if(MainActivity.DEVICE_IS_A_TABLET)
            {
                logoImageViewWidth = (int) (width / 1.6180339887);
            }
            else
            {
                logoImageViewWidth = (int) (width * 7.5 / 10);
            }
        }
        else if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            // Any other orientation value leaves the width at 0.
            logoImageViewWidth = (int) (height / 1.6180339887);
        }

        // Example: an 810 px width with a 2:1 drawable gives a height of 405.
        int logoImageViewHeight = (int)(logoImageViewWidth / logoImageSideRatio);
        logoImageView.measure(MeasureSpec.makeMeasureSpec(logoImageViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoImageViewHeight, MeasureSpec.EXACTLY));
        // Upper bounds only. For a width of 1080 the bar may be up to 1080 * 3 / 22 = 147 wide and
        // 1080 * 3 / 35 = 92 tall.
        progressBar.measure(MeasureSpec.makeMeasureSpec(width * 3 / 22, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(width * 3 / 35, MeasureSpec.AT_MOST));
        // The logo must be measured first, because the text's width is capped at the logo's
        // measured width; its height is left free.
        digitalPublishingTextView.measure(MeasureSpec.makeMeasureSpec(logoImageView.getMeasuredWidth(), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        // Example: text measured 60 px tall gives a 30 px gap between the stacked views.
        marginBetweenViews = digitalPublishingTextView.getMeasuredHeight() / 2;
        // The separator is 1 dp tall and its width is the text width divided by the golden ratio;
        // for example, 500 becomes 309.
        separatorImageView.measure(MeasureSpec.makeMeasureSpec((int) (digitalPublishingTextView.getMeasuredWidth()/ 1.6180339887), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 1), MeasureSpec.EXACTLY));

        float logoMozzoImageSideRatio = (float)logoMozzoImageView.getDrawable().getIntrinsicWidth() / logoMozzoImageView.getDrawable().getIntrinsicHeight();
        // This logo matches the text's measured width, and its height follows from the drawable's
        // aspect ratio.
        int logoMozzoImageWidth = digitalPublishingTextView.getMeasuredWidth();
        int logoMozzoImageHeight = (int)(logoMozzoImageWidth / logoMozzoImageSideRatio);
        logoMozzoImageView.measure(MeasureSpec.makeMeasureSpec(logoMozzoImageWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(logoMozzoImageHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        int width = right - left;
        int height = bottom - top;

        splashBackgroundImageView.layout(left, top, right, bottom);

        // Covers the text, the separator, this logo and the two gaps between them.
        int totalHeightOfMozzoLogoBlock = digitalPublishingTextView.getMeasuredHeight() + separatorImageView.getMeasuredHeight() + logoMozzoImageView.getMeasuredHeight() + marginBetweenViews * 2;

        //MozzoBlock
        int digitalPublishingTextViewLeft = left + (width - digitalPublishingTextView.getMeasuredWidth()) / 2;
        // 0.381966... equals 1 - 1/1.618..., and half of that share of the height is kept below
        // the text's top edge. Example: a height of 1920 gives (int)733.37 = 733, then 733 / 2 =
        // 366, so the top is bottom - 366.
        int digitalPublishingTextViewTop = bottom - (int)(height * 0.381966011231047) / 2;
        // If the whole block would not fit below that top, the top is recomputed from the block's
        // total height.
        if(digitalPublishingTextViewTop > (bottom - totalHeightOfMozzoLogoBlock))
            digitalPublishingTextViewTop = bottom - totalHeightOfMozzoLogoBlock + marginBetweenViews;
        int digitalPublishingTextViewRight = digitalPublishingTextViewLeft + digitalPublishingTextView.getMeasuredWidth();
        int digitalPublishingTextViewBottom = digitalPublishingTextViewTop + digitalPublishingTextView.getMeasuredHeight();
        digitalPublishingTextView.layout(digitalPublishingTextViewLeft, digitalPublishingTextViewTop, digitalPublishingTextViewRight, digitalPublishingTextViewBottom);

        int separatorImageViewLeft = left + (width - separatorImageView.getMeasuredWidth()) / 2;
        // Each later view is placed from the previous view's getBottom, so these layout calls must
        // keep this order.
        int separatorImageViewTop = digitalPublishingTextView.getBottom() + marginBetweenViews;
        int separatorImageViewRight = separatorImageViewLeft + separatorImageView.getMeasuredWidth();
        int separatorImageViewBottom = separatorImageViewTop + separatorImageView.getMeasuredHeight();
        separatorImageView.layout(separatorImageViewLeft, separatorImageViewTop, separatorImageViewRight, separatorImageViewBottom);

        int logoMozzoImageViewLeft = left + (width - logoMozzoImageView.getMeasuredWidth()) / 2;
        int logoMozzoImageViewTop = separatorImageView.getBottom() + marginBetweenViews;
        int logoMozzoImageViewRight = logoMozzoImageViewLeft + logoMozzoImageView.getMeasuredWidth();
        int logoMozzoImageViewBottom = logoMozzoImageViewTop + logoMozzoImageView.getMeasuredHeight();
        logoMozzoImageView.layout(logoMozzoImageViewLeft, logoMozzoImageViewTop, logoMozzoImageViewRight, logoMozzoImageViewBottom);

        int logoImageViewLeft = left + (width - logoImageView.getMeasuredWidth()) / 2;
        // Centres the logo vertically in the space above the text's top edge.
        int logoImageViewTop = (digitalPublishingTextViewTop - logoImageView.getMeasuredHeight()) / 2;
        int logoImageViewRight = logoImageViewLeft + logoImageView.getMeasuredWidth();
        int logoImageViewBottom = logoImageViewTop + logoImageView.getMeasuredHeight();
        logoImageView.layout(logoImageViewLeft, logoImageViewTop, logoImageViewRight, logoImageViewBottom);

        int progressBarLeft = left + (width - progressBar.getMeasuredWidth()) / 2;
        // Centres the bar between the logo's bottom and the text's top, so it must be laid out
        // after both.
        int progressBarTop = (logoImageView.getBottom() + digitalPublishingTextView.getTop()) / 2 - progressBar.getMeasuredHeight() / 2;
        int progressBarRight = progressBarLeft + progressBar.getMeasuredWidth();
        int progressBarBottom = progressBarTop + progressBar.getMeasuredHeight();
        progressBar.layout(progressBarLeft, progressBarTop, progressBarRight, progressBarBottom);
    }

    public interface SplashScreenViewCallBack
    {
        /**
         * Called once per finished intro, by whichever of the two paths ran.
         */
        void splashAnimationFinished();
    }
}
