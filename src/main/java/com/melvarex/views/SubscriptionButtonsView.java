/*
 * Centres one or two buttons, subscribe and already-member, in this view. The constructors inflate
 * the button layout into the view itself. onMeasure gives the subscribe button the already-member
 * button's size when both are shown. onLayout puts subscribe on the left with already-member 10 dp
 * to its right, or centres whichever button is shown alone.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;

public class SubscriptionButtonsView extends ViewGroup {
    TextView alreadyMemberButton;
    TextView subscribeButton;

    public SubscriptionButtonsView(Context context) {
        super(context);
        // Inflation happens in every constructor, so the buttons exist whether the view is built
        // in code or from XML.
        initView();
    }

    public SubscriptionButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SubscriptionButtonsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView()
    {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.issue_details_subscription_layout_, this, true);
        alreadyMemberButton = (TextView) findViewById(R.id.already_member_button);
        subscribeButton = (TextView) findViewById(R.id.subscribe_button);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if(alreadyMemberButton.getVisibility() == VISIBLE)
        {
            // Measured with no limits, so the button takes its natural size.
            alreadyMemberButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if(subscribeButton.getVisibility() == VISIBLE)
            {
                // Forced to exactly the other button's size so the pair matches. onLayout relies
                // on this when it doubles the already-member width.
                subscribeButton.measure(MeasureSpec.makeMeasureSpec((alreadyMemberButton.getMeasuredWidth()), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((alreadyMemberButton.getMeasuredHeight()), MeasureSpec.EXACTLY));
            }
        }
        else if(subscribeButton.getVisibility() == VISIBLE)
            subscribeButton.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int totalWidth = right - left;
        int totalHeight = bottom - top;

        // Two equal buttons plus a 10 dp gap. Example: 300 px buttons with a gap of 30 px give a
        // block of 630 px.
        int buttonsBlockWidth = alreadyMemberButton.getMeasuredWidth() * 2 + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);

        if(subscribeButton.getVisibility() == VISIBLE)
        {
            int subscribeButtonLeft;
            if(alreadyMemberButton.getVisibility() == VISIBLE)
                subscribeButtonLeft = (totalWidth - buttonsBlockWidth) / 2;
            else
                subscribeButtonLeft = (totalWidth -  subscribeButton.getMeasuredWidth()) / 2;

            int subscribeButtonTop = (totalHeight - subscribeButton.getMeasuredHeight()) / 2;
            int subscribeButtonRight = subscribeButtonLeft + subscribeButton.getMeasuredWidth();
            int subscribeButtonBottom = subscribeButtonTop + subscribeButton.getMeasuredHeight();
            subscribeButton.layout(subscribeButtonLeft, subscribeButtonTop, subscribeButtonRight, subscribeButtonBottom);
        }

        // Laid out after subscribe because its left edge is taken from subscribeButton.getRight().
        if(alreadyMemberButton.getVisibility() == VISIBLE)
        {
            int alreadyMemberButtonLeft;
            if(subscribeButton.getVisibility() == VISIBLE)
                alreadyMemberButtonLeft = subscribeButton.getRight() + Utils.convertDpIntoItsEquivalentPx(getContext(), 10);
            else
                alreadyMemberButtonLeft = (totalWidth - alreadyMemberButton.getMeasuredWidth()) / 2;

            int alreadyMemberButtonTop = (totalHeight - alreadyMemberButton.getMeasuredHeight()) / 2;
            int alreadyMemberButtonRight = alreadyMemberButtonLeft + alreadyMemberButton.getMeasuredWidth();
            int alreadyMemberButtonBottom = alreadyMemberButtonTop + alreadyMemberButton.getMeasuredHeight();
            alreadyMemberButton.layout(alreadyMemberButtonLeft, alreadyMemberButtonTop, alreadyMemberButtonRight, alreadyMemberButtonBottom);
        }
    }
}
