/*
 * Lays out a settings screen as a custom ViewGroup. A header sits at the top, then application and
 * reader version lines, a send-UDID button and a reader-device block are stacked and centred
 * horizontally. Children are looked up in initView once inflation finishes; setters then fill in
 * the texts, and hideMozzoReaderDeviceInfo hides the device block. The send-UDID button reports to
 * a weakly held SettingsViewCallback and the share button to a weakly held ShareButtonCallback,
 * and each is set on its own. onMeasure sizes children from the width, and onLayout starts the
 * version block from a golden-ratio point of the height.
 */
package com.melvarex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvarex.controllers.MainFragment;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.utils.Utils;
import com.slidingmenu.lib.SlidingMenu;

import java.lang.ref.WeakReference;

public class SettingsView extends ViewGroup {
	private RelativeLayout headerLayout;
	private TextView viewTitleTextView;
	private TextView applicationVersionTextView;
	private TextView readerVersionTextView;
    private LinearLayout mozzoReaderDeviceLayout;
    private TextView mozzoReaderDeviceTextView;
    private TextView sendUDIDButton;
    /**
     * Kept apart from the settings callback and read only by shareButtonClickListener.
     */
    private WeakReference<ShareButtonCallback> shareButtonCallbackWeakReference;
	
	public void setSettingsViewCallback(SettingsViewCallback pSettingsViewCallback) {
		settingsViewCallbackWeakReference = new WeakReference<SettingsViewCallback>(pSettingsViewCallback);
	}
	/**
	 * Held weakly; once the receiver is collected, the UDID tap is dropped.
	 */
	private WeakReference<SettingsViewCallback> settingsViewCallbackWeakReference;
	
	public interface SettingsViewCallback {
		void onSendUDIDButtonClicked();
	}

	public SettingsView(Context pContext) {
		super(pContext);
	}

	public SettingsView(Context pContext, AttributeSet pAttrs) {
		super(pContext, pAttrs);
	}

