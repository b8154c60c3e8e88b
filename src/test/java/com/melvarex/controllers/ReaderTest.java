package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melvarex.AppTestSupport;
import com.melvarex.SampleIssue;
import com.melvarex.commands.ReadIssueCommand;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.commands.ReadIssueCommand.IssuePlayMode;
import com.melvarex.model.Issue;
import com.melvarex.mozzo.MozzoMagView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    /** Opens the issue as ReadIssueCommand does from the host activity, and creates the reader from the intent it started. */
    static FCReadActivity open(Activity host, Issue issue, IssuePlayMode mode) throws Exception {
        new ReadIssueCommand(host).execute(issue, mode, null);
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor(() -> {
            Object next = shadowOf(host).getNextStartedActivityForResult();
            if (next != null) started[0] = ((org.robolectric.shadows.ShadowActivity.IntentForResult) next).intent;
            return started[0] != null;
        }, 10000);
        final FCReadActivity reader = Robolectric.buildActivity(FCReadActivity.class, started[0]).setup().get();
        AppTestSupport.waitFor(() -> reader.controller.magView != null && reader.controller.magView.getWidth() > 0, 5000);
        View tutorialOk = reader.findViewById(R.id.popup_button);
        if (tutorialOk.isShown()) tutorialOk.performClick(); // the first opening explains the article mode
        idle(500);
        return reader;
    }

    static FCReadActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTestSupport.runStartedServices();
        return open(main, SampleIssue.install(), IssuePlayMode.STANDARD);
    }

    static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    private static long lastTouch;

    /** One finger down at the first point, moving through the others and up at the last, 40 ms apart. */
    static void touch(Activity a, float[]... points) {
        long t = lastTouch = Math.max(SystemClock.uptimeMillis(), lastTouch);
        lastTouch += 40 * points.length + 20;
        for (int i = 0; i < points.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40 * i, action, points[i][0], points[i][1], 0));
        }
    }

    /** Taps the page at page coordinates (px of the MZ page) and waits until the tap is confirmed as single. */
    static void tapPage(FCReadActivity reader, int x, int y) {
        MozzoMagView m = reader.controller.magView;
        int[] at = new int[2];
        m.getLocationOnScreen(at);
        float[] p = {at[0] + ((m.getWidth() - m.magWidth) >> 1) + m.shiftX + x * m.m_wRatioForPicto,
                at[1] + ((m.getHeight() - m.magHeight) >> 1) + m.shiftY + y * m.m_hRatioForPicto};
        touch(reader, p, p);
        idle(400);
    }

    static int centerColor(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b.getPixel(v.getWidth() / 2, v.getHeight() / 2);
    }

    @Test
    public void opensTheIssueAndTurnsPagesBySwipe() throws Exception {
        FCReadActivity reader = open();
        MozzoMagView mag = reader.controller.magView;
        assertEquals(0, mag.currentPage);
        assertEquals(SampleIssue.PAGE_COLORS[0], centerColor(mag));

        touch(reader, new float[] {250, 200}, new float[] {150, 200}, new float[] {50, 200});
        idle(1000);
        assertEquals(1, mag.currentPage);
        assertEquals(SampleIssue.PAGE_COLORS[1], centerColor(mag));

        float[] center = {160, 235};
        touch(reader, center, center);
        touch(reader, center, center);
        idle(1000);
        assertTrue(mag.currentZoom > 1);
        AppTestSupport.waitFor(() -> mag.mzFile.getPage(1).hd_loaded, 5000);
        int tile = centerColor(mag); // HD tiles of page 2 replace its thumbnail
        assertTrue(Integer.toHexString(tile), (tile & 0xFFFFFF) >= 50 && (tile & 0xFFFFFF) < 100);
    }
}
