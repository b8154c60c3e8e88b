/*
 * A RelativeLayout that hosts the magazine view and, when asked, the page navigator strip and any
 * extra overlay components. One of the two init entry points loads the mz file first and then
 * builds a MozzoMagView over it as a child. The downloaded-content path posts that step to the UI
 * queue, while the embedded path adds the view at once. Gesture callbacks are offered to the extra
 * components in insertion order until one of them consumes the event, and measure and layout are
 * forwarded to each component. destroy releases the view, the navigator, the file and every
 * component.
 */
package com.melvarex.mozzo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoTextKeyManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MozzoReaderController extends RelativeLayout implements Animation.AnimationListener {

	/**
	 * Static, so one listener is shared by every controller instance; it stays null until
	 * assigned.
	 */
	public static MozzoStatisticListener statistic = null;
	
	public MozzoMagView magView;
	public MozzoMzFile mzFile;
	public MozzoPagesNavigator pageNav;
	/**
	 * Slide fraction read by onLayout: at 0 the navigator is pushed down by its full strip height,
	 * and at 1 it sits flush with the bottom edge.
	 */
	public float slidePageNav;
	public int nbPageDisplayed;
	public boolean IACanBeenActivated = true;
	// link with extra components
	public ArrayList<MozzoCmptOverController> components = new ArrayList<MozzoCmptOverController>();
	public boolean doNotDestroy = false;
	/**
	 * Set to false by pageNavigation and to true by closePageNav before the close animation
	 * starts; volatile so other threads read the latest value.
	 */
	public volatile boolean isSlideClosed = true;
	
	/**
	 * Reused by every onDraw call for the background paint, destination rectangle and shader
	 * matrix.
	 */
	private Paint paint = new Paint();
	private Rect dst = new Rect();
	private Matrix m = new Matrix();
	public MozzoReaderListener listener = null;
	
	public MozzoReaderController(Context context) {
		super(context);
		init();
		
		// A ViewGroup skips onDraw unless this flag is cleared, and the background below is
		// painted only through onDraw.
		setWillNotDraw(false);
	}

	public MozzoReaderController(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@SuppressLint("NewApi")
	private void init() {
		magView = null;
		mzFile = null;
		pageNav = null;
		
		// With splitting off, a multi-touch gesture goes whole to one child instead of being split
		// between the magazine and the overlays.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// option added for android 3 (API 11)
			setMotionEventSplittingEnabled(false);
		}
	}

	@Override
	public void onDraw(Canvas canvas) {
		MozzoBitmap bmpB = null;
		if (MozzoConsts.RES_DRAW_BACKGROUND != -1)
			bmpB = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_BACKGROUND);
		if (bmpB != null) {
			// Aspect-fill scaling that covers the view and is centred. For a 1000x500 bitmap in an
			// 800x600 view, ratio 1.25 gives a height of 400, which is under 600. The ratio then
			// becomes 500/600, giving 1200x600, and dst.left is -200, so the sides are cropped.
			float ratio = (float)bmpB.width / (float)getWidth();
			if ((bmpB.height / ratio) < getHeight()) {
				ratio = (float)bmpB.height / (float)getHeight();
			}
			int vueFmtW = (int)(bmpB.width / ratio);
			int vueFmtH = (int)(bmpB.height / ratio);
			dst.set((getWidth() - vueFmtW) >> 1, (getHeight() - vueFmtH) >> 1, (getWidth() + vueFmtW) >> 1, (getHeight() + vueFmtH) >> 1);
			// The matrix maps the bitmap's own size onto dst, and CLAMP stretches edge pixels if
			// any rounding gap remains.
			BitmapShader shader = new BitmapShader(bmpB.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
			m.reset();
			m.setScale((float)dst.width() / (float)bmpB.width, (float)dst.height() / (float)bmpB.height);
			m.postTranslate(dst.left, dst.top);
			shader.setLocalMatrix(m);
			paint.setShader(shader);
			canvas.drawRect(dst, paint);
			// Clears the bitmap's lock flag only after drawing has finished with it.
			bmpB.lock = false;
		}
	}
	
	public void init(String contentId, String domain, String name, String pubDate, final MozzoExternalRuleListener ruleListener,
			final boolean saveLastPage, final boolean slideMode, final boolean scrollMode, MozzoIssue.ReadingDirection readingDirection) {
		// The working directory is set from contentId before the file is built.
		MozzoTextKeyManager.instance.setWorkingDirectory(contentId);
		mzFile = new MozzoMzFile(contentId, domain, name, pubDate, readingDirection);
		// If loading fails, the .mz file is deleted and the method returns, so magView is never
		// created and stays null.
		try {
			mzFile.load(getContext());
		} catch (Exception e) {
			Log.e("MOZZO_READER", "Exception caught while loading mz file", e);	
			// delete damaged file
			File file = MozzoFileProxy.getFile(contentId + ".mz");
			if (file.exists())
				file.delete();
			return;
		}
		// View creation waits in the UI message queue, so magView is still null right after init
		// returns.
		post(new Runnable() {
			public void run() {
				magView = new MozzoMagView(getContext(), mzFile, MozzoReaderController.this, slideMode, scrollMode, saveLastPage);
				magView.externalRuleListener = ruleListener;
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				// Index 0 places the magazine beneath any navigator or components that were
				// already added.
				addView(magView, 0, params);
			}
		});
	}
	
	public void initFromEmbedded(final int resId, final boolean isSlideMode, final boolean isScrollPage, final boolean hasIA) {
		mzFile = new MozzoMzFile(resId, hasIA);
		// A load failure here is only logged, and the view is still built over the file.
		try {
			mzFile.load(getContext());
		} catch (Exception e) {
			Log.e("MOZZO_READER", "Exception caught while loading mz file", e);	
		}
		magView = new MozzoMagView(getContext(), mzFile, this, isSlideMode, isScrollPage, true);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Added without an index, so it lands on top of any existing children.
		addView(magView, params);
	}

	public void pageNavigation() {
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// Starting from slide 0 makes the first layout place the strip fully off-screen before the
		// popup animation moves it in.
		slidePageNav = 0;
		isSlideClosed = false;

		pageNav = new MozzoPagesNavigator(getContext(), mzFile, this);
		addView(pageNav, params);

		MozzoPopupPageNavAnimation a = new MozzoPopupPageNavAnimation(this, true);
		a.setDuration(750);
		// The animation runs on the whole controller and has no listener, so onAnimationEnd does
		// not fire for the opening.
		startAnimation(a);
	}
	
	public void closePageNav() {
		MozzoPopupPageNavAnimation a2 = new MozzoPopupPageNavAnimation(this, false);
		isSlideClosed = true;
		// Registering this controller makes onAnimationEnd remove and destroy the navigator once
		// the close animation finishes.
		a2.setAnimationListener(this);
		a2.setDuration(750);
		startAnimation(a2);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		int w = getWidth();
		int h = getHeight();
		if (magView != null) {
			int mw = magView.getWidth();
			int mh = magView.getHeight();
			// The magazine is re-centred only in landscape; in portrait it keeps the position from
			// super.onLayout. With w=1280 and mw=1000, its left edge is 140.
			if (w > h) {
				magView.layout((w - mw) >> 1, (h - mh) >> 1, ((w - mw) >> 1) + mw, ((h - mh) >> 1) + mh);
			}
		}
		if (pageNav != null) {
			// Offset below the bottom edge. With a rel height of 100, pageH 200 and interPage 10,
			// the offset is 320 at slide 0, 160 at 0.5 and 0 at 1.
			int shiftY = (int) ((1.0f - slidePageNav) * (pageNav.rel.getMeasuredHeight() + pageNav.pageH + (pageNav.interPage << 1)));
			pageNav.layout(0, getHeight() - pageNav.getMeasuredHeight() + shiftY, getWidth(), getHeight() + shiftY);
		}

		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			curr.layout(this);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Components receive the raw spec sizes, whatever the measure mode is.
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			curr.measure(this, width, height);
		}
	}

	public void destroy() {
		if (magView != null)
			magView.destroy();
		if (pageNav != null)
			pageNav.destroy();
		if (mzFile != null)
			mzFile.destroy();
		
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			curr.destroy();
		}
	}
	
	public void addExtraComponent(MozzoCmptOverController component) {
		components.add(component);
		// Added without an index, so the component draws above earlier children and receives
		// gestures after components added before it.
		addView(component.getView());
	}
	
	public void removeExtraComponent(MozzoCmptOverController component) {
		components.remove(component);
		removeView(component.getView());
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// Reached only from closePageNav. The navigator is detached before being destroyed, and
		// activated items are closed so that events stop being routed to them.
		removeView(pageNav);
		if (pageNav != null) {
			pageNav.destroy();
		}
		if (magView != null) {
			magView.closeAllActivated(true, false);
			magView.routeEventsToActivated = false;
		}
		pageNav = null;
	}
	
	@Override
	public void onAnimationRepeat(Animation animation) {}

	@Override
	public void onAnimationStart(Animation animation) {}

	/**
	 * Each gesture method asks the components in list order and stops at the first one that
	 * returns true. It returns false when the list is empty or nobody consumes the gesture.
	 */
	public boolean onDoubleTap(float x, float y) {
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			if (curr.onDoubleTap(x, y))
				return true;
		}
		return false;
	}
	
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			if (curr.onSwipe(direction, startX, startY, velocityX, velocityY))
				return true;
		}
		return false;
	}
	
	public boolean onScroll(float x, float y, float startX, float startY) {
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			if (curr.onScroll(x, y, startX, startY))
				return true;
		}
		return false;
	}
	
	/**
	 * The flag is passed through so that each component can tell whether the reader already acted
	 * on the tap.
	 */
	public boolean onSingleTap(float x, float y, boolean hasBeenHandledByReader) {
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			if (curr.onSingleTap(x, y, hasBeenHandledByReader))
				return true;
		}
		return false;
	}
	
	public boolean onScale(float x, float y, float factor) {
		for (Iterator<MozzoCmptOverController> iterator = components.iterator(); iterator.hasNext();) {
			MozzoCmptOverController curr = iterator.next();
			if (curr.onScale(x, y, factor))
				return true;
		}
		return false;
	}

	public int getCurrentPage() {
		// Depends on magView, which is null before init's posted step runs or after a failed load.
		return magView.currentPage;
	}
	
	public void goToPage(int page, boolean noFlipAnim) {
		magView.goToPage(page, noFlipAnim);
	}
	
	public void didChangePageTo(int newPage) {
		// The page change is dropped when no listener is set.
		if (listener != null)
			listener.didChangePageTo(newPage);
	}
}