	public SettingsView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
		super(pContext, pAttrs, pDefStyle);
	}


	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initView();
	}

	/**
	 * Called from onFinishInflate, after the children exist; every measure and layout step depends
	 * on the fields set here.
	 */
	public void initView() {
		headerLayout = (RelativeLayout)findViewById(R.id.content_screen_header_layout);
		View shareButton = findViewById(R.id.share_button);
		// shareButtonClickListener is a field set during construction, so it is already there at
		// this point.
		shareButton.setOnClickListener(shareButtonClickListener);
        viewTitleTextView = (TextView)findViewById(R.id.title_text_view);
		applicationVersionTextView = (TextView)findViewById(R.id.application_version_text_view);
		readerVersionTextView = (TextView)findViewById(R.id.reader_version_text_view);
		
		ImageView openMenuButton = (ImageView)findViewById(R.id.open_menu_button);
		// The menu button is optional in the layout; when present, it toggles MainFragment's
		// sliding menu between menu and content.
		if (openMenuButton != null) {
			openMenuButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingMenu slidingMenu = MainFragment.getSlidingMenu();
					if (slidingMenu.isMenuShowing())
						slidingMenu.showContent();
					else
						slidingMenu.showMenu();					
				}
			});
		}

        sendUDIDButton = (TextView)findViewById(R.id.send_udid_button);
        // The weak reference is read at tap time, so setSettingsViewCallback can be called after
        // inflation.
        sendUDIDButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (settingsViewCallbackWeakReference.get() != null)
					settingsViewCallbackWeakReference.get().onSendUDIDButtonClicked();
			}
		});

        mozzoReaderDeviceLayout = (LinearLayout)findViewById(R.id.mozzo_reader_device_layout);
        mozzoReaderDeviceTextView = (TextView)findViewById(R.id.mozzo_reader_device_text_view);
	}

	public void setViewTitle(String pTitle) {
		viewTitleTextView.setText(pTitle);
	}

	public void setApplicationVersion(String pApplicationVersion) {
		// The string resource is used as a format string, with the version inserted into its
		// placeholder.
		applicationVersionTextView.setText(String.format(getContext().getString(R.string.app_version), pApplicationVersion));
	}

	public void setReaderVersion(String pReaderVersion) {
		readerVersionTextView.setText(String.format(getContext().getString(R.string.reader_version), pReaderVersion));
	}

    public void hideMozzoReaderDeviceInfo() {
        // GONE hides the block, although onLayout still works out its position.
        mozzoReaderDeviceLayout.setVisibility(GONE);
    }

    public void setMozzoReaderDeviceText(String pMozzoReaderDeviceText) {
        mozzoReaderDeviceTextView.setText(pMozzoReaderDeviceText);
    }

    public void setShareButtonCallback(ShareButtonCallback pShareButtonCallback) {
        shareButtonCallbackWeakReference = new WeakReference<ShareButtonCallback>(pShareButtonCallback);
    }

	@Override
	protected void onMeasure(int pWidthSpecification, int pHeightSpecification) {
		int screenViewWidth = MeasureSpec.getSize(pWidthSpecification);
		// The header and version lines take the full width, so the centring in onLayout gives them
		// a left edge of 0.
		headerLayout.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		applicationVersionTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		readerVersionTextView.measure(MeasureSpec.makeMeasureSpec(screenViewWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        int sendUDIDButtonWidth;
        // The button takes 60% of the width on tablets and 80% otherwise, so 648 or 864 px at
        // 1080, with a fixed 40 dp height.
        if (MainActivity.DEVICE_IS_A_TABLET)
            sendUDIDButtonWidth = (screenViewWidth * 6) / 10;
        else
            sendUDIDButtonWidth = (screenViewWidth * 8) / 10;
        sendUDIDButton.measure(MeasureSpec.makeMeasureSpec(sendUDIDButtonWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(Utils.convertDpIntoItsEquivalentPx(getContext(), 40), MeasureSpec.EXACTLY));

        // The device block may be narrower than 90% of the width (972 px at 1080), but not wider.
        mozzoReaderDeviceLayout.measure(MeasureSpec.makeMeasureSpec((int)(screenViewWidth * 0.9), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        setMeasuredDimension(pWidthSpecification, pHeightSpecification);
	}

	@Override
	protected void onLayout(boolean pChanged, int pLeftPosition, int pTopPosition, int pRightPosition, int pBottomPosition) {
        int screenViewWidth = pRightPosition - pLeftPosition;
        int screenViewHeight = pBottomPosition - pTopPosition;
        // One version-line height serves as the spacing unit for the whole stack.
        int spaceBetweenViews = applicationVersionTextView.getMeasuredHeight();

        int headerLayoutLeft = 0;
        int headerLayoutTop = 0;
        int headerLayoutRight = pRightPosition;
        int headerLayoutBottom = headerLayoutTop + headerLayout.getMeasuredHeight();
        headerLayout.layout(headerLayoutLeft, headerLayoutTop, headerLayoutRight, headerLayoutBottom);

        // version block starts at the golden ratio section of the screen height
        int applicationVersionTextViewLeft = (screenViewWidth - applicationVersionTextView.getMeasuredWidth()) / 2;
        // Example: with a 1920 px height and a 150 px header, 1920 / 1.6180339887 = 1186, so the
        // top is 1920 - (1186 + 150) = 584.
        int applicationVersionTextViewTop = screenViewHeight - ((int)(screenViewHeight / 1.6180339887) + headerLayout.getMeasuredHeight());
        int applicationVersionTextViewRight = applicationVersionTextViewLeft + applicationVersionTextView.getMeasuredWidth();
        int applicationVersionTextViewBottom = applicationVersionTextViewTop + applicationVersionTextView.getMeasuredHeight();
        applicationVersionTextView.layout(applicationVersionTextViewLeft, applicationVersionTextViewTop, applicationVersionTextViewRight, applicationVersionTextViewBottom);

        int readerVersionTextViewLeft = (screenViewWidth - readerVersionTextView.getMeasuredWidth()) / 2;
        // Two line heights below the application line's top leaves one empty line between the two
        // version lines.
        int readerVersionTextViewTop = applicationVersionTextViewTop + spaceBetweenViews * 2;
        int readerVersionTextViewRight = readerVersionTextViewLeft + readerVersionTextView.getMeasuredWidth();
        int readerVersionTextViewBottom = readerVersionTextViewTop + readerVersionTextView.getMeasuredHeight();
        readerVersionTextView.layout(readerVersionTextViewLeft, readerVersionTextViewTop, readerVersionTextViewRight, readerVersionTextViewBottom);

        int sendUDIDButtonLeft = (screenViewWidth - sendUDIDButton.getMeasuredWidth()) / 2;
        // Each later item starts one spacing unit below the previous item's bottom; getBottom is
        // read only after that item has been laid out, so this order must stay.
        int sendUDIDButtonTop = readerVersionTextView.getBottom() + spaceBetweenViews;
        int sendUDIDButtonRight = sendUDIDButtonLeft + sendUDIDButton.getMeasuredWidth();
        int sendUDIDButtonBottom = sendUDIDButtonTop + sendUDIDButton.getMeasuredHeight();
        sendUDIDButton.layout(sendUDIDButtonLeft, sendUDIDButtonTop, sendUDIDButtonRight, sendUDIDButtonBottom);

        int mozzoReaderDeviceLayoutLeft = (screenViewWidth - mozzoReaderDeviceLayout.getMeasuredWidth()) / 2;
        int mozzoReaderDeviceLayoutTop = sendUDIDButton.getBottom() + spaceBetweenViews;
        int mozzoReaderDeviceLayoutRight = mozzoReaderDeviceLayoutLeft + mozzoReaderDeviceLayout.getMeasuredWidth();
        int mozzoReaderDeviceLayoutBottom = mozzoReaderDeviceLayoutTop + mozzoReaderDeviceLayout.getMeasuredHeight();
        mozzoReaderDeviceLayout.layout(mozzoReaderDeviceLayoutLeft, mozzoReaderDeviceLayoutTop, mozzoReaderDeviceLayoutRight, mozzoReaderDeviceLayoutBottom);
	}

    /**
     * Reads the share callback at tap time; the callback is set through setShareButtonCallback.
     */
    View.OnClickListener shareButtonClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (shareButtonCallbackWeakReference.get() != null)
                shareButtonCallbackWeakReference.get().onShareButtonPressed();
        }
    };
}
