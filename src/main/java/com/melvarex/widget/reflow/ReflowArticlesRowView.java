/*
 * Lays out one article row by hand: an icon on the left sized in proportion to the row, title and
 * description stacked to its right, a page label in the bottom-right corner, and a thin separator
 * along the bottom. The child views are looked up once after inflation, and the setters then push
 * content into them. onMeasure sizes every child from the row's offered width, and onLayout then
 * places each child relative to the icon and the row's edges.
 */
package com.melvarex.widget.reflow;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

public class ReflowArticlesRowView extends ViewGroup
{
    private TextView title;
    private TextView description;
    private TextView pages;
    private ImageView icon;
    private View separatorView;

    public ReflowArticlesRowView(Context context)
    {
        super(context);
    }

    public ReflowArticlesRowView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ReflowArticlesRowView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The lookup has to happen here, after inflation has attached the children. The setters
        // dereference these fields, so calling them before inflation finishes throws
        // NullPointerException.
        initView();
    }

    private void initView()
    {
        title = (TextView)findViewById(R.id.article_title_text_view);
        description = (TextView)findViewById(R.id.article_description_text_view);
        pages = (TextView)findViewById(R.id.pages_numbers_text_view);
        icon = (ImageView)findViewById(R.id.icon_image_view);
        separatorView = findViewById(R.id.separator_view);
    }

    public void setTitle(String title)
    {
        this.title.setText(title);
    }

    public void setDescription(String description)
    {
        this.description.setText(description);
    }

    public void setPages(String pages)
    {
        this.pages.setText(pages);
    }

    public void setIconBitmap(Bitmap iconBitmap)
    {
        this.icon.setImageBitmap(iconBitmap);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);

        // The icon takes a quarter of the offered width, and its height is that width times
        // 1.6180339887, truncated. A 400 px width gives a 100 x 161 icon.
        int iconViewWidth = viewWidth * 25 / 100;
        int iconViewHeight = (int)(iconViewWidth * 1.6180339887);


        icon.measure(MeasureSpec.makeMeasureSpec(iconViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconViewHeight, MeasureSpec.EXACTLY));

        // The text gets what remains after the icon and 30 dp of margin. At density 1 and a width
        // of 400 this is 400 - (100 + 30) = 270 px, which the title and description may use at
        // most while their height grows freely.
        int textWidth = viewWidth - (icon.getMeasuredWidth() + Utils.convertDpIntoItsEquivalentPx(getContext(), 30));

        title.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        description.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The page label is left unconstrained so it keeps its natural size for corner placement.
        pages.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator is measured at 80% of the width and 1 dp high, but onLayout takes its
        // horizontal extent from the icon's left edge to the page label's right edge.
        separatorView.measure(MeasureSpec.makeMeasureSpec(viewWidth * 8 / 10, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 1), MeasureSpec.EXACTLY));

        // The row's height is half the offered width, so a 400 px wide row is 200 px tall whatever
        // the text lengths.
        setMeasuredDimension(widthMeasureSpec, MeasureSpec.makeMeasureSpec(viewWidth/2, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        int iconLeft = Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        // The icon sits 10 dp from the left and is centred vertically: a 200 px row with a 161 px
        // icon gives a top of 19.
        int iconTop = (getMeasuredHeight() - icon.getMeasuredHeight())/2;
        int iconRight = iconLeft + icon.getMeasuredWidth();
        int iconBottom = iconTop + icon.getMeasuredHeight();
        icon.layout(iconLeft, iconTop, iconRight, iconBottom);

        int titleLeft = icon.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        // The title starts 10 dp right of the icon and 5 dp above the icon's top. The description
        // follows 5 dp under the title at the same left edge.
        int titleTop = icon.getTop() - Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        int titleRight = titleLeft + title.getMeasuredWidth();
        int titleBottom = titleTop + title.getMeasuredHeight();
        title.layout(titleLeft, titleTop, titleRight, titleBottom);

        int descriptionLeft = title.getLeft();
        int descriptionTop = title.getBottom() + Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        int descriptionRight = descriptionLeft + description.getMeasuredWidth();
        int descriptionBottom = descriptionTop + description.getMeasuredHeight();
        description.layout(descriptionLeft, descriptionTop, descriptionRight, descriptionBottom);

        int pagesBottom = getMeasuredHeight() - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        int pagesTop = pagesBottom - pages.getMeasuredHeight();
        // The page label is pinned 10 dp in from the row's right and bottom edges, measured in the
        // row's own coordinates via right - left.
        int pagesRight = (right - left) - Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
        int pagesLeft = pagesRight - pages.getMeasuredWidth();
        pages.layout(pagesLeft, pagesTop, pagesRight, pagesBottom);

        int separatorViewLeft = icon.getLeft();
        // The separator occupies the last 1 dp of the row's height.
        int separatorViewBottom = getMeasuredHeight();
        int separatorViewTop = separatorViewBottom - separatorView.getMeasuredHeight();
        int separatorViewRight = pages.getRight();
        separatorView.layout(separatorViewLeft, separatorViewTop, separatorViewRight, separatorViewBottom);
    }
}
