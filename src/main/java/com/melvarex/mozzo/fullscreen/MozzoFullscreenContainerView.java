/*
 * Stacks a fixed-height header strip above one content view that fills the rest of the area. The
 * constructor adds the header, and setContainedView adds the content and asks for a new layout.
 * onLayout then puts the header in the top headerHeight pixels and the content below it.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class MozzoFullscreenContainerView extends ViewGroup {

	private View containedView = null;
	private View headerView = null;
	/**
	 * 40 dp in pixels; for example, at density 2.0 the header is 80 px tall.
	 */
	private int headerHeight = (int) (40.0f * getResources().getDisplayMetrics().density);

	public MozzoFullscreenContainerView(Activity context) {
		super(context);

		headerView = new MozzoFullscreenHeaderView(context);
		LayoutParams param = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		headerView.setLayoutParams(param);

		this.addView(headerView);
	}

	void setContainedView(View c) {
		this.containedView = c;

		this.addView(this.containedView);
		this.requestLayout();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		headerView.layout(0, 0, this.getMeasuredWidth(), this.headerHeight);

		if (containedView != null)
			containedView.layout(0, this.headerHeight, this.getMeasuredWidth(), this.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		headerView.measure(widthMeasureSpec, headerHeight);
		if (containedView != null)
			containedView.measure(widthMeasureSpec, heightMeasureSpec);
	}

}
