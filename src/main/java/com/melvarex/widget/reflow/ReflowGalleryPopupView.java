/*
 * Shows a full-screen image gallery as a popup, with a header strip holding a page counter and a
 * back button above a ViewPager that pages through images. Callers clear the list, add one entry
 * per image with fillGalleryAdapterFromModel, then call fillGalleryWithData. That call attaches a
 * fresh pager adapter reading the shared list, and both the adapter count and the counter come
 * from that list. showGalleryPopup slides the view up from below, while hideGalleryPopup slides it
 * down and then hides it. Each page selection updates the counter and, if the callback is still
 * reachable, reports the new index.
 */
package com.melvarex.widget.reflow;

import android.animation.Animator;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReflowGalleryPopupView extends ViewGroup
{
    /**
     * Receives the zero-based index of the page the user lands on.
     */
    public interface ReflowGalleryPopupViewCallback
    {
        void onGalleryPageChanged(int imageIndex);
    }

    private TextView pageNumberTextView;
    private View goBackButtonView;
    private ViewPager viewPager;

    /**
     * The header strip's height is 50 dp, set in initView; measurement and layout use it to size
     * the header and to offset the pager below it.
     */
    private int headerMenuHeight;

    /**
     * This list is shared by the pager adapter and the counter. Edits made after
     * fillGalleryWithData reach the pager only once an adapter is set again, because nothing here
     * notifies the current adapter.
     */
    private List<ReflowGalleryAdapter> reflowGalleryAdapterList;

    /**
     * The callback is held weakly so this view does not keep its owner alive. onPageSelected reads
     * this field without checking the reference itself for null, so the setter must run before any
     * page change.
     */
    private WeakReference<ReflowGalleryPopupViewCallback> reflowGalleryPopupViewCallbackWeakReference;

    public ReflowGalleryPopupView(Context context)
    {
        super(context);
    }

    public ReflowGalleryPopupView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReflowGalleryPopupView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        initView();
    }

    private void initView()
    {
        pageNumberTextView = (TextView)findViewById(R.id.page_number_texte_view);
        goBackButtonView = findViewById(R.id.go_back_button_view);
        viewPager = (ViewPager)findViewById(R.id.gallery_page_viewer);
        // The transformer and listener are attached once here; the listener keeps the counter in
        // step with swipes.
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        viewPager.setOnPageChangeListener(onPageChangeListener);
        headerMenuHeight = Utils.convertDpIntoItsEquivalentPx(getContext(), 50);

        reflowGalleryAdapterList = new ArrayList<>();
    }

    public void setReflowGalleryPopupViewCallback(ReflowGalleryPopupViewCallback reflowGalleryPopupViewCallback)
    {
        this.reflowGalleryPopupViewCallbackWeakReference = new WeakReference<>(reflowGalleryPopupViewCallback);
    }

    public View getGoBackButtonView()
    {
        return goBackButtonView;
    }

    public void showGalleryPopup()
    {
        setVisibility(VISIBLE);
        // The start offset equals the view's own measured height, so the view begins just below
        // its place and moves up to 0 in 200 ms. setListener(null) drops the listener left by
        // hideGalleryPopup, because animate() returns the same animator each time and would
        // otherwise set GONE at the end of this show.
        setTranslationY(getMeasuredHeight());
        Utils.setViewHasTransientState(this);
        animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(0).setDuration(200).setListener(null);
    }

    public void showGalleryPopupAtIndex(int imageIndex)
    {
        // The counter is set directly rather than left to the page-change listener, which only
        // runs when the selected item actually changes. This path neither animates nor calls the
        // callback itself.
        viewPager.setCurrentItem(imageIndex);
        changePageNumberLabelWithPosition(imageIndex);
        setVisibility(VISIBLE);
    }

    public void hideGalleryPopup()
    {
        // Slides down by the measured height, and the view is set GONE only when the slide ends,
        // so it stays visible during the 200 ms.
        animate().setInterpolator(new AccelerateDecelerateInterpolator()).translationY(getMeasuredHeight()).setDuration(200).setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                setVisibility(GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }

    public void clearGalleryView()
    {
        // Only empties the list; the pager keeps its current adapter until fillGalleryWithData
        // sets a new one.
        reflowGalleryAdapterList.clear();
    }

    public void fillGalleryAdapterFromModel(String picturePath, String imageCaption)
    {
        ReflowGalleryAdapter reflowGalleryAdapter = new ReflowGalleryAdapter();

        reflowGalleryAdapter.picturePath = picturePath;
        reflowGalleryAdapter.caption = imageCaption;

        reflowGalleryAdapterList.add(reflowGalleryAdapter);
    }

    public void fillGalleryWithData()
    {
        // A new adapter on each call makes the pager reread the list. The counter starts at 1 of
        // the list size, so an empty list shows "1/0".
        viewPager.setAdapter(new GalleryPagerAdapter());

        pageNumberTextView.setText(String.format("%d/%d", 1, reflowGalleryAdapterList.size()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The back button is half the header's height: 25 dp against a 50 dp header.
        int menuButtonSize = headerMenuHeight / 2;

        pageNumberTextView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        goBackButtonView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(menuButtonSize, MeasureSpec.EXACTLY));

        // The pager gets the full width and all the height below the header. An 800 px tall popup
        // at density 2 leaves 800 - 100 = 700 px.
        viewPager.measure(MeasureSpec.makeMeasureSpec(viewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(viewHeight - headerMenuHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int viewWidth = right - left;
        int viewHeight = bottom - top;

        // The counter is centred both horizontally and vertically within the header strip.
        int pageNumberTextViewLeft = (viewWidth - pageNumberTextView.getMeasuredWidth()) / 2;
        int pageNumberTextViewTop = (headerMenuHeight - pageNumberTextView.getMeasuredHeight()) / 2;
        int pageNumberTextViewRight = pageNumberTextViewLeft + pageNumberTextView.getMeasuredWidth();
        int pageNumberTextViewBottom = pageNumberTextViewTop + pageNumberTextView.getMeasuredHeight();
        pageNumberTextView.layout(pageNumberTextViewLeft, pageNumberTextViewTop, pageNumberTextViewRight, pageNumberTextViewBottom);

        // The back button's left and top offsets are equal, and both come from the header height
        // minus the counter's height rather than the button's. A 100 px header and a 40 px counter
        // give 30.
        int goBackButtonViewLeft = (headerMenuHeight - pageNumberTextView.getMeasuredHeight()) / 2;
        int goBackButtonViewTop = goBackButtonViewLeft;
        int goBackButtonViewRight = goBackButtonViewLeft + goBackButtonView.getMeasuredWidth();
        int goBackButtonViewBottom = goBackButtonViewTop + goBackButtonView.getMeasuredHeight();
        goBackButtonView.layout(goBackButtonViewLeft, goBackButtonViewTop, goBackButtonViewRight, goBackButtonViewBottom);

        int viewPagerLeft = left;
        // The pager starts directly under the header strip.
        int viewPagerTop = top + headerMenuHeight;
        int viewPagerRight = right;
        int viewPagerBottom = viewPagerTop + viewPager.getMeasuredHeight();
        viewPager.layout(viewPagerLeft, viewPagerTop, viewPagerRight, viewPagerBottom);
    }

    /**
     * Builds each page on demand from the shared list, and the page layout itself is the key
     * object the ViewPager stores.
     */
    private class GalleryPagerAdapter extends PagerAdapter
    {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            ((ViewPager)container).removeView((View)object);
        }

        @Override
        public int getCount()
        {
            return reflowGalleryAdapterList.size();
        }

        /**
         * Reassigned on every instantiateItem call, so it refers only to the most recently built
         * page.
         */
        private ImageView imageView;

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            RelativeLayout pageLayout = (RelativeLayout)LayoutInflater.from(getContext()).inflate(R.layout.reflow_gallery_page_view_layout, null);
            pageLayout.setTag(position);

            imageView = (ImageView)pageLayout.findViewById(R.id.image_view);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // An inSampleSize of 2 halves each dimension while decoding: a 2000 x 1500 file
            // becomes a 1000 x 750 bitmap, a quarter of the pixels.
            options.inSampleSize = 2;
            imageView.setImageBitmap(BitmapFactory.decodeFile(reflowGalleryAdapterList.get(position).picturePath, options));

            TextView legend = (TextView)pageLayout.findViewById(R.id.image_legend);

            // The legend is made visible and filled only when the caption is non-null and
            // non-empty; otherwise it keeps whatever visibility the page layout gives it.
            if (reflowGalleryAdapterList.get(position).caption != null && !reflowGalleryAdapterList.get(position).caption.isEmpty())
            {
                legend.setVisibility(View.VISIBLE);
                legend.setText(reflowGalleryAdapterList.get(position).caption);
            }
    
            ((ViewPager)container).addView(pageLayout, 0);
    
            // The returned layout is the object isViewFromObject compares against and the one
            // destroyItem later removes.
            return pageLayout;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            return view.equals(object);
        }
    }

    private ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {

        }

        @Override
        public void onPageSelected(int position)
        {
            changePageNumberLabelWithPosition(position);

            if (reflowGalleryPopupViewCallbackWeakReference.get() != null)
            {
                reflowGalleryPopupViewCallbackWeakReference.get().onGalleryPageChanged(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state)
        {

        }
    };

    private void changePageNumberLabelWithPosition(int position)
    {
        // Converts the zero-based position to a one-based label: index 2 among 5 images shows
        // "3/5".
        int pageNumber = position + 1;

        pageNumberTextView.setText(String.format("%d/%d", pageNumber, reflowGalleryAdapterList.size()));
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer
    {
        private static final float MIN_SCALE = 0.75f;

        /**
         * position is the page's offset from the centred page: 0 is centred, -1 is one page left
         * and 1 is one page right.
         */
        public void transformPage(View view, float position)
        {
            int pageWidth = view.getWidth();

            if (position < -1)
            { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);

            }
            else if (position <= 0)
            { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1);
                // Clears any translation and scale left over from when this same view sat on the
                // right side, so a page moving left slides normally.
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);

            }
            else if (position <= 1)
            { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5 the page has alpha 0.5 and is shifted back by half its width so
                // it stays in place. It also scales to 0.75 + 0.25 × 0.5 = 0.875.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            }
            else
            { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Holds one image's file path and optional caption; fillGalleryAdapterFromModel fills it and
     * the pager adapter reads it.
     */
    private static class ReflowGalleryAdapter
    {
        String caption;

        String picturePath;
    }
}
