/*
 * Draws a scrollable strip of page thumbnails along the bottom of the view, with a page bar and a
 * close button above it. onLayout sizes the thumbnails from the view's smaller side and, on size
 * changes, sets the scroll offset shiftX so the current page is centred. onDraw then paints the
 * thumbnails from shiftX: one page per slot in slide mode, and pairs of facing pages otherwise.
 * The gesture callbacks of MozzoIACView move shiftX, jump to a tapped page through the controller,
 * or close the navigator. pageH, pageW and interPage are set only in onLayout, so they read zero
 * until the first layout with a size change.
 */
package com.melvarex.mozzo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoIACView;

import java.io.IOException;
import java.util.ArrayList;

public class MozzoPagesNavigator extends RelativeLayout implements MozzoIACView
{
	/**
	 * The strip takes 30% of the view's smaller side, with at least 128 px. For an 800x480 view,
	 * sizeH is 144, pageH is 129 and interPage is 14.
	 */
	private static float MAX_PERCENT_HEIGHT = 0.3f;
	private static float PAGE_HEIGHT_PERCENT = 0.9f;
	private static float INTERPAGE_PERCENT = 0.1f;
	/**
	 * Horizontal scroll offset of the thumbnail row, in pixels. At zero the first slot starts at
	 * the left edge. clipShift keeps it in range.
	 */
	public int shiftX;
	
	public int pageH;
	private int pageW;
	public int interPage;
	
	public TextView pageLabel;
	public RelativeLayout pageNavBar;
	public Button closeButton;
	
	private MozzoMzFile mzFile;
	private MozzoReaderController controller;
	
	public RelativeLayout rel;
	
	/**
	 * Copied from magView when the navigator is built and updated on each tap. It is read only
	 * when onLayout centres the row.
	 */
	private int currentPage;
	
