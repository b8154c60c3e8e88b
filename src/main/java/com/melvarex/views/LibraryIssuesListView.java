/*
 * Lays out a library screen as a custom ViewGroup with three children looked up by id once
 * inflation finishes: a full-width header at the top, a contents list below it, and, when visible,
 * an empty-library message. onFinishInflate must run before measuring, since onMeasure and
 * onLayout use the three fields without null checks.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;

public class LibraryIssuesListView extends ViewGroup {
	
	private RelativeLayout headerLayout;
	private View contentsListView;
	private View emptyLibraryLayout;

	public LibraryIssuesListView(Context context) {
		super(context);
	}
	
	public LibraryIssuesListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public LibraryIssuesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	private void initView() {
		headerLayout = (RelativeLayout) findViewById(R.id.content_screen_header_layout);
		emptyLibraryLayout = findViewById(R.id.empty_library_layout);
		contentsListView = findViewById(R.id.contents_list_view);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int screenViewWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int screenViewHeight = MeasureSpec.getSize(heightMeasureSpec);

		// The header gets an unspecified height so it takes its natural height, which is then
		// subtracted to cap the list's height.
		headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// measure the empty message layout if necessary
		if (emptyLibraryLayout.getVisibility() == View.VISIBLE) {
			int emptyLibraryLayoutWidth;   
			// The message may be at most 70% of the width on a tablet and 85% on a phone, e.g.
			// 1000 px gives 700 or 850; AT_MOST lets it be narrower.
			if(MainActivity.DEVICE_IS_A_TABLET){
				emptyLibraryLayoutWidth = (int)(MeasureSpec.getSize(widthMeasureSpec) * 0.7);
			} else {
					emptyLibraryLayoutWidth = (int)(MeasureSpec.getSize(widthMeasureSpec) * 0.85);
			}
				
			emptyLibraryLayout.measure(MeasureSpec.makeMeasureSpec(emptyLibraryLayoutWidth, MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.AT_MOST));
		}
		
		contentsListView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(screenViewHeight - headerLayout.getMeasuredHeight(), MeasureSpec.AT_MOST));
		setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int viewWidth = r - l;
		final int viewHeight = b - t;
		
		headerLayout.layout(0, 0, r, headerLayout.getMeasuredHeight());
		
		if (emptyLibraryLayout.getVisibility() == View.VISIBLE) {
			final int emptyLibraryLayoutLeft = (viewWidth - emptyLibraryLayout.getMeasuredWidth())/2;
			// vertical center placed at the golden section of the view height
			final int emptyLibraryLayoutTop = (int) (viewHeight * 0.381966011231047) - emptyLibraryLayout.getMeasuredHeight()/2  + headerLayout.getMeasuredHeight();
			final int  emptyLibraryLayoutRight = emptyLibraryLayoutLeft + emptyLibraryLayout.getMeasuredWidth();
			final int emptyLibraryLayoutBottom = emptyLibraryLayoutTop + emptyLibraryLayout.getMeasuredHeight();
			
			emptyLibraryLayout.layout(emptyLibraryLayoutLeft,
					emptyLibraryLayoutTop,
					emptyLibraryLayoutRight,
					emptyLibraryLayoutBottom);
		} 
		
		final int contentsListViewLeft = 0;
		// This relies on the header having been laid out just above, since getBottom reflects that
		// layout call.
		final int contentsListViewTop = headerLayout.getBottom();
		final int contentsListViewRight = r;
		final int contentsListViewBottom = contentsListViewTop + contentsListView.getMeasuredHeight();
		
		contentsListView.layout(contentsListViewLeft, contentsListViewTop, contentsListViewRight, contentsListViewBottom);
	}
}
