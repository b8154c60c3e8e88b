/*
 * Runs startup once the splash animation ends. Three web service calls run in a chain (app
 * parameters, then menu, then contents), each started from the callback of the one before and
 * saved locally. When the contents are parsed, onStartupDataLoaded collects product ids, starts
 * price and inventory queries, starts statistics and push, then shows either an interstitial or
 * the main fragment. The splashLeft flag lets only one of the interstitial, timeout and migration
 * paths leave the splash screen. Any web service error shows a blocking popup whose retry starts
 * the chain again from app parameters.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.JSONParsers.AppParametersJSONParser;
import com.melvarex.JSONParsers.FetchContentJSONParser;
import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.billing.BillingManager;
import com.melvarex.billing.IabHelper;
import com.melvarex.billing.IabResult;
import com.melvarex.billing.Inventory;
import com.melvarex.billing.Purchase;
import com.melvarex.fcad.FCAdObject;
import com.melvarex.fcad.FCAdObjectListener;
import com.melvarex.fcad.FCDeliverContentListener;
import com.melvarex.homemagazine.GCMHandler;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.V3MigrationManager;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.SplashScreenView;
import com.melvarex.widget.MaterialDialogController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class SplashScreenFragment extends Fragment implements SplashScreenView.SplashScreenViewCallBack {

    /**
     * The task codes let the single shared callback tell which request of the chain has answered.
     */
    private static final int APP_PARAMETERS_TASK = 1;
    private static final int MENU_TASK = 2;
    private static final int FETCH_CONTENTS_TASK = 3;
    /**
     * Milliseconds to wait for an ad before going on to the main fragment.
     */
    private static final long INTERSTITIAL_TIMEOUT = 8000;

    private MaterialDialogController materialDialogController;
    /**
     * Set once the screen is being left, so that the ad callback and the delayed timeout cannot
     * both navigate.
     */
    private boolean splashLeft;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        SplashScreenView splashScreenView = (SplashScreenView) inflater.inflate(R.layout.splash_screen_layout, container, false);
        if (AppParameters.IS_DEVELOPER_IDENTITY_HIDDEN) {
            splashScreenView.hideDeveloperIdentityInformation();
        }
        splashScreenView.setSplashScreenCallBack(this);
        return splashScreenView;
    }

    @Override
    public void splashAnimationFinished() {
        callWebservice(GenericConst.APP_PARAMETERS_URL, APP_PARAMETERS_TASK);
    }

    private void callWebservice(String url, int taskCode) {
        new WebserviceProxy.WebserviceProxyBuilder(getActivity(), url).responseIsToBeSavedLocally(true)
                .withTaskCode(taskCode).responseCallback(webserviceProxyCallback).build().callWebservice();
    }

    private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback() {
        @Override
        public void onJSONObjectReturned(int taskCode, JSONObject jsonObject) {
            if (taskCode == APP_PARAMETERS_TASK) {
                AppParametersJSONParser.parseJson(jsonObject);
                callWebservice(GenericConst.MENU_URL, MENU_TASK);
            } else if (taskCode == MENU_TASK) {
                // Cleared before parsing so that entries from an earlier run of the chain are not
                // kept alongside the new ones.
                GenericMagDataHolder.getSharedInstance().menuEntries.clear();
                MenuJSONParser.parseJson(jsonObject);
                callWebservice(GenericConst.FETCH_CONTENTS_URL, FETCH_CONTENTS_TASK);
            } else if (taskCode == FETCH_CONTENTS_TASK) {
                FetchContentJSONParser.parseJson(jsonObject);
                onStartupDataLoaded();
            }
        }

        @Override
        public void onError(JSONObject jsonObject, int taskCode, int errorCode) {
            // Any error, for any task, leads to the popup whose retry restarts the whole chain.
            showFirstLaunchOfflinePopup();
        }
    };

    private void showFirstLaunchOfflinePopup() {
        // A callback can arrive after the fragment is detached, and getActivity and getString need
        // it to be attached.
        if (!isAdded()) {
            return;
        }
        MaterialDialogController.MaterialDialogControllerBuilder builder = new MaterialDialogController.MaterialDialogControllerBuilder(getActivity())
                .withTitle(getString(R.string.app_name))
                .withMessage(getString(R.string.internet_first_launch))
                .setDialogCancelable(false);
        builder.setPositiveButton(R.string.retry, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                materialDialogController.dismissPopup();
                splashAnimationFinished();
            }
        });
        materialDialogController = builder.build();
        materialDialogController.showDialog();
    }

    private void onStartupDataLoaded() {
        if (!isAdded()) {
            return;
        }
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();

        // Issue and supplement ids go into one list for the in-app price request; addProductId
        // skips empty and repeated ids.
        ArrayList<String> issuesProductIds = new ArrayList<String>();
        for (MenuEntry menuEntry : dataHolder.menuEntries) {
            for (Issue issue : menuEntry.getIssuesArrayList()) {
                addProductId(issuesProductIds, issue.productId);
                if (issue.supplement != null) {
                    addProductId(issuesProductIds, issue.supplement.productId);
                }
            }
        }
        ArrayList<String> subscriptionsProductIds = new ArrayList<String>();
        for (StoreSubscription storeSubscription : dataHolder.subscriptionsList) {
            addProductId(subscriptionsProductIds, storeSubscription.productId);
        }
        BillingManager billingManager = dataHolder.getBillingManager();
        // both requests fill the same map one after the other: take it once, when the second has finished
        billingManager.requestPricesFromGooglePlayByProductIds(issuesProductIds, "inapp", null);
        billingManager.requestPricesFromGooglePlayByProductIds(subscriptionsProductIds, "subs", requestPricesCallback);
        // Owned SKUs are stored only when the query succeeds; a failed query leaves the previously
        // stored ids untouched.
        billingManager.getAllPurchasesFromInventory(queryInventoryFinishedListener);

        if (!TextUtils.isEmpty(AppParameters.GOOGLE_ANALYTICS_TRACKING_ID)) {
            dataHolder.getGoogleAnalyticsManager().initialiseCurrentTracker(AppParameters.GOOGLE_ANALYTICS_TRACKING_ID);
        }
        StatisticManager.startSession(getActivity(), StatisticType.FLURRY, StatisticType.XITI, StatisticType.OJD);
        StatisticManager.sendTag(new TagBuilder("APPLICATION_LAUCHING").withXitiType(XitiType.navigation), StatisticType.FLURRY, StatisticType.XITI);

        if (!TextUtils.isEmpty(AppParameters.PUSH_ID)) {
            // Called only to create the shared handler; the returned instance is not kept.
            GCMHandler.getGCMHandlerSharedInstance(getActivity().getApplicationContext());
        }

        // Runs right after the asynchronous requests are started, without waiting for their
        // results.
        showInterstitialOrMainFragment();
    }

    private void addProductId(ArrayList<String> productIds, String productId) {
        if (!TextUtils.isEmpty(productId) && !productIds.contains(productId)) {
            productIds.add(productId);
        }
    }

    private BillingManager.BillingManagerRequestPricesCallback requestPricesCallback = new BillingManager.BillingManagerRequestPricesCallback() {
        @Override
        public void onPricesQueryFinished(Map<String, String> productPricesMap) {
            SecureDataHandler.getSecureDataHandler().addPricesToMap(productPricesMap);
        }
    };

    private IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isSuccess()) {
                List<String> ownedProductIds = new ArrayList<String>();
                for (Purchase purchase : inventory.getAllPurchases()) {
                    ownedProductIds.add(purchase.getSku());
                }
                SecureDataHandler.getSecureDataHandler().setAllOwnedProductIds(ownedProductIds);
            }
        }
    };

    private void showInterstitialOrMainFragment() {
        // System names are compared ignoring case; the second system also needs a non-empty
        // interstitial id.
        if ("SAS".equalsIgnoreCase(AppParameters.AD_INTERSTITIAL_SYSTEM_ANDROID)) {
            InterstitialFragment interstitialFragment = new InterstitialFragment();
            interstitialFragment.useSAS();
            showInterstitial(interstitialFragment);
        } else if ("FCAd".equalsIgnoreCase(AppParameters.AD_INTERSTITIAL_SYSTEM_ANDROID) && !TextUtils.isEmpty(AppParameters.FCAD_ID_INTERSTITIEL)) {
            final FCAdObject adObject = new FCAdObject(AppParameters.FCAD_ID_INTERSTITIEL, GenericConst.FCAD_SERVER_URL, FCAdObject.FCAdType.INTERSTITIAL);
            adObject.setFCDeliverContentListener(new FCDeliverContentListener() {
                @Override
                public void onFCADisDeliveringContentOnPeriod(Date paymentRequiredOn, Date paymentRequiredOff) {
                    SecureDataHandler.getSecureDataHandler().setInterstitielDelivryContentPeriod(paymentRequiredOn, paymentRequiredOff);
                }
            });
            adObject.setFCAdObjectListener(new FCAdObjectListener() {
                // Set by onFCADJSONReceived, so it is still null if the ad reports ready before
                // its JSON arrives.
                private String campaignName;

                @Override
                public void onFCAdReadyToDisplay() {
                    InterstitialFragment interstitialFragment = new InterstitialFragment(adObject);
                    interstitialFragment.setInterstitialName(campaignName);
                    // The tag is sent only if this call actually left the splash screen, not when
                    // the timeout already did.
                    if (showInterstitial(interstitialFragment)) {
                        StatisticManager.sendTag(new TagBuilder("DISPLAY_INTERSTITIEL").withCampaignName(campaignName), StatisticType.FLURRY, StatisticType.XITI);
                    }
                }

                @Override
                public void onFCADJSONReceived(boolean isValid, Map<String, String> parameters) {
                    if (isValid && parameters != null) {
                        campaignName = parameters.get("campaignName");
                    } else {
                        // An invalid ad answer moves on at once through the delayed path, which
                        // does nothing if the screen was already left.
                        showMainFragmentLater(0);
                    }
                }
            });
            adObject.launchFCAdRequest();
            // the ad request reports no network error: do not wait for it forever
            showMainFragmentLater(INTERSTITIAL_TIMEOUT);
        } else {
            // Reached when no ad system is configured.
            migrateV3IssuesAndShowMainFragment();
        }
    }

    private boolean showInterstitial(InterstitialFragment interstitialFragment) {
        // Returns false when the screen was already left or the fragment is detached, so a late ad
        // is dropped.
        if (splashLeft || !isAdded()) {
            return false;
        }
        splashLeft = true;
        getFragmentManager().beginTransaction().replace(R.id.main_frame, interstitialFragment).commitAllowingStateLoss();
        return true;
    }

    private void showMainFragmentLater(long delay) {
        // Posted to the main looper so that the fragment transaction runs on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                migrateV3IssuesAndShowMainFragment();
            }
        }, delay);
    }

    private void migrateV3IssuesAndShowMainFragment() {
        // Uses the same guard as showInterstitial, so whichever path sets splashLeft first wins.
        // For example, if an ad becomes ready at 3 s it sets the flag, and the 8000 ms timeout
        // later returns here without effect.
        if (splashLeft || !isAdded()) {
            return;
        }
        splashLeft = true;
        V3MigrationManager v3MigrationManager = new V3MigrationManager();
        v3MigrationManager.setV3MigrationCallback(v3MigrationCallback);
        // When old files are present, the main fragment is shown only from
        // onMigratingFilesFinished, after they have been moved.
        if (v3MigrationManager.areV3IssuesFilesStillInStorage()) {
            v3MigrationManager.moveV3IssuesToLocalStorage();
        } else {
            showMainFragment();
        }
    }

    private V3MigrationManager.V3MigrationCallback v3MigrationCallback = new V3MigrationManager.V3MigrationCallback() {
        @Override
        public void onMigratingFilesFinished() {
            showMainFragment();
        }
    };

    private void showMainFragment() {
        // The tag check stops a second MainFragment from being added if this is reached twice.
        if (isAdded() && getFragmentManager().findFragmentByTag(GenericConst.MAIN_SCREEN_FRAGMENT_TAG) == null) {
            getFragmentManager().beginTransaction().replace(R.id.main_frame, new MainFragment(), GenericConst.MAIN_SCREEN_FRAGMENT_TAG).commitAllowingStateLoss();
        }
    }
}
