package com.melvarex.uikit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.bitmap.FCBitmap;
import com.melvarex.bitmap.FCBitmapDrawing;
import com.melvarex.bitmap.FCBitmapLoadListener;
import com.melvarex.bitmap.FCBitmapManager;
import com.melvarex.utils.FCException;
import com.melvarex.utils.FCHardwareAcc;
import com.melvarex.utils.FCGestureFilter;
import com.melvarex.utils.FCIntAnimation;
import com.melvarex.utils.FCIntAnimationListener;

import java.util.ArrayList;

/**
 * Horizontal slide show of images loaded from URLs. m_nSlide is the pixel offset of the current
 * image from its centred position. clipSlide keeps it between minus and plus half the width by
 * moving m_nCurrent.
 */
public class FCBitmapSlideShow extends View implements FCBitmapLoadListener,
		FCIntAnimationListener, Animation.AnimationListener {

	static final private int NO_SOURCE = 0;
	static final private int URL_SOURCE = 1;

	static final private int UNSHIFT_ANIMATION = 1;
	static final private int SWIPE_ANIMATION = 2;

	/**
	 * Set in onMeasure; zero until the view is measured.
	 */
	private int m_nWidth;
	private int m_nCurrent = 0;
	private int m_nSrc = NO_SOURCE;
	private int m_nBmpCount = 0;
	private ArrayList<String> m_oURLs = null;
	private int m_nSlide = 0;
	
	private int m_nArrowResLeft = -1;
	private int m_nArrowResRight = -1;

    private boolean m_bHasLoader = false;
    private int m_nLoaderResId;
    private int m_nLoaderFrames;
    private FCLoader m_oLoader = new FCLoader();


	/**
	 * Default constructor :<br/>
	 * - URLs are null<br/>
	 * - slide value is equal to 0 <br/>
	 * 
	 * @param a_oContext
	 *            application context
	 */
	public FCBitmapSlideShow(Context a_oContext) {
		super(a_oContext);
	}

	/**
	 * Sets the source of the animation images<br/>
	 * Changes source type to URL_SOURCE
	 * 
	 * @param a_oURLs
	 *            : array list of URLs pointing to target images
	 */
	public void setSourceURLs(ArrayList<String> a_oURLs) {
		// The list is kept as given and must not be null. m_nBmpCount is read now, so later
		// changes to the list's size are not seen by clipSlide.
		m_nSrc = URL_SOURCE;
		m_oURLs = a_oURLs;
		m_nCurrent = 0;
		m_nBmpCount = m_oURLs.size();
	}

	/**
	 * Sets the ressources of the left and right arrows
	 * 
	 * @param a_nArrowLeft
	 *            : resource id for the left arrow
	 * @param a_nArrowRight
	 *            : resource id for the right arrow
	 */
	public void setArrow(int a_nArrowLeft, int a_nArrowRight) {
		m_nArrowResLeft = a_nArrowLeft;
		m_nArrowResRight = a_nArrowRight;
	}

	/**
	 * Updates slide value UI listener, when component is touched<br/>
	 * Note : cancels any current swipe animation
	 * 
	 * @param x
	 *            : shift since last event
	 * @param y
	 *            : unused
	 */
	public void onScroll(float x, float y, float a_fStartX, float a_fStartY) {
		/*
		 * If an animation is running, cancel it and set animation to null value
		 */
		if (getAnimation() != null) {
			// Stops a running swipe or unshift so it no longer writes m_nSlide while the finger
			// drags.
			getAnimation().cancel();
			setAnimation(null);
		}

		m_nSlide -= x;
		clipSlide();
		/*
		 * Indicates that component needs to be redrawn
		 */
		postInvalidate();
	}

	/**
	 * Method managing images array indexes and displacement value on right or
	 * left swipes
	 * 
	 * @return : true if the slide value was clamped at the first or last
	 *         image, false if not
	 */
	private boolean clipSlide() {
		/*
		 * If slide value exceeds half size of the component and current image
		 * index represents not the first image : image index is decremented and
		 * slide value is shifted back by the component width
		 */
		if (m_nSlide > (m_nWidth >> 1)) {
			// At the first image the offset is held at plus half width, and true tells the caller
			// to start an unshift.
			if (m_nCurrent <= 0) {
				m_nSlide = (m_nWidth >> 1);
				return true;
			}
			// Moving to the neighbour keeps the picture in place: width 1000, offset 600 at index
			// 3 becomes offset -400 at index 2. Only one step is taken per call.
			m_nSlide -= m_nWidth;
			m_nCurrent--;
		} else if (m_nSlide < -(m_nWidth >> 1))
		/*
		 * If slide value goes below minus half size of the component and
		 * current image index represents not the last image : image index is
		 * incremented and slide value is shifted forward by the component
		 * width
		 */
		{
			// With no images m_nBmpCount - 1 is -1, so this branch always clamps.
			if (m_nCurrent >= m_nBmpCount - 1) {
				m_nSlide = -(m_nWidth >> 1);
				return true;
			}
			m_nSlide += m_nWidth;
			m_nCurrent++;
		} else
		/*
		 * case where image is displayed at center of the component
		 */
		{
			return false;
		}
		return false;
	}

	/**
	 * Draws the correct image in the component, according to current image
	 * index and slide value
	 */
	@Override
	public void onDraw(Canvas a_oCanvas) {
		// Draws the current image, then only the neighbour uncovered by the offset, then the
		// arrows when at rest.
		Rect oDst;
		FCBitmap oCurrentBmp;
		FCBitmap oArrowBmp;
		boolean bHardwareAcc; 
		/* Checks for hardware acceleration support */
		bHardwareAcc = FCHardwareAcc.isHardwareAccelerated(this);
	    boolean bStopLoader = true;


		if (m_nSrc == URL_SOURCE) {
			if (m_oURLs != null && m_oURLs.size() > 0) {
				// A null result means the bitmap is still loading, and bitmapLoaded triggers the
				// redraw.
				oCurrentBmp = FCBitmapManager.g_oInstance.getBitmapFromURLAsync(
						m_oURLs.get(m_nCurrent), this);
				/* Checks whether current bitmap is loaded */
				if (oCurrentBmp != null) {
					// The image box spans 5% to 95% of the width, shifted by the offset: width
					// 1000 and offset 0 give 50 to 950.
					oDst = new Rect(m_nSlide + ((m_nWidth * 5) / 100), 0,
							m_nSlide + ((m_nWidth * 95) / 100), getHeight());
					FCBitmapDrawing.drawRectKeepRatio(a_oCanvas, oCurrentBmp, oDst,
							true, bHardwareAcc, null);
				} else {
                    // The first frame without a bitmap only starts the loader, which is drawn from
                    // the next frame on. Clearing bStopLoader keeps it running.
                    if (m_bHasLoader) {
                        if (!m_oLoader.m_bAnimate)
                            m_oLoader.startAnimation(this, m_nLoaderResId,
                                    m_nLoaderFrames);
                        else {
                            // draws loading animation
                            m_oLoader.drawCenteredAt(a_oCanvas, m_nSlide
                                    + (m_nWidth >> 1), getHeight() >> 1,
                                    bHardwareAcc);
                        }
                        bStopLoader = false;
                    }
                }

				/*
				 * once current bitmap is drawn, adjacent bitmaps are drawn
				 * according to slide value
				 */
				if (m_nSlide > 0 && m_nCurrent > 0) {
					oCurrentBmp = FCBitmapManager.g_oInstance
							.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent - 1),
									this);
					/* Checks whether previous bitmap is loaded */
					if (oCurrentBmp != null) {
						// Width 1000 and offset 300 give -650 to 250.
						oDst = new Rect(
								m_nSlide - m_nWidth + ((m_nWidth * 5) / 100),
								0,
								m_nSlide - m_nWidth + ((m_nWidth * 95) / 100),
								getHeight());
						FCBitmapDrawing.drawRectKeepRatio(a_oCanvas,
								oCurrentBmp, oDst, true, bHardwareAcc, null);
					} else {
                        if (m_bHasLoader) {
                            if (!m_oLoader.m_bAnimate)
                                m_oLoader.startAnimation(this, m_nLoaderResId,
                                        m_nLoaderFrames);
                            else {
                                // draws loading animation
                                m_oLoader.drawCenteredAt(a_oCanvas, m_nSlide
                                        - (m_nWidth >> 1), getHeight() >> 1,
                                        bHardwareAcc);
                            }
                            bStopLoader = false;
                        }
                    }
				}

				/* Next bitmaps */
				else if (m_nSlide < 0 && m_nCurrent < m_nBmpCount - 1) {
					oCurrentBmp = FCBitmapManager.g_oInstance
							.getBitmapFromURLAsync(m_oURLs.get(m_nCurrent + 1),
									this);
					if (oCurrentBmp != null) {
						// Width 1000 and offset -300 give 750 to 1650.
						oDst = new Rect(
								m_nSlide + m_nWidth + ((m_nWidth * 5) / 100), 0,
								m_nSlide + m_nWidth + ((m_nWidth * 95) / 100),
								getHeight());
						FCBitmapDrawing.drawRectKeepRatio(a_oCanvas,
								oCurrentBmp, oDst, true, bHardwareAcc, null);
					}
					else {
                        if (m_bHasLoader) {
                            if (!m_oLoader.m_bAnimate)
                                m_oLoader.startAnimation(this, m_nLoaderResId,
                                        m_nLoaderFrames);
                            else {
                                // draws loading animation
                                m_oLoader.drawCenteredAt(a_oCanvas, m_nSlide
                                        + m_nWidth + (m_nWidth >> 1),
                                        getHeight() >> 1, bHardwareAcc);
                            }
                            bStopLoader = false;
                        }
                    }
				}
				
                /*
                 * if no displayed bitmap is still loading, loader animation is
                 * stopped
                 */
                if (bStopLoader) {
                    // The loader is stopped only when no visible image was missing in this frame.
                    m_oLoader.m_bAnimate = false;
                }
				
				/*
				 * once current bitmap is drawn, arrow images are loaded and
				 * drawn
				 */
				if(m_nArrowResRight != -1 && m_nSlide == 0){
					// Arrows appear only at offset 0, each only when a neighbour exists on its
					// side.
					if(m_nCurrent < m_oURLs.size() - 1){
						try {
							oArrowBmp = FCBitmapManager.g_oInstance
									.getFromResources(m_nArrowResRight);
							if (oArrowBmp != null) {	
								// The inset is 0.5% of the width and the arrow 2% wide, with
								// height kept to the bitmap's aspect. Width 1000 gives inset 5 and
								// arrow width 20, so a 40 by 80 bitmap draws 40 high.
								int nArrowShift = (m_nWidth * 5)/1000;
								int nArrowWidth = (m_nWidth * 2)/100;
								int nArrowHeight = (oArrowBmp.m_nHeight * nArrowWidth)/oArrowBmp.m_nWidth;
								FCBitmapDrawing.drawBitmapFillRect(
				        				a_oCanvas, 
				        				oArrowBmp, 
				        				new RectF(0, 0,oArrowBmp.m_nWidth,oArrowBmp.m_nHeight),
				        				new RectF((getWidth() - nArrowWidth) - nArrowShift,
				        						(getHeight() - nArrowHeight) >> 1, 
												getWidth()  - nArrowShift, 
				        						(getHeight() + nArrowHeight) >> 1), 
				        				false, null);
							}
						} catch (FCException e) {
							// A failed arrow load is logged and the rest of the frame is still
							// drawn.
							Log.e("Melvarex",e.toString());
							e.printStackTrace();
						}
					}
					if (m_nCurrent > 0) {
						try {
							oArrowBmp = FCBitmapManager.g_oInstance
									.getFromResources(m_nArrowResLeft);
							if (oArrowBmp != null) {	
								int nArrowShift = (m_nWidth * 5)/1000;
								int nArrowWidth = (m_nWidth * 2)/100;
								int nArrowHeight = (oArrowBmp.m_nHeight * nArrowWidth)/oArrowBmp.m_nWidth;
								FCBitmapDrawing.drawBitmapFillRect(
				        				a_oCanvas, 
				        				oArrowBmp, 
				        				new RectF(0, 0,oArrowBmp.m_nWidth,oArrowBmp.m_nHeight), 
										new RectF(nArrowShift,(getHeight() - nArrowHeight) >> 1, 
												nArrowShift + nArrowWidth,(getHeight() + nArrowHeight) >> 1), false,
										null);
							}
						} catch (FCException e) {
							Log.e("Melvarex",e.toString());
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

    /**
     * Sets loader availability and loader data
     * 
     * @param a_bHasLoader
     *            is false if no loader desired
     * @param a_nResId
     *            loader image resource id
     * @param a_nFrames
     *            number of loader animation frames
     */
    public void setLoader(boolean a_bHasLoader, int a_nResId, int a_nFrames) {
        // Takes effect from the next draw.
        m_nLoaderResId = a_nResId;
        m_nLoaderFrames = a_nFrames;
        m_bHasLoader = a_bHasLoader;
    }

	/**
	 * Unshifts the bitmap with a post swipe animation
	 */
	private void unshiftAnimation() {
		// Animates the offset back to 0 over 500 ms. No listener is set, so its end starts nothing
		// further.
		FCIntAnimation oAnimation;
		/*
		 * Checks that unshift is needed (we are not currently aligned)
		 */
		if (m_nSlide != 0) {
			/*
			 * Animation declared with current instance as listener, animation
			 * mode and the journey between current slide value and final slide
			 * value (0)
			 */
			oAnimation = new FCIntAnimation(this, UNSHIFT_ANIMATION, m_nSlide,
					0);
			oAnimation.setDuration(500);
			startAnimation(oAnimation);
		}
	}

	/**
	 * Override of the onMeasure method, needed to compute the width of the
	 * component, used in the picture slide algorithm
	 * 
	 * @param a_nWidthMeasureSpec
	 * @param a_nHeightMeasureSpec
	 */
	@Override
	protected void onMeasure(int a_nWidthMeasureSpec, int a_nHeightMeasureSpec) {
		super.onMeasure(a_nWidthMeasureSpec, a_nHeightMeasureSpec);
		// Uses the size from the width spec, which is what clipSlide and onDraw work with.
		m_nWidth = MeasureSpec.getSize(a_nWidthMeasureSpec);
	}

	/**
	 * Method triggered when a new bitmap is loaded and thus needs to be drawn
	 * in the component
	 */
	@Override
	public void bitmapLoaded(FCBitmap oBitmap) {
		// postInvalidate can be called from any thread.
		postInvalidate();
	}

	/**
	 * Method triggered when an animation has to be executed (must be
	 * implemented because of FCIntAnimationListener)
	 * 
	 * @param a_nMode
	 *            : animation mode (unshift or swipe)
	 * @param a_nValue
	 *            : animation value
	 */
	@Override
	public void updateAnimation(int a_nMode, int a_nValue) {
		/* Checks whether animation mode is unshift */
		if (a_nMode == UNSHIFT_ANIMATION) {
			// Unshift values replace the offset.
			m_nSlide = a_nValue;
			postInvalidate();
		}
		/* Checks whether animation mode is swipe */
		else if (a_nMode == SWIPE_ANIMATION) {
			// Swipe values are added to the offset. Reaching the first or last image starts an
			// unshift instead of a redraw.
			m_nSlide = m_nSlide + a_nValue;
			/*
			 * Case where slide value has been clamped at the first or last
			 * image
			 */
			if (clipSlide()) {
				/*
				 * Calls an image unshift animation (translation)
				 */
				unshiftAnimation();
			}
			/*
			 * Case where slide value is changing and is not clamped
			 */
			else {
				postInvalidate();
			}
		}
	}

	/**
	 * This method is triggered by the touch up event from the scroll and
	 * triggers the unshift animation
	 */
	public void onTouchUp() {
		// Settles the offset back to 0 when the finger lifts.
		unshiftAnimation();
	}

	/**
	 * Method checking a possible touch (press) event that would occur in the
	 * component bounds<br/>
	 * 
	 * @param x
	 *            : referencial x value of the event touch coordinate
	 * @param y
	 *            : referencial y value of the event touch coordinate
	 * 
	 * @return true if the event is the touch of the component, false if not
	 */
	public boolean isOver(int x, int y) {
		/*
		 * Get coordinates of the component, to be used as reference to adjust
		 * event coordinates
		 */
		int[] oLocation = new int[2];
		getLocationOnScreen(oLocation);
		// x and y are screen coordinates, and both edges count as inside.
		int nLocalX = x - oLocation[0];
		int nLocalY = y - oLocation[1];

		if (nLocalX >= 0 && nLocalX <= getWidth()) {
			if (nLocalY >= 0 && nLocalY <= getHeight()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Triggered method when a move or swipe is performed and indicates the
	 * orientation of the swipe/move and its speed
	 * 
	 * 
	 * @param a_nDirection
	 *            : the direction of the swipe/move (only 3 and 4, the
	 *            horizontal directions, are handled)
	 * @param a_fStartX
	 *            : unused in this implementation
	 * @param a_fStartY
	 *            : unused in this implementation
	 * @param a_fVelocityX
	 *            : velocity of the move/swipe in the X vector
	 * @param a_fVelocityY
	 *            : unused in this implementation
	 */
	public void onSwipe(int a_nDirection, float a_fStartX, float a_fStartY,
			float a_fVelocityX, float a_fVelocityY) {
		FCIntAnimation oAnimation;
		/*
		 * Checks that move/swipe is horizontal
		 */
		if (a_nDirection == FCGestureFilter.SWIPE_LEFT
				|| a_nDirection == FCGestureFilter.SWIPE_RIGHT) {
			/*
			 * If swipe/move is detected and an animation is running, cancel it
			 * and set the animation to null
			 */
			if (getAnimation() != null) {
				// A new swipe replaces any animation in progress.
				getAnimation().cancel();
				setAnimation(null);
			}

			/*
			 * Shift animation to continue over a fixed period of time
			 */
			if (a_nDirection == FCGestureFilter.SWIPE_LEFT) {
				// The step value is 3% of the velocity, with the sign flipped for a left swipe:
				// velocity 2000 gives -60 for left and 60 for right.
				oAnimation = new FCIntAnimation(this, SWIPE_ANIMATION,
						(int) (-a_fVelocityX * 0.03f), 0);
			} else {
				oAnimation = new FCIntAnimation(this, SWIPE_ANIMATION,
						(int) (a_fVelocityX * 0.03f), 0);
			}

			// The listener is set only on swipes, so only the end of a swipe chains an unshift.
			oAnimation.setAnimationListener(this);
			oAnimation.setDuration(1500);
			startAnimation(oAnimation);
		}
	}

	/**
	 * Triggered method at animation end<br/>
	 * launches an unshifting animation
	 * 
	 * @param a_oAnimation
	 *            : Animation object communication point between caller class
	 *            and listener class. Casting is done here for swipe animation
	 */
	@Override
	public void onAnimationEnd(Animation a_oAnimation) {
		FCIntAnimation oAnim;
		// This is an exact class match, so subclasses of FCIntAnimation are ignored.
		if (a_oAnimation.getClass() == FCIntAnimation.class) {
			oAnim = (FCIntAnimation) a_oAnimation;
			/* Checks that animation is a swipe animation */
			if (oAnim.getMode() == SWIPE_ANIMATION) {
				/* Launches an unshift animation */
				unshiftAnimation();
			}
		}
	}

	/**
	 * Required by AnimationListener; nothing to do.
	 */
	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

}
