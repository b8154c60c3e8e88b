/*
 * Watches a list's scrolling in order to snap rows into place when scrolling stops and to slide an
 * ad banner in or out depending on the scroll direction. When the list goes idle,
 * onScrollStateChanged picks the nearest row and posts a smooth scroll to it. It also sets
 * isAutoScrolling for 500 ms so the programmatic scroll does not trigger itself again. onScroll
 * compares the first visible position and its top with the previous call to judge direction, then
 * queues a delayed show or hide message on a Handler. The handler checks the banner's state only
 * when the message arrives, and the two animator listeners track whether a banner animation is
 * running and set the final visibility.
 */
package com.melvarex.views;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;

import com.melvarex.fcad.FCAdView;
import com.melvarex.utils.ViewAnimation;

/**
 * The Handler takes the looper of the thread that builds this listener, so it must be constructed
 * on a thread with a Looper, normally the UI thread. The no-argument constructor leaves bannerView
 * null, which turns off all banner handling and keeps only the snapping.
 */
@SuppressLint("HandlerLeak")
public class ContentsOnScrollListener implements AbsListView.OnScrollListener{
	
	private int firstVisibleItemPosition;
	private boolean isAutoScrolling;
	
	/**
	 * The first position and its top from the previous onScroll call. They are updated only while
	 * a banner is set and no auto-scroll is running.
	 */
	private int oldFirstVisibleItem;
	private int oldTop;
	
	/**
	 * Messages are never removed, so a show and a hide can both be pending at once. Whichever is
	 * delivered last decides the banner's final state.
	 */
	private static final int HIDE_BANNER_AFTER_DURATION = 300;

	private static final int SHOW_BANNER_AFTER_DURATION = 1000;

	
	private static final int SCROLLING_DIRECTION_UP = 1;
	
	private static final int SCROLLING_DIRECTION_DOWN = 2;
	
	private FCAdView bannerView;
	
	private Handler showBannerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// Shows only if the banner isn't already visible and its ad object exists and reports
			// ready to display. Hides only if the banner isn't already GONE.
			if (msg.what == SCROLLING_DIRECTION_UP) {
				if (bannerView.getVisibility() != View.VISIBLE && bannerView.getFCAdObject() != null && bannerView.getFCAdObject().isReadyToDisplay()) {
					ViewAnimation.showUpView(bannerView, bannerAppearAnimatorListener);
				}
			} else if (msg.what == SCROLLING_DIRECTION_DOWN) {
				if (bannerView.getVisibility() != View.GONE) {
					ViewAnimation.showDownView(bannerView, bannerDisappearAnimatorListener);
				}
			}
		};
	};
	
	private Animator.AnimatorListener bannerAppearAnimatorListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			// Makes the banner visible when the slide-in starts so that the animation can be seen.
			// The flag stops a second start during a running animation from repeating this.
			if (!bannerIsBeingAnimated) {
				bannerView.setVisibility(View.VISIBLE);
				bannerIsBeingAnimated = true;
			}
		}
		@Override
		public void onAnimationRepeat(Animator animation) {}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			bannerIsBeingAnimated = false;
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
			bannerIsBeingAnimated = false;
		}
	};
	
	private boolean bannerIsBeingAnimated;
	
	private Animator.AnimatorListener bannerDisappearAnimatorListener = new Animator.AnimatorListener() {
		
		@Override
		public void onAnimationStart(Animator animation) {
			if (!bannerIsBeingAnimated) {
				bannerIsBeingAnimated = true;
			}
		}
		@Override
		public void onAnimationRepeat(Animator animation) {}
		
		@Override
		public void onAnimationEnd(Animator animation) {
			// The banner becomes GONE only after the slide-out ends, so it stays visible while it
			// moves.
			bannerView.setVisibility(View.GONE);
			bannerIsBeingAnimated = false;
		}
		
		@Override
		public void onAnimationCancel(Animator animation) {
			bannerIsBeingAnimated = false;
		}
	};
	
	
	public ContentsOnScrollListener() {
		super();
	}
	
	public ContentsOnScrollListener(FCAdView bannerView) {
		this.bannerView = bannerView;
	}

	@Override
	public void onScrollStateChanged(final AbsListView listView, int scrollState) {
		// Only an idle state reached by user scrolling triggers snapping. The idle state that ends
		// the snap's own smooth scroll falls within the 500 ms window of the flag and is ignored.
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && !isAutoScrolling) {
			isAutoScrolling = true;
			
			View firstVisibleView = listView.getChildAt(0);
			
			Rect rect = new Rect(0, 0, firstVisibleView.getWidth(), firstVisibleView.getHeight());
			
			double viewRealSize = firstVisibleView.getHeight() * 1.0;
			
			firstVisibleItemPosition = listView.getFirstVisiblePosition();
			
			listView.getChildVisibleRect(firstVisibleView, rect, null);
			
			// If less than half of the first row is visible, the list snaps to the next row. For
			// example, a 400-pixel row with 150 pixels showing snaps to the following position,
			// while one with 250 pixels showing snaps back to itself.
			if (Math.abs(rect.height()) < viewRealSize / 2) {
				firstVisibleItemPosition++;
			}

			// Snap to the nearest row, unless the first row is a header taller than the next row
			listView.post(new Runnable() {
                @Override
                public void run() {
                    boolean canKeepCurrentScrollPosition = firstVisibleItemPosition == 0 &&
                            listView.getChildAt(1) != null &&
                            listView.getChildAt(0).getMeasuredHeight() > listView.getChildAt(1).getMeasuredHeight();

                    if (!canKeepCurrentScrollPosition) {
                        listView.smoothScrollToPositionFromTop(firstVisibleItemPosition,
                                0,
                                400);
                    }
                }
            });

			// Clears the flag 500 ms later, just after the 400 ms smooth scroll ends, so that
			// scroll's onScroll calls are not treated as user scrolling.
			listView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isAutoScrolling = false;
					
				}
			}, 500);

			// Scrolling coming to a stop queues the banner to show, the same as scrolling up.
			if(bannerView != null){
				showBannerView();
			}
		}

	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		

		if(bannerView != null && !isAutoScrolling){
			View firstChild = absListView.getChildAt(0);
			int top = 0;
			if(firstChild != null){
				top = firstChild.getTop();
			}
			// Within the same first row, a larger top means the content moved down, so the user is
			// scrolling toward the start and the banner is shown. Equal tops change nothing. When
			// the first row changes, the direction of the position change decides instead.
			if(firstVisibleItem == oldFirstVisibleItem){
				if(top > oldTop){
					onUpScrolling();
				}
				else if(top < oldTop){
					onDownScrolling();
				} 
			} else if(firstVisibleItem < oldFirstVisibleItem){
				onUpScrolling();
			} else if(firstVisibleItem > oldFirstVisibleItem){
				onDownScrolling();
			}
			oldTop = top;
			oldFirstVisibleItem = firstVisibleItem;
		}
		
	}
	
	private void onUpScrolling() {
		showBannerView();
	}

	private void onDownScrolling() {
		hideBannerView();
	}
	
	
	private void showBannerView(){
		Message msg = Message.obtain();
		msg.what = SCROLLING_DIRECTION_UP;
		showBannerHandler.sendMessageDelayed(msg, SHOW_BANNER_AFTER_DURATION );
	}
	
	private void hideBannerView(){
		Message msg = Message.obtain();
		msg.what = SCROLLING_DIRECTION_DOWN;
		showBannerHandler.sendMessageDelayed(msg, HIDE_BANNER_AFTER_DURATION );
	}

}
