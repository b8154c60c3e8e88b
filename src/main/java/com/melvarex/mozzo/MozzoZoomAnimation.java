/*
 * Animates the magazine view's zoom from zoomFrom to zoomTo. When zooming in, the constructor
 * picks a pivot so that shift = pivot·(1 − zoom) keeps the touched point still. It then adjusts
 * that pivot so the final shift stays within the page bounds. When zooming out with center set,
 * the shifts slide linearly back to zero. Each frame is posted to the view's thread, which
 * recomputes dimensions and lays out again.
 */
package com.melvarex.mozzo;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MozzoZoomAnimation extends Animation {
	
	private float zoomFrom;
	private float zoomTo;
	private float zoomRatio;
	private MozzoMagView magView;
	private boolean center;
	private float org_width, org_height, org_shiftX, org_shiftY;

	public MozzoZoomAnimation(float zoomFrom, float zoomTo, float x, float y, boolean center, MozzoMagView magView) {
		this.zoomFrom = zoomFrom;
		this.zoomTo = zoomTo;
		this.magView = magView;
		this.center = center;
		// The pivot is the touch point measured from the view centre; for example, x=700 with
		// magWidth 1000 gives 200.
		org_width = x - (magView.magWidth >> 1);
		org_height = y - (magView.magHeight >> 1);
		org_shiftX = magView.shiftX;
		org_shiftY = magView.shiftY;
		if (zoomFrom < zoomTo) {
			
			float shiftX = org_width - org_width * zoomTo;
			float shiftY = org_height - org_height * zoomTo;
			boolean needClipX = false;
			boolean needClipY = false;
			
			// This is the fitted page size at zoomTo. In landscape, two pages sit side by side, so
			// the width is doubled, and dh by dv is the largest box of that ratio inside the
			// parent.
			float mzWidth = magView.parentWidth > magView.parentHeight ? magView.mzFile.width << 1 : magView.mzFile.width;
			float mzHeight = magView.mzFile.height;
			float ratio = mzWidth / mzHeight;
			
			float dh = magView.parentWidth * 1.0f;
			float dv = dh / ratio;
			if (dv > magView.parentHeight * 1.0f) {
				dv = magView.parentHeight * 1.0f;
				dh = dv * ratio;
			}
			
			int magWidth = (int) (dh * zoomTo);
			int magHeight = (int) (dv * zoomTo);
			if (magHeight == magView.getMeasuredHeight()) {
				magHeight -= magView.padding;
				magWidth = (int)(magHeight * ratio);
			}
			// The final shift is clamped: a page wider than the view may move by at most half its
			// overflow each way, and a narrower one is centred at 0. The vertical axis follows the
			// same rule.
			if (magWidth > magView.getWidth()) {
				if (shiftX > ((magWidth - magView.getWidth()) >> 1)) {
					shiftX = (magWidth - magView.getWidth()) >> 1;
					needClipX = true;
				} else if (shiftX < ((magView.getWidth() - magWidth) >> 1)) {
					shiftX = (magView.getWidth() - magWidth) >> 1;
					needClipX = true;
				}
			} else {
				shiftX = 0;
				needClipX = true;
			}
			if (magHeight > magView.getHeight()) {
				if (shiftY > ((magHeight - magView.getHeight()) >> 1)) {
					shiftY = (magHeight - magView.getHeight()) >> 1;
					needClipY = true;
				} else if (shiftY < ((magView.getHeight() - magHeight) >> 1)) {
					shiftY = (magView.getHeight() - magHeight) >> 1;
					needClipY = true;
				}
			} else {
				shiftY = 0;
				needClipY = true;
			}
			
			if (needClipX) {
				// The pivot is solved back from the clamped shift so the animation ends exactly on
				// it. With shiftX 150 and zoomTo 2, the pivot is -150, and -150 − (-150·2) gives
				// 150.
				org_width = shiftX / (1 - zoomTo);
			}
			if (needClipY) {
				org_height = shiftY / (1 - zoomTo);
			}
		}
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		zoomRatio = zoomFrom + (zoomTo - zoomFrom) * interpolatedTime;
		final float interpolatedTimeF = interpolatedTime;
		magView.post(new Runnable() {
			public void run() {
				magView.currentZoom = zoomRatio;
				if (zoomFrom < zoomTo) {
					magView.shiftX = (org_width - org_width * zoomRatio);
					magView.shiftY = (org_height - org_height * zoomRatio);
				} else {
					if (center) {
						magView.shiftX = (org_shiftX - org_shiftX * interpolatedTimeF);
						magView.shiftY = (org_shiftY - org_shiftY * interpolatedTimeF);
					}
				}
				// Filtering is off mid-zoom and back to the default near the ends, so the start
				// and the final frame are drawn filtered.
				if ((interpolatedTimeF > 0.1) && (interpolatedTimeF < 0.9)) {
					// on optimise...
					magView.filteringOn = false;
				} else {
					magView.filteringOn = MozzoConsts.FILTER_BITMAP_DEFAULT;
				}
				magView.computeDimension(magView.parentWidth, magView.parentHeight);
				magView.doLayout();
				magView.invalidate();
			}
		});
	}

}
