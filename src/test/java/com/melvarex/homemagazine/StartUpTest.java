/*
 * Robolectric tests of app start: the splash screen, then the catalogue of the default category,
 * and, with the server stopped, an offline dialog whose retry button loads the content once the
 * server is back up.
 */
package com.melvarex.homemagazine;

import static org.junit.Assert.assertTrue;

import com.melvarex.AppTestSupport;
import com.melvarex.controllers.SplashScreenFragment;
import com.melvarex.model.GenericConst;
import com.melvarex.views.SplashScreenView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.view.ViewGroup;

import com.melvarex.widget.MaterialDialogView;

import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void startShowsTheSplashScreenThenReachesTheMainScreenWithTheDefaultCategory() throws Exception {
        final MainActivity activity = AppTestSupport.launch();
        SplashScreenFragment splash = (SplashScreenFragment) activity.getFragmentManager().findFragmentByTag(GenericConst.SPLASH_SCREEN_FRAGMENT_TAG);
        // Checked right after launch, before any content has loaded, while the splash fragment is
        // still in place.
        assertTrue(splash.getView() instanceof SplashScreenView && splash.getView().isShown());
        AppTestSupport.waitFor(() -> AppTestSupport.contentShows(activity), 20000);
        List<String> texts = AppTestSupport.textsShown(AppTestSupport.root(activity));
        // Expects the category name and three issue titles among the visible texts; on failure,
        // the message lists everything that was shown.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Éditions", "Mars 2015", "Février 2015", "Janvier 2015")));
    }

    @Test
    public void withTheServerDownTheOfflineMessageOffersRetry() throws Exception {
        // Stops the server started in @BeforeClass, so the first launch cannot reach it.
        AppTestSupport.stopServer();
        final MainActivity activity = AppTestSupport.launch();
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null, 20000);
        View dialogView = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        List<String> texts = AppTestSupport.textsShown(dialogView);
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.internet_first_launch)));

        // Restarts the server before the retry, so the request the retry sends can succeed.
        AppTestSupport.startServer();
        ((MaterialDialogView) ((ViewGroup) dialogView.findViewById(android.R.id.content)).getChildAt(0)).getPositiveButton().performClick();
        // A fragment in contents_frame shows that the retried load succeeded.
        AppTestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.contents_frame) != null, 20000);
    }
}
