/*
 * Draws a tutorial popup: a small arrow on top, then a card holding a centred title, a separator,
 * an icon with text beside it, and a button at the bottom. The card is 400dp wide on tablets,
 * otherwise 90% of the screen's shorter side. Its height is the sum of the children's heights plus
 * 30% of the card width as spacing. Layout puts the arrow near the right edge, shifted by
 * arrowRightOffset, and stacks the other children inside the card with one shared gap.
 */
package com.melvarex.widget.readerMenu;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

public class TutorialPopupView extends ViewGroup{

    private View arrowView;
    private View backgroundView;
    private TextView popupTitle;
    private View popupSeparatorView;
    private ImageView popupIcon;
    private View popupText;
    View popupButton;

    private int screenWidth;

    private int arrowRightOffset;

    /**
     * Distance in pixels from the right edge to the arrow; it stays 0 (arrow flush right) unless
     * set before layout.
     */
    public void setArrowRightOffset(int arrowRightOffset){
        this.arrowRightOffset = arrowRightOffset;
    }

    public TutorialPopupView(Context context) {
        super(context);
    }

    public TutorialPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TutorialPopupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initView();
    }

    private void initView() {

        arrowView = findViewById(R.id.popup_arrow);
        backgroundView = findViewById(R.id.background_view);
        popupTitle = (TextView) findViewById(R.id.popup_title);
        popupSeparatorView = findViewById(R.id.popup_separator_view);
        popupIcon = (ImageView) findViewById(R.id.popup_icon);
        popupText = findViewById(R.id.popup_text);
        popupButton = findViewById(R.id.popup_button);


        Display display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Uses the shorter screen side, so the phone popup width does not change with orientation;
        // a 1080x1920 display gives 1080.
        if (size.x < size.y) {
            screenWidth = size.x;
        } else {
            screenWidth = size.y;
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // The arrow is 10dp wide, and its height comes from its own content.
        arrowView.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 10), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int backgroundViewWidth;
        if (MainActivity.DEVICE_IS_A_TABLET) {
            backgroundViewWidth = Utils.convertDpIntoItsEquivalentPx(getContext(), 400);
        } else {
            // With screenWidth 1080 this gives 972.
            backgroundViewWidth = screenWidth * 9 / 10;
        }

        popupTitle.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // The separator spans 90% of the card (972 gives 874); the text and the button are sized
        // from it.
        int measuredSeparatorwidth = backgroundViewWidth * 9 / 10;
        popupSeparatorView.measure(MeasureSpec.makeMeasureSpec(measuredSeparatorwidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 2), MeasureSpec.EXACTLY));

        popupIcon.measure(MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 60), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 60), MeasureSpec.EXACTLY));

        // The text gets whatever the separator width leaves after the 60dp icon, because the two
        // sit side by side.
        int measuredWidth = measuredSeparatorwidth - popupIcon.getMeasuredWidth();
        popupText.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        popupButton.measure(MeasureSpec.makeMeasureSpec(measuredSeparatorwidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40), MeasureSpec.EXACTLY));

        // Adds 30% of the card width (291 for 972) as vertical spacing for the gaps that onLayout
        // places between children.
        int measuredHeight = popupTitle.getMeasuredHeight() + popupSeparatorView.getMeasuredHeight() + popupText.getMeasuredHeight() + popupButton.getMeasuredHeight() + backgroundViewWidth * 3 / 10;

        backgroundView.measure(MeasureSpec.makeMeasureSpec(backgroundViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(backgroundViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(measuredHeight + arrowView.getMeasuredHeight(), MeasureSpec.EXACTLY));

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int viewWidth = r - l;
        int viewHeight = b - t;

        // Half the space left beside the separator, reused as every vertical and horizontal gap;
        // e.g. (972 - 874) / 2 = 49.
        int betweenView = (viewWidth - popupSeparatorView.getMeasuredWidth()) / 2;

        r = viewWidth;

        l = r - arrowRightOffset - arrowView.getMeasuredWidth();
        r = l + arrowView.getMeasuredWidth();
        t = 0;
        b = t + arrowView.getMeasuredHeight();

        arrowView.layout(l, t, r, b);

        l = 0;
        r = viewWidth;
        t = arrowView.getBottom();
        b = t + backgroundView.getMeasuredHeight();

        backgroundView.layout(l, t, r, b);

        l = (viewWidth - popupTitle.getMeasuredWidth()) / 2;
        r = l + popupTitle.getMeasuredWidth();
        t = backgroundView.getTop() + betweenView;
        b = t + popupTitle.getMeasuredHeight();

        popupTitle.layout(l, t, r, b);

        l = (viewWidth - popupSeparatorView.getMeasuredWidth()) / 2;
        r = l + popupSeparatorView.getMeasuredWidth();
        t = popupTitle.getBottom() + betweenView;
        b = t + popupSeparatorView.getMeasuredHeight();

        popupSeparatorView.layout(l, t, r, b);

        l = popupSeparatorView.getLeft();
        r = l + popupIcon.getMeasuredWidth();
        t = popupSeparatorView.getBottom() + betweenView;
        b = t + popupIcon.getMeasuredHeight();

        popupIcon.layout(l, t, r, b);

        l = popupIcon.getRight() + betweenView;
        r = l + popupText.getMeasuredWidth();
        // The text is raised 5dp above the icon's top.
        t = popupIcon.getTop() - Utils.convertDpIntoItsEquivalentPx(getContext(), 5);
        b = t + popupText.getMeasuredHeight();

        popupText.layout(l, t, r, b);

        l = (viewWidth - popupButton.getMeasuredWidth()) / 2;
        r = l + popupButton.getMeasuredWidth();
        // The button is anchored to the bottom edge, one gap up, not below the text.
        b = viewHeight - betweenView;
        t = b - popupButton.getMeasuredHeight();

        popupButton.layout(l, t, r, b);

    }

}
