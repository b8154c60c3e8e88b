/*
 * Displays a paginated publication inside a RelativeLayout, one page at a time or, when slide mode
 * is off and the view is wider than tall, as a two-page spread. It turns touch gestures into page
 * flips, drag scrolls, zoom and pan, and activation of interactive components. computeDimension,
 * reached from onMeasure, derives magWidth, magHeight and the pixel-per-page-unit ratios that
 * drawPage, the picto layer, hit testing and getInMagCoord all rely on. A page change runs
 * flipPage, which prepares slide-mode parallax elements and calls beforeFlip before starting an
 * animation; onAnimationEnd then commits currentPage, reloads HD data and components, and
 * schedules autostarts. Component and mask views are inserted as children by layer, and a separate
 * picto child is kept in front.
 */
package com.melvarex.mozzo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.IAC.MozzoIAC_Audio;
import com.melvarex.mozzo.IAC.MozzoIAC_Button;
import com.melvarex.mozzo.IAC.MozzoIAC_EditCheckable;
import com.melvarex.mozzo.IAC.MozzoIAC_EditGroup;
import com.melvarex.mozzo.IAC.MozzoIAC_Popup;
import com.melvarex.mozzo.IAC.MozzoIAC_Text;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;
import com.melvarex.mozzo.views.MozzoAudioView;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoVideoView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.json.JSONException;

/**
 * Acts as the listener for its own zoom, flip and scroll animations, as the gesture target of the
 * MozzoGestureFilter built in init, and as the callback that repaints when HD data for a page
 * finishes loading.
 */
