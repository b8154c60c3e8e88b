/*
 * Runs the full-screen reader for one magazine issue. onCreate reads the issue settings from the
 * launching Intent, points the static file proxy and bitmap manager at this issue, builds a
 * MozzoReaderController as the content view and attaches an FCReaderMenuView as its only listener.
 * The lifecycle methods then pause and resume the file, the preview timer, bookmarks and reading
 * statistics. In PREVIEW mode, the PreviewManager callback shows a buy popup once the preview time
 * runs out. Every exit goes through finish(ReaderCloseAction), which returns the close action,
 * content id and play mode to the caller.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.mozzo.IAC.MozzoExternalRuleListener;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoConsts;
import com.melvarex.mozzo.MozzoFileProxy;
import com.melvarex.mozzo.MozzoNativeInterface;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoIssue.ReadingDirection;
import com.melvarex.mozzo.utils.MozzoUtils;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.utils.BookmarksManager;
import com.melvarex.utils.PreviewManager;
import com.melvarex.utils.ReaderEventsListener;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler;
import com.melvarex.widget.readerMenu.BuyIssuePopupHandler.BuyIssuePopupCallback;
import com.melvarex.widget.readerMenu.FCReaderMenuView;

import java.lang.ref.WeakReference;

/**
 * Also receives rule callbacks from the reader engine through MozzoExternalRuleListener.
 */
public class FCReadActivity extends Activity implements MozzoExternalRuleListener {

	/**
	 * Sent back to the caller as its name in READER_CLOSE_ACTION, so the caller can tell a plain
	 * close from a request to buy.
	 */
	public enum ReaderCloseAction {
		DEFAULT, PURCHASE
	}

	public static String RSAKeyDir = null;
	/**
	 * Static reference to the most recent reader, assigned as the last step of onCreate.
	 */
	public static FCReadActivity readerInstance;
	public MozzoReaderController controller = null;
	/**
	 * Filled in onCreate and read by getPixelHeightForInch, so that method needs onCreate to have
	 * run.
	 */
	public DisplayMetrics displayMetrics = null;

	private PreviewManager previewManager;
	private BuyIssuePopupHandler buyIssuePopupHandler;
	private BookmarksManager bookmarksManager;

	public String documentRootDir;
	public String issueContentId;
	public IssuePlayMode issuePlayMode;
	private int previewDurationInSeconds;
	private String issuePrice;
	private String categoryName;
	private String contentName;
	private String contentDate;

	/**
	 * Comes from HAS_REFLOW and is only exposed through isReflowActivated.
	 */
	private boolean hasReflow;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Frees bitmaps before a new issue loads; any failure is printed and ignored so that
			// start-up goes on.
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		// These engine constants are static, so they must hold this app's resource ids before the
		// controller is built and inflates fullscreen web and video layouts.
		MozzoConsts.RES_DRAW_CLOSE_BMP = R.drawable.close_fullscreen;
		MozzoConsts.RES_DRAW_CLOSE_SEL = R.drawable.close_fullscreen_selector;
		MozzoConsts.RES_RELATIVE_LAYOUT_FULLSCREEN_WEBVIEW = R.layout.fullscreen_web_layout;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN = R.layout.full_screen_web_video;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_MAIN_CONTENT = R.id.main_content;
		MozzoConsts.RES_WEBVIEW_VIDEO_FULLSCREEN_CUSTOM_CONTENT = R.id.fullscreen_custom_content;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW = R.id.fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_CLOSE_BUTTON = R.id.close_fullscreen_web_view;
		MozzoConsts.RES_ID_FULLSCREEN_WEBVIEW_LOADER = R.id.progressBar1;

