/*
 * Draws one slideshow picture at a time, with a legend strip for credits and page dots. Dragging
 * or swiping horizontally slides to the next or previous picture, wrapping at both ends. The
 * gesture callbacks set flipFactor, the horizontal offset as a fraction of the width, and
 * flipPictureIndex. onTouchUp starts a flip animation that drives setFlipFactor, and
 * onAnimationEnd commits the new index and fades the legend back in. onDraw fetches bitmaps
 * through the shared bitmap manager on each frame, and unload releases them.
 */
package com.melvarex.mozzo.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;

import com.melvarex.mozzo.IAC.MozzoIAC_Diapo;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoGestureFilter;
import com.melvarex.mozzo.MozzoGestureListener;
import com.melvarex.mozzo.animations.MozzoFadeAnimation;
import com.melvarex.mozzo.animations.MozzoFlipAnimation;

import java.io.IOException;

public class MozzoFullscreenDiapoView extends View implements MozzoGestureListener, Animation.AnimationListener {

	private MozzoIAC_Diapo component;

	/**
	 * Ranges from 0 to 255; onSingleTap fades in from 0 and fades out from any other value.
	 */
	public int legendAlpha = 255;
	/**
	 * Offset of the current picture as a fraction of the width, clamped to [-1, 1] by onScroll; a
	 * negative value moves toward the next picture.
	 */
	public float flipFactor;
	public boolean fading;
	/**
	 * Makes onTouchUp complete the flip even when the offset is under the 0.2 threshold; swipes
	 * set it, and it is cleared once the animation starts.
	 */
	private boolean forceFlip = false;
	private boolean scrolling = false;
	/**
	 * True from onAnimationStart to onAnimationEnd; while set, drags and new flips are ignored and
	 * setFlipFactor and setLegendAlpha take effect.
	 */
	private volatile boolean animating = false;
	public volatile boolean flipping;
	public MozzoGestureFilter gestureFilter;

	private Matrix matrix = new Matrix();
	private Paint filtering = new Paint();

	private RectF srcRect = new RectF();
	private RectF dstRect = new RectF();
	private RectF legendRect = new RectF();
	private int legendHeight;

	private int currentPictureIndex;
	private int flipPictureIndex;
	
	private boolean autoPlaying = true;
	private Thread autoPlayThread = null;

	public MozzoFullscreenDiapoView(Context context, MozzoIAC_Diapo component) {
		super(context);
		gestureFilter = new MozzoGestureFilter((Activity) context, this);
		this.component = component;
		legendHeight = (int) (50.0f * getResources().getDisplayMetrics().density);

		// Starts on the picture the inline slideshow was showing, when it has a view.
		if (component.diapoView != null)
			currentPictureIndex = component.diapoView.currentPictureIndex;
		else
			currentPictureIndex = 0;

		flipFactor = 0.0f;
		flipping = false;
		fading = false;

		if (component.autoPlay) {
			autoPlayThread = new Thread() {
				public void run() {
					while (autoPlaying) {
						// The loop posts a simulated swipe to the UI thread, since onSwipe touches
						// view state.
						MozzoFullscreenDiapoView.this.post(new Runnable() {
							@Override
							public void run() {
								// simulated swipe towards the next picture
								onSwipe(3, 0, 0, 0, 0);
							}
						});
						
						try {
							// Waits the configured delay plus 500 ms, for example 3500 ms for a
							// delay of 3.0. The loop exits only after the current sleep once
							// autoPlaying is false.
							Thread.sleep(((int)(component.autoPlayDelay * 1000)) + 500);
						} catch (Exception e) {
						}
					}
				}
			};
			
			autoPlayThread.start();
		}

	}

	public void onDraw(Canvas canvas) {
		drawBackground(canvas);

		MozzoBitmap currentBitmap = null;
		MozzoBitmap flipBitmap = null;

		try {
			// Wraps an index that has run off either end: an index equal to the size becomes 0,
			// and -1 becomes the last picture.
			if (currentPictureIndex >= component.pictures.size())
				currentPictureIndex = 0;
			else if (currentPictureIndex < 0)
				currentPictureIndex = component.pictures.size() - 1;

			if (currentPictureIndex >= component.pictures.size())
				currentPictureIndex = 0;
			currentBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(currentPictureIndex));
			if (flipping)
				flipBitmap = MozzoBitmapManager.instance.getFromZip(component.pictures.get(flipPictureIndex));

		} catch (IOException e) {
			Log.e("MOZZO_READER", "IOException caught while drawing getting image in fullscreen diaporama", e);
		}

