package com.melvarex.homemagazine;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.billing.BillingManager;
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.controllers.FCReadActivity;
import com.melvarex.controllers.MainFragment;
import com.melvarex.controllers.SplashScreenFragment;
import com.melvarex.model.GenericConst;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity {

	public static boolean DEVICE_IS_A_TABLET;

	private BillingManager billingManager;

	private GenericMagDataHolder genericMagDataHolder;

    private FragmentManager fragmentManager;
	private SplashScreenFragment splashScreenFragment;
	private MainFragment mainFragment;
    private WeakReference<HandleIssuePurchaseDelegate> handleIssuePurchaseDelegateWeakReference;

    public void setHandleIssuePurchaseDelegate(HandleIssuePurchaseDelegate handleIssuePurchaseDelegate) {
        this.handleIssuePurchaseDelegateWeakReference = new WeakReference<HandleIssuePurchaseDelegate>(handleIssuePurchaseDelegate);
    }
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_main);
		if (getResources().getBoolean(R.bool.isTablet)) {
			DEVICE_IS_A_TABLET = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			DEVICE_IS_A_TABLET = false;
		}
		setContentView(R.layout.activity_main);

		System.setProperty("http.keepAlive", "false");
		getWindow().getDecorView().getBackground().setDither(true);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

		if (genericMagDataHolder.getBillingManager() == null) {
			billingManager = new BillingManager(this);
			genericMagDataHolder.setBillingManager(billingManager);
		}

		fragmentManager = getFragmentManager();
		mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
		
		if (mainFragment == null) {
            splashScreenFragment = new SplashScreenFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(R.id.main_frame, splashScreenFragment, GenericConst.SPLASH_SCREEN_FRAGMENT_TAG).commitAllowingStateLoss();
        }
	}
	
	@Override
	public void onBackPressed() {
		if (mainFragment == null)
			mainFragment = (MainFragment) fragmentManager.findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG);
			
		if (mainFragment == null || !mainFragment.onBackButtonPressedEventHandled())
			super.onBackPressed();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        billingManager = genericMagDataHolder.getBillingManager();

        if (!billingManager.handleActivityResult(requestCode, resultCode, data))
            if (resultCode == RESULT_OK) {
                Bundle extras = data.getExtras();
                ReadIssueCommand.IssuePlayMode issuePlayMode = ReadIssueCommand.IssuePlayMode.valueOf(extras.getString("PLAY_MODE"));
                if (issuePlayMode == ReadIssueCommand.IssuePlayMode.PREVIEW || issuePlayMode == ReadIssueCommand.IssuePlayMode.NO_ENRICHEMENTS) {
                    FCReadActivity.ReaderCloseAction readerCloseAction = FCReadActivity.ReaderCloseAction.valueOf(extras.getString("READER_CLOSE_ACTION"));
                    final String issueContentId = extras.getString("CONTENT_ID");
                    if (readerCloseAction == FCReadActivity.ReaderCloseAction.PURCHASE && handleIssuePurchaseDelegateWeakReference.get() != null) {
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handleIssuePurchaseDelegateWeakReference.get().onActionPurchaseActivated(issueContentId);
                            }
                        }, 400);
                    }
                }
            }
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

    public interface HandleIssuePurchaseDelegate {
        void onActionPurchaseActivated(String issueContentId);
    }
}
