/*
 * Embeds one interactive video component of a magazine page in a WebView, building an HTML player
 * page for the component's platform at construction and loading it. WebChromeClient's custom-view
 * callbacks move fullscreen video into a black layout on the activity's decor view, and
 * hideVideoView undoes that. An entry effect runs while ready is false: layout() starts a
 * MozzoEffectAnimation that feeds effectFactor through setEffectInterpolation, onDraw uses it to
 * cover the view, and onAnimationEnd sets ready. For non-rectangular zones, a mask and foreground
 * image are painted in onDraw under hardware acceleration; under software rendering, a SurfaceView
 * overlay built in onLayout is used instead.
 */
package com.melvarex.mozzo.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.melvarex.mozzo.IAC.MozzoIAC_Video;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoIssue;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.data.MozzoTile;
import com.melvarex.mozzo.utils.MozzoHardwareAcc;

import java.io.IOException;
import java.util.Iterator;

/**
 * Fills the component's zone on the page and reports gesture acceptance to the mag view through
 * MozzoIACView.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MozzoVideoView extends WebView implements MozzoIACView, Animation.AnimationListener 
{

	
	/**
	 * Supplies the platform, link, loop flag, effect, zone and foreground image read by every
	 * drawing and loading step.
	 */
	public MozzoIAC_Video component;

	public MozzoPage page;
	public MozzoMagView magView;
	
	private WebSettings webSettings;
	private WebChromeClient webChromeClient;
	/**
	 * Created only under software rendering for non-rectangular zones; null otherwise.
	 */
	public SurfaceView drawOver;
	
	/**
	 * False until the entry effect ends, or until layout() finds there is no effect; onDraw paints
	 * effect frames only while this is false.
	 */
	private volatile boolean ready = false;
	/**
	 * -1 means the animation has not reported a value yet; layout() starts the animation only
	 * while it is still -1, and onDraw skips effect drawing at -1.
	 */
	private float effectFactor = -1;
	private boolean loaded;
	
	/**
	 * Null until a mask bitmap is set; the hardware-accelerated path in onDraw asks generateMask
	 * for one while it is null.
	 */
	public MozzoBitmap masking = null;
	private SurfaceView flashSurface = null;
	
	
	/**
	 * Reused on every onDraw call so no paint, rectangle or matrix is allocated per frame.
	 */
	private Paint filtering = new Paint();
	private RectF dstRect = new RectF(); 
	private Rect srcRectMask = new Rect(); 
	private Rect dstRectMask = new Rect();
	private Matrix matrix = new Matrix();
	private RectF srcForegroundRect = new RectF(); 
	private RectF dstForegroundRect = new RectF();
	
	/**
	 * True from onShowCustomView until hideVideoView; guards hideVideoView against running twice.
	 */
	private boolean mIsFullscreen = false;
	private FrameLayout mVideoLayout;
	private ViewGroup mRootLayout;
	private VideoView mCustomVideoView;
	private WebChromeClient.CustomViewCallback mViewCallback;
	DisplayMetrics screenDisplayMetrics;
	
	
	private final String dailyMotionUrl = "%s?html=1&fullscreen=1&autoPlay=1";
	private final String youTubeUrl = "http://www.youtube.com/embed/%s?autoplay=1";
	private final String vimeoUrl = "http://player.vimeo.com/video/%s?autoplay=1";

	
	/**
	 * The context is cast to Activity here and in init, so any other context throws
	 * ClassCastException.
	 */
	public MozzoVideoView(Context context, MozzoPage page, MozzoIAC_Video video, MozzoMagView magView)
    {
	    super(context);

	    this.page = page;
	    this.component = video;
	    this.magView = magView;
	    this.loaded = false;
	    
	    setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
	    
	    // Consumes only ACTION_MOVE so drags do not scroll the embedded page, while taps and other
	    // actions still reach the player.
	    setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_MOVE)
					return true;
				return false;
			}
		});
	    
	    screenDisplayMetrics = new DisplayMetrics();	
	    ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(screenDisplayMetrics);
	    
	    init();
    }

	
	@SuppressLint("NewApi")
	private void init() 
	{

		// On KitKat and later the view renders in software.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);  
		
		// Fullscreen video is added to this decor view so it covers the whole window, not just the
		// zone.
		mRootLayout = (ViewGroup) ((Activity)  getContext()).getWindow().getDecorView();
	    
        webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        
        webChromeClient = new WebChromeClient() 
        {
        	// Shown by the WebView while a fullscreen video is still loading.
        	public View getVideoLoadingProgressView() 
        	{
        		ProgressBar pb = new ProgressBar(getContext());
        		pb.setIndeterminate(true);
        		return pb;
        	}
        	
        	protected Object clone() throws CloneNotSupportedException {
				return super.clone();
			}
        	
        	// When the VideoView is the focused child of the given FrameLayout, it is detached and
        	// hosted alone so its completion can end fullscreen. Any other FrameLayout is hosted
        	// whole. A non-FrameLayout view is not hosted, but the callback is still stored and
        	// the fullscreen flag set.
        	public void onShowCustomView(View view, CustomViewCallback callback) 
        	{
        		super.onShowCustomView(view, callback);
        		
        		((Activity) MozzoVideoView.this.getContext()).setVolumeControlStream(AudioManager.STREAM_MUSIC);
        		
        		MozzoVideoView.this.mIsFullscreen = true;
        		
        		MozzoVideoView.this.mViewCallback = callback;
        		
        		if (view instanceof FrameLayout)
        		{
	                FrameLayout frame = (FrameLayout) view;
	                if (frame.getFocusedChild() instanceof VideoView) 
	                {
	                    VideoView video = (VideoView) frame.getFocusedChild();
	                    frame.removeView(video);
	                    setupVideoLayout(video);
	                    MozzoVideoView.this.mCustomVideoView = video;
	                    MozzoVideoView.this.mCustomVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() 
	                    {
	                        public void onCompletion(MediaPlayer mediaPlayer) {
	                            hideVideoView();
	                        }
	                    });
	                } else {
	                	setupVideoLayout(view);
	                }
                }
            }

            @Override
        	public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) 
            {
            }
            
            @Override
        	public void onHideCustomView()
            {
            	super.onHideCustomView();
            }
            
        };
        setWebChromeClient(webChromeClient);
        
	    // Compared by exact name; a platform matching none of these branches loads nothing.
	    if (component.plateforme.equals("YouTube")) 
	    {
	    	// Produces the attribute text loop="1" or loop="0", appended to the iframe tag.
	    	String loopStr = "";
	    	
	    	if(component.loop)
	    		loopStr = "loop=\"1\"";
	    	else
	    		loopStr = "loop=\"0\"";
	    	
	    			// The YouTube ID extracted from the link is HTML-encoded into the embed URL,
	    			// and the iframe fills the whole view with no page margins.
	    			String data = "<html><head>"
	    			+ "<style>* {margin:0;padding:0;}</style></head><body>"
	    			+ "<iframe title=\"YouTube video player\" class=\"youtube-player\" type=\"text/html\"" +
	    			"width=\"100%\" height=\"100%\" src=\"http://www.youtube.com/embed/" + 
	    			TextUtils.htmlEncode(component.getYouTubeTagFromLink()) + "\" frameborder=\"0\" "
	    			+ "autoplay=\"1\" " + loopStr + " allowFullScreen></iframe> </body></html>";

	    			this.loadData(data, "text/html; charset=utf-8", "UTF-8");	    			
	    	} 
	    	else if (component.plateforme.equals("DailyMotion")) 
	    	{
	    		String loopStr = "";
		    	
		    	if(component.loop)
		    		loopStr = "loop=\"1\"";
		    	else
		    		loopStr = "loop=\"0\"";
		    	
	    			// Unlike YouTube, the DailyMotion link is used as the iframe source as it
	    			// stands, only HTML-encoded.
	    			String data = "<html><head>"
	    			+ "<style>body{margin:0;padding:0;background-color: #000;color: #fff;font-family: sans-serif;overflow: hidden;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}</style>"
	    			+ "</head><body><iframe src=\"" + TextUtils.htmlEncode(component.link)
	    			+ "\"\" width=\"100%\" height=\"100%\" \" frameborder=\"0\" "
	    			+  loopStr + " allowfullscreen></iframe></body></html>";

	    			this.loadData(data, "text/html; charset=utf-8", "UTF-8");
	    	} 
	    	else if (component.plateforme.equals("Vimeo")) 
	    	{
	    		String loopStr = "";
		    	
		    	if(component.loop)
		    		loopStr = "loop=\"1\"";
		    	else
		    		loopStr = "loop=\"0\"";
		    	
	    		
    			// The link is formatted into vimeoUrl; a link of 123 gives
    			// player.vimeo.com/video/123?autoplay=1 as the source.
    			String data = "<html><head></head><body><iframe id=\"player\" type=\"text/html\" width=\"100%\" height=\"100%\"" +
    					loopStr + 
    					"src=\"" + TextUtils.htmlEncode(String.format(this.vimeoUrl, component.link)) +
    					"\" frameborder=\"0\" webkitallowfullscreen" +
    					" mozallowfullscreen allowfullscreen></iframe></body></html>";

    			this.loadData(data, "text/html; charset=utf-8", "UTF-8");
	    	
	    	} 
	    	else if (component.plateforme.equals("BrightCove")) 
	    	{
	    		// The player's width and height parameters take the view's size at construction
	    		// time.
	    		String sW = ""+MeasureSpec.getSize(getWidth());
				String sH = ""+MeasureSpec.getSize(getHeight());
				
	    		// Loads the Brightcove script, declares the player object with the player ID, key
	    		// and video link as parameters, then calls createExperiences to build it.
	    		String data = "<html>"
						+ "<head/>"
						+ "<body style=\"margin:0;\">"
						+ "<div style=\"display:none\"></div>"
						+ "<script language=\"JavaScript\" type=\"text/javascript\" src=\"http://admin.brightcove.com/js/BrightcoveExperiences.js\"></script>"
						+ "<object id=\"myVideo\" class=\"BrightcoveExperience\">"
						+ "<param name=\"bgcolor\" value=\"#FFFFFF\" />"
						+ "<param name=\"width\" value=\"" + sW + "\" />"
						+ "<param name=\"height\" value=\"" + sH + "\" />"
						+ "<param name=\"playerID\" value=\""
						+ TextUtils.htmlEncode(component.brightCoveId) + "\" />"
						+ "<param name=\"playerKey\" value=\""
						+ TextUtils.htmlEncode(component.brightCoveKey) + "\" />"
						+ "<param name=\"isVid\" value=\"true\" />"
						+ "<param name=\"isUI\" value=\"true\" />"
						+ "<param name=\"dynamicStreaming\" value=\"true\" />"
						+ " <param name=\"@videoPlayer\" value=\""
						+ TextUtils.htmlEncode(component.link) + "\" />" + " </object>"
						+ "<script type=\"text/javascript\">"
						+ "brightcove.createExperiences();" + "</script>"
						+ "</body>" + "</html>";


				this.loadData(data, "text/html", "utf-8");
				
			} 
	    	else if (component.plateforme.equals("Explicit")) 
			{
				// Explicit links are loaded as a URL rather than wrapped in generated HTML.
				loadUrl(component.link);
			}
	    }
	 
		
	@SuppressLint("NewApi")
	private void setupVideoLayout(View video) 
	{
		// The wrapper consumes only the release of the back key, which leaves fullscreen; the back
		// press itself and all other keys go through the normal dispatch.
		mVideoLayout = new FrameLayout(getContext())
		{

		      @Override
		      public boolean dispatchKeyEvent(KeyEvent event) 
		      {
		          boolean result = true;
		          if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) 
		          {
		        	  hideVideoView();
		          } 
		          else
		          {
		              result = super.dispatchKeyEvent(event);
		          }
		          return result;
		      } 
		};
		mVideoLayout.setBackgroundResource(android.R.color.black);
		mVideoLayout.addView(video);

        // Fills the decor view so the video covers the entire screen.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
        lp.gravity=17;
        
        mRootLayout.addView(mVideoLayout, lp);
        mIsFullscreen = true;
		
	}

	// leave fullscreen video mode
	public void hideVideoView() 
	{
		// The flag check makes repeated calls harmless, as when both the back key and video
		// completion trigger this. mViewCallback is always stored before the flag is set, so it is
		// non-null here.
		if (mIsFullscreen)
		{
			if (mCustomVideoView != null) 
			{
				mCustomVideoView.stopPlayback();
			}
			
			mRootLayout.removeView(mVideoLayout);
			
			// Tells the WebView its custom view is gone, so the player can return to its inline
			// state.
			mViewCallback.onCustomViewHidden();
			webChromeClient.onHideCustomView();
			
			((Activity) getContext()).setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
			
			mIsFullscreen = false;
		}

	}

	
	@Override
	public void onDraw(Canvas canvas)
	{
		// Draws an entry-effect frame: the view is painted, then covered by a rectangle in
		// backColor. For the push effects the rectangle slides off by (1 - factor) of the view's
		// size. At width 400 and factor 0.25, PushLeft shifts it by -300, leaving 100 px covered
		// at the left edge.
		if(!this.ready && this.effectFactor != -1)
		{
			dstRect.set(0, 0, getWidth(), getHeight());
			
			if(component.effect.equals("Alpha") || component.effect.equals("Dissolve") || component.effect.equals("Divide"))
				filtering.setAlpha((int)(255f*this.effectFactor));
			else if(component.effect.equals("PushLeft"))
			{
				int nShiftX = -(int) ((1-this.effectFactor)*getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushRight"))
			{
				int nShiftX = (int) ((1-this.effectFactor)*getWidth());
				dstRect.left += nShiftX;
				dstRect.right += nShiftX;
			}
			else if(component.effect.equals("PushTop"))
			{
				int nShiftY = -(int) ((1-this.effectFactor)*getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			else if(component.effect.equals("PushDown"))
			{
				int nShiftY = (int) ((1-this.effectFactor)*getHeight());
				dstRect.top += nShiftY;
				dstRect.bottom += nShiftY;
			}
			
			filtering.setColor(component.backColor);
			filtering.setStyle(Paint.Style.FILL);
			
			// Without hardware acceleration the canvas is first clipped to the zone shape, so
			// neither the web content nor the covering rectangle spill outside it.
			if(!MozzoHardwareAcc.isHardwareAccelerated(this))
				this.component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, false, 0, 0);
			super.onDraw(canvas);
			canvas.drawRect(dstRect, filtering);
		}
		else
			super.onDraw(canvas);
		
		
	    // Non-rectangular zones under hardware acceleration get their mask bitmap stretched over
	    // the whole view.
	    if(MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
		{
			// After generateMask returns, masking is checked again below, so the mask is drawn in
			// this same frame if it has been set by then.
			if(masking == null)
			{
				try 
				{
					MozzoIAC_LayoutHelper.generateMask(page, magView, component, this, true);
				}
				catch (IOException e)
				{
					Log.e("MOZZO_READER", "IOException caught while generating mask for video view");
				}
			}
			else
				this.masking = MozzoBitmapManager.instance.lockBitmap(this.masking);
			
			if(this.masking != null)
			{
				this.srcRectMask.set(0, 0, this.masking.width, this.masking.height);
				this.dstRectMask.set(0, 0, getWidth(), getHeight());
				canvas.drawBitmap(this.masking.bmp, this.srcRectMask, this.dstRectMask, null);
				this.masking.lock = false;
			}
		}
		
		
		// Centres the foreground image, scaled by view size over bitmap size. For a 400x300 view
		// and a 200x150 bitmap, both ratios are 2, so the destination is (0,0)-(400,300).
		if(MozzoHardwareAcc.isHardwareAccelerated(this) && component.foregroundImage != null && !component.foregroundImage.equals(""))
		{
			try 
			{
				MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
				float wRatio = (float)getWidth()/foregroundImage.bmp.getWidth(); 
				float hRatio = (float)getHeight()/foregroundImage.bmp.getHeight();
				srcForegroundRect.set(0, 0, foregroundImage.width, foregroundImage.height);
				dstForegroundRect.set((getWidth()>>1)-(foregroundImage.width>>1)*wRatio, (getHeight()>>1)-(foregroundImage.height>>1)*hRatio, (getWidth()>>1)+(foregroundImage.width>>1)*wRatio, (getHeight()>>1)+(foregroundImage.height>>1)*hRatio);
				matrix.reset();
				this.filtering.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
				
				matrix.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL );
				canvas.drawBitmap(foregroundImage.bmp, matrix, filtering);
				foregroundImage.lock = false;

			}
			catch (IOException e)
			{
				Log.e("MOZZO_READER", "IOException caught while drawing diaporama", e);
			}
		}
		
	}

	
	// IMPLEMENTS MozzoIACView
	
	@Override
	public MozzoIAComponent getComponent() 
	{
		return this.component;
	}

	@Override
	public MozzoPage getPage() 
	{
		return this.page;
	}
	
	/**
	 * Does work only under software rendering; with hardware acceleration, masking and foreground
	 * are handled in onDraw.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onLayout(boolean changed, int l, int t, int b, int r) 
	{
		if(!MozzoHardwareAcc.isHardwareAccelerated(this))
		{
			// Built once. It redraws the page pixels behind the zone on a surface placed above the
			// video, clipped with setClipping. Its sixth argument is true here, while onDraw
			// passes false. The foreground image is drawn last.
			if(this.drawOver == null && !component.zone.maskType.equals("rectangle"))
			{
				this.drawOver = new SurfaceView(getContext())
				{
					@Override
					public void draw(Canvas canvas) 
					{
						int nSaveCount = canvas.save();
						MozzoVideoView.this.component.zone.setClipping(canvas, magView.m_wRatioForPicto, magView.m_hRatioForPicto, false, component.backColor, true, 0, 0);
						
						try 
						{
							// In landscape the requested page width is half the mag width.
							MozzoBitmap pageBmp = MozzoVideoView.this.page.getBitmapForSize(magView.landscape?magView.magWidth>>1:magView.magWidth, 
									magView.magHeight, !MozzoVideoView.this.magView.zooming);

							if (pageBmp != null) 
							{
								// These ratios convert page coordinates to bitmap pixels. For a
								// 512 px bitmap of a 1024 px page the ratio is 0.5, so a zone at
								// x=200 is read from bitmap x=100.
								float wPageRatio = (float) pageBmp.width / magView.mzFile.width;
								float hPageRatio = (float) pageBmp.height / magView.mzFile.height;

								RectF srcPageRect = new RectF(component.zone.xInPage *wPageRatio,
															  component.zone.yInPage *hPageRatio, 
															  (component.zone.xInPage+component.zone.maskWidth) *wPageRatio,
															  (component.zone.yInPage+component.zone.maskHeight)*hPageRatio);
								
								RectF dstPageRect = new RectF(0, 0, getWidth(), getHeight());
							
								
								Matrix matrix = new Matrix();
								Paint paint = new Paint();
								paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
								matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL );
								canvas.drawBitmap(pageBmp.bmp, matrix, paint);
								pageBmp.lock = false;
							} 
							else 
							{
									// no page bitmap: draw the HD tiles overlapping the zone, column by column
									Iterator<MozzoTile> i = page.hd_tiles.iterator();
									// Tiles are taken in column-major order: top advances each
									// step and wraps after hd_rows, then left advances. With
									// hd_rows 3, the fourth tile sits at column 1, row 0.
									int left = 0;
									int top = 0;
									MozzoTile currentTile = null;
			 
									int tileWidth = 256;	
									int tileHeight = 256;	
									
									// Each 256 px tile is read over its full pixel range.
									RectF srcPageRect = new RectF(0, 0, 255, 255);
									RectF dstPageRect = null;
									
									
									while (i.hasNext())
									{
										currentTile = i.next();
										Matrix matrix = new Matrix();
										
										float fLeft = left*tileWidth;
										float fTop = top*tileHeight;

										// A tile is skipped only when it lies wholly left of,
										// right of, above or below the zone; a tile that merely
										// touches an edge is still drawn.
										if(!(component.zone.xInPage > fLeft+tileWidth ||
												 component.zone.xInPage + component.zone.maskWidth < fLeft ||
												 component.zone.yInPage > fTop+tileHeight ||
												 component.zone.yInPage + component.zone.maskHeight < fTop))
										{
											
											// The tile's position is taken relative to the zone
											// origin and scaled by the mag view's picto ratios
											// into view coordinates.
											dstPageRect = new RectF((-component.zone.xInPage+(left*tileWidth))*magView.m_wRatioForPicto, 
													 			   (-component.zone.yInPage+top*tileHeight)*magView.m_hRatioForPicto,
													 			   (-component.zone.xInPage+(left+1)*tileWidth)*magView.m_wRatioForPicto, 
													 			   (-component.zone.yInPage+(top+1)*tileHeight)*magView.m_hRatioForPicto);
											
											matrix.setRectToRect(srcPageRect, dstPageRect, Matrix.ScaleToFit.FILL );
										
												try 
												{
													// A missing tile bitmap is loaded on demand, by a
													// different reader depending on the issue format;
													// for any other format it stays null and the tile is
													// skipped.
													if (currentTile.bmp == null) 
													{
														 if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZ) 
															 MozzoBitmapManager.instance.getFromMz(page.hd_offset + currentTile.offset, 
																								   currentTile.size, 
																								   currentTile,
																								   null,
																								   false);
													     else if (MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_MZV || MozzoBitmapManager.instance.mzFile.format == MozzoIssue.MozzoFormat.FORMAT_BLUE) 
													    	 MozzoBitmapManager.instance.getFromMzvHD(page, page.index, currentTile.index, currentTile, false);
													}
													
													if(currentTile.bmp != null && currentTile.bmp.bmp != null)
													{
														Paint paint = new Paint();
														paint.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
														canvas.drawBitmap(currentTile.bmp.bmp, matrix, paint);		
														currentTile.bmp.lock = false;
					
													}
												} 
												catch (IOException e) 
												{
													Log.e("MOZZO_READER", "IOException caught while creating video view mask", e);
												}
											}

										top++;
										if(top >= page.hd_rows)
										{
											top=0;
											left++;
										}
										
									}
							}
						}
						catch (IOException e) 
						{
							Log.e("MOZZO_READER", "IOException caught while creating video view mask", e);
						}
						
						// The clip is dropped before the foreground image, so that image is not
						// cut by the zone shape.
						canvas.restoreToCount(nSaveCount);
						
						if(component.foregroundImage != null && !component.foregroundImage.equals(""))
						{
							try 
							{
								MozzoBitmap foregroundImage = MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
								
								// Here the scale is view size over zone mask size, not over the
								// bitmap size as in onDraw.
								float wRatio = (float)getWidth()/component.zone.maskWidth; 
								float hRatio = (float)getHeight()/component.zone.maskHeight;
								
								RectF srcForegroundRect = new RectF(0, 0, foregroundImage.width, foregroundImage.height);
								RectF dstForegroundRect = new RectF((getWidth()>>1)-(foregroundImage.width>>1)*wRatio, 
										(getHeight()>>1)-(foregroundImage.height>>1)*hRatio, 
										(getWidth()>>1)+(foregroundImage.width>>1)*wRatio,
										(getHeight()>>1)+(foregroundImage.height>>1)*hRatio); 
								
								
								Matrix m = new Matrix();
								Paint filtering = new Paint();
								filtering.setFilterBitmap(MozzoConsts.FILTER_BITMAP);
								m.setRectToRect(srcForegroundRect, dstForegroundRect, Matrix.ScaleToFit.FILL);
								canvas.drawBitmap(foregroundImage.bmp, m, filtering);
								foregroundImage.lock = false;
							}
							catch (IOException e)
							{
								Log.e("MOZZO_READER", "IOException caught while drawing diaporama", e);
							}
							
						}
		           
					}
				};
				
				// A SurfaceView skips draw by default. Enabling it and ordering the surface on top
				// puts the overlay above the video.
				this.drawOver.setWillNotDraw(false);
				
				this.drawOver.setZOrderOnTop(true);
	
				this.addView(this.drawOver);
			}
			
			// keep the Flash plugin surface below the mask overlay
			for(int i = 0, childCount = getChildCount(); i < childCount; i++)
			{
				View child = getChildAt(i);
				if(child.getClass().toString().equals("class com.adobe.flashplayer.FlashPaintSurface"))
				{
					  child.layout(getScrollX(), 
							       getScrollY(), 
							       getScrollX() + getWidth(), 
							       getScrollY() + getHeight());
					  
					  this.flashSurface = (SurfaceView) child;
					  
					  this.flashSurface.setZOrderOnTop(false);
						
					  if(this.drawOver != null)
					  {
						  this.removeView(this.drawOver);
						  this.drawOver.setZOrderOnTop(true);
						  this.addView(this.drawOver);
					  }
						
	 		          break;
				}
			}
			// Offsetting by the scroll position keeps the overlay over the visible viewport.
			if(this.drawOver != null)
			{
				drawOver.layout(getScrollX(), 
					       		getScrollY(), 
					       		getScrollX() + getWidth(), 
					       		getScrollY() + getHeight());
			}
		}
	}

	@Override
	public void layout() 
	{
		// Positions the view, regenerates the mask on the hardware path, and, while not ready,
		// either starts the entry effect or marks the view ready.
		MozzoIAC_LayoutHelper.layout(magView, this, this, -1);
		
		if(MozzoHardwareAcc.isHardwareAccelerated(this) && !component.zone.maskType.equals("rectangle"))
		{
			try 
			{
				MozzoIAC_LayoutHelper.generateMask(this.page, this.magView, this.component, this, true);
			}
			catch (IOException e)
			{
				Log.e("MOZZO_READER", "IOException caught while generating mask for video view");
			}

		}
		
		if(!this.ready)
		{
			// Starts a 1000 ms effect only if none has reported progress yet. If the effect is
			// null or None, the view is ready at once. If an effect is already running, neither
			// branch acts and onAnimationEnd sets ready.
			if(effectFactor == -1 && this.component.effect != null && !this.component.effect.equals("None"))
			{
				MozzoEffectAnimation oEffect = new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				this.startAnimation(oEffect);
			}
			else if(this.component.effect == null || this.component.effect.equals("None"))
			{
				this.ready = true;
			}
		}
		
	}

	@Override
	public void unload() 
	{
		// Reports the end of this interactivity to the statistics collector when one exists.
		if(MozzoReaderController.statistic != null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		
		// Clears the page before destroying the WebView; the view cannot be reused after this. The
		// foreground bitmap is then released from the manager if it was loaded.
		this.loadUrl("");
        this.destroy();
        this.destroyDrawingCache();
        
        MozzoBitmap foreground = MozzoBitmapManager.instance.findFromZip(this.component.foregroundImage);
		if(foreground != null)
			MozzoBitmapManager.instance.unload(foreground);
	}
	

	@Override
	public void setEffectInterpolation(float factor) 
	{
		// Uses postInvalidate, so the animation may call this off the UI thread; the next onDraw
		// uses the new factor.
		this.effectFactor = factor;
		postInvalidate();
	}

	@Override
	public boolean acceptScroll() 
	{
		// Scrolling and raw touch up or down are never claimed; double tap, swipe and scale follow
		// eventsDisabled.
		return	false;
	}

	@Override
	public boolean acceptDoubleTap() 
	{
		return !component.eventsDisabled;
	}
	
	@Override
	public boolean acceptSwipe() 
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptScale() 
	{
		return !component.eventsDisabled;
	}
	
	@Override
	public boolean onSwipe(int direction, float startX, float startY, float velocityX, float velocityY) 
	{
		return !component.eventsDisabled;
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onDoubleTap(float posX, float posY) 
	{
		// Before KitKat a double tap opens fullscreen playback; from KitKat on a single tap does.
		// Both first close the activated component and consume the gesture.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
		{
				magView.closeActivated(this, false);
				component.toFullscreen(page, this.getContext(), magView.controller, null, true);
		}
		return true;
	}

	@Override
	public boolean onScroll(float diffX, float diffY, float posX, float posY) 
	{
		return false;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onSingleTap(float posX, float posY) 
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			magView.closeActivated(this, false);
			component.toFullscreen(page, this.getContext(), magView.controller, null, true);
		}
		return true;
	}
	
	@Override
	public boolean onScale(float x, float y, float factor) 
	{
		return !component.eventsDisabled;
	}

	@Override
	public boolean acceptTouchUp() 
	{
		return false;
	}

	@Override
	public boolean acceptTouchDown() 
	{
		return false;
	}

	@Override
	public boolean onTouchUp() 
	{
		return false;
	}

	@Override
	public boolean onTouchDown(float x, float y) 
	{
		return false;
	}


	// IMPLEMENTS AnimationListener

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// Runs only once; the relayout lets layout() see ready set, so no new effect starts and
		// onDraw draws normally.
		if(!this.ready)
		{
			this.ready = true;
			requestLayout();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) 
	{
		
	}

	@Override
	public void onAnimationStart(Animation animation) 
	{
		
	}


	@Override
	public MozzoBitmap getMasking()
	{
		return this.masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp)
	{
		this.masking = mBmp;
	}
	
	@Override
	public void reverseEffect() 
	{
		// Tears down the player, shows the component's picto again, detaches this view from the
		// mag view and stops routing events to it before relayout.
		unload();
		
		this.component.hidePicto = false;
		this.magView.removeView(this);
		
		this.magView.routeEventsToActivated = false;
		this.magView.requestLayout();
	}

	
}