		// Native interface will be used
		MozzoNativeInterface.NATIVE_AVAILABLE = true;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		// The Intent must carry extras; Enum.valueOf throws on a null or unknown READING_DIRECTION
		// or PLAY_MODE name, so both keys must hold exact enum names.
		final Bundle extras = getIntent().getExtras();
		issueContentId = extras.getString("CONTENT_ID");
		final String slideMode = extras.getString("SLIDEMODE");
		final String scrollMode = extras.getString("SCROLLMODE");
		final ReadingDirection readingDirection = ReadingDirection.valueOf(extras.getString("READING_DIRECTION"));
		hasReflow = extras.getBoolean("HAS_REFLOW");
		issuePlayMode = ReadIssueCommand.IssuePlayMode.valueOf(extras.getString("PLAY_MODE"));
		documentRootDir = extras.getString("DOCROOTDIR");
		previewDurationInSeconds = extras.getInt("PREVIEW_PERIOD");
		issuePrice = extras.getString("ISSUE_PRICE");

		categoryName = extras.getString("CATEGORY_NAME");
		contentName = extras.getString("CONTENT_NAME");
		contentDate = extras.getString("CONTENT_DATE");

		// Change Directory
		MozzoFileProxy.overloadedDir = documentRootDir;

		// The bitmap budget is the VM's maximum heap in bytes minus 8000000, and all of it starts
		// out available.
		MozzoBitmapManager.instance.MAX_SIZE = (int) (Runtime.getRuntime().maxMemory() - 8000000);
		MozzoBitmapManager.instance.available = MozzoBitmapManager.instance.MAX_SIZE;
		MozzoBitmapManager.instance.context = this;

		boolean scrollModeEnabled = false; // declared here because we need it
											// to init the controller...
		if (scrollMode != null && (scrollMode.equals("1") || scrollMode.equals("2"))) {
			scrollModeEnabled = true;
		}

		boolean slideModeEnabled = false; // declared here because we need it to
											// init the controller...
		if (slideMode != null && (slideMode.equals("1") || slideMode.equals("2"))) {
			slideModeEnabled = true;

			// Slide mode "1" forces landscape and "2" forces portrait, keeping the reversed
			// variant when the device is already turned that way. For example, with mode "1" at
			// ROTATION_180 the screen stays reverse landscape rather than flipping around.
			final int deviceOrientation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
			if (slideMode.equals("1")) {
				if (deviceOrientation == Surface.ROTATION_180) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				}
			} else if (slideMode.equals("2")) {
				if (deviceOrientation == Surface.ROTATION_90) {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
				} else {
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			}
		}

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// The controller is built here and initialised below, after the preview callback and
		// bookmarks are set up. It is also the view passed to setContentView.
		controller = new MozzoReaderController(this);

		previewManager = PreviewManager.getPreviewManager();
		previewManager.setPreviewManagerCallback(previewManagerCallback);
		configureBookmarksManager();

		controller.init(issueContentId, null, null, null, this, true, slideModeEnabled, scrollModeEnabled, readingDirection);

		MozzoReaderController.statistic = new ReaderEventsListener(contentName, contentDate);