		filtering.setFilterBitmap(true);

		// While a legend fade runs or no flip is under way, only the current picture and the
		// legend are drawn. During a flip, both pictures are drawn side by side with no legend.
		if (!flipping || fading) {
			if (currentBitmap != null) {
				drawImage(canvas, currentBitmap, false);
			}

			drawLegend(canvas);
		} else {
			if (currentBitmap == null || flipBitmap == null)
				return;

			// The wider bitmap is drawn second, so it paints over the narrower one where they
			// overlap.
			if (currentBitmap.width > flipBitmap.width) {
				drawImage(canvas, flipBitmap, true);
				drawImage(canvas, currentBitmap, false);
			} else {
				drawImage(canvas, currentBitmap, false);
				drawImage(canvas, flipBitmap, true);
			}
		}
	}

	private void drawBackground(Canvas canvas) {
		// Below full opacity, the background is plain black instead of the configured colour.
		if (component.opacity < 100) {
			filtering.setColor(Color.BLACK);
		} else {
			filtering.setColor(component.backColor);
		}

		filtering.setStyle(Paint.Style.FILL);
		dstRect.set(0, 0, getWidth(), getHeight());
		canvas.drawRect(dstRect, filtering);
	}

	private void drawImage(Canvas canvas, MozzoBitmap imageBitmap, boolean isFlippingImage) {
		srcRect.set(0, 0, imageBitmap.bmp.getWidth(), imageBitmap.bmp.getHeight());

		// Aspect fit scales to the width and, if that is too tall, to the height, centring on the
		// other axis. For example, a 1000x500 image in an 800x600 view gets h = 400 and spans y
		// from 100 to 500.
		if (component.scaleType.equals("Aspect fit")) {
			int w = getWidth();
			int h = imageBitmap.height * w / imageBitmap.width;

			if (h > getHeight()) {
				h = getHeight();
				w = imageBitmap.width * h / imageBitmap.height;

				dstRect.set((getWidth() - w) >> 1, 0, (getWidth() + w) >> 1, getHeight());
			} else
				dstRect.set(0, (getHeight() - h) >> 1, getWidth(), (getHeight() + h) >> 1);
		} else if (component.scaleType.equals("Aspect fill")) {
			// Aspect fill does the reverse and lets the image overflow. The same 1000x500 image
			// gets h = 600 and w = 1200, so x runs from -200 to 1000.
			int w = getWidth();
			int h = imageBitmap.height * w / imageBitmap.width;

			if (h < getHeight()) {
				h = getHeight();
				w = imageBitmap.width * h / imageBitmap.height;
				dstRect.set((getWidth() - w) >> 1, 0, (getWidth() + w) >> 1, getHeight());
			} else
				dstRect.set(0, (getHeight() - h) >> 1, getWidth(), (getHeight() + h) >> 1);
		} else {
			// Any other scale type stretches the image to the whole view.
			dstRect.set(0, 0, getWidth(), getHeight());
		}

		// Shifts the picture by the offset, and places the incoming picture one full width further
		// on its entry side. For example, flipFactor -0.3 on 800 px moves the current picture left
		// by 240, and the next picture starts at 560.
		dstRect.left += flipFactor * (float) getWidth();
		dstRect.right += flipFactor * (float) getWidth();
		if (isFlippingImage) {
			dstRect.left += getWidth() * (flipFactor > 0 ? -1 : 1);
			dstRect.right += getWidth() * (flipFactor > 0 ? -1 : 1);
		}

		matrix.reset();
		matrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);

		canvas.drawBitmap(imageBitmap.bmp, matrix, filtering);
		imageBitmap.lock = false;

		// Only the main picture resets the legend strip to the bottom legendHeight pixels.
		if (!isFlippingImage)
			legendRect = new RectF(0, (float) getHeight() - legendHeight, getWidth(), getHeight());
	}

	private void drawLegend(Canvas canvas) {
		// The dark strip appears when the picture has a credit or page dots are on, drawn at 60%
		// of the legend alpha (153 when fully shown).
		if (!component.credits.get(currentPictureIndex).equals("") || component.pageControl) {
			filtering.setColor(Color.BLACK);
			filtering.setAlpha((int) (legendAlpha * 0.6f));
			filtering.setStyle(Paint.Style.FILL);

			canvas.drawRect(legendRect, filtering);
		}

		int xCenter = getWidth() >> 1;
		// The dots have a radius of legendHeight/15 and sit 4 radii apart. With radius 6 and 5
		// dots, the row is (10-1)*12 = 108 px, so the first centre is at xCenter - 48 and the last
		// at xCenter + 48.
		int pageControlRadius = (int) (legendHeight / 15);
		int pageControlWidth = ((component.pictures.size() << 1) - 1) * (pageControlRadius * 2);
		int startX = (xCenter - (pageControlWidth >> 1)) + pageControlRadius;
		int yCenter = (int) legendRect.bottom;

		if (component.pageControl) {
			// With a credit, the dots sit a third of the strip height above its bottom; without
			// one, they sit at mid-height.
			if (!component.credits.get(currentPictureIndex).equals(""))
				yCenter = (int) (legendRect.bottom - legendHeight / 3);
			else
				yCenter = (int) (legendRect.bottom - legendHeight / 2);

			filtering.setAntiAlias(true);
			filtering.setStyle(Paint.Style.FILL);

			for (int i = 0; i < component.pictures.size(); i++) {
				if (currentPictureIndex == i)
					filtering.setColor(0xFFAAAAAA);
				else
					filtering.setColor(0xFF666666);
				filtering.setAlpha(legendAlpha);

				canvas.drawCircle(startX, yCenter, pageControlRadius, filtering);
				startX += pageControlRadius * 4;
			}

		}

		if (!component.credits.get(currentPictureIndex).equals("")) {
			filtering.setColor(Color.WHITE);
			filtering.setAlpha(legendAlpha);
			filtering.setTextSize(legendHeight / 3);

			// dstRect is reused as scratch space. Its right holds the text width and its bottom
			// the text height, then left centres the text and top becomes the baseline given to
			// drawText.
			dstRect = new RectF(legendRect);
			dstRect.right = filtering.measureText(component.credits.get(currentPictureIndex), 0, component.credits
					.get(currentPictureIndex).length());
			dstRect.bottom = filtering.descent() - filtering.ascent();
			dstRect.left += (legendRect.width() - dstRect.right) / 2;
			dstRect.top = yCenter + (legendRect.bottom - yCenter) / 2 - dstRect.bottom;

			canvas.drawText(component.credits.get(currentPictureIndex), dstRect.left, dstRect.top, filtering);
		}
	}

	@Override
	public void onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) {
		// Needs at least two pictures. During a drag, a swipe finishes that drag; otherwise
		// direction 3 or 4 seeds an offset of -0.05 or +0.05 and forces the flip.
		if (component.pictures.size() >= 2) {
			// Only a swipe with nonzero velocity on both axes stops auto-play, so the auto-play
			// thread's zero-velocity swipes keep it running.
			if (velocityX != 0 && velocityY != 0) {
				autoPlaying = false;
			}
			
			if (scrolling) {
				forceFlip = true;
				flipping = true;
				onTouchUp();
			} else {
				if (direction == 3) {
					flipFactor = -0.05f;
					forceFlip = true;
					flipping = true;
				} else if (direction == 4) {
					flipFactor = 0.05f;
					forceFlip = true;
					flipping = true;
				}

				// A negative offset targets the next picture and a positive one the previous,
				// wrapping at both ends; with 4 pictures, the previous of index 0 is 3.
				if (flipFactor < 0)
					flipPictureIndex = currentPictureIndex + 1;
				else
					flipPictureIndex = currentPictureIndex - 1;

				if (flipPictureIndex < 0)
					flipPictureIndex = component.pictures.size() - 1;
				if (flipPictureIndex >= component.pictures.size())
					flipPictureIndex = 0;

				if (forceFlip)
					onTouchUp();
			}
		}
	}

	/**
	 * A double tap finishes the hosting activity.
	 */
	@Override
	public void onDoubleTap(float x, float y) {
		((Activity) this.getContext()).finish();
	}

	@Override
	public void onScroll(float distanceX, float distanceY, float totalDistanceX, float totalDistanceY) {
		if (animating)
			return;

		if (component.pictures.size() >= 2) {
			autoPlaying = false;
			scrolling = true;
			flipping = true;
			// Each move shifts the offset by distanceX as a fraction of the width; 80 px on an 800
			// px view changes it by 0.1.
			flipFactor -= distanceX / getWidth();

			if (flipFactor > 1)
				flipFactor = 1;
			else if (flipFactor < -1)
				flipFactor = -1;

			if (flipFactor < 0)
				flipPictureIndex = currentPictureIndex + 1;
			else
				flipPictureIndex = currentPictureIndex - 1;

			if (flipPictureIndex < 0)
				flipPictureIndex = component.pictures.size() - 1;
			if (flipPictureIndex >= component.pictures.size())
				flipPictureIndex = 0;

			this.postInvalidate();
		}
	}

	@Override
	public void onSingleTap(float x, float y) {
		// Toggles the legend with a 250 ms fade; fading keeps onDraw on the single-picture path
		// while it runs.
		this.fading = true;
		MozzoFadeAnimation animation;

		if (legendAlpha == 0)
			animation = new MozzoFadeAnimation(this, true);
		else
			animation = new MozzoFadeAnimation(this, false);

		animation.setAnimationListener(this);
		animation.setDuration(250);
		this.startAnimation(animation);
	}

	@Override
	public void onScale(float centerX, float centerY, float scale) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// After a completed flip, the old picture's bitmap is released, the target becomes
		// current, and the legend is set to 0 and faded in through onSingleTap. A flip cancelled
		// in onTouchUp has flipping false, so the index is kept.
		if (flipping) {
			MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPictureIndex));

			if (bmp != null)
				MozzoBitmapManager.instance.unload(bmp);

			currentPictureIndex = flipPictureIndex;

			flipping = false;
			scrolling = false;
			flipFactor = 0;
			legendAlpha = 0;
			onSingleTap(0, 0);
		}

		if (fading)
			fading = false;

		animating = false;
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating = true;
	}

	/**
	 * Has an effect only while an animation runs; calls after onAnimationEnd are dropped.
	 */
	public void setFlipFactor(float factor) {
		if (animating) {
			flipFactor = factor;
			this.postInvalidate();
		}
	}

	public void setLegendAlpha(int alpha) {
		if (animating) {
			legendAlpha = alpha;
			this.invalidate();
		}
	}

	/**
	 * Stops auto-play, cancels any running animation, and releases the current and flip bitmaps.
	 * flipPictureIndex is 0 until a gesture sets it, hence the range check.
	 */
	public void unload() {
		autoPlaying = false;

		if (this.getAnimation() != null) {
			this.getAnimation().cancel();
			this.setAnimation(null);
		}

		MozzoBitmap bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(currentPictureIndex));

		if (bmp != null)
			MozzoBitmapManager.instance.unload(bmp);

		if (flipPictureIndex >= 0 && flipPictureIndex < component.pictures.size()) {
			bmp = MozzoBitmapManager.instance.findFromZip(component.pictures.get(flipPictureIndex));

			if (bmp != null)
				MozzoBitmapManager.instance.unload(bmp);
		}

		this.destroyDrawingCache();
	}

	@Override
	public void onTouchUp() {
		// Does nothing during an animation, or when there is no drag and no offset.
		if (animating)
			return;

		if (!scrolling && flipFactor == 0)
			return;

		// An offset under 0.2 without a forced flip clears flipping, so onAnimationEnd keeps the
		// current picture.
		if (Math.abs(flipFactor) < 0.2 && !forceFlip) {
			flipping = false;
		}

		forceFlip = false;
		MozzoFlipAnimation animation = new MozzoFlipAnimation(flipFactor < 0 ? -1 : 1, flipFactor, this);
		animation.setAnimationListener(this);
		// The duration shrinks with the distance already covered; an offset of -0.3 gives 500 *
		// 0.7 = 350 ms.
		animation.setDuration((int) (500.0f * (1.0f - Math.abs(flipFactor))));
		this.startAnimation(animation);

		if (flipPictureIndex >= component.pictures.size()) {
			currentPictureIndex = 0;
		}
	}

	@Override
	public void onTouchDown(float x, float y) {
	}
}