	Context context;
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) 
	{
		super.onLayout(changed, l, t, r, b);
		
		pageLabel.measure(MeasureSpec.makeMeasureSpec(pageNavBar.getHeight(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		
		// Only a change in size or position resets the offset, so a layout requested during
		// scrolling keeps the user's position.
		if(changed)
		{
			int sizeH;
			if ((b-t) < (r-l))
				sizeH = (b-t);
			else
				sizeH = (r-l);
			
			if ((sizeH * MAX_PERCENT_HEIGHT) < 128)
				sizeH = 128;
			else
				sizeH *= MAX_PERCENT_HEIGHT;
		
			pageH = (int)(sizeH * PAGE_HEIGHT_PERCENT);
			// The thumbnail width keeps the document's aspect ratio. A 600x800 document with pageH
			// 129 gives pageW 96.
			pageW = (int)(((float)mzFile.width / mzFile.height) * pageH);
			interPage = (int)(sizeH * INTERPAGE_PERCENT);
			
			if (controller.magView.slideMode)
			{
				// This places the centre of the current page's slot at the view's centre. With
				// page 5, a slot of 110 and a width of 800, shiftX is 550 - 338 = 212.
				shiftX = currentPage * (interPage + pageW);
				shiftX -= ((r-l)>>1) - interPage - (pageW>>1);
			}
			else
			{
				// Pair k holds pages 2k-1 and 2k, so (currentPage+1)>>1 is the pair that shows the
				// current page. Page 3 falls in pair 2, and this centres that pair.
				shiftX = ((currentPage+1)>>1) * (interPage + (pageW<<1));
				shiftX -= ((r-l)>>1) - interPage - pageW;
			}
			
			clipShift();
		}
		// The inflated page bar sits just above the thumbnail strip, which is pageH + 2*interPage
		// tall at the bottom.
		rel.layout(0,
				  getMeasuredHeight() - (interPage << 1) - pageH - rel.getMeasuredHeight(), 
				  getMeasuredWidth(), 
				  getMeasuredHeight() - (interPage << 1) - pageH);
		
		int nButSize = pageNavBar.getHeight();
		closeButton.measure(MeasureSpec.makeMeasureSpec(nButSize, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(nButSize, MeasureSpec.EXACTLY));
		// The close button is a square as wide as the nav bar is tall. It sits at the right edge,
		// one nav-bar height above the strip.
		closeButton.layout(getMeasuredWidth() - nButSize,
						   getHeight() - (interPage << 1) - pageH - pageNavBar.getHeight(),
						   getMeasuredWidth(),
						   getHeight() - (interPage << 1) - pageH - pageNavBar.getHeight() + nButSize);
	}
	
	public MozzoPagesNavigator(Context context, MozzoMzFile mzFile, MozzoReaderController controller)
	{
		super(context);
		
		this.context = context;
		this.mzFile = mzFile;
		this.shiftX = 0;
				
		this.controller = controller;
		
		this.currentPage = controller.magView.currentPage;
		
		// A RelativeLayout skips onDraw by default, and the thumbnails are painted there.
		this.setWillNotDraw(false);
		
		LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rel = (RelativeLayout)li.inflate(MozzoConsts.RES_ID_PAGE_BAR, null);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		
		addView(rel, param);
		
		// findViewById searches the children, so it finds views inside the inflated rel.
		pageLabel = (TextView)findViewById(MozzoConsts.RES_ID_CURRENT_PAGE_LABEL);
		pageNavBar = (RelativeLayout)findViewById(MozzoConsts.RES_ID_PAGE_NAV_BAR);
		
		// Stretches the close bitmap over the whole button. While the button is pressed, the
		// colour matrix lowers each RGB channel by 50.
		closeButton = new Button(context)
		{
			Paint paint = new Paint();
			ColorMatrix cm = new ColorMatrix();
			
			public void onDraw(Canvas canvas)
			{
				if (MozzoConsts.RES_DRAW_CLOSE_BMP != -1) {
		            MozzoBitmap mBmp = MozzoBitmapManager.instance.getFromResources(MozzoConsts.RES_DRAW_CLOSE_BMP);
		            
		            if (isPressed()) {
		            	cm.set(new float[] {
		                        1,  0,  0,  0, -50,
		                        0,  1,  0,  0, -50,
		                        0,  0,  1,  0, -50,
		                        0,  0,  0,  1,   0
		                });
		               	paint.setColorFilter(new ColorMatrixColorFilter(cm));
    		        }
		            
		            Rect rectSrc = new Rect(0, 0, mBmp.width, mBmp.height);
					Rect rectDest = new Rect(0, 0, getWidth(), getHeight());
		            paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
                    canvas.drawBitmap(mBmp.bmp, rectSrc, rectDest, paint);
                    mBmp.lock = false;
		        }
			}
		};
		// Drawable has no postInvalidate, so this call goes to the enclosing navigator and asks
		// for a redraw on each button state change. Returning false reports no change to the
		// drawable itself.
		closeButton.setBackgroundDrawable(new StateListDrawable()
		{
			@Override
			protected synchronized boolean onStateChange (int[] stateSet)
			{
				postInvalidate();
				
				return false;
			}
		});
		closeButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // Skips the close when the controller's isSlideClosed flag is already true.
                if (controller.isSlideClosed == false)
            	    controller.closePageNav();
            }
        });
		addView(closeButton);
	}
	
	public void onDraw(Canvas canvas)
	{
		// A dark vertical gradient covers the area from the top of the nav bar to the bottom. The
		// two 1-pixel lines below it mark the top of the thumbnail strip.
		LinearGradient lG = new LinearGradient(0,
											   getHeight() - (interPage << 1) - pageH - pageNavBar.getHeight(),
											   0,
											   getHeight(),
											   0xff1a1a1a,
											   0xff272727,
											   Shader.TileMode.CLAMP);
		Paint p = new Paint();
		p.setShader(lG);
		canvas.drawRect(new Rect(0, getHeight() - (interPage << 1) - pageH - pageNavBar.getHeight(), getWidth(), getHeight()), p);
		
		p = new Paint();
		p.setColor(0xff070707);
		canvas.drawLine(0,
					    getHeight() - (interPage << 1) - pageH,
					    getWidth(),
					    getHeight() - (interPage << 1) - pageH,
					    p);
		p.setColor(0xff2c2c2c);
		canvas.drawLine(0,
			    		getHeight() + 1 - (interPage << 1) - pageH,
			    		getWidth(),
			    		getHeight() + 1 - (interPage << 1) - pageH,
			    		p);
		
		if (controller.magView.slideMode)
		{
			// This finds the first slot that is even partly visible, and how far left of the edge
			// it starts. With shiftX 212 and a slot of 110, that is slot 1 at -102.
			int nLeftPage = (int)((float)shiftX / (interPage + pageW));
			int startX = (interPage + pageW) * nLeftPage - shiftX;
			
			int nPageNum;
			int nColSize;
			while(startX < getWidth())
			{
				nPageNum = nLeftPage;
				nColSize = 0;
				// With a pageNavScheme, each slot is a column of pages: the slot shows the first
				// page, and a badge gives the count when there are several. Slots outside the
				// scheme, or null columns, map to -1.
				if (mzFile.pageNavScheme != null)
				{
					if (nLeftPage >= 0 && nLeftPage < mzFile.pageNavScheme.size())
					{
						ArrayList<Integer> col = mzFile.pageNavScheme.get(nLeftPage);
						if (col != null)
						{
							nPageNum = col.get(0);
							nColSize = col.size();
						}
						else
							nPageNum = -1;
					}
					else
						nPageNum = -1;
				}
				
				MozzoPage page = mzFile.getPage(nPageNum);
				if (page != null)
				{
					try
					{
						MozzoBitmap mBmp = page.getMiniThumb();
						
						Rect rectSrc = new Rect(0, 0, mBmp.width, mBmp.height);
						RectF rectDest = new RectF(interPage + startX,
								  				   getHeight() - interPage - pageH,
								  				   interPage + startX + pageW,
								  				   getHeight() - interPage - pageH + pageH);
						
						canvas.drawBitmap(mBmp.bmp, rectSrc, rectDest, null);
						mBmp.lock = false;
						
						if (nColSize > 1)
						{
							Paint pBadge = new Paint();
							// The badge radius is 7.5% of the thumbnail height. The badge is
							// centred 1.5 radii in from the thumbnail's bottom-right corner, and
							// the count is centred on it using its text bounds.
							int rayon = (int)(rectDest.height() * 0.075f);
							int xCircle = (int)(rectDest.right - rayon - (rayon >> 1));
							int yCircle = (int)(rectDest.bottom - rayon - (rayon >> 1));
							pBadge.setAntiAlias(true);
							pBadge.setColor(Color.RED);
							pBadge.setStyle(Paint.Style.FILL);
							canvas.drawCircle(xCircle, yCircle, rayon, pBadge);
							
							pBadge.setColor(Color.WHITE);
							pBadge.setStyle(Paint.Style.STROKE);
							pBadge.setStrokeWidth(3f);
							canvas.drawCircle(xCircle, yCircle, rayon, pBadge);
							
							String sNum = Integer.toString(nColSize);
							Rect textB = new Rect();
							
							
							pBadge.setStyle(Paint.Style.FILL);
							pBadge.setStrokeWidth(1f);
							pBadge.setTextSize(rayon * 1.1f);
							pBadge.getTextBounds(sNum, 0, sNum.length(), textB);
							canvas.drawText(sNum, xCircle - (textB.width()>>1), (textB.height()>>1) + yCircle, pBadge);
						}
					}
					catch(IOException e)
					{
						Log.e("MOZZO_READER", "IOException caught while drawing page navigator", e);
					}
				}
				
				startX += (interPage + pageW);
				nLeftPage++;
			}
			
			// The label gives the 1-based slot under the horizontal centre. With a scheme, this
			// counts slots, not the scheme's page numbers.
			int nPage = (int)((float)(shiftX + (getWidth()>>1)) / (interPage + pageW));
			pageLabel.setText("Page " + (nPage+1));
		}
		else
		{
			int nDblePage = (int)((float)shiftX / (interPage + (pageW << 1)));
			int startX = (interPage + (pageW << 1)) * nDblePage - shiftX;
			
			// Pair 0 starts at page -1, so page 0 stands alone on the right half of the first
			// pair.
			int nLeftPage = (nDblePage << 1) - 1;
			while(startX < getWidth())
			{
			
				MozzoPage leftPage = mzFile.getPage(nLeftPage);
				if (leftPage != null)
				{
					try
					{
						MozzoBitmap mBmp = leftPage.getMiniThumb();
						
						Rect rectSrc = new Rect(0, 0, mBmp.width, mBmp.height);
						RectF rectDest = new RectF(interPage + startX,
								  				   getHeight() - interPage - pageH,
								  				   interPage + startX + pageW,
								  				   getHeight() - interPage - pageH + pageH);
						
						canvas.drawBitmap(mBmp.bmp, rectSrc, rectDest, null);
						mBmp.lock = false;
					}
					catch(Exception e)
					{
						Log.e("MOZZO_READER", "IOException caught while drawing page navigator", e);
					}
				}
				
				MozzoPage rightPage = mzFile.getPage(++nLeftPage);
				if (rightPage != null)
				{
					try
					{
						MozzoBitmap mBmp = rightPage.getMiniThumb();
						
						Rect rectSrc = new Rect(0, 0, mBmp.width, mBmp.height);
						RectF rectDest = new RectF(interPage + pageW + startX,
								  				   getHeight() - interPage - pageH,
								  				   interPage + pageW + startX + pageW,
								  				   getHeight() - interPage - pageH + pageH);
						
						canvas.drawBitmap(mBmp.bmp, rectSrc, rectDest, null);
						mBmp.lock = false;
					}
					catch(IOException e)
					{
						Log.e("MOZZO_READER", "IOException caught while drawing page navigator", e);
					}
				}
				
				startX += (interPage + (pageW << 1));
				nLeftPage++;
			}
			
			int nDblPage = (int)((float)(shiftX + (getWidth()>>1)) / (interPage + (pageW << 1)));
			// Pair n shows zero-based pages 2n-1 and 2n, so the label gives them one-based as 2n
			// and 2n+1.
			pageLabel.setText("Page " + (nDblPage<<1) + " - " + ((nDblPage<<1) + 1));
		}
	}

	public boolean onSwipe(int direction, float xPos, float yPos, float xVelocity, float yVelocity)
	{
		if (direction == 2)
		{
			controller.closePageNav();
		}
		else if (direction == 3 || direction == 4) 
		{
			// Acts only when the gesture lies in the thumbnail band, which is pageH + 2*interPage
			// tall at the bottom.
			if (yPos > (getBottom()-pageH-(interPage<<1)) && yPos < getBottom())
			{
				// The swipe speed, scaled by 0.02, drives a one-second scroll animation.
				MozzoScrollPageNavAnimation msa = new MozzoScrollPageNavAnimation(xVelocity * 0.02f, this);
				
				msa.setDuration(1000);
				startAnimation(msa);
			}
		}
		return true;
	}

	public boolean onSingleTap(float xPos, float yPos)
	{
		if (yPos > (getBottom()-pageH-(interPage<<1)) && yPos < getBottom())
		{
			if (controller.magView.slideMode)
			{
				// The slot index comes from the content coordinate shiftX + xPos. With a scheme,
				// the slot maps to the first page of its column. Slots out of range or null are
				// ignored.
				int nPage = (int)((shiftX + xPos) / (interPage + pageW));
				
				if (mzFile.pageNavScheme != null)
				{
					if (nPage < 0 || nPage >= mzFile.pageNavScheme.size())
						return true;
					ArrayList<Integer> col = mzFile.pageNavScheme.get(nPage);
					if (col == null)
						return true;
					
					nPage = col.get(0);
				}
				controller.closePageNav();
				controller.magView.goToPage(nPage, false);
				currentPage = nPage;
				postInvalidate();
			}
			else
			{
				int nDblePage = (int)((shiftX + xPos) / (interPage + (pageW << 1)));
				
				// nDiff is the tap's offset inside its pair. For a slot of 206 with shiftX 0, a
				// tap at x 150 gives 150, which is past interPage + pageW (110), so it hits page
				// 0. A tap at x 50 gives page -1, the empty half, and is ignored, as is a tap in
				// the gap.
				int nDiff = (int)(shiftX + xPos - (interPage + (pageW << 1)) * nDblePage);
				int nDestPage;
				
				if (nDiff > interPage)
				{
					if (nDiff < interPage + pageW)
						nDestPage = (nDblePage << 1) - 1;
					else
						nDestPage = (nDblePage << 1);
				}
				else
					nDestPage = -1;
					
				if (nDestPage >= 0)
				{
					controller.closePageNav();
					controller.magView.goToPage(nDestPage, false);
					currentPage = nDestPage;
					postInvalidate();
				}
					
			}
		}
		else
			controller.closePageNav();
			
		return true;
	}

	public boolean onDoubleTap(float xPos, float yPos)
	{
		return true;
	}

	public boolean onScroll(float xAmount, float yAmount, float xPos, float yPos)
	{
		if (yPos > (getBottom()-pageH-(interPage<<1)) && yPos < getBottom())
		{
			// The compound assignment truncates the float amount to an int.
			shiftX += xAmount;
			clipShift();
			postInvalidate();
		}
		return true;
	}

	public boolean onScale(float xPos, float yPos, float scaleFactor)
	{
		return true;
	}

	public boolean acceptScroll() {
		return true;
	}

	public boolean acceptDoubleTap() {
		return true;
	}

	public boolean acceptScale() {
		return true;
	}

	public boolean acceptSwipe()
	{
		return true;
	}

	public void destroy()
	{
	}

	public void unload()
	{
	}

	/**
	 * The navigator has no component or page of its own to report.
	 */
	public MozzoIAComponent getComponent()
	{
		return null;
	}

	public MozzoPage getPage()
	{
		return null;
	}

	/**
	 * Touch down and up are declined, so single taps and scrolls are the only way to interact.
	 */
	public boolean acceptTouchDown()
	{
		return false;
	}

	public boolean acceptTouchUp()
	{
		return false;
	}

	public boolean onTouchDown(float xPos, float yPos)
	{
		return false;
	}

	public boolean onTouchUp()
	{
		return false;
	}

	public void layout()
	{
	}

	public MozzoBitmap getMasking()
	{
		return null;
	}

	public void reverseEffect()
	{
	}

	public void setEffectInterpolation(float value)
	{
	}

	public void setMasking(MozzoBitmap bmp)
	{
	}
	
	/**
	 * The maximum offset lines the end of the content up with the right edge. In slide mode it is
	 * nbPages*(pageW+interPage) + interPage - width; for 20 slots of 110, gap 14 and width 800,
	 * that is 1414. If the content is narrower than the view, the bound is negative and shiftX
	 * ends negative.
	 */
	public void clipShift()
	{
		if (shiftX < 0)
			shiftX = 0;
		else
		{
			int nbPages;
			// With a scheme, the count is the number of columns, which is what slide mode draws
			// per slot.
			if (mzFile.pageNavScheme != null)
				nbPages = mzFile.pageNavScheme.size();
			else
				nbPages = mzFile.nbPages;
			
			if (controller.magView.slideMode)
			{
				//If we are in slide mode, we verify that page slide is not going past the last page
				if (shiftX > (pageW * nbPages + interPage * nbPages - getWidth() + interPage))
					shiftX = (pageW * nbPages + interPage * nbPages - getWidth() + interPage);
			}
			else
			{
				//If we are facing 2 following pages, we have to be sure not to go further than visualizing them all
				if (shiftX > (pageW * nbPages + ((nbPages>>1) * interPage) - getWidth() + (pageW << 1)))
					shiftX = (pageW * nbPages + ((nbPages>>1) * interPage) - getWidth() + (pageW << 1));
			}
		}
	}
}