		final FCReaderMenuView readerMenuView = (FCReaderMenuView) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.reader_menu_view, null);
		readerMenuView.controller = new WeakReference<MozzoReaderController>(controller);
		readerMenuView.slideMode = slideModeEnabled;

		// The controller holds a single listener field, so assigning the menu here replaces any
		// earlier listener.
		this.controller.listener = readerMenuView;// Only 1 listener
		this.controller.addExtraComponent(readerMenuView);

		this.setContentView(this.controller);

		displayMetrics = new DisplayMetrics();
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		// The same metrics are copied into the shared MozzoUtils.dm as well as this activity's own
		// field.
		this.getWindowManager().getDefaultDisplay().getMetrics(MozzoUtils.dm);

		// Sets the enter animation; the matching exit pair is set in finish().
		this.overridePendingTransition(R.anim.open_translate, R.anim.close_scale);

		this.buyIssuePopupHandler = new BuyIssuePopupHandler();

		GenericMagDataHolder.getSharedInstance().getGoogleAnalyticsManager().sendScreenNameTag(String.format("%s:%s", "Reader", issueContentId));

		FCReadActivity.readerInstance = this;

	}

	/**
	 * Picks the bookmark account node from the path after "issues" in documentRootDir.
	 * "/x/issues/abc/" splits into "/x/" and "/abc/", which gives "abc/". With no "issues", more
	 * than one "issues", or "issues" at the very end (the trailing empty part is dropped, so
	 * "/x/issues" gives one part), PUBLIC is used instead.
	 */
	private void configureBookmarksManager() {
		bookmarksManager = BookmarksManager.getBookmarksManager();
		String rootNodeForBookmarks;
		final String[] parts = documentRootDir.split("issues");
		if (parts.length == 2) {
			rootNodeForBookmarks = parts[1].replaceFirst("/", "");
		} else {
			rootNodeForBookmarks = BookmarksManager.PUBLIC;
		}
		bookmarksManager.setAccountNodeName(rootNodeForBookmarks);
		bookmarksManager.setCurrentIssueContentId(issueContentId);
		bookmarksManager.loadBookmarksFromStorage();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// overloadedDir is static, so it is set again on every resume so that file reads use this
		// issue's root.
		MozzoFileProxy.overloadedDir = documentRootDir;

		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}

		if (controller != null) {
			if (controller.magView != null) {
				if (controller.magView.mzFile != null) {
					controller.magView.mzFile.resume();
				}
				// Removes autostart components before autostartComponent runs so that they don't
				// pile up across resumes.
				this.cleanAutostartInteractivityView();
				controller.magView.autostartComponent();
			}
		}
		// FLAG_SECURE, set in onCreate, stays on only while a preview is running. A full read, or
		// a preview whose buy popup is already showing, clears it. Only the preview timer restarts
		// here.
		if (issuePlayMode == IssuePlayMode.PREVIEW && (buyIssuePopupHandler == null || !buyIssuePopupHandler.isPopupShowing())) {
			previewManager.startPreviewForContentId(issueContentId, previewDurationInSeconds);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
		((ReaderEventsListener) MozzoReaderController.statistic).restartLogSessionForCurrenPages();
	}

	/**
	 * Mirrors onResume: it saves bookmarks, pauses the preview timer and logs reading time for the
	 * current pages, which restartLogSessionForCurrenPages opens again on resume.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		bookmarksManager.saveBookmarksData();
		if (issuePlayMode == IssuePlayMode.PREVIEW) {
			previewManager.pausePreview();
		}
		((ReaderEventsListener) MozzoReaderController.statistic).logOldPagesWithReadingDuration();
	}

	public boolean isReflowActivated() {
		return hasReflow;
	}

	/**
	 * Fixes the orientation to whatever the current configuration is. Any value other than
	 * landscape or portrait leaves the requested orientation unchanged.
	 */
	private void lockScreenRotation() {
		final int currentOrientation = getResources().getConfiguration().orientation;
		switch (currentOrientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
			case Configuration.ORIENTATION_PORTRAIT:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(final MotionEvent me) {
		// Let the gesture filter see every touch event before normal dispatch
		if (controller != null && controller.magView != null && controller.magView.gestureFilter != null) {
			controller.magView.gestureFilter.onTouchEvent(me);
		}
		return super.dispatchTouchEvent(me);
	}

	@Override
	protected void onStop() {
		// The flag is cleared before the open components are closed and set again in onStart, so
		// interactivity stays off while the activity is hidden.
		controller.IACanBeenActivated = false;
		// close all activated interactivity components
		controller.magView.closeAllActivated(true, false);
		try {
			MozzoBitmapManager.instance.freeUpSomeBmpSync(-1, true);
		} catch (final Exception e) {
			e.printStackTrace();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		controller.destroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		controller.IACanBeenActivated = true;
	}

	/**
	 * Walks the children from last to first, because removeView shifts the indexes of the views
	 * after it. Each autostart MozzoIACView is dropped both from activatedComponent and from the
	 * view tree.
	 */
	private void cleanAutostartInteractivityView() {
		if (controller != null && controller.magView != null) {
			for (int i = controller.magView.getChildCount() - 1; i >= 0; i--) {
				final View interactivityView = controller.magView.getChildAt(i);
				if (interactivityView instanceof MozzoIACView) {
					if (((MozzoIACView) interactivityView).getComponent().autostart) {
						controller.magView.activatedComponent.remove(interactivityView);
						controller.magView.removeView(interactivityView);
					}
				}
			}
		}
	}

	/**
	 * Only DIAG_ERROR_LOAD_MZ builds a dialog; every other id returns null. The dialog can't be
	 * cancelled, so its button, which closes the reader with DEFAULT, is the only way out.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
			case MozzoConsts.DIAG_ERROR_LOAD_MZ:
			builder.setMessage(R.string.error_loading_mz)
				.setCancelable(false)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setNeutralButton(R.string.error_loading_mz_ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						setResult(Activity.RESULT_OK);
						finish(ReaderCloseAction.DEFAULT);
					}
				});
			dialog = builder.create();
			break;
			default:
			dialog = null;
		}
		return dialog;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getContentName() {
		return contentName;
	}

	public String getContentDate() {
		return contentDate;
	}

	public void evaluateRule(final String ruleName) {
	}

	/**
	 * Back first hides a showing buy popup and leaves the reader open; only a second back press
	 * closes it with DEFAULT.
	 */
	@Override
	public void onBackPressed() {

		if(buyIssuePopupHandler != null && buyIssuePopupHandler.isPopupShowing() ){
			buyIssuePopupHandler.hidePopup();
		} else {
			finish(ReaderCloseAction.DEFAULT);
			super.onBackPressed();
		}
	}

	/**
	 * A new popup handler replaces the one built in onCreate. new Handler() uses the Looper of the
	 * thread that delivers this callback, and the popup opens after 500 ms with rotation locked so
	 * that it stays in place.
	 */
	private PreviewManager.PreviewManagerCallback previewManagerCallback = new PreviewManager.PreviewManagerCallback() {
		public void onPreviewPeriodHasFinished() {
			// showing Buy Issue Popup
			buyIssuePopupHandler = new BuyIssuePopupHandler();
			buyIssuePopupHandler.setBuyIssuePopupCallback(buyIssuePopupCallback);
			buyIssuePopupHandler.setIssuePrice(issuePrice);
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				public void run() {
					buyIssuePopupHandler.showBuyIssuePopup(controller);

					// lock screen rotation (orientation) when Buy Issue Popup
					// is showing
					lockScreenRotation();
				}

			}, 500);

		}
	};

	/**
	 * Both outcomes close the reader. Dismissing the popup reports DEFAULT and the buy button
	 * reports PURCHASE.
	 */
	private BuyIssuePopupCallback buyIssuePopupCallback = new BuyIssuePopupCallback() {

		public void onDialogDismissed() {
			finish(ReaderCloseAction.DEFAULT);
		}

		public void onBuyIssueButtonClicked() {
			finish(ReaderCloseAction.PURCHASE);
		}
	};

	/**
	 * Builds the result Intent before calling finish(), because a result must be set before the
	 * activity finishes.
	 */
	public void finish(final ReaderCloseAction readerCloseAction) {
		final Intent returnIntent = new Intent();
		final Bundle extras = new Bundle();
		extras.putString("READER_CLOSE_ACTION", readerCloseAction.toString());
		extras.putString("CONTENT_ID", issueContentId);
		extras.putString("PLAY_MODE", issuePlayMode.toString());
		returnIntent.putExtras(extras);
		this.setResult(Activity.RESULT_OK, returnIntent);
		this.finish();
	}

	/**
	 * All closes pass through here. It releases the statistics data, then sets the exit animation,
	 * which has to follow super.finish().
	 */
	@Override
	public void finish() {
		((ReaderEventsListener) MozzoReaderController.statistic).destroyData();
		super.finish();
		this.overridePendingTransition(R.anim.open_scale, R.anim.close_translate);
	}

	/**
	 * Scales by the vertical dpi and truncates, so 0.5 inch at a ydpi of 320 gives 160 pixels.
	 */
	public int getPixelHeightForInch(final float inchHeight) {
		return (int) (inchHeight * displayMetrics.ydpi);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
		// Toc Activity returned a LAST_SELECTED_PAGE
			case (1):
				if (resultCode == RESULT_OK) {
					final int lastSelectedPageIndex = data.getIntExtra("LAST_SELECTED_PAGE", -1);
					controller.goToPage(lastSelectedPageIndex, true);
				}
			break;
		}

	}
}
