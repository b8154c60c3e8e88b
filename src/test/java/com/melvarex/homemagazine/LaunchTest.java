package com.melvarex.homemagazine;

import static org.junit.Assert.assertTrue;

import com.melvarex.AppTestSupport;
import com.melvarex.controllers.SplashScreenFragment;
import com.melvarex.model.GenericConst;
import com.melvarex.views.SplashScreenView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTheSplashScreen() throws Exception {
        AppTestSupport.startServer();
        AppTestSupport.bindBilling();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashScreenFragment splash = (SplashScreenFragment) activity.getFragmentManager()
                .findFragmentByTag(GenericConst.SPLASH_SCREEN_FRAGMENT_TAG);
        assertTrue(splash.getView() instanceof SplashScreenView);
        assertTrue(splash.getView().isShown());
        // let the start-up finish here, so that none of its work lands in the next test
        AppTestSupport.waitFor(() -> activity.getFragmentManager().findFragmentById(R.id.contents_frame) != null, 20000);
    }
}
