/*
 * Robolectric tests that drive the app against the local server started once per class, covering
 * push registration and messages, the download statistics hit, the start interstitial and the
 * catalogue banner. Tests either wait for the app's content screen through
 * AppTestSupport.startApp, or use launch and stop earlier while the interstitial fills the main
 * frame. Waiting goes through AppTestSupport.waitFor, which also runs the services the app started
 * and drains the main looper. Server-side effects are checked by reading the server's recorded
 * state or its request log.
 */
package com.melvarex.homemagazine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;
import com.melvarex.AppTestSupport;
import com.melvarex.controllers.InterstitialFragment;
import com.melvarex.fcad.FCAdView;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.MagContentsView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PushStatsAdsTest {

    /**
     * Each test runs on a fresh application from Robolectric, so this is read per test instance
     * rather than kept static.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void server() throws Exception {
        // startServer returns at once when something already answers on port 80, so later test
        // classes reuse the running server.
        AppTestSupport.startServer();
    }

    @Test
    public void registrationReachesTheServerAndUnregisteringLeavesIt() throws Exception {
        AppTestSupport.startApp();
        final String regId = GCMRegistrar.getRegistrationId(app);
        assertFalse(regId.isEmpty());
        // Both the app's own registered flag and the server's state must show the id, since the
        // server-side record arrives asynchronously after registration.
        AppTestSupport.waitFor(() -> GCMRegistrar.isRegisteredOnServer(app) && AppTestSupport.stub("state").contains(regId), 10000);

        GCMRegistrar.unregister(app);
        // Unregistering is checked only on the server side: the id must vanish from its state.
        AppTestSupport.waitFor(() -> !AppTestSupport.stub("state").contains(regId), 10000);
    }

    @Test
    public void pushMessageShowsANotificationThatOpensTheMainScreen() throws Exception {
        AppTestSupport.startApp();
        Bundle extras = new Bundle();
        extras.putString("title", "Nouveau numéro");
        extras.putString("message", "Le numéro d'avril est arrivé");
        // The handler runs through the services the app asks Android to start, which waitFor
        // creates on each round until a notification is posted.
        GCMBaseIntentService.deliverMessage(app, extras);
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppTestSupport.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty(), 10000);

        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nouveau numéro", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Le numéro d'avril est arrivé", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent records the activity start on the application's shadow, which
        // is read next.
        notification.contentIntent.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void aDownloadSendsTheOJDHit() throws Exception {
        AppTestSupport.startApp();
        // Matched as a substring of one JSON log line, so the key order and spacing must match the
        // server's output exactly.
        final String hit = "\"path\":\"/ojd\",\"params\":{\"site\":\"melvarex\",\"cible\":\"hs2014b\",\"n\":\"20140701\"}";
        // Taken before queueing, so logSince keeps only lines whose time is at or after this
        // moment and ignores earlier tests' requests.
        final long since = System.currentTimeMillis();
        IssueAccessFacade.getIssueAccessFacade().addIssueToDownloadQueue(
                GenericMagDataHolder.getSharedInstance().getIssueByContentId("hs2014b"), IssueAccessFacade.DownloadPriority.NORMAL);
        AppTestSupport.waitFor(() -> AppTestSupport.logSince(since).contains(hit), 10000);
    }

    private MainActivity startUntilInterstitial() throws Exception {
        // launch rather than startApp, so the wait can catch the interstitial before the main
        // screen replaces it.
        final MainActivity activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.main_frame) instanceof InterstitialFragment
                && activity.getFragmentManager().findFragmentById(R.id.main_frame).getView() != null, 20000);
        return activity;
    }

    private static boolean mainScreenShows(MainActivity activity) {
        Fragment main = activity.getFragmentManager().findFragmentById(R.id.main_frame);
        // The main screen and the interstitial share the same frame, so only the fragment tag
        // tells them apart.
        return main != null && GenericConst.MAIN_SCREEN_FRAGMENT_TAG.equals(main.getTag());
    }

    @Test
    public void interstitialShowsItsImageForItsDurationThenTheMainScreen() throws Exception {
        MainActivity activity = startUntilInterstitial();
        ImageView image = (ImageView) activity.findViewById(R.id.image_background);
        // a phone asks for portrait: the portrait image (160x240) of interstitial-start
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());

        // The two idles bracket the switch: the main screen must not show at 2800 ms of looper
        // time but must show by 3100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2800));
        assertFalse(mainScreenShows(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(mainScreenShows(activity));
    }

    @Test
    public void interstitialKeepsItsAdWhenTheActivityIsRecreated() throws Exception {
        MainActivity activity = startUntilInterstitial();
        // The reference is taken before recreate, so the assertion checks that this same fragment
        // still holds the portrait image afterwards.
        Fragment interstitial = activity.getFragmentManager().findFragmentById(R.id.main_frame);
        activity.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = (ImageView) interstitial.getView().findViewById(R.id.image_background);
        assertEquals(160, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void clickOnTheInterstitialOpensItsLinkThenTheMainScreen() throws Exception {
        MainActivity activity = startUntilInterstitial();
        ((android.view.View) activity.findViewById(R.id.image_background).getParent()).performClick();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://api.publisher.example/files/site.html", browser.getDataString());
        // After the browser intent, draining the looper must land on the main screen with no
        // further wait.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mainScreenShows(activity));
    }

    @Test
    public void catalogueBannerOpensTheMenuEntryOfItsLinkAndAnUnknownAdShowsNone() throws Exception {
        final MainActivity activity = AppTestSupport.startApp();
        final FCAdView banner = ((MagContentsView) activity.getFragmentManager().findFragmentById(R.id.contents_frame).getView()).getBannerView();
        AppTestSupport.waitFor(() -> banner.getFCAdObject() != null && banner.isShown(), 10000);
        banner.performClick(); // http://page=hs&option=
        // The banner's link names the menu entry, and the content fragment's tag is the menu tag
        // followed by that entry name.
        AppTestSupport.waitFor(() -> (GenericConst.MENU_SCREEN_FRAGMENT_TAG + "hs").equals(
                activity.getFragmentManager().findFragmentById(R.id.contents_frame).getTag()), 5000);

        // The banner id now names an ad the server does not have, so the request for it is logged
        // but delivers nothing.
        AppParameters.FCAD_ID_BANNER = "no-such-ad";
        BannerManager.showMenuItemWithActionName(activity, "editions", false, "");
        // logSince(0) keeps every recorded request, so this only proves the request was made at
        // some point.
        AppTestSupport.waitFor(() -> AppTestSupport.logSince(0).contains("/fcad/no-such-ad.fcad"), 5000);
        final long end = System.currentTimeMillis() + 1000;
        // Keeps services and the looper running for about a second, so a banner that showed late
        // would be visible before the assertion.
        AppTestSupport.waitFor(() -> System.currentTimeMillis() > end, 5000);
        MagContentsView editions = (MagContentsView) activity.getFragmentManager().findFragmentById(R.id.contents_frame).getView();
        assertEquals(GenericConst.MENU_SCREEN_FRAGMENT_TAG + "editions", activity.getFragmentManager().findFragmentById(R.id.contents_frame).getTag());
        assertFalse(editions.getBannerView().isShown());
    }

    @Test
    public void smartAdServerInterstitialWithoutAnAdGoesOnToTheMainScreen() throws Exception {
        AppParameters.SAS_SITE_ID_ANDROID = "1";
        AppParameters.SAS_PAGE_ID_ANDROID = "home";
        AppParameters.SAS_FORMAT_ID_ANDROID = "2";
        MainActivity activity = AppTestSupport.launch();
        InterstitialFragment interstitial = new InterstitialFragment();
        interstitial.useSAS();
        activity.getFragmentManager().beginTransaction().replace(R.id.main_frame, interstitial).commit();
        // executePendingTransactions applies the replacement at once; the idle that follows runs
        // the interstitial's posted work.
        activity.getFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mainScreenShows(activity));
    }
}
