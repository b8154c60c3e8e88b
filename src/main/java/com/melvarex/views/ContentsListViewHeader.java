/*
 * A header layout that picks its issue cover views out of its inflated children, by tablet flag,
 * screen orientation and a styled attribute. It reveals them with a staggered slide-and-fade and
 * later binds data to them by position. After inflation, initView fills two lists:
 * animatedViewsArray sets the reveal order and issueViewsArray sets the binding order. A timer
 * task then reveals one entry of animatedViewsArray per tick on the UI thread. Callers fill
 * issueViewAdapters and set the click listener, then call fillViewWithData.
 */
package com.melvarex.views;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.melvarex.homemagazine.R;
import com.melvarex.utils.LazyImageLoader;
import com.melvarex.utils.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ContentsListViewHeader extends LinearLayout{
	
	/**
	 * Matched by index to issueViewsArray, so it needs at least as many entries as that list when
	 * fillViewWithData runs. initView replaces it with an empty list, so adapters added before
	 * inflation finishes are dropped.
	 */
	public ArrayList<IssueViewCover.IssueViewAdapter> issueViewAdapters;

	private LazyImageLoader lazyImageLoader;

	private View.OnClickListener onIssueClickListener;

	/**
	 * Created and started in initView; the timer task cancels it once every animated view has been
	 * revealed.
	 */
	private Timer timer;
	
	/**
	 * Set only by the attribute constructor; with the one-argument constructor it stays false.
	 */
	private boolean showALaUneHeader;

	/**
	 * Runs on the Timer thread but posts its work to the view, so the counter and all view changes
	 * run on the UI thread. With three animated views, reveals happen at about 0, 300 and 600 ms,
	 * and the tick near 900 ms cancels the timer.
	 */
	TimerTask animationTimerTask = new TimerTask() {
		
		private int counter;
		
		@Override
		public void run() {
			ContentsListViewHeader.this.post(new Runnable() {
				
				@Override
				public void run() {
                    // Once the counter reaches the list size, every view has been shown, and later
                    // ticks would have nothing to do.
                    if (counter >= animatedViewsArray.size()) {
						timer.cancel();
					} else {
						animateCoverView(animatedViewsArray.get(counter));
						counter++;
					}
					
				}
			});
			
		}
	};
	
	/**
	 * Holds either single covers or whole column layouts; a column animates as one unit together
	 * with the covers inside it.
	 */
	private ArrayList<View> animatedViewsArray;
	
	public ArrayList<IssueViewCover> issueViewsArray;
	
	public ContentsListViewHeader(Context context) {
		super(context);
		
	}

	public ContentsListViewHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The TypedArray is recycled right after reading the one flag, since it comes from a
		// shared pool.
		TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.IssueStylable);
		this.showALaUneHeader = tArray.getBoolean(R.styleable.IssueStylable_isALAUneHeader, false);
		tArray.recycle();
	}
	
    /**
     * Child views declared in XML exist only from this point, so the findViewById lookups in
     * initView cannot run in a constructor.
     */
    @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}
	
	private void initView() {
		
		animatedViewsArray = new ArrayList<View>();
		issueViewsArray = new ArrayList<IssueViewCover>();
		issueViewAdapters = new ArrayList<IssueViewCover.IssueViewAdapter>();
		
		// The view counts are 6 for tablet portrait with the header and 5 for landscape; 9 and 8
		// for tablet without it; 1 and 4 for the phone cases. For a tablet orientation that is
		// neither portrait nor landscape, no cover is collected.
		if (getResources().getBoolean(R.bool.isTablet)) {
			if(showALaUneHeader){
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					IssueViewCover bigIssueView = (IssueViewCover)this.findViewById(R.id.cover_issue_view_xl);
					animatedViewsArray.add(bigIssueView);
					issueViewsArray.add(bigIssueView);
					

					IssueViewCover issueView3 = (IssueViewCover)this.findViewById(R.id.cover_issue_view_3);
					animatedViewsArray.add(issueView3);
					issueViewsArray.add(issueView3);
					
					IssueViewCover issueView4 = (IssueViewCover)this.findViewById(R.id.cover_issue_view_4);
					animatedViewsArray.add(issueView4);
					issueViewsArray.add(issueView4);					

					IssueViewCover issueView0 = (IssueViewCover)this.findViewById(R.id.cover_issue_view_0);
					// Inserting at index 3 puts each later cover ahead of the earlier ones. After
					// xl, 3 and 4, the order becomes xl,3,4,0 then xl,3,4,1,0 then xl,3,4,2,1,0.
					// So the reveal order differs from the binding order xl,3,4,0,1,2.
					animatedViewsArray.add(3,issueView0);
					issueViewsArray.add(issueView0);
					
					IssueViewCover issueView1 = (IssueViewCover)this.findViewById(R.id.cover_issue_view_1);
					animatedViewsArray.add(3,issueView1);
					issueViewsArray.add(issueView1);
					
					IssueViewCover issueView2 = (IssueViewCover)this.findViewById(R.id.cover_issue_view_2);
					animatedViewsArray.add(3,issueView2);
					issueViewsArray.add(issueView2);					
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

					IssueViewCover bigIssueView = (IssueViewCover)this.findViewById(R.id.cover_issue_view_xl);
					animatedViewsArray.add(bigIssueView);
					issueViewsArray.add(bigIssueView);
					
					LinearLayout currentFirstColumnLayout = (LinearLayout)this.findViewById(R.id.first_column);
					animatedViewsArray.add(currentFirstColumnLayout);					
					
					LinearLayout currentSecondColumnLayout = (LinearLayout)this.findViewById(R.id.second_column);
					animatedViewsArray.add(currentSecondColumnLayout);
					
					// Both columns reuse the same child ids, so each lookup is scoped to its
					// column. Covers are added row by row across the columns: first-column cover
					// 0, second-column cover 0, and so on.
					IssueViewCover issueView0 = (IssueViewCover) currentFirstColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					issueView0 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);					
					
					IssueViewCover issueView1 = (IssueViewCover)currentFirstColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView1);	
					
					IssueViewCover issueView2 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView2);										
				}				
			} else {
				LinearLayout currentFirstColumnLayout = (LinearLayout)this.findViewById(R.id.first_column);
				animatedViewsArray.add(currentFirstColumnLayout);
				
				LinearLayout currentSecondColumnLayout = (LinearLayout)this.findViewById(R.id.second_column);
				animatedViewsArray.add(currentSecondColumnLayout);
				
				LinearLayout currentThirdColumnLayout = (LinearLayout)this.findViewById(R.id.third_column);
				animatedViewsArray.add(currentThirdColumnLayout);
				
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Three columns of three covers give nine entries, ordered row by row, so
					// adapter 3 goes to the first column's second cover.
					IssueViewCover issueView0 = (IssueViewCover) currentFirstColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					issueView0 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					issueView0 = (IssueViewCover) currentThirdColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					IssueViewCover issueView1 = (IssueViewCover) currentFirstColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView1);
					
					IssueViewCover issueView2 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView2);
					
					IssueViewCover issueView4 = (IssueViewCover) currentThirdColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView4);
					
					IssueViewCover issueView5 = (IssueViewCover) currentFirstColumnLayout.findViewById(R.id.cover_issue_view_2);
					issueViewsArray.add(issueView5);
					
					IssueViewCover issueView6 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_2);
					issueViewsArray.add(issueView6);
					
					IssueViewCover issueView7 = (IssueViewCover) currentThirdColumnLayout.findViewById(R.id.cover_issue_view_2);
					issueViewsArray.add(issueView7);
					
				} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					
					// Landscape adds a fourth column and keeps two rows, giving eight covers
					// ordered row by row.
					LinearLayout currentFouthColumnLayout = (LinearLayout)this.findViewById(R.id.fourth_column);
					animatedViewsArray.add(currentFouthColumnLayout);					
					
					IssueViewCover issueView0 = (IssueViewCover) currentFirstColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					issueView0 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					issueView0 = (IssueViewCover) currentThirdColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);			
					
					issueView0 = (IssueViewCover) currentFouthColumnLayout.findViewById(R.id.cover_issue_view_0);
					issueViewsArray.add(issueView0);
					
					IssueViewCover issueView1 = (IssueViewCover) currentFirstColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView1);
					
					IssueViewCover issueView2 = (IssueViewCover) currentSecondColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView2);
					
					IssueViewCover issueView3 = (IssueViewCover) currentThirdColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView3);				
					
					issueView1 = (IssueViewCover) currentFouthColumnLayout.findViewById(R.id.cover_issue_view_1);
					issueViewsArray.add(issueView1);				
				}
			}
		} else {
			if(showALaUneHeader){
				IssueViewCover bigIssueView = (IssueViewCover)this.findViewById(R.id.cover_issue_view_xl);
				// fillViewWithData later sets the same tag again from the cover's index, which is
				// also 0.
				bigIssueView.setTag(R.string.order_in_listView, 0);
				animatedViewsArray.add(bigIssueView);
				issueViewsArray.add(bigIssueView);
			}
			else{
				LinearLayout firstColumnLayout = (LinearLayout) this.findViewById(R.id.first_column);
				animatedViewsArray.add(firstColumnLayout);
				
				LinearLayout secondColumnLayout = (LinearLayout) this.findViewById(R.id.second_column);
				animatedViewsArray.add(secondColumnLayout);
				
				IssueViewCover issueView0 = (IssueViewCover)firstColumnLayout.findViewById(R.id.cover_issue_view_0);
				issueViewsArray.add(issueView0);
				
				issueView0 = (IssueViewCover)secondColumnLayout.findViewById(R.id.cover_issue_view_0);
				issueViewsArray.add(issueView0);
				
				IssueViewCover issueView1 = (IssueViewCover)firstColumnLayout.findViewById(R.id.cover_issue_view_1);
				issueViewsArray.add(issueView1);
				
				IssueViewCover issueView2 = (IssueViewCover)secondColumnLayout.findViewById(R.id.cover_issue_view_1);
				issueViewsArray.add(issueView2);
			}
		}
		
		// Hidden before the timer starts, so each entry stays unseen until its turn comes.
		for (View view : animatedViewsArray) {
			view.setVisibility(View.INVISIBLE);
		}

		timer = new Timer();
		
		// No initial delay and a 300 ms period, so the first view is revealed on the first tick.
		timer.schedule(animationTimerTask, 0, 300);

		// fillViewWithData passes this shared loader to every cover, so binding must wait until
		// inflation has finished.
		lazyImageLoader = LazyImageLoader.getLazyImageLoaderSharedInstance(this.getContext());
	}
	
	   private void animateCoverView(final View view) {	
		    
		    view.setVisibility(View.VISIBLE);
		    // Starts 500 pixels below its place and fully transparent, then slides up and fades in
		    // over 1000 ms. With a new view starting every 300 ms, up to four animations can
		    // overlap.
		    view.setTranslationY(500);
		    view.setAlpha(0.f);
		    
		    Utils.setViewHasTransientState(view);
		    
		    view.animate().setInterpolator(new DecelerateInterpolator(2.f))
		    .translationY(0)
		    .alpha(1)
		    .setDuration(1000)
		    .setListener(null);
		 }	
	
	/**
	 * The tag stores each cover's index, so a shared click listener can tell which position was
	 * tapped.
	 */
	void fillViewWithData() {
		for (int i = 0; i < issueViewsArray.size(); i++) {
			issueViewsArray.get(i).setTag(R.string.order_in_listView, i);
			issueViewsArray.get(i).setOnClickListener(onIssueClickListener);
			issueViewsArray.get(i).fillViewWithData(issueViewAdapters.get(i), lazyImageLoader);
		}
	}

	/**
	 * Returns the per-layout count listed in initView, for example 4 on a phone without the
	 * header.
	 */
	int getNumberOfIssueViewsInHeader() {
		return issueViewsArray.size();
	}

	public void setOnIssueClickListener(View.OnClickListener onIssueClickListener) {
		this.onIssueClickListener = onIssueClickListener;
	}

	/**
	 * Covers still INVISIBLE are skipped, so directly animated covers not yet revealed stay hidden
	 * until the timer shows them. Covers inside column layouts are not INVISIBLE themselves and
	 * switch between GONE and VISIBLE.
	 */
	public void hideView(boolean hide) {
		for (IssueViewCover issueView : issueViewsArray) {
			if (issueView.getVisibility() != View.INVISIBLE) {
				if (hide) {
					issueView.setVisibility(View.GONE);
				} else {
					issueView.setVisibility(View.VISIBLE);
				}
			}
		}
	}
}