public class MozzoMagView extends RelativeLayout implements Animation.AnimationListener,
		MozzoGestureListener, MozzoHDLoadedListener {

	/**
	 * Source of page bitmaps, HD tiles, components and page geometry; mzFile.width and
	 * mzFile.height are the page size in page units that every ratio below divides by.
	 */
	public MozzoMzFile mzFile;
	/**
	 * Index of the page the reader is on. In a spread with left-to-right reading, an odd index is
	 * the left page and pairs with index+1, and an even index pairs with index-1.
	 */
	public int currentPage;
	/**
	 * Page shown before the last horizontal flip, passed to getPageIndexForDirection; stays -1
	 * until the first flip with direction 3 or 4.
	 */
	public int lastPage = -1;
	/**
	 * Pixel size of the whole page area, covering both pages in a spread and already multiplied by
	 * currentZoom; set only by computeDimension.
	 */
	public int magWidth;
	public int magHeight;
	/**
	 * Pan offset of the page area from its centred position, kept within bounds by clipShifts;
	 * zero whenever the page area fits inside the view.
	 */
	public float shiftX;
	public float shiftY;
	/**
	 * True while a double-tap zoom animation runs; onAnimationEnd clears it and gesture handlers
	 * ignore input meanwhile.
	 */
	public volatile boolean zooming;
	public float currentZoom;
	/**
	 * Largest zoom the double tap and pinch may reach, recomputed by computeDimension and never
	 * below 1.
	 */
	private float max_zoom;
	public MozzoReaderController controller;
	public int parentWidth;
	public int parentHeight;
	/**
	 * Spread layout flag. It is only assigned inside the non-slide branch of computeDimension, so
	 * in slide mode it keeps its initial false.
	 */
	public boolean landscape = false;
	/**
	 * Views of currently activated components. addComponentView orders them by the component's
	 * position in the page's component list, and gesture dispatch walks them in this order,
	 * stopping at the first view that consumes an event.
	 */
	public ArrayList<MozzoIACView> activatedComponent = new ArrayList<MozzoIACView>();
	/**
	 * Mask views registered through addMaskView for each side of the spread; null until the first
	 * mask arrives and reset to null on every page change.
	 */
	public ArrayList<MozzoMaskView> leftMaskViews;
	public ArrayList<MozzoMaskView> rightMaskViews;
	
	/**
	 * Fraction of the parent size the page area may occupy before zoom; 1.00 lets it fill the
	 * limiting dimension.
	 */
	public static final float RATIO_TO_SCREEN = 1.00f;
	/**
	 * Pixels taken off magHeight when the fitted page height equals the view's measured height;
	 * magWidth is then rederived from the aspect ratio.
	 */
	public int padding=0;
	
	/**
	 * Pinch focus in unzoomed page-area pixels, computed in onScale.
	 */
	public int[] scaleCoord;
	/**
	 * Pan anchor derived from the pinch focus; shift = anchor - anchor * zoom, so at zoom 1 the
	 * shift is always 0.
	 */
	public int scale_org_width;
	public int scale_org_height;
	
	/**
	 * When true, gestures are first offered to every activated view regardless of where the touch
	 * landed; closeActivated sets it back to false.
	 */
	public boolean routeEventsToActivated;
	public MozzoGestureFilter gestureFilter;
	/**
	 * Bitmap filtering for page tiles and pictos; switched off during flips and zooms and restored
	 * to MozzoConsts.FILTER_BITMAP_DEFAULT in onAnimationEnd.
	 */
	public volatile boolean filteringOn = true;

	/**
	 * Components for the left and right sides of the spread; slide mode uses only leftComponents.
	 * Both are set to null during page changes and refilled by loadComponents.
	 */
	private ArrayList<MozzoIAComponent> leftComponents;
	private ArrayList<MozzoIAComponent> rightComponents;
	/**
	 * Time of the last doLayout, used by onLayout to skip layouts that come less than 35 ms apart.
	 */
	private long lastTimeLayout = 0;

	/**
	 * Each HD tile is treated as a 256 by 256 source square, matching the shift by 8 used for
	 * m_wRatioForHD and m_hRatioForHD.
	 */
	private RectF srcRectForHD = new RectF(0, 0, 256, 256);

	/**
	 * True during a flip animation and also while a drag scroll is in progress; the picto layer
	 * draws nothing and delayed activations do nothing while it is set.
	 */
	private boolean flipping;
	/**
	 * Direction of the running flip: 3 and 4 move pages horizontally by magWidth, 1 and 2
	 * vertically by magHeight.
	 */
	private int flipDirection;
	/**
	 * Opacity of the incoming page during a flip; the outgoing page and its elements are drawn
	 * with 255 minus this value.
	 */
	public int flipAlpha;
	/**
	 * Page that becomes currentPage when the flip or scroll animation ends.
	 */
	private int flipNextPage;

	public volatile boolean pictoLayerAnimated = true;
	/**
	 * Progress of the picto pulse, swinging between 0 and 1; -1 until the animation applies its
	 * first frame.
	 */
	private float pictoAnimationFactor = -1;
	/**
	 * On-screen pixel size of one HD tile: 256 page units scaled to the page's pixel width, so a
	 * 500-pixel-wide page of width 1000 gives tiles 128 pixels wide.
	 */
	private float m_wRatioForHD;
	private float m_hRatioForHD;
	/**
	 * Pixels per page unit for one page, used for pictos, hit testing and converting touches to
	 * page coordinates.
	 */
	public float m_wRatioForPicto;
	public float m_hRatioForPicto;

	/**
	 * Refreshed on every onLayout; selects shader-and-path picto drawing and bitmap cutouts for
	 * masked flip elements.
	 */
	public boolean hardwareAcc = false;
	/**
	 * One page per screen with no spread, no double-tap or pinch zoom, and flip parallax elements
	 * built from components.
	 */
	public boolean slideMode = false;
	/**
	 * When set, each page is clipped to its own unshifted rectangle while drawing.
	 */
	public boolean scrollMode = false;
	/**
	 * Flip offset snapshot taken at the start of each onDraw, so every page and element in one
	 * frame uses the same value.
	 */
	public float translateForFlip;
	public float translateForFlipFromInterpolator;
	/**
	 * Parallax elements for a slide-mode flip. Elements that only erase are kept at the front so
	 * they are drawn before elements carrying an image.
	 */
	private ArrayList<MozzoFlipAnimElement> flipAnimElements = null;
	/**
	 * Copies of the incoming and outgoing page bitmaps with animated component areas painted over;
	 * drawPage uses them in place of the page bitmap while they exist.
	 */
	private Bitmap bmpForFlipNext = null;
	private Bitmap bmpForFlipCurrent = null;

	/**
	 * Child view that draws pictos over the pages and is brought to the front whenever children
	 * are added.
	 */
	public View pictoLayer;
	private Handler delayedStartHandler = new Handler();
	/**
	 * Autostart and delayed-activation runnables still queued on delayedStartHandler, kept so
	 * stopAutostartWaitingActivation can remove them. Every access synchronizes on the list.
	 */
	private ArrayList<Runnable> delayedComponents = new ArrayList<Runnable>();
	/**
	 * Paint shared by page, tile and picto drawing; alpha, shader and colour filter are reset
	 * after each use so one draw cannot leak into the next.
	 */
	private Paint filtering = new Paint();
	private Matrix matrix = new Matrix();
	private Rect srcRectDrawPage = new Rect();
	private RectF dstRectDrawPage = new RectF();
	private RectF eraseFlipBackRect = new RectF();
	private Paint eraseFlipBackColor = new Paint();
	private RectF flipBackRect = new RectF();
	private Rect srcRectFlip = new Rect();
	private Paint flipPaint = new Paint();
	private RectF pictoSrcRect = new RectF();
	private RectF pictoDstRect = new RectF();

	public MozzoExternalRuleListener externalRuleListener = null;
	/**
	 * Drag-scroll state: neighbour pages are -1 when none exists, and scrollingShift is the pixel
	 * displacement of the current page, positive toward the left or previous neighbour.
	 */
	public boolean isScrolling = false;
	public boolean scrollHorizontal = true;
	public int leftScrollingPage = -1;
	public int rightScrollingPage = -1;
	public float scrollingShift = 0;
	/**
	 * True while the scroll-page or inertia animation runs; gesture handlers return early while it
	 * is set.
	 */
	public boolean scrollAnimating = false;
	/**
	 * Set by a swipe during a drag scroll so onTouchUp moves to the neighbour page however short
	 * the drag was.
	 */
	public boolean forceScrolling = false;
	/**
	 * Set whenever the page changes; onMeasure then recomputes dimensions and reports the read
	 * pages even if the size is unchanged.
	 */
	public boolean hasChangePage = false;

	/**
	 * When true, currentPage is stored under the issue's contentId in the "MOZZOREADERPAGES"
	 * preferences and restored by init.
	 */
	public boolean saveLastPage;

	/**
	 * Builds the view without loading anything; mzFile, controller and pictoLayer stay null.
	 */
	public MozzoMagView(Context context) {
		super(context);
	}

	/**
	 * The order matters: mode flags and saveLastPage are assigned before init reads them, and
	 * controller.magView is set before init because loadComponents calls
	 * controller.didChangePageTo. pictoLayer is created before init and added as a child after it.
	 */
	public MozzoMagView(Context context, MozzoMzFile mzFile,
			MozzoReaderController controller, boolean slideMode, boolean scrollMode, boolean saveLastPage) {
		super(context);
		// Checked again on every onLayout, since the acceleration state can change once the view
		// is attached.
		this.hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		this.slideMode = slideMode;
		this.scrollMode = scrollMode;
		this.saveLastPage = saveLastPage;
		MozzoBitmapManager.instance.mzFile = mzFile;
		this.controller = controller;
		this.controller.magView = this;

		// Draws pictos for the visible pages unless a flip or scroll is running. The left page
		// index follows the reading direction; with left-to-right reading and currentPage 4, the
		// left page is 3 and the right page 4. In portrait only the side equal to currentPage is
		// drawn, so there only the right pictos would appear.
		pictoLayer = new View(context) {
			@Override
			public void onDraw(Canvas canvas) {
				if (!flipping) {
					boolean left = false;
					boolean right = false;
					if (MozzoMagView.this.slideMode) {
						if (MozzoMagView.this.mzFile.getPage(currentPage) != null
								&& leftComponents != null) {
							left = true;
							drawPagePictos(canvas, leftComponents, false);
						}
					} else {
						int nLeftPage = 0;
						if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
							if ((currentPage & 1) == 1) {
								nLeftPage = currentPage;
							} else {
								nLeftPage = currentPage - 1;
							}
						} else if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
							if ((currentPage & 1) == 0) {
								nLeftPage = currentPage;
							} else {
								nLeftPage = currentPage - 1;
							}
						}
						if (MozzoMagView.this.mzFile.getPage(nLeftPage) != null
								&& leftComponents != null
								&& (landscape || (!landscape && currentPage == nLeftPage))) {
							left = true;
							drawPagePictos(canvas, leftComponents, false);
						}

						if (MozzoMagView.this.mzFile.getPage(nLeftPage + 1) != null
								&& rightComponents != null
								&& (landscape || (!landscape && currentPage == nLeftPage + 1))) {
							right = true;
							drawPagePictos(canvas, rightComponents, true);
						}
					}
					// The controller learns whether one or two pages carry drawn pictos; both
					// sides must have been drawn for the count to be 2.
					if (right && left) {
						controller.nbPageDisplayed = 2;
					} else {
						controller.nbPageDisplayed = 1;
					}
				}
			}

			// For each picto not hidden, fetches its bitmap, maps it onto a rectangle of
			// picto.width by picto.height page units centred on picto.x and picto.y, and moves
			// that rectangle by the centring margin, the pan shift and, on the right page of a
			// spread, half the page area.
			public void drawPagePictos(Canvas canvas, ArrayList<MozzoIAComponent> components, boolean onRight) {
				Iterator<MozzoIAComponent> i = components.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.picto != null
							&& !currentComponent.hidePicto) {
						// The shared paint follows filteringOn, which is off during flips and
						// zooms.
						filtering
								.setFilterBitmap(filteringOn);
						try {
							MozzoBitmap pictoBmp = MozzoBitmapManager.instance
									.getFromZip(currentComponent.picto.name);
							if (pictoBmp != null) {
								pictoSrcRect.set(0, 0, pictoBmp.width,
										pictoBmp.height);
								pictoDstRect.set(0, 0,
										currentComponent.picto.width
												* m_wRatioForPicto,
										currentComponent.picto.height
												* m_hRatioForPicto);
								boolean hasAlpha = false;
								float angle = 0;
								// Effects follow pictoAnimationFactor. Bump grows the rectangle by
								// up to 10 percent on every side: at factor 1 a 100-pixel-wide
								// picto spans -10 to 110. Alpha fades the paint with the factor.
								if (currentComponent.picto.effect != null && !currentComponent.picto.effect.equals("None")) {
									if (currentComponent.picto.effect.equals("Bump")) {
										float bumpFactor = pictoAnimationFactor * 0.1f;
										pictoDstRect.set(
											-pictoDstRect.right * bumpFactor,
											-pictoDstRect.bottom * bumpFactor,
											pictoDstRect.right + pictoDstRect.right * bumpFactor,
											pictoDstRect.bottom + pictoDstRect.bottom * bumpFactor
										);
									} else if (currentComponent.picto.effect.equals("Alpha")) {
										filtering.setAlpha((int)(255 * pictoAnimationFactor));
										hasAlpha = true;
									} else if (currentComponent.picto.effect.equals("Rotate")) {
										// Rotate swings by up to 10 degrees either way: factor
										// 0.25 gives (0.25 - 0.5) * 20 = -5 degrees, added to the
										// picto's own angle.
										angle = (pictoAnimationFactor - 0.5f) * 20;
									}
								}
								// The rect-to-rect mapping is applied first; screen offsets are
								// post-translations, while mirroring and rotation are
								// pre-operations in bitmap space, so they act around the bitmap
								// rather than the screen.
								matrix.reset();
								matrix.setRectToRect(pictoSrcRect, pictoDstRect, Matrix.ScaleToFit.FILL);
								// (getWidth() - magWidth >> 1) is half the difference, because the
								// shift binds more loosely than the minus.
								matrix.postTranslate((getWidth() - magWidth >> 1) + shiftX, (getHeight() - magHeight >> 1) + shiftY);
								matrix.postTranslate(m_wRatioForPicto * (currentComponent.picto.x - (currentComponent.picto.width >> 1)), 
										m_hRatioForPicto * (currentComponent.picto.y - (currentComponent.picto.height >> 1)));
								if (!MozzoMagView.this.slideMode && landscape && onRight) {
									matrix.postTranslate(magWidth >> 1, 0);
								}
								// Flipping an axis moves the image to negative coordinates, so it
								// is moved back by the scaled bitmap size.
								if (currentComponent.picto.mirrorX) {
									matrix.preScale(-1, 1);
									matrix.postTranslate(pictoBmp.width * m_wRatioForPicto, 0);
								}
								if (currentComponent.picto.mirrorY) {
									matrix.preScale(1, -1);
									matrix.postTranslate(0, pictoBmp.height * m_hRatioForPicto);
								}
								// Rotation pivots on the bitmap centre by translating there,
								// rotating and translating back, all before the other transforms.
								if (currentComponent.picto.angle + angle != 0) {
									matrix.preTranslate(pictoBmp.width >> 1, pictoBmp.height >> 1);
									matrix.preRotate(
										currentComponent.picto.angle + angle
									);
									matrix.preTranslate(-(pictoBmp.width >> 1), -(pictoBmp.height >> 1));
								}
								// With hardware acceleration the bitmap is drawn as a shader
								// filling the transformed outline of its bounds, rather than
								// through drawBitmap with the matrix.
								if (hardwareAcc) {
									BitmapShader shader = new BitmapShader(pictoBmp.bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
									shader.setLocalMatrix(matrix);
									filtering.setShader(shader);
									Path path = new Path();
									path.moveTo(0, 0);
									path.lineTo(pictoBmp.width, 0);
									path.lineTo(pictoBmp.width, pictoBmp.height);
									path.lineTo(0, pictoBmp.height);
									path.transform(matrix);
									if (hasAlpha) {
										ColorMatrix cm = new ColorMatrix();
										cm.set(new float[] { 1, 0, 0, 0, 0,
												0, 1, 0, 0, 0, 
												0, 0, 1, 0, 0, 
												0, 0, 0, 1, -filtering.getAlpha() / 255 });
										filtering.setColorFilter(new ColorMatrixColorFilter(cm));
									}
									canvas.drawPath(path, filtering);
								} else {
									canvas.drawBitmap(pictoBmp.bmp, matrix, filtering);
								}
								// Clears the bitmap's lock flag once drawing is done; every draw
								// path in this class does the same after use.
								pictoBmp.lock = false;
							}
						} catch (IOException e) {
							Log.e(
								"MOZZO_READER",
								"IOException caught while drawing picto", e
							);
						} finally {
							// Runs even after an IOException, so the next picto or page drawn with
							// the shared paint starts fully opaque with no shader or filter.
							filtering.setAlpha(255);
							filtering.setShader(null);
							filtering.setColorFilter(null);
						}
					}
				}
			}
		};

		// Must run after pictoLayer exists and before the pulse animation starts.
		init(mzFile);

		// Only updates the factor and redraws the picto layer; with reverse repeat over 1000 ms,
		// the factor rises from 0 to 1 and falls back every 2 seconds, forever.
		Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				if (pictoLayerAnimated) {
					pictoAnimationFactor = interpolatedTime;
					pictoLayer.postInvalidate();
				}
			}
		};
		animation.setDuration(1000);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(Animation.INFINITE);
		pictoLayer.startAnimation(animation);
		addView(pictoLayer);
	}

	/**
	 * Resets view state, loads the starting page and its spread partner with HD data, loads
	 * components and starts audio. The gesture filter casts the context to Activity, so the view
	 * must be built with an Activity context.
	 */
	private void init(MozzoMzFile mzFile) {
		this.setWillNotDraw(false);
		this.gestureFilter = new MozzoGestureFilter((Activity) getContext(), this);
		this.mzFile = mzFile;
		shiftX = 0;
		shiftY = 0;
		zooming = false;
		flipping = false;
		leftComponents = null;
		rightComponents = null;
		leftMaskViews = null;
		rightMaskViews = null;
		this.routeEventsToActivated = false;
		this.currentZoom = 1.0f;
		// JSON errors while loading all components are ignored; page loading still goes ahead.
		try {
			this.mzFile.loadAllComponents(getContext(), this);
		} catch (JSONException e1) {
		}
		// A saved page is read under the issue's contentId and defaults to 0 when none is stored.
		if (saveLastPage) {
			SharedPreferences pref  = getContext().getSharedPreferences("MOZZOREADERPAGES", 0);
			this.currentPage = pref.getInt(mzFile.contentId, 0);
		} else {
			this.currentPage = 0;
		}
		try {
			this.mzFile.load(currentPage);
			this.mzFile.loadHD(currentPage, MozzoMagView.this);
			// The partner page is loaded even in portrait: an odd page loads index+1 and an even
			// page loads index-1.
			if (!slideMode) {
				if ((currentPage & 1) == 1) {
					this.mzFile.load(this.currentPage + 1);
					this.mzFile.loadHD(currentPage + 1, MozzoMagView.this);
				} else {
					this.mzFile.load(this.currentPage - 1);
					this.mzFile.loadHD(currentPage - 1, MozzoMagView.this);
				}
			}
			loadComponents();
			this.mzFile.playAudio();
			// Chains a post, a 250 ms delay on delayedStartHandler and another post, so
			// autostartComponent runs on the view's queue no sooner than 250 ms after that queue
			// starts. This runnable is not stored in delayedComponents, so
			// stopAutostartWaitingActivation does not remove it.
			final Runnable r = new Runnable() {
				public void run() {
					MozzoMagView.this.post(new Runnable() {
						public void run() {
							autostartComponent();
						}
					});
				}
			};
			post(new Runnable() {
				@Override
				public void run() {
					MozzoMagView.this.delayedStartHandler.postDelayed(
						r, 250L
					);
				}
			});
		} catch (Exception e1) {
			Log.e("MOZZO_READER", "Erreur à l'initialisation du magazine", e1);
		}
	}

	/**
	 * Fills leftComponents and rightComponents for the current spread. Left-to-right: odd page p
	 * gives left p and right p+1; even p gives left p-1 and right p. Right-to-left: odd p gives
	 * left p+1 and right p; even p gives left p and right p-1, so page 3 gives left 4 and right 3.
	 * Any other reading direction leaves both lists unchanged.
	 */
	private synchronized void loadComponents() {
		if (slideMode) {
			leftComponents = mzFile.loadComponents(currentPage, getContext(),
					this);
		} else {
			if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
				if ((currentPage & 1) == 1) {
					leftComponents = mzFile.loadComponents(currentPage,
							getContext(), this);
					rightComponents = mzFile.loadComponents(currentPage + 1,
							getContext(), this);
				} else {
					leftComponents = mzFile.loadComponents(currentPage - 1,
							getContext(), this);
					rightComponents = mzFile.loadComponents(currentPage,
							getContext(), this);
				}
			} else if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
				if ((currentPage & 1) == 1) {
					leftComponents = mzFile.loadComponents(currentPage + 1,
							getContext(), this);
					rightComponents = mzFile.loadComponents(currentPage,
							getContext(), this);
				} else {
					leftComponents = mzFile.loadComponents(currentPage,
							getContext(), this);
					rightComponents = mzFile.loadComponents(currentPage - 1,
							getContext(), this);
				}
			}
		}
		// Collects each distinct edit group reached by checkable components on either side, so
		// onChanged runs once per group even when several of its members are on the spread.
		ArrayList<MozzoIAC_EditGroup> groups = new ArrayList<MozzoIAC_EditGroup>();
		Iterator<MozzoIAComponent> i;
		if (leftComponents != null) {
			i = leftComponents.iterator();
			while (i.hasNext()) {
				MozzoIAComponent current = i.next();
				if (MozzoIAC_EditCheckable.class.isInstance(current)
						&& ((MozzoIAC_EditCheckable) current).getGroup() != null
						&& !groups
								.contains(((MozzoIAC_EditCheckable) current)
										.getGroup())) {
					groups.add(((MozzoIAC_EditCheckable) current).getGroup());
				}
			}
		}
		if (rightComponents != null) {
			i = rightComponents.iterator();
			while (i.hasNext()) {
				MozzoIAComponent current = i.next();
				if (MozzoIAC_EditCheckable.class.isInstance(current)
						&& ((MozzoIAC_EditCheckable) current).getGroup() != null
						&& !groups
								.contains(((MozzoIAC_EditCheckable) current)
										.getGroup())) {
					groups.add(((MozzoIAC_EditCheckable) current).getGroup());
				}
			}
		}
		Iterator<MozzoIAC_EditGroup> j = groups.iterator();
		while (j.hasNext()) {
			j.next().onChanged(this);
		}
		// Reports the page change after the lists are filled, so controller code that reads them
		// sees the new page.
		this.controller.didChangePageTo(currentPage);
	}

	/**
	 * Recomputes dimensions only when the measured size changes or a page change is pending. A
	 * measured width of 0 means the first pass, which counts as a page change so the starting page
	 * is reported.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int specSizeH = MeasureSpec.getSize(heightMeasureSpec);
		int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
		if (specSizeW != getMeasuredWidth()
				|| specSizeH != getMeasuredHeight() || hasChangePage) {
			if (this.getMeasuredWidth() == 0) {
				hasChangePage = true;
			}
			if (MozzoReaderController.statistic != null) {
				boolean isLandscape = specSizeW > specSizeH;
				this.sendReadPageStatistic(hasChangePage, isLandscape);
			}
			// Cleared after the statistic is sent and before computeDimension, so a later measure
			// of the same size does not report again.
			hasChangePage = false;
			computeDimension(specSizeW, specSizeH);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Reports the page or pages on screen as a two-slot array whose second slot is -1 for a single
	 * page. In landscape, odd p pairs with p+1 only while p+1 < nbPages, and even p > 0 pairs with
	 * p-1. With 10 pages: p=0 gives {0,-1}, p=5 gives {5,6}, p=9 gives {9,-1}.
	 */
	private void sendReadPageStatistic(boolean changePage, boolean landscape) {
		boolean onePagePerScreen = false;
		onePagePerScreen = this.slideMode;
		if (onePagePerScreen) {
			int pagesNumber[] = { currentPage, -1 };
			if (MozzoReaderController.statistic != null) {
				MozzoReaderController.statistic.onReadPage(pagesNumber,
						changePage);
			}
		} else if (!landscape) {
			int pagesNumber[] = { currentPage, -1 };
			if (MozzoReaderController.statistic != null) {
				MozzoReaderController.statistic.onReadPage(pagesNumber,
						changePage);
			}
		} else {
			int pagesNumber[] = new int[2];
			pagesNumber[0] = currentPage;
			if ((currentPage & 1) == 1) { // page impaires
				if (currentPage > 0 && (currentPage + 1) < mzFile.nbPages) {
					pagesNumber[1] = currentPage + 1;
				} else {
					pagesNumber[1] = -1;
				}
			} else if ((currentPage & 1) == 0) { // page paires
				if (currentPage > 0 && currentPage < mzFile.nbPages) {
					pagesNumber[1] = currentPage - 1;
				} else {
					pagesNumber[1] = -1;
				}
			}
			if (MozzoReaderController.statistic != null) {
				MozzoReaderController.statistic.onReadPage(pagesNumber,
						changePage);
			}
		}
	}

	/**
	 * Paints over every erasing element of the requested side with its back colour forced opaque
	 * by OR-ing 0xff000000, using the mask path when the element has one and its rectangle
	 * otherwise. Element rectangles are in page units and are scaled by dstRect over the page
	 * size.
	 */
	private void eraseFlipComponents(Canvas canvas, RectF dstRect,
			boolean current) {
		Iterator<MozzoFlipAnimElement> i = flipAnimElements.iterator();
		float fRatioX = dstRect.width() / mzFile.width;
		float fRatioY = dstRect.height() / mzFile.height;
		while (i.hasNext()) {
			MozzoFlipAnimElement currentAnimElement = i.next();
			if (current == currentAnimElement.current) {
				if (currentAnimElement.erase) {
					// Each element is clipped to the page rectangle inside its own save and
					// restore, so clips do not pile up across elements.
					int saveCount0 = canvas.save();
					canvas.clipRect(dstRect);
					if (currentAnimElement.mask != null) {
						currentAnimElement.mask.drawPath(
							canvas, fRatioX, fRatioY, true, 
							currentAnimElement.backColor | 0xff000000, 
							(int) (dstRect.left + currentAnimElement.rect.left * fRatioX), 
							(int) (dstRect.top + currentAnimElement.rect.top * fRatioY)
						);
					} else {
						eraseFlipBackRect.set(
							dstRect.left + currentAnimElement.rect.left * fRatioX,
							dstRect.top + currentAnimElement.rect.top * fRatioY,
							dstRect.left + currentAnimElement.rect.right * fRatioX,
							dstRect.top + currentAnimElement.rect.bottom * fRatioY
						);
						eraseFlipBackColor.setColor(currentAnimElement.backColor | 0xff000000);
						eraseFlipBackColor.setStyle(Paint.Style.FILL);
						canvas.drawRect(eraseFlipBackRect, eraseFlipBackColor);
					}
					canvas.restoreToCount(saveCount0);
				}
			}
		}
	}

	/**
	 * Draws each element of the requested side at a parallax offset derived from translateForFlip.
	 * Layers 0 and 1 move one way at speed 1 and 3, layers 2 and 3 the other way; any other layer
	 * stays put. Entering elements start one page away and reach offset 0 when the flip offset
	 * equals magWidth, or magHeight for vertical flips.
	 */
	private void drawFlipComponents(Canvas canvas, MozzoBitmap pageBmp, RectF dstRect, boolean current) {
		Iterator<MozzoFlipAnimElement> i = flipAnimElements.iterator();
		float fRatioX = dstRect.width() / mzFile.width;
		float fRatioY = dstRect.height() / mzFile.height;
		while (i.hasNext()) {
			MozzoFlipAnimElement currentAnimElement = i.next(); 
			if (current == currentAnimElement.current) {
				int saveCount0 = canvas.save();
				float fShift = 0;
				// Worked example with magWidth 800 and a flip offset of 200: an outgoing layer-1
				// element moves by -600, and an incoming layer-1 element in a horizontal flip sits
				// at (200 - 800) * 3 = -1800.
				switch (currentAnimElement.layer) {
				case 0 :
					if (current)	// current & exit
						fShift = - Math.abs(translateForFlip);
					else if (flipDirection == 3 || flipDirection == 4)
						fShift = Math.abs(translateForFlip) - magWidth;
					else	// next & enter
						fShift = Math.abs(translateForFlip) - magHeight;
					break;
				case 1 :
					if (current)	// current & exit
						fShift = - Math.abs(translateForFlip * 3);
					else if (flipDirection == 3 || flipDirection == 4)
						fShift = (Math.abs(translateForFlip) - magWidth) * 3;
					else	// next & enter
						fShift = (Math.abs(translateForFlip) - magHeight) * 3;
					break;
				case 2 :
					if (current)	// current & exit
						fShift = Math.abs(translateForFlip);
					else if (flipDirection == 3 || flipDirection == 4)
						fShift = magWidth - Math.abs(translateForFlip);
					else	// next & enter
						fShift = magHeight - Math.abs(translateForFlip);
					break;
				case 3 :
					if (current)	// current & exit
						fShift = Math.abs(translateForFlip * 3);
					else if (flipDirection == 3 || flipDirection == 4)
						fShift = (magWidth - Math.abs(translateForFlip)) * 3;
					else	// next & enter
						fShift = (magHeight - Math.abs(translateForFlip)) * 3;
					break;
				default :
					break;
				}
				// The offset moves the element along the flip axis only: x for directions 3 and 4,
				// y for the others.
				canvas.clipRect(dstRect);
				flipBackRect.set(
					dstRect.left + currentAnimElement.rect.left * fRatioX,
					dstRect.top + currentAnimElement.rect.top * fRatioY,
					dstRect.left + currentAnimElement.rect.right * fRatioX,
					dstRect.top + currentAnimElement.rect.bottom * fRatioY
				);
				if (flipDirection == 3 || flipDirection == 4) {
					flipBackRect.left += fShift;
					flipBackRect.right += fShift;
				} else {
					flipBackRect.top += fShift;
					flipBackRect.bottom += fShift;
				}
				// Elements with neither an image name nor a captured view image show the matching
				// crop of the page bitmap, scaled from page units by bitmap size over page size,
				// clipped to the mask or the element rectangle.
				if ((currentAnimElement.image == null || currentAnimElement.image.length() == 0) && currentAnimElement.viewImage == null) {
					float fImageRatioX = (float) pageBmp.width / mzFile.width;
					float fImageRatioY = (float) pageBmp.height / mzFile.height;
					srcRectFlip.set((int) (currentAnimElement.rect.left * fImageRatioX), (int) (currentAnimElement.rect.top * fImageRatioY), (int) (currentAnimElement.rect.right * fImageRatioX), (int) (currentAnimElement.rect.bottom * fImageRatioY));
					if (currentAnimElement.mask != null) {
						currentAnimElement.mask.setClipping(
							canvas, fRatioX, fRatioY, false, 
							0xff000000 | currentAnimElement.backColor, 
							false, 
							(int) (dstRect.left + currentAnimElement.rect.left * fRatioX + fShift), 
							(int) (dstRect.top + currentAnimElement.rect.top * fRatioY)
						);
					} else {
						canvas.clipRect(flipBackRect);
					}
					flipPaint.setFilterBitmap(false);
					// Outgoing elements fade with 255 minus flipAlpha and incoming ones with
					// flipAlpha, matching the page crossfade in drawPage.
					flipPaint.setAlpha(current ? 0xFF - flipAlpha : flipAlpha);
					canvas.drawBitmap(pageBmp.bmp, srcRectFlip, flipBackRect, flipPaint);
				} else {
					if (currentAnimElement.viewImage == null) {
						try {
							MozzoBitmap bmp = MozzoBitmapManager.instance.getFromZip(currentAnimElement.image);
							if (bmp != null) {
								srcRectFlip.set(0, 0, bmp.width, bmp.height);
								flipPaint.setFilterBitmap(false);
								flipPaint.setAlpha(current ? 0xFF - flipAlpha : flipAlpha);
								canvas.drawBitmap(bmp.bmp, srcRectFlip, flipBackRect, flipPaint);
								bmp.lock = false;
							}
						} catch(Exception e) {}
					} else {
						srcRectFlip.set(0, 0, currentAnimElement.viewImage.getWidth(), currentAnimElement.viewImage.getHeight());
						flipPaint.setFilterBitmap(false);
						flipPaint.setAlpha(current ? 0xFF - flipAlpha : flipAlpha);
						canvas.drawBitmap(currentAnimElement.viewImage, srcRectFlip, flipBackRect, flipPaint);
					}
				}
				
				canvas.restoreToCount(saveCount0);
			}
		}
	}

	/**
	 * Draws one page either as a single bitmap scaled into its slot or, when no bitmap is
	 * returned, as a grid of HD tiles. current marks a page of the spread being left; false marks
	 * an incoming or neighbour page positioned relative to it during flips and scrolls.
	 */
	private void drawPage(int index, boolean onRight, boolean current, Canvas canvas) {
		try {
			// With right-to-left reading the slot is mirrored, so the page asked for on the left
			// is drawn in the right half of the spread.
			if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
				onRight = !onRight;
			}
			// This local MozzoPage hides the int field of the same name for the rest of the
			// method.
			MozzoPage currentPage = mzFile.getPage(index);
			if (currentPage != null) {
				MozzoBitmap pageBmp = null;
				try {
					// Outside flips, once HD data is loaded, the bitmap is requested for the slot
					// size, half of magWidth in a spread. During flips or before HD data arrives,
					// it asks for a 0 by 0 size instead.
					if (!flipping && currentPage.hd_loaded) {
						int nRequestSize = magWidth;
						if (landscape && !slideMode) {
							nRequestSize = magWidth / 2;
						}
						// Fast mode is requested only while no zoom animation runs and the page is
						// at or above its fitted size, or cannot zoom at all.
						boolean fastMode = !zooming && (currentZoom >= 1.0f || max_zoom == 1.0f);
						pageBmp = currentPage.getBitmapForSize(nRequestSize, magHeight, fastMode);
					} else {
						pageBmp = currentPage.getBitmapForSize(0, 0, false);
					}
				} catch (IOException e) {
					Log.e("MOZZO_READER", "IOException caught while drawing HD tiles", e);
					return;
				}
				// The slot is half the page area wide in landscape, moved right by half in a
				// spread's right slot, then offset by the centring margin and pan. The unshifted
				// edges are kept for the scroll-mode clip.
				if (pageBmp != null) {
						srcRectDrawPage.set(0, 0, pageBmp.width, pageBmp.height);
						dstRectDrawPage.set(
							0, 0, landscape ? magWidth >> 1 : magWidth, magHeight
						);
						if (!slideMode && landscape && onRight) {
							dstRectDrawPage.left += magWidth >> 1;
							dstRectDrawPage.right += magWidth >> 1;
						}
						dstRectDrawPage.left += (getWidth() - magWidth >> 1) + shiftX;
						dstRectDrawPage.right += (getWidth() - magWidth >> 1) + shiftX;
						dstRectDrawPage.top += (getHeight() - magHeight >> 1) + shiftY;
						dstRectDrawPage.bottom += (getHeight() - magHeight >> 1) + shiftY;
						float fOrgLeft = dstRectDrawPage.left;
						float fOrgRight = dstRectDrawPage.right;
						float fOrgTop = dstRectDrawPage.top;
						float fOrgBottom = dstRectDrawPage.bottom;
						// While drag scrolling, the current page moves by scrollingShift and the
						// neighbours sit one page width or height beyond it, so a shift of +300
						// with magWidth 800 puts the left neighbour at -500.
						if (isScrolling) {
							if (scrollHorizontal) {
								if (current) {
									dstRectDrawPage.left += scrollingShift;
									dstRectDrawPage.right += scrollingShift;
								} else if (onRight) {
									dstRectDrawPage.left += scrollingShift + magWidth;
									dstRectDrawPage.right += scrollingShift + magWidth;
								} else {
									dstRectDrawPage.left += scrollingShift - magWidth;
									dstRectDrawPage.right += scrollingShift - magWidth;
								}
							} else {
								if (current) {
									dstRectDrawPage.top += scrollingShift;
									dstRectDrawPage.bottom += scrollingShift;
								} else if (onRight) {
									dstRectDrawPage.top += scrollingShift + magHeight;
									dstRectDrawPage.bottom += scrollingShift + magHeight;
								} else {
									dstRectDrawPage.top += scrollingShift + -magHeight;
									dstRectDrawPage.bottom += scrollingShift - magHeight;
								}
							}
						} else if (flipping) {
							// Incoming pages start one page away on the flip axis and arrive as
							// translateForFlip covers that distance; the current page moves by
							// translateForFlip alone.
							if (flipDirection == 4) { // droite
								dstRectDrawPage.left = (translateForFlip - (current ? 0 : magWidth)) + dstRectDrawPage.left;
								dstRectDrawPage.right = (translateForFlip - (current ? 0 : magWidth)) + dstRectDrawPage.right;
							} else if (flipDirection == 3) {
								dstRectDrawPage.left = (translateForFlip + (current ? 0 : magWidth)) + dstRectDrawPage.left;
								dstRectDrawPage.right = (translateForFlip + (current ? 0 : magWidth)) + dstRectDrawPage.right;
							} else if (flipDirection == 2) {
								dstRectDrawPage.top = (translateForFlip - (current ? 0 : magHeight)) + dstRectDrawPage.top;
								dstRectDrawPage.bottom = (translateForFlip - (current ? 0 : magHeight)) + dstRectDrawPage.bottom;
							} else if (flipDirection == 1) {
								dstRectDrawPage.top = (translateForFlip + (current ? 0 : magHeight)) + dstRectDrawPage.top;
								dstRectDrawPage.bottom = (translateForFlip + (current ? 0 : magHeight)) + dstRectDrawPage.bottom;
							}
							if (current) {
								filtering.setAlpha(0xFF - flipAlpha);
							} else {
								filtering.setAlpha(flipAlpha);
							}
						} else {
							filtering.setAlpha(255);
						}
						// The clip lives only between save and restore, so the element drawing
						// that follows is not restricted by it.
						int saveCount0 = canvas.save();
						if (scrollMode) {
							canvas.clipRect(fOrgLeft, fOrgTop, fOrgRight, fOrgBottom);
						}
						// The prepared flip copies, with component areas painted over, replace the
						// page bitmap for their side when present.
						if (!current || bmpForFlipCurrent == null) {
							if (current || bmpForFlipNext == null) {
								canvas.drawBitmap(pageBmp.bmp, srcRectDrawPage, dstRectDrawPage, filtering);
							} else {
								canvas.drawBitmap(bmpForFlipNext, srcRectDrawPage, dstRectDrawPage, filtering);
							}
						} else {
							canvas.drawBitmap(bmpForFlipCurrent, srcRectDrawPage, dstRectDrawPage, filtering);
						}
						canvas.restoreToCount(saveCount0);
						// Parallax elements are drawn only for slide-mode flips, after the page
						// itself so they appear above it.
						if (flipping && slideMode && flipAnimElements != null && flipAnimElements.size() > 0) {
							drawFlipComponents(canvas, pageBmp, dstRectDrawPage, current);
						}
						filtering.setAlpha(255);
						pageBmp.lock = false;
					} else {
						// Tiles are laid out column by column: y advances one tile height per tile
						// and, after hd_rows tiles, returns to the top while x moves one column
						// right. With hd_rows 4, tiles 0 to 3 fill the first column and tile 4
						// starts the second.
						Iterator<MozzoTile> i = currentPage.hd_tiles.iterator();
						int j = 0;
						int width = this.getWidth(), height = this.getHeight();
						float x = (width - magWidth >> 1) + shiftX;
						float y = (height - magHeight >> 1) + shiftY;
						if (!slideMode && landscape && onRight) {
							x += magWidth >> 1;
						}
						MozzoTile currentTile = null;
						while (i.hasNext()) {
							currentTile = i.next();
							// Tiles lying entirely outside the view are skipped, but the counters
							// still advance so the grid stays aligned.
							if (x <= width && y <= height
									&& x + m_wRatioForHD >= 0
									&& y + m_hRatioForHD >= 0) {
								dstRectDrawPage.set(x, y, x + m_wRatioForHD, y
										+ m_hRatioForHD);
								try {
									MozzoBitmapManager.instance.lockBitmap(currentTile.bmp);
									// A tile with no bitmap is read from the file, by byte offset
									// for the MZ format or by page and tile index for the MZV and
									// BLUE formats.
									if (currentTile.bmp == null) {
										if (mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) {
											MozzoBitmapManager.instance.getFromMz(currentPage.hd_offset + currentTile.offset,  currentTile.size, currentTile, null, false);
										} else if (mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) {
											MozzoBitmapManager.instance.getFromMzvHD(currentPage, currentPage.index, currentTile.index, currentTile, false);
										}
									}
									matrix.reset();
									filtering.setFilterBitmap(filteringOn);
									matrix.setRectToRect(srcRectForHD, dstRectDrawPage, Matrix.ScaleToFit.FILL);
									if (currentTile.bmp != null) {
										canvas.drawBitmap(currentTile.bmp.bmp, matrix, filtering);
										currentTile.bmp.lock = false;
									}
								} catch(IOException e) {}
							}
							// Advanced for every tile, drawn or not.
							y += m_hRatioForHD;
							j++;
							if (j >= currentPage.hd_rows) {
								y = (height - magHeight >> 1) + shiftY;
								j = 0;
								x += m_wRatioForHD;
							}
						}
					}
			} 
		} catch (Exception e) {
			Log.e("MOZZO_READER", "Exception caught while drawing HD tiles", e);
		}
	}

	/**
	 * Draws the incoming pages of a flip or scroll first and the current pages after, so the
	 * current pages lie on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Taken once per frame so all pages and elements of this frame agree on the flip offset.
		this.translateForFlip = this.translateForFlipFromInterpolator;
		try {
			// During a drag scroll only the existing neighbours are drawn beside the current page;
			// otherwise the spread of flipNextPage is drawn.
			if (flipping) {
				if (isScrolling) {
					if (leftScrollingPage != -1)
						drawPage(leftScrollingPage, false, false, canvas);
					if (rightScrollingPage != -1)
						drawPage(rightScrollingPage, true, false, canvas);
				} else {
					// In landscape the spread is built from flipNextPage: odd n gives left n and
					// right n+1, even n gives left n-1 and right n. A flip to page 6 draws 5 and
					// 6.
					int nNext = flipNextPage;
					if (this.landscape) {
						if ((this.flipNextPage & 1) == 1) {
							nNext = this.flipNextPage;
						} else {
							nNext = this.flipNextPage - 1;
						}
					}
					drawPage(nNext, false, false, canvas);
					if (this.landscape && !this.slideMode) {
						if ((this.flipNextPage & 1) == 1) {
							nNext = this.flipNextPage + 1;
						} else {
							nNext = this.flipNextPage;
						}
						drawPage(nNext, true, false, canvas);
					}
				}
			}
			// Here pairing always uses the odd-left rule; drawPage mirrors the slot for
			// right-to-left reading. In portrait only the page equal to currentPage is drawn.
			if (this.slideMode) {
				int nLeftPage = currentPage;
				if (mzFile.getPage(nLeftPage) != null) {
					drawPage(nLeftPage, false, true, canvas);
				}
			} else {
				int nLeftPage = 0;
				int nRightPage = 0;
				if ((currentPage & 1) == 1) {
					nLeftPage = currentPage;
				} else {
					nLeftPage = currentPage - 1;
				}
				if ((currentPage & 1) == 1) {
					nRightPage = currentPage + 1;
				} else {
					nRightPage = currentPage;
				}
				if (mzFile.getPage(nLeftPage) != null)
					if (landscape
							|| (!landscape && this.currentPage == nLeftPage)) {
						drawPage(nLeftPage, false, true, canvas);
					}
				if (mzFile.getPage(nRightPage) != null)
					if (landscape
							|| (!landscape && this.currentPage == nRightPage)) {
						drawPage(nRightPage, true, true, canvas);
					}
			}
		} catch (Exception e) {
			Log.e("MOZZO_READER", "Exception caught while drawing pages", e);
		}
	}

	/**
	 * Re-attaches each mask of the list that is not already a child, restarts its animation, and
	 * finally brings the picto layer to the front.
	 */
	private void addMaskViews(ArrayList<MozzoMaskView> masks) {
		if (masks != null) {
			Iterator<MozzoMaskView> i = masks.iterator();
			while (i.hasNext()) {
				MozzoMaskView currentMask = i.next();
				if (this.indexOfChild(currentMask) == -1) {
					int count = this.getChildCount();
					int maskLayer = currentMask.getComponent().layer;
					int currentLayer = -1;
					int index = -1;
					for (int j = 0; j < count; j++) {
						View child = this.getChildAt(j);
						if (MozzoIACView.class.isInstance(child)) {
							MozzoIACView current = (MozzoIACView) child;
							if (current.getComponent() != null
									&& current.getComponent().layer > maskLayer
									&& current.getComponent().layer < currentLayer) {
								currentLayer = current.getComponent().layer;
								index = indexOfChild(child);
							}
						}
					}
					if (index != -1) {
						addView(currentMask, index);
					} else {
						addView(currentMask);
					}
					currentMask.animate();
				}
			}
		}
		pictoLayer.bringToFront();
	}

	/**
	 * Stores the parent size, handles a switch between spread and single page, then fits the page
	 * area's aspect ratio: first to the parent width, then, if too tall, to its height.
	 */
	public void computeDimension(int parentWidth, int parentHeight) {
		this.parentWidth = parentWidth;
		this.parentHeight = parentHeight;
		if (!this.slideMode) {
			boolean isLandscape;
			if (parentWidth > parentHeight) { // paysage
				isLandscape = true;
			} else { // portrait
				isLandscape = false;
			}
			// A switch is detected against the previous landscape flag. Going wide re-attaches
			// both mask lists. Going tall detaches the hidden side's masks without unloading them,
			// the right masks for an odd page and the left ones for an even page, and closes
			// activated views belonging to other pages.
			if (this.landscape != isLandscape) {
				if (parentWidth > parentHeight) {
					addMaskViews(leftMaskViews);
					addMaskViews(rightMaskViews);
				} else {
					if ((currentPage & 1) == 1) {
						removeMaskViews(rightMaskViews, false);
					} else {
						removeMaskViews(leftMaskViews, false);
					}
					Iterator<MozzoIACView> i = activatedComponent.iterator();
					ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
					while (i.hasNext()) {
						MozzoIACView current = i.next();
						if (mzFile.getPage(currentPage) != current.getPage()
							&& current.getPage() != null) {
							toClose.add(current);
						}
					}
					i = toClose.iterator();
					while (i.hasNext()) {
						MozzoIACView current = i.next();
						closeActivated(current, false);
					}
				}
				this.landscape = isLandscape;
				orientationChanged();
			}
		}
		// Worked example: pages 1000 by 1400 in a spread and a 1280 by 800 parent give ratio
		// 2000/1400, about 1.43. Fitting the width gives a height of 896, above 800, so the height
		// becomes 800 and the width about 1142.9.
		float physicalWidth;
		if (slideMode || !landscape)
			physicalWidth = mzFile.width;
		else
			physicalWidth = mzFile.width * 2;
		float physicalHeight = mzFile.height;
		float physicalRatio = physicalWidth / physicalHeight;
		float adaptedWidth = parentWidth * RATIO_TO_SCREEN;
		float adaptedHeight = adaptedWidth / physicalRatio;
		if (adaptedHeight > parentHeight * RATIO_TO_SCREEN) {
			adaptedHeight = parentHeight * RATIO_TO_SCREEN;
			adaptedWidth = adaptedHeight * physicalRatio;
		}
		magWidth = (int) (this.currentZoom * adaptedWidth);
		magHeight = (int) (this.currentZoom * adaptedHeight);
		// Applied only when the fitted height equals the measured height exactly; the width is
		// rederived so the aspect ratio holds.
		if (magHeight == this.getMeasuredHeight()) {
			magHeight -= this.padding;
			magWidth = (int) (magHeight * physicalRatio);
		}
		// Permits a zoom of at least double the page's native height: with density 2, 2 * 1400 /
		// 800 = 3.5. Small pages can give values below 1, which are raised to 1.
		max_zoom = (getDeviceDependentMaxZoomRatio() * mzFile.height) / adaptedHeight;
		if (max_zoom < 1)
			max_zoom = 1;
		boolean isdoublePage = !slideMode && landscape;
		// Continuing the example, magWidth 1142 in a spread gives 571 << 8 = 146176, and dividing
		// by 1000 gives a tile about 146.2 pixels wide. The picto ratio is 571 / 1000 = 0.571.
		m_wRatioForHD = (float) (isdoublePage ? (magWidth >> 1 << 8) : (magWidth << 8)) / mzFile.width;
		m_hRatioForHD = (float) (magHeight << 8) / mzFile.height;
		m_wRatioForPicto = (float) (isdoublePage ? (magWidth >> 1) : magWidth) / mzFile.width;
		m_hRatioForPicto = (float) magHeight / mzFile.height;
	}

	/**
	 * Order matters: zoom is reset, pending autostarts cancelled, every view closed and masks
	 * unloaded before the component lists are rebuilt for the new layout and autostarted.
	 */
	private void orientationChanged() {
		resetZoomOnPage();
		stopAutostartWaitingActivation();
		closeAllActivated(true, false);
		removeMaskViews(leftMaskViews, true);
		removeMaskViews(rightMaskViews, true);
		loadComponents();
		autostartComponent();
	}

	/**
	 * Screen density, raised to 2 when lower: density 1.5 gives 2 and density 3 gives 3.
	 */
	private float getDeviceDependentMaxZoomRatio() {
		float fMaxZoomRatio = getResources().getDisplayMetrics().density;
		if (fMaxZoomRatio < 2)
			fMaxZoomRatio = 2;
		return fMaxZoomRatio;
	}

	/**
	 * Shared end point for zoom, flip and page-scroll animations, also called directly with null
	 * by goToPage. After a flip or scroll it releases the flip copies, commits flipNextPage, loads
	 * HD data for the new spread, rebuilds components and autostarts them.
	 */
	public void onAnimationEnd(Animation animation) {
		this.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
		if (this.zooming) {
			this.zooming = false;
		} else if (this.flipping) {
			flipping = false;
			// The incoming copy is recycled explicitly only before Honeycomb; the outgoing copy is
			// only dropped.
			if (bmpForFlipCurrent != null) {
				bmpForFlipCurrent = null;
			}
			if (bmpForFlipNext != null) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					bmpForFlipNext.recycle();
				}
				bmpForFlipNext = null;
			}
			// Must run before the HD loads and loadComponents below, which use currentPage.
			updatePageIndex();
			mzFile.loadHD(currentPage, this);
			if (!slideMode) {
				if ((currentPage & 1) == 1) {
					mzFile.loadHD(currentPage + 1, this);
				} else {
					mzFile.loadHD(currentPage - 1, this);
				}
			}
			// Lists are cleared so addMaskView can rebuild them as the new components load.
			leftMaskViews = null;
			rightMaskViews = null;
			leftComponents = null;
			rightComponents = null;
			loadComponents();
			autostartComponent();
		}
		// Resets drag-scroll state after the snap animation; flipping was already cleared in the
		// flip branch above.
		if (scrollAnimating) {
			scrollingShift = 0;
			leftScrollingPage = -1;
			rightScrollingPage = -1;
			isScrolling = false;
			scrollAnimating = false;
		}
		// The layout pass reaches onMeasure, which reports the page change and recomputes
		// dimensions.
		requestLayout();
	}

	public void autostartComponent() {
		// In a spread, every autostart component on either side is activated for its side's page.
		// Components with a delay are queued for autostartDelay seconds, so 2 becomes 2000 ms.
		if (landscape && !slideMode) {
			int nLeft = 0;
			if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
				if ((currentPage & 1) == 1) { // page impaires
					nLeft = currentPage;
				} else { // page paires
					nLeft = currentPage - 1;
				}
			} else if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
				if ((currentPage & 1) == 1) { // page impaires
					nLeft = currentPage + 1;
				} else { // page paires
					nLeft = currentPage;
				}
			}
			if (leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();
				while (i.hasNext()) {
					final MozzoIAComponent currentComponent = i.next();
					// A zero delay activates the component immediately for the left page of the
					// spread.
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(MozzoMagView.this, mzFile.getPage(nLeft), false);
							continue;
						}
						// When the delay expires, the runnable posts to the view, removes itself
						// from delayedComponents and activates the component only if no flip is
						// running and its page is still visible: pages p-1 and p for an even p in
						// a spread, p and p+1 for an odd p, and only p otherwise.
						final Runnable r = new Runnable() {
							public void run() {
								final Runnable o = this;
								MozzoMagView.this.post(new Runnable() {
									public void run() {
										synchronized(delayedComponents) {
											delayedComponents.remove(o);
											if (!flipping) {
												if (landscape && !slideMode) {
													if ((currentPage & 1) == 0) { // page paires
														if (currentComponent.pageNum == currentPage 
																|| currentComponent.pageNum == currentPage - 1) {
															currentComponent.activate(
																MozzoMagView.this, 
																mzFile.getPage(currentComponent.pageNum), false
															);
														}
													} else if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1) {
														currentComponent.activate(
															MozzoMagView.this, 
															mzFile.getPage(currentComponent.pageNum), false
														);
													}
												} else if (currentComponent.pageNum == currentPage) {
													currentComponent.activate(
														MozzoMagView.this, 
														mzFile.getPage(currentComponent.pageNum), false
													);
												}
											}
										}
									}
								});
							}
						};
						// Registered and queued under the same lock, so
						// stopAutostartWaitingActivation never sees a runnable queued but not yet
						// listed.
						synchronized(delayedComponents) {
							delayedComponents.add(r);
							delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);
						}
					}
				}
			}
			if (rightComponents != null) {
				Iterator<MozzoIAComponent> i = rightComponents.iterator();
				while (i.hasNext()) {
					final MozzoIAComponent currentComponent = i.next();
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							// The right page is nLeft+1 for left-to-right reading and nLeft-1 for
							// right-to-left; with right-to-left reading and currentPage 4, nLeft
							// is 4 and the right page is 3.
							if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
								currentComponent.activate(MozzoMagView.this, mzFile.getPage(nLeft + 1), false);
							} else if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
								currentComponent.activate(MozzoMagView.this, mzFile.getPage(nLeft - 1), false);
							}
							continue;
						}
						final Runnable r = new Runnable() {
							public void run() {
								final Runnable o = this;
								MozzoMagView.this.post(new Runnable() {
									public void run() {
										synchronized(delayedComponents) {
											delayedComponents.remove(o);
											if (!flipping) {
												if (landscape && !slideMode) {
													if ((currentPage & 1) == 0) { // page paires
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1) {
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
														}
													} else if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1) {
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												} else if (currentComponent.pageNum == currentPage) {
													currentComponent.activate(
														MozzoMagView.this, 
														mzFile.getPage(currentComponent.pageNum), 
														false
													);
												}
											}
										}
									}
								});
							}
						};
						synchronized(delayedComponents) {
							delayedComponents.add(r);
							delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);
						}
					}
				}
			}
		} else {
			// Single-page layout: slide mode uses the left list; otherwise the visible side's list
			// is picked, the right side for an even page with left-to-right reading.
			ArrayList<MozzoIAComponent> components = null;
			if (slideMode) {
				components = leftComponents;
			} else {
				if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
					if ((currentPage & 1) == 0) { // page paires
						components = rightComponents;
					} else {
						components = leftComponents;
					}
				} else if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
					if ((currentPage & 1) == 0) { // page paires
						components = leftComponents;
					} else {
						components = rightComponents;
					}
				}
			}
			if (components != null) {
				// Components are walked from last to first, so immediate activations happen in
				// reverse list order.
				ListIterator<MozzoIAComponent> i = components.listIterator(components.size());
				while (i.hasPrevious()) {
					final MozzoIAComponent currentComponent = i.previous();
					if (currentComponent.autostart) {
						if (currentComponent.autostartDelay == 0) {
							currentComponent.activate(MozzoMagView.this,
									mzFile.getPage(currentPage), false);
							continue;
						}
						final Runnable r = new Runnable() {
							public void run() {
								final Runnable o = this;
								MozzoMagView.this.post(new Runnable() {
									public void run() {
										synchronized(delayedComponents) {
											delayedComponents.remove(o);
											if (!flipping) {
												if (landscape && !slideMode) {
													if ((currentPage & 1) == 0) { // page paires
														if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage - 1) {
															currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
														}
													} else if (currentComponent.pageNum == currentPage || currentComponent.pageNum == currentPage + 1) {
														currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
													}
												} else if (currentComponent.pageNum == currentPage) {
													currentComponent.activate(MozzoMagView.this, mzFile.getPage(currentComponent.pageNum), false);
												}
											}
										}
									}
								});
							}
						};
						// Here registration is itself posted, so a stop request made before this
						// post runs does not find the runnable.
						post(new Runnable() {
							public void run() {
								synchronized(delayedComponents) {
									delayedComponents.add(r);
									delayedStartHandler.postDelayed(r, currentComponent.autostartDelay * 1000);
								}
							}
						});
					}
				}
			}
		}
	}

	public void onAnimationRepeat(Animation animation) {

	}

	/**
	 * With unload each mask is unloaded before removal; without it only its animation is cleared,
	 * which lets addMaskViews re-attach the same masks later. Masks that are not children are
	 * skipped.
	 */
	private void removeMaskViews(ArrayList<MozzoMaskView> masks, boolean unload) {
		if (masks != null) {
			Iterator<MozzoMaskView> i = masks.iterator();
			while (i.hasNext()) {
				MozzoMaskView currentMask = i.next();
				if (this.indexOfChild(currentMask) != -1) {
					if (unload) {
						currentMask.unload();
					} else {
						currentMask.clearAnimation();
					}
					this.removeView(currentMask);
				}
			}
		}
	}

	/**
	 * Filtering is turned off only for flips; onDoubleTap switches it off itself before a zoom.
	 */
	public void onAnimationStart(Animation animation) {
		if (flipping) {
			this.filteringOn = false;
		}
	}

	/**
	 * Builds parallax flip elements for one side in slide mode, then for either mode renders a
	 * copy of that side's page bitmap with the erasing elements painted over, stored as the
	 * outgoing or incoming flip bitmap. pageIndex is currentPage for the outgoing side and
	 * flipNextPage for the incoming one.
	 */
	public void prepareFlipAnimation(ArrayList<MozzoIAComponent> components, boolean current) {
		int pageIndex = (current) ? currentPage : flipNextPage;
		if (slideMode && components != null && components.size() > 0) {
			Iterator<MozzoIAComponent> i = components.iterator();
			while (i.hasNext()) {
				MozzoIAComponent currentComponent = i.next();
				// Buttons linked to an audio component never take part in the parallax.
				if (currentComponent instanceof MozzoIAC_Button
						&& ((MozzoIAC_Button) currentComponent).linkedComponentObj instanceof MozzoIAC_Audio) {
					continue;
				}
				int layer = -1;
				// Only components with a non-zero flipAnimType move. Direction 0 follows the flip:
				// flips 4 and 2 use layers 0 and 1, the others layers 2 and 3. Direction 1 always
				// uses 0 and 1, direction 2 always 2 and 3. A speed of 0 picks the slower layer of
				// the pair; other directions leave the layer at -1, which stays still.
				if (currentComponent.flipAnimType != 0) {
					switch (currentComponent.flipAnimDirection) {
					case 0:
						if (flipDirection == 4 || flipDirection == 2) {
							if (currentComponent.flipAnimSpeed == 0) {
								layer = 0;
							} else {
								layer = 1;
							}
						} else {
							if (currentComponent.flipAnimSpeed == 0) {
								layer = 2;
							} else {
								layer = 3;
							}
						}
						break;
					case 1:
						if (currentComponent.flipAnimSpeed == 0) {
							layer = 0;
						} else {
							layer = 1;
						}
						break;
					case 2:
						if (currentComponent.flipAnimSpeed == 0) {
							layer = 2;
						} else {
							layer = 3;
						}
						break;
					default:
						break;
					}
					// For the outgoing page, a component with an active view is captured into an
					// offscreen bitmap at the view's current size, so its live state moves with
					// the flip.
					Bitmap viewImage = null;
					if (current) {
						Iterator<MozzoIACView> j = activatedComponent.iterator();
						while (j.hasNext()) {
							MozzoIACView currentView = j.next();
							if (currentView.getComponent() == currentComponent) {
								viewImage = Bitmap.createBitmap(((View) currentView).getWidth(), ((View) currentView).getHeight(), Bitmap.Config.ARGB_8888);
								Canvas tmpCanvas = new Canvas(viewImage);
								((View) currentView).draw(tmpCanvas);
								break;
							}
						}
					}
					// A type-1 component whose view was captured gets no element at all.
					if (!(currentComponent.flipAnimType == 1 && viewImage != null)) {
						MozzoFlipAnimElement flipAnimElement = new MozzoFlipAnimElement();
						flipAnimElement.current = current;
						flipAnimElement.backColor = currentComponent.backColor;
						flipAnimElement.rect = new Rect(
							currentComponent.zone.xInPage, 
							currentComponent.zone.yInPage, 
							currentComponent.zone.xInPage
								+ currentComponent.zone.maskWidth, 
							currentComponent.zone.yInPage
								+ currentComponent.zone.maskHeight
						);
						flipAnimElement.layer = layer;
						flipAnimElement.erase = true;
						// Non-rectangular zones keep their mask, so erasing and clipping follow
						// the zone's path rather than its rectangle.
						if (currentComponent.zone != null && !currentComponent.zone.maskType.equals("rectangle")) {
							flipAnimElement.mask = currentComponent.zone;
						} else {
							flipAnimElement.mask = null;
						}
						// An element that carries its own image does not erase the page beneath;
						// buttons use their off image when it is named.
						if (viewImage != null) {
							flipAnimElement.viewImage = viewImage;
							flipAnimElement.erase = false;
						} else if (currentComponent.getClass() == MozzoIAC_Button.class) {
							if (((MozzoIAC_Button) currentComponent).buttonImageOff != null && ((MozzoIAC_Button) currentComponent).buttonImageOff.length() > 0) {
								flipAnimElement.image = ((MozzoIAC_Button) currentComponent).buttonImageOff;
								flipAnimElement.erase = false;
							}
						} else if (this.hardwareAcc) {
							// With hardware acceleration a masked element is cut out in advance:
							// the mask path is painted opaque, then SRC_IN keeps only the page
							// pixels inside that path.
							if (flipAnimElement.mask != null) {
								flipAnimElement.viewImage = Bitmap
										.createBitmap(
												flipAnimElement.rect.width(),
												flipAnimElement.rect.height(),
												Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(
										flipAnimElement.viewImage);
								Paint paint = new Paint();
								paint.setFilterBitmap(false);
								flipAnimElement.mask.drawPath(canvas, 1, 1,
										true, 0xff000000, 0, 0);
								paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
								try {
									MozzoBitmap pageBmp = mzFile.getPage(pageIndex).getBitmapForSize(0, 0, false);
									if (pageBmp != null) {
									float fImageRatioX = (float) pageBmp.width / (float) mzFile.width;
									float fImageRatioY = (float) pageBmp.height / (float) mzFile.height;
										canvas.drawBitmap(
												pageBmp.bmp, 
												new Rect(
													(int) (flipAnimElement.mask.xInPage * fImageRatioX),
													(int) (flipAnimElement.mask.yInPage * fImageRatioY),
													(int) ((flipAnimElement.mask.xInPage + flipAnimElement.mask.maskWidth) * fImageRatioX),
													(int) ((flipAnimElement.mask.yInPage + flipAnimElement.mask.maskHeight) * fImageRatioY)
												), 
												new Rect(
													0, 0, 
													flipAnimElement.rect.width(), 
													flipAnimElement.rect.height()
												), paint);
										pageBmp.lock = false;
									}
								} catch (Exception e) {
								}
							}
						}
						// Erasing elements go to the front of the list so they are drawn before
						// elements carrying images.
						if (flipAnimElement.erase) {
							flipAnimElements.add(0, flipAnimElement);
						} else {
							flipAnimElements.add(flipAnimElement);
						}
					}
				}
			}
		}
		// The page is copied into a fresh ARGB bitmap and the erasing elements for this side are
		// painted over it in bitmap pixels. Failures are ignored and leave the previous copy in
		// place.
		try {
			MozzoBitmap pageBmp = mzFile.getPage(pageIndex).getBitmapForSize(0, 0, false);
			if (pageBmp != null) {
				Bitmap bmpForFlip = Bitmap.createBitmap(pageBmp.width, pageBmp.height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bmpForFlip);
				Paint paint = new Paint();
				paint.setAlpha(0);
				paint.setColor(0x00FFFFFF);
				paint.setStyle(Paint.Style.FILL);
				canvas.drawBitmap(
					pageBmp.bmp, 
					new Rect(0, 0, pageBmp.width, pageBmp.height), 
					new Rect(0, 0, pageBmp.width, pageBmp.height), 
					null
				);
				eraseFlipComponents(canvas, new RectF(0, 0, pageBmp.width,pageBmp.height), current);
				pageBmp.lock = false;
				if (current) {
					if (bmpForFlipCurrent != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							bmpForFlipCurrent.recycle();
						}
						bmpForFlipCurrent = null;
					}
					bmpForFlipCurrent = bmpForFlip;
				} else {
					if (bmpForFlipNext != null) {
						if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
							bmpForFlipNext.recycle();
						}
						bmpForFlipNext = null;
					}
					bmpForFlipNext = bmpForFlip;
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Prepares the current spread for leaving: unloads HD data for both pages, closes every
	 * activated view including permanent ones, drops the component lists and unloads the masks.
	 * Pairing uses the odd-left rule regardless of reading direction.
	 */
	public void beforeFlip() {
		int nLeftPage = 0;
		if ((currentPage & 1) == 1) {
			nLeftPage = currentPage;
		} else {
			nLeftPage = currentPage - 1;
		}
		int nRightPage = 0;
		if ((currentPage & 1) == 1) {
			nRightPage = currentPage + 1;
		} else {
			nRightPage = currentPage;
		}
		MozzoPage pageLeft = mzFile.getPage(nLeftPage);
		MozzoPage pageRight = mzFile.getPage(nRightPage);
		if (pageLeft != null) {
			pageLeft.unloadHD();
		}
		if (pageRight != null) {
			pageRight.unloadHD();
		}
		// Must come after prepareFlipAnimation in flipPage, which still needs the lists and the
		// activated views this clears.
		closeAllActivated(true, false);
		leftComponents = null;
		rightComponents = null;
		removeMaskViews(leftMaskViews, true);
		if (!slideMode) {
			removeMaskViews(rightMaskViews, true);
		}
		leftMaskViews = null;
		rightMaskViews = null;
	}

	/**
	 * Converts screen coordinates into pixels relative to the page area's top-left corner,
	 * removing the view's screen position, the centring margin and the pan shift.
	 */
	public void getInMagCoord(float x, float y, int[] coordOutput) {
		int[] coord = new int[2];
		this.getLocationOnScreen(coord);
		// Example: view at screen x 0, width 1280, magWidth 1142 and no pan give a margin of 69,
		// so a tap at x 300 maps to 231.
		coordOutput[0] = (int) (x - coord[0] - (getWidth() - magWidth >> 1) - shiftX);
		coordOutput[1] = (int) (y - coord[1] - (getHeight() - magHeight >> 1) - shiftY);
	}

	/**
	 * Offers the tap to the controller, then to routed views, then to views under the touch.
	 * Otherwise, inside the page area outside slide mode with room to zoom, it zooms from 1 to
	 * max_zoom around the tap, or from any other zoom back to 1, over 250 ms.
	 */
	public void onDoubleTap(float x, float y) {
		if (controller.onDoubleTap(x, y))
			return;
		if (flipping || zooming)
			return;
		// Routed views receive the tap whether or not it lands on them; the first that accepts and
		// handles it ends processing.
		if (routeEventsToActivated) {
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.acceptDoubleTap() && current.onDoubleTap(x, y))
					return;
			}
		}
		int[] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (current.acceptDoubleTap()
					&& checkActivatedComponentForCoord(current, coord)
					&& current.onDoubleTap(x, y))
				return;
		}
		if (coord[0] >= 0 && coord[1] >= 0 && coord[0] <= magWidth
				&& coord[1] <= magHeight && max_zoom > 1 & !slideMode) { 

			MozzoZoomAnimation zoomAnimation;
			if (currentZoom == 1.0f) {
				zoomAnimation = new MozzoZoomAnimation(1.0f, max_zoom, coord[0],
						coord[1], false, this);
			} else {
				zoomAnimation = new MozzoZoomAnimation(currentZoom, 1.0f,
						coord[0], coord[1], true, this);
			}
			zoomAnimation.setDuration(250);
			zoomAnimation.setAnimationListener(this);
			this.zooming = true;
			this.filteringOn = false;
			// Video views are closed before the zoom starts.
			ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();

			i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.getClass() == MozzoVideoView.class
						|| current.getClass() == MozzoRealVideoView.class) {
					toClose.add(current);
				}
			}

			Iterator<MozzoIACView> i3 = toClose.iterator();
			while (i3.hasNext()) {
				MozzoIACView current = i3.next();
				this.closeActivated(current, false);
			}
			startAnimation(zoomAnimation);
		}
	}

	/**
	 * Ends an open drag scroll first, then offers the swipe to the controller chain and views. At
	 * zoom 1 it flips pages; when zoomed it starts an inertia pan.
	 */
	public void onSwipe(int direction, float startX, float startY,
			float velocityX, float velocityY) {
		if (controller.onSwipe(direction, startX, startY, velocityX, velocityY))
			return;
		// With no page navigation scheme, a vertical swipe during a drag scroll only releases the
		// drag. Otherwise the swipe sets the scroll axis, recomputes neighbours for the current
		// shift and forces the move to the neighbour.
		if (this.isScrolling && !this.scrollAnimating) {
			if (mzFile.pageNavScheme == null
					&& (direction == 2 || direction == 1)) {
				this.onTouchUp();
			} else {
				if (direction == 3 || direction == 4) {
					this.scrollHorizontal = true;
				} else {
					this.scrollHorizontal = false;
				}
				if (!determineLeftAndRightPage(this.scrollingShift)) {
					return;
				}
				this.forceScrolling = true;
				this.onTouchUp();
			}
		}
		if (flipping || zooming || this.scrollAnimating)
			return;
		// Routed views get the swipe first; the remaining views only if the swipe started over
		// them.
		if (routeEventsToActivated) {
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.acceptSwipe()
						&& current.onSwipe(direction, startX, startY, velocityX,
								velocityY))
					return;
			}
		}
		int[] coord = new int[2];
		getInMagCoord(startX, startY, coord);
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (checkActivatedComponentForCoord(current, coord)
					&& current.acceptSwipe()
					&& current.onSwipe(direction, startX, startY, velocityX,
							velocityY))
				return;
		}
		// In a spread, a vertical swipe becomes horizontal when the horizontal speed is at least a
		// third of the vertical speed: vx 300 and vy 800 give 300 >= 264, so direction 4.
		if (currentZoom == 1) {
			if (!this.slideMode && (direction == 2 || direction == 1) 
					&& Math.abs(velocityX) >= Math.abs(0.33f * velocityY)) {
				if (velocityX > 0) {
					direction = 4;
				} else {
					direction = 3;
				}
			}
			flipPage(direction, -1);
		} else {
			// The pan starts from 2 percent of the fling velocity and runs for 500 ms.
			final MozzoScrollAnimation animation = new MozzoScrollAnimation(0.02f * velocityX, 0.02f * velocityY, this);
			animation.setAnimationListener(this);
			animation.setDuration(500);
			startAnimation(animation);
		}
	}
	
	/**
	 * Without a destination, asks the file for the page two steps away in a spread and one step
	 * otherwise, and stops when none exists (-1). With a destination in a spread, a target that is
	 * the current page's partner is ignored because it is already shown.
	 */
	private void flipPage(int direction, int destination) {
			flipDirection = direction;
			if (destination == -1) {
				if (!slideMode && landscape) {
					flipNextPage = mzFile.getPageIndexForDirection(flipDirection, currentPage, 2, lastPage);
					if (flipNextPage == -1) {
						return;
					}
				} else {
					flipNextPage = mzFile.getPageIndexForDirection(flipDirection, currentPage, 1, lastPage);
					if (flipNextPage == -1) {
						return;
					}
				}
			} else {
				// Example: currentPage 4 is even, so destination 3 is its partner and no flip
				// happens.
				int pagesPerView = slideMode ? 1 : 2;
				if (landscape && pagesPerView == 2 &&
					(
						(currentPage % 2 == 0 && (currentPage - 1 == destination)) ||
						(currentPage % 2 == 1 && (currentPage + 1 == destination))
					)
				) {
					return;
				} 
				flipNextPage = destination;
			}
			flipping = true;
			// Parallax elements are prepared while the outgoing components and views still exist;
			// beforeFlip removes them right after.
			if (slideMode) {
				flipAnimElements = new ArrayList<MozzoFlipAnimElement>();
				prepareFlipAnimation(leftComponents, true);
				ArrayList<MozzoIAComponent> nextComponents = mzFile.loadComponents(flipNextPage, getContext(), MozzoMagView.this);
				prepareFlipAnimation(nextComponents, false);
			}
			beforeFlip();
			// Génère l'animation
			Animation animation;
			animation = new MozzoTranslatePageAnimation(this, flipDirection);
			// Slide-mode flips run 1000 ms and spread flips 500 ms; onAnimationEnd commits the
			// page.
			if (slideMode) {
				animation.setDuration(1000);
			} else {
				animation.setDuration(500);
			}
			animation.setAnimationListener(this);
			this.startAnimation(animation);
	}
	
	/**
	 * Commits flipNextPage as the current page and flags the change for onMeasure.
	 */
	private void updatePageIndex() {
		// On enregistre l'index de la dernière page courante
		this.hasChangePage = true;
		// Only horizontal flips record the page being left.
		if (flipDirection == 3 || flipDirection == 4) {
			lastPage = currentPage;
		}
		currentPage = flipNextPage;
		// The page is saved synchronously with commit under the issue's contentId.
		if (saveLastPage) {
			SharedPreferences pref  = getContext().getSharedPreferences("MOZZOREADERPAGES", 0);
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt(mzFile.contentId, currentPage);
			editor.commit();
		}
	}
	
	/**
	 * Finds the neighbours a drag scroll can reach. With a navigation scheme, horizontal
	 * neighbours are the first pages of the adjacent columns and vertical ones the adjacent
	 * entries in the same column. For columns [[0],[1,2,3],[4]] and page 2, horizontal gives 0 and
	 * 4, vertical gives 1 and 3. Returns false when the step points toward a missing neighbour.
	 */
	private boolean determineLeftAndRightPage(float scrollingStep) {
		if (mzFile.pageNavScheme != null) {
			int columnIndex = mzFile.getColumnForPage(this.currentPage);
			ArrayList<Integer> column = mzFile.pageNavScheme.get(columnIndex);
			int position = mzFile.getPageIndexInColumn(this.currentPage);
			if (scrollHorizontal) {
				if (columnIndex > 0) {
					this.leftScrollingPage = mzFile.pageNavScheme.get(columnIndex - 1).get(0);
				} else {
					this.leftScrollingPage = -1;
				}
			} else {
				if (position > 0) {
					this.leftScrollingPage = column.get(position-1);
				} else {
					this.leftScrollingPage = -1;
				}
			}
			if (scrollingStep > 0 && this.leftScrollingPage == -1) {
				return false;
			}
			if (scrollHorizontal) {
				if (columnIndex == mzFile.pageNavScheme.size() - 1) {
					this.rightScrollingPage = -1;
				} else {
					this.rightScrollingPage = mzFile.pageNavScheme.get(columnIndex + 1).get(0);
				}
			} else {
				if (position < column.size() - 1) {
					this.rightScrollingPage = column.get(position+1);
				} else {
					this.rightScrollingPage = -1;
				}
			}
			if (scrollingStep < 0 && this.rightScrollingPage == -1) {
				return false;
			}
		} else {
			// Without a scheme the neighbours are p-1 and p+1; a positive step on the first page
			// or a negative one on the last fails.
			if (currentPage == 0 && scrollingStep > 0) {
				return false;
			}
			leftScrollingPage = currentPage - 1;
			if (currentPage == mzFile.nbPages - 1 && scrollingStep < 0) {
				return false;
			}
			rightScrollingPage = currentPage + 1;
		}
		return true;
	}

	/**
	 * Handles a drag that is not already a page scroll: the controller and activated views may
	 * consume it, and when zoomed it pans the page.
	 */
	public void onScroll(float x, float y, float startX, float startY) {
		// Once a drag scroll is running, further scroll events are not dispatched to the
		// controller or views.
		if (this.isScrolling) {
			// do nothing;
		} else {
			if (controller.onScroll(x, y, startX, startY))
				return;
			if (flipping || zooming || this.scrollAnimating)
				return;
			if (routeEventsToActivated) {
				Iterator<MozzoIACView> i = activatedComponent.iterator();
				while (i.hasNext()) {
					MozzoIACView current = i.next();
					if (current.acceptScroll() && current.onScroll(x, y, startX, startY)) {
						return;
					}
				}
			}
			int[] coord = new int[2];
			this.getInMagCoord(startX, startY, coord);
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.acceptScroll() && checkActivatedComponentForCoord(current, coord) && current.onScroll(x, y, startX, startY))
					return;
			}
			// Panning subtracts the distance, so a drag of 30 pixels moves the page 30 pixels the
			// other way; clipShifts then keeps the edges outside the view.
			if (currentZoom > 1) {
				shiftX -= x;
				shiftY -= y;
				clipShifts();
				requestLayout();
				return;
			}
		}
		// always true: a drag never starts a page scroll
		if (this.scrollMode || !this.scrollMode || this.scrollAnimating) {
			return;
		}
		float scrollingStep = 0;
		if (!this.isScrolling) {
			if (mzFile.pageNavScheme == null) {
				this.scrollHorizontal = true;
				scrollingStep = -x;
			} else if (Math.abs(x) > Math.abs(y)) {
				this.scrollHorizontal = true;
				scrollingStep = -x;
			} else {
				this.scrollHorizontal = false;
				scrollingStep = -y;
			}
		} else {
			if (this.scrollHorizontal) {
				scrollingStep = -x;
			} else {
				scrollingStep = -y;
			}
		}
		if (scrollingStep == 0) {
			return;
		}
		if (!this.isScrolling) {
			if (!determineLeftAndRightPage(scrollingStep)) {
				return;
			}
			beforeFlip();
			this.scrollingShift = 0;
			this.isScrolling = true;
			this.flipping = true;
		}
		if (this.scrollingShift + scrollingStep > 0 && this.leftScrollingPage == -1) {
			scrollingStep = -this.scrollingShift;
		}
		if (this.scrollingShift + scrollingStep < 0 && this.rightScrollingPage == -1) {
			scrollingStep = -this.scrollingShift;
		}
		this.scrollingShift += scrollingStep;
		this.postInvalidate();
	}

	/**
	 * Keeps hardwareAcc current, lays out children at most once per 35 ms, and closes video views
	 * whenever this view's bounds change.
	 */
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		this.hardwareAcc = MozzoHardwareAcc.isHardwareAccelerated(this);
		// A layout skipped by the throttle is not retried until the next onLayout.
		if (System.currentTimeMillis() - lastTimeLayout > 35L) {
			doLayout();
			lastTimeLayout = System.currentTimeMillis();
		}
		// Video views are collected first and closed afterwards, because closeActivated removes
		// entries from the list being iterated.
		if(changed){
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
			try {
				while (i.hasNext()) {
					MozzoIACView current = i.next();
					if (current.getClass() == MozzoVideoView.class || current.getClass() == MozzoRealVideoView.class) {
						toClose.add(current);
					}
				}
				i = toClose.iterator();
				while (i.hasNext()) {
					closeActivated(i.next(), false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each activated view and mask positions itself through its own layout(); the picto layer
	 * always spans this whole view.
	 */
	public void doLayout() {
		Iterator<MozzoIACView> j = activatedComponent.iterator();
		while (j.hasNext()) {
			MozzoIACView currentView = j.next();
			currentView.layout();
		}
		Iterator<MozzoMaskView> i;
		if (leftMaskViews != null) {
			i = leftMaskViews.iterator();
			while (i.hasNext()) {
				i.next().layout();
			}
		}
		if (!slideMode && rightMaskViews != null) {
			i = rightMaskViews.iterator();
			while (i.hasNext()) {
				i.next().layout();
			}
		}
		pictoLayer.layout(0, 0, getWidth(), getHeight());
		pictoLayer.postInvalidate();
	}

	/**
	 * Called when HD data finishes loading; postInvalidate is used so the call can come from any
	 * thread.
	 */
	public void hdLoaded() {
		this.postInvalidate();
	}

	/**
	 * Offers the tap to the controller, then to routed views, then to interactive zones on the
	 * visible page or pages. It then taps the chosen activated view under the touch or, with none,
	 * closes non-permanent views, and passes the tap back to the controller only if nothing was
	 * closed.
	 */
	public void onSingleTap(float x, float y) {
		if (controller.onSingleTap(x, y, false))
			return;
		if (zooming || flipping || this.scrollAnimating)
			return;
		if (routeEventsToActivated) {
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.onSingleTap(x, y)) {
					return;
				}
			}
		}

		// Callback touch
		int[] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		// Among activated views under the touch, the one with the lowest child index is kept.
		MozzoIACView frontComponent = null;
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (checkActivatedComponentForCoord(current, coord)) {
				if (frontComponent == null
						|| indexOfChild((View) frontComponent) > indexOfChild((View) current)) {
					frontComponent = current;
				}
			}
		}

		// Converts to page units; in a spread, x beyond one page width belongs to the right page.
		// With ratio 0.571, x 700 becomes 1225, tested on the right page at 225.
		coord[0] /= m_wRatioForPicto;
		coord[1] /= m_hRatioForPicto;

		if (landscape && !slideMode) {
			if (coord[0] > mzFile.width) {
				if (rightComponents != null && checkTouchOnComponents(
					rightComponents, coord[0] - mzFile.width, coord[1], true, (frontComponent == null) ? -1 : indexOfChild((View) frontComponent)
				)) {
					return;
				}
			} else if (leftComponents != null && checkTouchOnComponents(
				leftComponents, coord[0], coord[1], false, (frontComponent == null) ? -1 : indexOfChild((View) frontComponent)
			)) {
				return;
			}
		} else if (slideMode) {
			if (leftComponents != null && checkTouchOnComponents(
				leftComponents, coord[0], coord[1], false, (frontComponent == null) ? -1 : indexOfChild((View) frontComponent)
			)) {
				return;
			}

		} else if ((currentPage & 1) == 1 && leftComponents != null) {
			if (checkTouchOnComponents(
				leftComponents, coord[0], coord[1], false, (frontComponent == null) ? -1 : indexOfChild((View) frontComponent)
			)) {
				return;
			}
		} else if ((currentPage & 1) == 0 && rightComponents != null) {
			if (checkTouchOnComponents(
				rightComponents, coord[0], coord[1], true, (frontComponent == null) ? -1 : indexOfChild((View) frontComponent)
			)) {
				return;
			}
		}

		// An activated view under the touch takes the tap only when no zone acted on it.
		if (frontComponent != null) {
			frontComponent.onSingleTap(x, y);
		} else {
			boolean closeActivated = closeAllActivated(false, true);
			if (!closeActivated) {
				controller.onSingleTap(x, y, true);
			}
		}
	}

	/**
	 * Walks the components from last to first and acts on the first whose zone accepts the touch,
	 * skipping those whose mask is invisible or ranks below frontComponentIndex. A button closes
	 * its linked views; any other component toggles its own view or is activated. Every mask is
	 * redrawn afterwards. Returns true when something was activated or linked views were closed.
	 */
	private boolean checkTouchOnComponents(ArrayList<MozzoIAComponent> components,
			int x, int y, boolean rightPage, int frontComponentIndex) {
		ListIterator<MozzoIAComponent> i = components.listIterator(components.size());
		boolean activated = false;
		while (i.hasPrevious()) {
			MozzoIAComponent component = i.previous();
			boolean maskFound = false;
			boolean maskHidden = false;
			MozzoMaskView currentMask = null;
			Iterator<MozzoMaskView> itMask;
			if (leftMaskViews != null) {
				itMask = leftMaskViews.iterator();
				while (itMask.hasNext()) {
					currentMask = itMask.next();
					if (currentMask.component == component) {
						maskFound = true;
						if (currentMask.getVisibility() == View.INVISIBLE) {
							maskHidden = true;
						} else {
							maskHidden = false;
						}
						break;
					}
				}
			}
			if (!maskFound && rightMaskViews != null) {
				itMask = rightMaskViews.iterator();
				while (itMask.hasNext()) {
					currentMask = itMask.next();
					if (currentMask.component == component) {
						maskFound = true;
						if (currentMask.getVisibility() == View.INVISIBLE) {
							maskHidden = true;
						} else {
							maskHidden = false;
						}
						break;
					}
				}
			}
			// An invisible mask hides its component from touches entirely.
			if (maskFound && maskHidden) {
				continue;
			}
			if (frontComponentIndex != -1 && indexOfChild(currentMask) != -1
					&& frontComponentIndex > indexOfChild(currentMask)) {
				continue;
			}
			if (frontComponentIndex != -1 && indexOfChild(currentMask) != -1
					&& currentMask == null) {
				continue;
			}
			// Components that activate through their picto need the touch to land on it.
			if (component.onTouch(x, y, false) && (!component.activateWithPicto || component.touchPicto)) {
				int nPage = 0;
				if (this.slideMode) {
					nPage = currentPage;
				} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
					if (this.landscape) {
						if (rightPage) {
							if ((currentPage & 1) == 0) { // page paires
								nPage = currentPage;
							} else {
								nPage = currentPage + 1;
							}
						} else {
							if ((currentPage & 1) == 0) { // page paires
								nPage = currentPage - 1;
							} else {
								nPage = currentPage;
							}
						}
					} else {
						nPage = currentPage;
					}
				} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
					if (this.landscape) {
						if (rightPage) {
							if ((currentPage & 1) == 0) { // page paires
								nPage = currentPage - 1;
							} else {
								nPage = currentPage;
							}
						} else {
							if ((currentPage & 1) == 0) { // page paires
								nPage = currentPage;
							} else {
								nPage = currentPage + 1;
							}
						}
					} else {
						nPage = currentPage;
					}
				}
				boolean closed = false;
				Iterator<MozzoIACView> j = activatedComponent.iterator();
				boolean found = false;
				ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
				while (j.hasNext()) {
					MozzoIACView current = j.next();
					// A button's linked views are matched by name, and audio views also by the
					// name with "_sub" appended. Linked permanent or text views only count as
					// found; the others are closed.
					if (MozzoIAC_Button.class.isInstance(component)) {
						if (((MozzoIAC_Button) component).linkedComponents != null) {
							Iterator<String> iName = ((MozzoIAC_Button) component).linkedComponents.iterator();
							while (iName.hasNext()) {
								String currentName = iName.next();
								if (currentName.equals(current.getComponent().name)
									|| (MozzoAudioView.class.isInstance(current)
										&& (currentName + "_sub").equals(current.getComponent().name))) {
									found = true;
									if (current.getComponent() != null && (current.getComponent().permanent || (current.getComponent().getClass() == MozzoIAC_Text.class))) {
										found = true;
									} else {
										toClose.add(current);
									}
									break;
								}
							}
						}
					} else if (current.getComponent() == component) {
						// Tapping a component whose view is already open closes it with its
						// reverse effect, unless it is permanent or text, which just stays open.
						found = true;
						if (current.getComponent() != null && current.getComponent() == component
								&& (current.getComponent() == null 
								|| (current.getComponent().getClass() != MozzoIAC_Text.class
								&& !current.getComponent().permanent))) {
							this.closeActivated(current, true);
							closed = true;
							break;
						}
					}
				}
				if (!toClose.isEmpty()) {
					Iterator<MozzoIACView> iToClose = toClose.iterator();
					while (iToClose.hasNext()) {
						MozzoIACView currentToClose = iToClose.next();
						closeActivated(currentToClose, true);
					}
					closed = true;
					activated = true;
				}
				// Activation happens only when no view for the component was found, so a second
				// tap on an open text or permanent component does nothing.
				if (!closed && !found) {
					component.activate(this, mzFile.getPage(nPage), true);
					activated = true;
				}
				// Only the first accepting component is handled.
				break;
			}
		}
		Iterator<MozzoMaskView> itMask;
		if (leftMaskViews != null) {
			itMask = leftMaskViews.iterator();
			while (itMask.hasNext()) {
				MozzoMaskView currentMask = itMask.next();
				currentMask.postInvalidate();
			}
		}
		if (rightMaskViews != null) {
			itMask = rightMaskViews.iterator();
			while (itMask.hasNext()) {
				MozzoMaskView currentMask = itMask.next();
				currentMask.postInvalidate();
			}
		}
		return activated;
	}

	/**
	 * Resets the zoom, then ignores pages out of range or already current. Without animation it
	 * runs the flip teardown and onAnimationEnd at once; otherwise it picks a flip direction and
	 * calls flipPage.
	 */
	public void goToPage(final int page, boolean noFlipAnim) {
		this.resetZoomOnPage();
		if (page >= 0 && page < mzFile.nbPages && page != currentPage) {
			int direction = 0;
			if (noFlipAnim) {
				flipNextPage = page;
				flipping = true;
				beforeFlip();
				this.onAnimationEnd(null);
			} else {
				// With a navigation scheme, moving to a later column uses 3 for left-to-right
				// reading and 4 for right-to-left, an earlier column the reverse; within one
				// column a later row uses 1, otherwise 2.
				if (mzFile.pageNavScheme != null) {
					int currentCol = mzFile.getColumnForPage(currentPage);
					int nextCol = mzFile.getColumnForPage(page);
					if (currentCol < nextCol) {
						if (mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
							direction = 3;
						} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
							direction = 4;
						}
					} else if (currentCol > nextCol) {
						if (mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
							direction = 4;
						} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
							direction = 3;
						}
					} else {
						int currentRow = mzFile.getPageIndexInColumn(currentPage);
						int nextRow = mzFile.getPageIndexInColumn(page);
						if (currentRow < nextRow) {
							direction = 1;
						} else {
							direction = 2;
						}
					}
				} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
					if (currentPage < page) {
						direction = 3;
					} else {
						direction = 4;
					}
				} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
					if (currentPage < page) {
						direction = 4;
					} else {
						direction = 3;
					}
				}
				flipPage(direction, page);
			}
		}
	}

	/**
	 * At zoom 1 both shifts always become 0; magWidth and magHeight keep their zoomed values until
	 * computeDimension runs again.
	 */
	private void resetZoomOnPage() {
		this.currentZoom = 1.0f;
		this.shiftX = scale_org_width - scale_org_width 
				* currentZoom;
		this.shiftY = scale_org_height - scale_org_height
				* currentZoom;
	}

	/**
	 * Adds a component's view to the activated list and as a child, optionally closing the other
	 * non-permanent views first.
	 */
	public void addComponentView(MozzoIACView view, boolean closeOtherActivated) {
		if (closeOtherActivated)
			closeAllActivated(false, false);
		int index;
		// Inserted before the first view whose component sits earlier in the current page's
		// component list; components missing from that list count as -1. With positions [7, 3] a
		// new view at position 5 goes between them.
		if (!this.activatedComponent.contains(view)) {
			index = -1;
			MozzoPage pageObj = mzFile.getPage(currentPage);
			int newViewLevel = pageObj.components.indexOf(view.getComponent());
			for (int i = 0; i < this.activatedComponent.size(); i++) {
				MozzoIACView activeView = activatedComponent.get(i);
				int activeViewLevel = pageObj.components.indexOf(activeView.getComponent());
				if (newViewLevel > activeViewLevel) {
					index = i;
					break;
				}
			}
			if (index == -1) {
				activatedComponent.add(view);
			} else {
				activatedComponent.add(index, view);
			}
		}
		// A view that is already a child is made visible and removed, so it can be re-inserted at
		// its layer position.
		if (((View) view).getParent() == this) {
			((View) view).setVisibility(View.VISIBLE);
			this.removeView((View) view);
		}
		// The child index is that of the view or mask with the smallest layer above this one: with
		// layers 2, 5 and 8 present, a layer-4 view goes just before the layer-5 child, or at the
		// end when none is higher.
		int count = this.getChildCount();
		int maskLayer = view.getComponent().layer;
		int currentLayer = 9999;
		index = -1;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (MozzoIACView.class.isInstance(child)) {
				MozzoIACView current = (MozzoIACView) child;
				if (current.getComponent() != null
						&& current.getComponent().layer > maskLayer
						&& current.getComponent().layer < currentLayer) {
					currentLayer = current.getComponent().layer;
					index = indexOfChild(child);
				}
			} else if (MozzoMaskView.class.isInstance(child)) {
				MozzoMaskView current = (MozzoMaskView) child;
				if (current.component != null
						&& current.component.layer > maskLayer
						&& current.component.layer < currentLayer) {
					currentLayer = current.component.layer;
					index = indexOfChild(child);
				}
			}
		}
		if (((View) view).getParent() != null) {
			((ViewGroup) ((View) view).getParent()).removeView((View) view);
		}
		if (index != -1) {
			this.addView((View) view, index);
		} else {
			this.addView((View) view);
		}
		// The picto layer stays above component views, except that a popup is then brought in
		// front of it.
		this.pictoLayer.bringToFront();
		if (view.getComponent() != null
				&& view.getComponent().getClass() == MozzoIAC_Popup.class) {
			((View) view).bringToFront();
		}
		this.requestLayout();
	}

	/**
	 * Offers the pinch to the controller chain and views; otherwise, inside the page area outside
	 * slide mode, applies currentZoom * scale clamped to [1, max_zoom] on the next UI pass.
	 */
	public void onScale(float x, float y, float scale) {
		if (scale == 1.0f || zooming || flipping || this.scrollAnimating)
			return;
		if (controller.onScale(x, y, scale))
			return;
		if (flipping || zooming)
			return;
		if (routeEventsToActivated) {
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.acceptScale() && current.onScale(x, y, scale))
					return;
			}
		}
		int[] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		// The focus is converted to unzoomed pixels and an anchor is derived: focus 400 with
		// magWidth 1000 at zoom 1 gives an anchor of -100, and at zoom 2 the shift becomes -100 +
		// 200 = 100.
		this.scaleCoord = new int[2];
		this.scaleCoord[0] = (int) (coord[0] / this.currentZoom);
		this.scaleCoord[1] = (int) (coord[1] / this.currentZoom);
		this.scale_org_width = (int) (this.scaleCoord[0] - .5f * this.magWidth / currentZoom);
		this.scale_org_height = (int) (this.scaleCoord[1] - .5f * this.magHeight / currentZoom);
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (current.acceptScale() && checkActivatedComponentForCoord(current, coord) && current.onScale(x, y, scale))
				return;
		}
		if (coord[0] >= 0 && coord[1] >= 0 && coord[0] <= magWidth
				&& coord[1] <= magHeight && !slideMode) {
			// Example: zoom 1.5 and scale 1.2 give 1.8, kept as it is when max_zoom is 3.5.
			float destZoom = currentZoom * scale;
			if (destZoom < 1)
				destZoom = 1.0f;
			else if (destZoom > max_zoom)
				destZoom = max_zoom;
			ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
			Iterator<MozzoIACView> i2 = activatedComponent.iterator();
			while (i2.hasNext()) {
				MozzoIACView current = i2.next();
				if (current.getClass() == MozzoVideoView.class
						|| current.getClass() == MozzoRealVideoView.class) {
					toClose.add(current);
				}
			}
			i2 = toClose.iterator();
			while (i2.hasNext()) {
				closeActivated(i2.next(), false);
			}
			final float dZoom = destZoom;
			// The new zoom, shift and dimensions are applied together on a posted runnable,
			// followed by clipping, child layout and a redraw.
			post(new Runnable() {
				public void run() {
					MozzoMagView.this.currentZoom = dZoom;
					MozzoMagView.this.shiftX = MozzoMagView.this.scale_org_width - MozzoMagView.this.scale_org_width
							* dZoom;
					MozzoMagView.this.shiftY = MozzoMagView.this.scale_org_height - MozzoMagView.this.scale_org_height
							* dZoom;
					MozzoMagView.this.computeDimension(
						MozzoMagView.this.parentWidth, MozzoMagView.this.parentHeight
					);
					MozzoMagView.this.clipShifts();
					MozzoMagView.this.doLayout();
					MozzoMagView.this.invalidate();
				}
			});
		}
	}

	/**
	 * Tests whether a touch in page-area pixels lands on the view's component, converting to page
	 * units first. In a spread, views on the left page test directly and others test with x moved
	 * back one page width: ratio 0.5 and x 700 give 1400, tested as 400 on a 1000-wide page.
	 */
	public boolean checkActivatedComponentForCoord(MozzoIACView component, int[] coord) {
		if (component == null || component.getComponent() == null) {
			return false;
		}
		int coordX = (int) (coord[0] / this.m_wRatioForPicto);
		int coordY = (int) (coord[1] / this.m_hRatioForPicto);
		if (this.landscape && !this.slideMode) {
			int nLeft = 0;
			if (mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
				if ((currentPage & 1) == 1) { // page impaires
					nLeft = currentPage;
				} else { // page paires
					nLeft = currentPage - 1;
				}
			} else if (mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
				if ((currentPage & 1) == 1) { // page impaires
					nLeft = currentPage + 1;
				} else { // page paires
					nLeft = currentPage;
				}
			}
			if (component.getPage() == mzFile.getPage(nLeft)) {
				if (component.getComponent().onTouch(coordX, coordY, true)) {
					return true;
				}
			} else if (component.getComponent() != null && (component.getComponent().onTouch(coordX - mzFile.width, coordY, true))) {
				return true;
			}
		} else if (component.getComponent().onTouch(coordX, coordY, true)) {
			return true;
		}
		return false;
	}

	/**
	 * When the page area is larger than the view, each shift is kept within half the overflow
	 * either way: magWidth 2000 in a 1280-wide view allows -360 to 360. Otherwise the shift is 0,
	 * which centres the page.
	 */
	public void clipShifts() {
		if (magWidth > getWidth()) {
			if (shiftX > magWidth - getWidth() >> 1)
				shiftX = magWidth - getWidth() >> 1;
			if (shiftX < getWidth() - magWidth >> 1)
				shiftX = getWidth() - magWidth >> 1;
		} else {
			shiftX = 0;
		}
		if (magHeight > getHeight()) {
			if (shiftY > magHeight - getHeight() >> 1)
				shiftY = magHeight - getHeight() >> 1;
			if (shiftY < getHeight() - magHeight >> 1)
				shiftY = getHeight() - magHeight >> 1;

		} else {
			shiftY = 0;
		}
	}

	/**
	 * Files a new mask under the left or right list, inserts it among the children by layer, and
	 * keeps the picto layer on top.
	 */
	public synchronized void addMaskView(MozzoMaskView maskView, MozzoPage page) {
		int nRight = -1;
		MozzoPage rightPage = null;
		if (this.slideMode) {
			if (this.leftMaskViews == null) {
				this.leftMaskViews = new ArrayList<MozzoMaskView>();
			}
			this.leftMaskViews.add(maskView);
		} else {
			// The right page uses the odd-left pairing: currentPage+1 for an odd page, currentPage
			// for an even one.
			if ((currentPage & 1) == 1) { // page impaires
				nRight = currentPage + 1;
			} else { // page paires
				nRight = currentPage;
			}
			rightPage = mzFile.getPage(nRight);
			if (page == rightPage) {
				if (this.rightMaskViews == null) {
					this.rightMaskViews = new ArrayList<MozzoMaskView>();
				}
				this.rightMaskViews.add(maskView);
			} else {
				if (this.leftMaskViews == null) {
					this.leftMaskViews = new ArrayList<MozzoMaskView>();
				}
				this.leftMaskViews.add(maskView);
			}
		}
		int count = this.getChildCount();
		int maskLayer = maskView.getComponent().layer;
		int currentLayer = -1;
		int index = -1;
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (MozzoIACView.class.isInstance(child)) {
				MozzoIACView current = (MozzoIACView) child;
				if (current.getComponent() != null
						&& current.getComponent().layer > maskLayer
						&& current.getComponent().layer < currentLayer) {
					currentLayer = current.getComponent().layer;
					index = indexOfChild(child);
				}
			} else if (MozzoMaskView.class.isInstance(child)) {
				MozzoMaskView current = (MozzoMaskView) child;
				if (current.component != null
						&& current.component.layer > maskLayer
						&& current.component.layer < currentLayer) {
					currentLayer = current.component.layer;
					index = indexOfChild(child);
				}
			}
		}
		// In portrait a mask is attached only when its page is on screen: right-page masks for an
		// even currentPage, left-page masks for an odd one.
		if (!landscape && ((page == rightPage && currentPage == nRight) || (page != rightPage && currentPage != nRight))
				|| landscape || slideMode) {
			if (index != -1) {
				this.addView(maskView, index);
			} else {
				this.addView(maskView);
			}
		}
		this.pictoLayer.bringToFront();
		this.requestLayout();
	}

	/**
	 * Activates the first component with this exact name on the given page, when that page is on
	 * screen, then redraws every mask.
	 */
	public synchronized void activateComponent(MozzoPage page, String componentName,
			boolean closeOtherActivated) {
		if (this.landscape && !this.slideMode) {
			int nLeft = 0;
			if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT) {
				if ((currentPage & 1) == 1) { // page impaires
					nLeft = currentPage;
				} else { // page paires
					nLeft = currentPage - 1;
				}
			} else if (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.RIGHT_TO_LEFT) {
				if ((currentPage & 1) == 1) { // page impaires
					nLeft = currentPage + 1;
				} else { // page paires
					nLeft = currentPage;
				}
			}
			if (mzFile.getPage(nLeft) == page && leftComponents != null) {
				Iterator<MozzoIAComponent> i = leftComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page, closeOtherActivated);
						break;
					}
				}
			} else if (mzFile.getPage(nLeft + 1) == page && rightComponents != null) {
				Iterator<MozzoIAComponent> i = rightComponents.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						currentComponent.activate(this, page, closeOtherActivated);
						break;
					}
				}
			}
		} else {
			// In a single-page layout the right list is used when the page parity and reading
			// direction match: even with left-to-right, odd with right-to-left.
			ArrayList<MozzoIAComponent> components = leftComponents;
			if (!slideMode && ((currentPage & 1) == 0) == (controller.mzFile.readingDirection == MozzoIssue.ReadingDirection.LEFT_TO_RIGHT)) {
				components = rightComponents;
			}
			if (mzFile.getPage(currentPage) == page && components != null) {
				Iterator<MozzoIAComponent> i = components.iterator();
				while (i.hasNext()) {
					MozzoIAComponent currentComponent = i.next();
					if (currentComponent.name.equals(componentName)) {
						if (currentComponent.pageNum == currentPage)
							currentComponent.activate(this, page, closeOtherActivated);
						break;
					}
				}
			}
		}
		if (leftMaskViews != null) {
			Iterator<MozzoMaskView> j = leftMaskViews.iterator();
			while (j.hasNext()) {
				MozzoMaskView currentMask = j.next();
				currentMask.postInvalidate();
			}
		}
		if (rightMaskViews != null) {
			Iterator<MozzoMaskView> j = rightMaskViews.iterator();
			while (j.hasNext()) {
				MozzoMaskView currentMask = j.next();
				currentMask.postInvalidate();
			}
		}
	}

	/**
	 * Closes one activated view. Without a reverse effect it unloads the view, removes it from the
	 * list, shows the component's picto again, detaches the view and stops routing. With a reverse
	 * effect it plays that effect and only removes the view from the list.
	 */
	public void closeActivated(MozzoIACView toClose, boolean allowReverseEffect) {
		if (((View) toClose).getAnimation() != null) {
			((View) toClose).getAnimation().cancel();
		}
		((View) toClose).setAnimation(null);
		// The immediate path is taken when reverse effects are not allowed or the component has
		// none.
		if (toClose == null || toClose.getComponent() == null
				|| !allowReverseEffect
				|| !toClose.getComponent().reverseEffect) {
			toClose.unload();
			this.activatedComponent.remove(toClose);
			if (toClose != null && toClose.getPage() != null) {
				if (toClose.getComponent() != null) {
					toClose.getComponent().hidePicto = false;
				}
				// The shared real-video view stays attached and is hidden, by alpha 0 under
				// hardware acceleration and by GONE otherwise.
				if (toClose != MozzoRealVideoView.instance) {
					try {
						removeView((View) toClose);
					} catch (Exception e) {
						e.printStackTrace();
					} 
				} else {
					if (hardwareAcc) {
						((View) toClose).setAlpha(0);
					} else {
						((View) toClose).setVisibility(View.GONE);
					}
				}
				this.routeEventsToActivated = false;
				this.requestLayout();
			}
		} else {
			toClose.reverseEffect();
			this.activatedComponent.remove(toClose);
		}
	}

	/**
	 * Closes every activated view including permanent ones and unloads all masks; right masks are
	 * only handled outside slide mode.
	 */
	public void destroy() {
		closeAllActivated(true, false);
		this.removeMaskViews(leftMaskViews, true);
		if (!slideMode)
			this.removeMaskViews(rightMaskViews, true);
	}

	/**
	 * Ends a drag scroll: it moves to the neighbour when forced or dragged beyond an eighth of the
	 * page, otherwise it snaps back. The duration scales with the distance left: magWidth 800 and
	 * a shift of -150 target -800, the right neighbour, in 750 * 650/800, about 609 ms.
	 */
	public void onTouchUp() {
		if (this.isScrolling && !this.scrollAnimating) {
			this.scrollAnimating = true;
			float scrollingDestination;
			float durationFactor;
			if (this.scrollHorizontal) {
				if (this.forceScrolling || Math.abs(this.scrollingShift) > magWidth * 0.125f) {
					scrollingDestination = (this.scrollingShift > 0 ? magWidth : -magWidth);
					this.flipNextPage = this.scrollingShift > 0 ? leftScrollingPage : rightScrollingPage;
				} else {
					scrollingDestination = 0;
					this.flipNextPage = currentPage;
				}
				durationFactor = Math.abs(this.scrollingShift - scrollingDestination) / magWidth;
			} else {
				if (this.forceScrolling || Math.abs(this.scrollingShift) > magHeight * 0.125f) {
					scrollingDestination = (this.scrollingShift > 0 ? magHeight : -magHeight);
					this.flipNextPage = this.scrollingShift > 0 ? leftScrollingPage : rightScrollingPage;
				} else {
					scrollingDestination = 0;
					this.flipNextPage = currentPage;
				}
				durationFactor = Math.abs(this.scrollingShift - scrollingDestination) / magHeight;
			}
			this.forceScrolling = false;
			MozzoScrollPageAnimation animation = new MozzoScrollPageAnimation(this, this.scrollingShift, scrollingDestination);
			animation.setDuration((int) (750 * durationFactor));
			animation.setAnimationListener(this);
			startAnimation(animation);
		}
		// Touch-up is dispatched only when no animation is starting or running.
		if (flipping || zooming || this.scrollAnimating)
			return;
		if (routeEventsToActivated) {
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (current.onTouchUp()) {
					return;
				}
			}
		}
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (current.acceptTouchUp() && current.onTouchUp()) {
				break;
			}
		}
	}

	/**
	 * Sends a touch-down to activated views under the touch; unlike other gestures, routed views
	 * also need to be under the touch here.
	 */
	public void onTouchDown(float x, float y) {
		if (flipping || zooming || this.scrollAnimating)
			return;
		int[] coord = new int[2];
		this.getInMagCoord(x, y, coord);
		if (routeEventsToActivated) {
			Iterator<MozzoIACView> i = activatedComponent.iterator();
			while (i.hasNext()) {
				MozzoIACView current = i.next();
				if (checkActivatedComponentForCoord(current, coord)
						&& current.onTouchDown(x, y)) {
					return;
				}
			}
		}
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (current.acceptTouchDown() && checkActivatedComponentForCoord(current, coord) 
					&& current.onTouchDown(x, y)) {
				break;
			}
		}
	}

	/**
	 * Removes every queued autostart or delayed activation from the handler. A runnable that has
	 * already fired has posted its inner runnable, which this does not reach.
	 */
	public void stopAutostartWaitingActivation() {
		synchronized(delayedComponents) {
			Iterator<Runnable> j = delayedComponents.iterator();
			while (j.hasNext()) {
				Runnable current = j.next();
				delayedStartHandler.removeCallbacks(current);
				j.remove();
			}
		}
	}

	/**
	 * Closes non-permanent views and cancels pending autostarts, or, with includePermanent, closes
	 * every view but leaves pending autostarts queued. Returns true when at least one view was
	 * closed; onSingleTap uses this to decide whether the controller gets the tap.
	 */
	public boolean closeAllActivated(boolean includePermanent, boolean allowReverseEffect) {
		boolean result = false;
		if (!includePermanent) {
			this.stopAutostartWaitingActivation();
		}
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		ArrayList<MozzoIACView> toClose = new ArrayList<MozzoIACView>();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			if (includePermanent || current.getComponent() == null
					|| !current.getComponent().permanent) {
				toClose.add(current);
			}
		}
		if (toClose.size() > 0) {
			result = true;
		}
		// Views are closed from a separate list because closeActivated removes them from
		// activatedComponent.
		i = toClose.iterator();
		while (i.hasNext()) {
			MozzoIACView current = i.next();
			closeActivated(current, allowReverseEffect);
		}
		return result;
	}

	/**
	 * Looks among activated views first, then among the left and right masks, and returns null
	 * when the component has no view.
	 */
	public MozzoIACView getViewForComponent(MozzoIAComponent c) {
		Iterator<MozzoIACView> i = activatedComponent.iterator();
		MozzoIACView view;
		while (i.hasNext()) {
			view = i.next();
			if (view.getComponent() == c)
				return view;
		}
		Iterator<MozzoMaskView> j;
		MozzoMaskView maskView;
		if (leftMaskViews != null) {
			j = leftMaskViews.iterator();
			while (j.hasNext()) {
				maskView = j.next();
				if (maskView.component == c)
					return maskView;
			}
		}
		if (rightMaskViews != null) {
			j = rightMaskViews.iterator();
			while (j.hasNext()) {
				maskView = j.next();
				if (maskView.component == c)
					return maskView;
			}
		}
		return null;
	}

	/**
	 * Short names get the issue prefix, so with contentId 42 the name "btn" becomes "issue42_btn".
	 * Matching is by prefix and page number, left list first, so "issue42_btn2" would also match.
	 */
	public MozzoIAComponent getComponent(String name, int page) {
		if (name == null)
			return null;
		MozzoIAComponent current;
		if (name != null && !name.startsWith("issue")) {
			name = "issue" + mzFile.contentId + "_" + name;
		}
		Iterator<MozzoIAComponent> i = leftComponents.iterator();
		while (i.hasNext()) {
			current = i.next();
			if (current.pageNum == page && current.name != null
					&& name != null && current.name.startsWith(name)) {
				return current;
			}
		}
		if (rightComponents != null) {
			i = rightComponents.iterator();
			while (i.hasNext()) {
				current = i.next();
				if (current.pageNum == page && current.name != null
						&& name != null && current.name.startsWith(name)) {
					return current;
				}
			}
		}
		return null;
	}

	/**
	 * Activates a component now or after delay seconds. A delayed activation rechecks, as
	 * autostarts do, that no flip is running and the component's page is still on screen.
	 */
	public void activateComponent(final MozzoIAComponent c, int delay) {
		if (delay == 0) {
			c.activate(MozzoMagView.this, mzFile.getPage(c.pageNum), false);
		} else {
			final Runnable r = new Runnable() {
				public void run() {
					final Runnable o = this;
					MozzoMagView.this.post(new Runnable() {
						public void run() {
							synchronized(MozzoMagView.this.delayedComponents) {
								MozzoMagView.this.delayedComponents.remove(o);
								if (!flipping) {
									if (landscape && !slideMode) {
										if ((currentPage & 1) == 0) { // page paires
											if (c.pageNum == currentPage 
													|| c.pageNum == currentPage - 1) {
												c.activate(MozzoMagView.this,
														mzFile.getPage(c.pageNum),
														false);
											}
										} else if (c.pageNum == currentPage || c.pageNum == currentPage + 1) {
											c.activate(MozzoMagView.this,
													mzFile.getPage(c.pageNum),
													false);
										}
									} else if (c.pageNum == currentPage) {
										c.activate(MozzoMagView.this,
												mzFile.getPage(c.pageNum),
												false);
									}
								}
							}
						}
					});
				}
			};
			// Registration is posted, so a cancel made before this post runs does not find the
			// runnable.
			this.post(new Runnable() {
				public void run() {
					synchronized(delayedComponents) {
						delayedComponents.add(r);
						delayedStartHandler.postDelayed(r, delay * 1000);
					}
				}
			});
		}
	}
	
	/**
	 * Forwards the rule text to the listener when one is set; otherwise the rule is ignored.
	 */
	public void externalRule(String rule) {
		if (this.externalRuleListener != null) {
			this.externalRuleListener.evaluateRule(rule);
		}
	}
}
