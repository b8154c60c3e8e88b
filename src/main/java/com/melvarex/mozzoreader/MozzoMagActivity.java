/*
 * Sets up a full-screen magazine reader screen. It sizes a shared bitmap memory budget from the
 * device memory class, loads the reader layout, wires the pages button to open or close page
 * navigation, then reads the launch extras and initialises the controller taken from the layout.
 * Touch events are also fed to the controller's gesture filter, and the controller is destroyed
 * with the activity. The controller stays null until the end of onCreate, so the touch and click
 * handlers check it first.
 */
package com.melvarex.mozzoreader;

import android.app.Activity;
import android.app.ActivityManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue;

public class MozzoMagActivity extends Activity {

	private MozzoReaderController controller;
	private Button pagesButton;

	@Override
	public boolean dispatchTouchEvent(MotionEvent me) {
		// The gesture filter sees each event before the views do, and the event is still
		// dispatched as usual.
		if (controller != null && controller.magView.gestureFilter != null) {
			controller.magView.gestureFilter.onTouchEvent(me);
		}

		return super.dispatchTouchEvent(me);
	}

	@Override
	public void onDestroy() {
		if (controller != null) {
			controller.destroy();
		}
		super.onDestroy();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActivityManager actvityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		int memClass = actvityManager.getMemoryClass();
		// The memory class is in megabytes and the integer division truncates before scaling: 64
		// gives 64*7/10 = 44, so the budget is 44,000,000.
		MozzoBitmapManager.instance.MAX_SIZE = memClass * 7 / 10 * 1000000;
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		MozzoBitmapManager.instance.context = this;

		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		setContentView(MozzoConsts.RES_LAYOUT_MOZZOREADER);

		pagesButton = (Button) findViewById(MozzoConsts.RES_ID_PAGE_BUTTON);
		pagesButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (controller != null && controller.magView != null) {
					// A null pageNav means navigation is closed; opening it closes other activated
					// components and sends events only to it.
					if (controller.pageNav == null) {
						controller.pageNavigation();
						controller.magView.closeAllActivated(true, false);
						controller.magView.routeEventsToActivated = true;
						controller.magView.activatedComponent.add(controller.pageNav);
					} else {
						controller.closePageNav();
					}
				}
			}
		});
		Bundle extras = getIntent().getExtras();
		String contentId = extras.getString("CONTENT_ID");
		String domain = extras.getString("DOMAIN");
		String name = extras.getString("NAME");
		String pubDate = extras.getString("PUBDATE");
		String slideMode = extras.getString("SLIDEMODE");
		String scrollMode = extras.getString("SCROLLMODE");
		MozzoIssue.ReadingDirection readingDirection;

		boolean bSlideMode = false;
		boolean bScrollMode = false;

		// Only "1" or "2" enables the mode; a missing extra or any other value leaves it off.
		if (slideMode != null && (slideMode.equals("1") | slideMode.equals("2")))
			bSlideMode = true;
		if (scrollMode != null && (scrollMode.equals("1") | scrollMode.equals("2")))
			bScrollMode = true;

		readingDirection = MozzoIssue.ReadingDirection.LEFT_TO_RIGHT;

		// The controller is a view in the layout, so this lookup must follow setContentView.
		controller = (MozzoReaderController) findViewById(MozzoConsts.RES_ID_READER_CONTROLLER);
		controller.init(contentId, domain, name, pubDate, null, true, bSlideMode, bScrollMode, readingDirection);
	}
}
