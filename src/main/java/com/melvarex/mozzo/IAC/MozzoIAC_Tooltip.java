/*
 * Tooltip popup: initSpecific reads six Properties, and activate builds an HTML page from the
 * title, the inner part of the body, the credits and optional share icons. That page goes into a
 * MozzoWebView wrapped in a MozzoTooltipView, both sized from Size relative to the page width.
 * toFullscreen is the entry point from a button: it stores the sending button, which layout reads
 * to place the popup, and so it must run before layout. Here super.activate runs even when
 * activation is disallowed.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;
import android.view.View;

import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.zones.MozzoZoneRectangle;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_Tooltip extends MozzoIAComponent {

	public String	body;
	public String	title;
	public String	link;
	public String	credits;
	public String	size;
	public boolean	shared;
	private MozzoIAC_Button sender;
	
	public MozzoIAC_Tooltip(Context context, JSONObject jsonContent, MozzoMzFile mzFile, int pageNum, String type) throws JSONException {
		super(context, jsonContent, mzFile, pageNum, type);
	}
	
	protected void initSpecific(JSONObject jsonContent) throws JSONException {
		JSONObject properties = jsonContent.getJSONObject("Properties");
		this.body = properties.getString("Body");
		this.title = properties.getString("Title");
		this.link = properties.getString("Link");
		this.credits = properties.getString("Credits");
		this.size = properties.getString("Size");
		// Share icons are enabled only when SocialNetwork is exactly the string "true".
		this.shared = properties.getString("SocialNetwork").equals("true");
	}

	@Override
	public void activate(MozzoMagView magazine, MozzoPage page, boolean inPaper) {
		super.activate(magazine, page, inPaper);
		if(magazine.controller.IACanBeenActivated){
			MozzoWebView web = new MozzoWebView(context, page, this, magazine)
			{
				public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
				{
					int width = 0;
					
					// For a page 1024 wide: Small gives 256, Medium 341, Large 512 and Fullscreen
					// 960. Any other Size leaves the width, and therefore the height, at 0.
					if(size.equals("Small"))
						width = magView.mzFile.width >> 2;
					else if(size.equals("Medium"))
						width = magView.mzFile.width / 3;
					else if(size.equals("Large"))
						width = magView.mzFile.width >> 1;
					else if(size.equals("Fullscreen"))
						width = magView.mzFile.width - 64;
					
					// The height keeps the page's aspect ratio: on a 1024x768 page, Small gives
					// 256*768/1024 = 192.
					int height = (magView.mzFile.height * width) / magView.mzFile.width;
					
					// Page units are turned into screen pixels with the magazine's ratios, and
					// EXACTLY forces that size on the web view.
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * magView.m_wRatioForPicto),MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * magView.m_hRatioForPicto),MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				};
			};
			web.doClipping = false;
			
			String content = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Untitled Document</title></head><body bgcolor=\"#ffffff\">";
			if(title != null && title.length() > 0)
			{
				if(link != null && link.length() > 0)
					content += "<p><a href=\"" + link + "\"><font style=\"text-align:justify;font-size:" + 18 + "px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p></a>";
				else
					content += "<p><font style=\"text-align:justify;font-size:" + 18 + "px; text-decoration:none;font-family: 'Helvetica';\"><strong>" + title + "</span></strong></font></p>";
			}			
			
			// Only the text after the six characters of "<body>" is copied. When the tag is absent
			// or starts the string, no body content is added.
			int posDebut = body.indexOf("<body>");
			int posFin = body.indexOf("</body>");
			
			if(posDebut > 0)
			{
				content += body.substring(posDebut + 6,posFin - 1);
			}
			if(credits != null && credits.length() > 0) 
				content += "<p align=\"right\"><font style=\"text-align:right;color:#656565;font-size:" + 18 + "px; text-decoration:none; font-family: 'Helvetica';\">" + credits + "</font></p>";
			
			File file = null;
			String path = null;
			
			// Each icon is looked up by file name among the content's files and is added only if
			// the file exists. path is taken only from the first icon's folder.
			if(shared){
				file = MozzoFileProxy.getFile("facebook.png",mzFile.contentId);
				if(file != null && file.exists())
				{
					path = file.getParentFile().getAbsolutePath();
					content += "<p align=\"right\"><a href=\"" + "http://www.facebook.com/share.php?u=" + link + "&title=" + title + "\"><img src=\"file:" + file.getName() + "\"></a>";
				}
				
				file = MozzoFileProxy.getFile("twitter.png",mzFile.contentId);
				if(file != null && file.exists())
					content += "<a href=\"" + "http://www.twitter.com/twit?url=" + link + "\"><img src=\"file:" + file.getName() + "\"></a>";
				
				file = MozzoFileProxy.getFile("mail.png",mzFile.contentId);
				if(file != null && file.exists())
					content += "<a href=\"" + "mailto:?subject=" + title + "&body=" + link + "\"><img src=\"file:" + file.getName() + "\"></a>";
				
				content += "</p>";
			}
			
			content += "</body></html>";
			
			web.setInitialScale(100);
			
			// The base URL lets the relative "file:" image sources resolve against the icon
			// folder. loadData is used when the first icon was not found.
			if(path != null)
				web.loadDataWithBaseURL("file://" + path + "/", content, "text/html", "utf-8","");
			else
				web.loadData(content, "text/html", "utf-8");

			MozzoTooltipView tooltipView = new MozzoTooltipView(context, page, this, magazine, web)
			{
				public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
				{
					int width = 0;
					
					if(size.equals("Small"))
						width = magView.mzFile.width >> 2;
					else if(size.equals("Medium"))
						width = magView.mzFile.width / 3;
					else if(size.equals("Large"))
						width = magView.mzFile.width >> 1;
					else if(size.equals("Fullscreen"))
						width = magView.mzFile.width - 64;
					
					int height = (magView.mzFile.height * width) / magView.mzFile.width;
					
					widthMeasureSpec = MeasureSpec.makeMeasureSpec((int) (width * magView.m_wRatioForPicto),MeasureSpec.EXACTLY);
					heightMeasureSpec = MeasureSpec.makeMeasureSpec((int) (height * magView.m_hRatioForPicto),MeasureSpec.EXACTLY);
					
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				};
				
				// Places the popup's right and bottom edges at the button's centre, then keeps it
				// 64 page units from the edges. For example, a button at x 100 with a mask 40 wide
				// and a popup 256 wide gives 100+20-256 = -136, which is clamped to 64.
				public void layout()
				{
					int width = 0;
					
					if(size.equals("Small"))
						width = magView.mzFile.width >> 2;
					else if(size.equals("Medium"))
						width = magView.mzFile.width / 3;
					else if(size.equals("Large"))
						width = magView.mzFile.width >> 1;
					else if(size.equals("Fullscreen"))
						width = magView.mzFile.width - 64;
					
					int height = (magView.mzFile.height * width) / magView.mzFile.width;

					int x = sender.zone.xInPage + (sender.zone.maskWidth >> 1) - width;
					int y = sender.zone.yInPage + (sender.zone.maskHeight >> 1) - height;

					// keep the tooltip at least 64 px away from the page edges
					if(x < 64)
						x = 64;
					// When the popup is wider than the page minus 128, this second clamp wins and
					// x ends up below 64.
					if(x + width > magView.mzFile.width - 64)
						x = magView.mzFile.width - 64 - width;
					
					if(y < 64)
						y = 64;
					if(y + height > magView.mzFile.height - 64)
						y = magView.mzFile.height - 64 - height;

					zone = new MozzoZoneRectangle(x, y, width, height);
					
					// The screen position adds the magazine's centring offset in the view and its
					// scroll shift to component.zone scaled by the ratios.
					int xLayout = (int) (((magView.getWidth() - magView.magWidth) >> 1) + magView.shiftX + (magView.m_wRatioForPicto * component.zone.xInPage));
					int yLayout = (int) (((magView.getHeight() - magView.magHeight) >> 1) + magView.shiftY + (magView.m_hRatioForPicto * component.zone.yInPage));

					// In landscape, the even-indexed page of the visible pair (currentPage when
					// even, otherwise currentPage+1) is shifted right by half the spread width.
					if (magView.landscape) {
						if ((magView.currentPage & 1) == 0) {
							if (magView.mzFile.getPage(magView.currentPage) == page)
								xLayout += magView.magWidth >> 1;
						} else if (magView.mzFile.getPage(magView.currentPage+1) == page)
							xLayout += magView.magWidth >> 1;
					}

					float widthLayout = magView.m_wRatioForPicto * component.zone.maskWidth;
					float heightLayout = magView.m_hRatioForPicto * component.zone.maskHeight;
					layout(xLayout, yLayout, (int)widthLayout + xLayout, (int)heightLayout + yLayout);
				}
			};
			
			magazine.addComponentView(tooltipView, inPaper);
		}
	}

	@Override
	public void toFullscreen(MozzoPage page, Context c, MozzoReaderController controller, MozzoIAC_Button button, boolean inPaper) {
		// sender must be set before activate, because layout reads sender.zone to position the
		// popup.
		this.sender = button;
		layer = 999;
		activate(controller.magView, page, true);
	}
}
