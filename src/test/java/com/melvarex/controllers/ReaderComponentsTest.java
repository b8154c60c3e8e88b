/*
 * Robolectric tests with native graphics that open the sample issue at its second page and tap the
 * picto of each interactive component laid out on that page. tap() turns a slot number into the
 * centre of a 256-pixel cell in rows of four, and it returns the activated view whose component
 * name ends with "_" plus the given name. Each test then checks what that view loaded, played,
 * started or stored. Background and component sounds are registered with the media player shadow
 * before the reader opens, and AppTestSupport.finishStartUp runs after every test.
 */
package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.melvarex.AppTestSupport;
import com.melvarex.SampleIssue;
import com.melvarex.model.AppParameters;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.data.MozzoTextKeyManager;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapo;
import com.melvarex.mozzo.fullscreen.MozzoFullscreenDiapoView;
import com.melvarex.mozzo.views.MozzoAudioView;
import com.melvarex.mozzo.views.MozzoDiapoView;
import com.melvarex.mozzo.views.MozzoIACView;
import com.melvarex.mozzo.views.MozzoPanoramaView;
import com.melvarex.mozzo.views.MozzoRealVideoView;
import com.melvarex.mozzo.views.MozzoSpinnerView;
import com.melvarex.mozzo.views.MozzoTextView;
import com.melvarex.mozzo.views.MozzoTooltipView;
import com.melvarex.mozzo.views.MozzoWebView;
import com.melvarex.mozzo.views.MozzoZoomPopupView;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;

/** Each component kind of the sample's page 2 opens its view when its picto is tapped. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderComponentsTest {

    /**
     * The reader opened for the current test.
     */
    private FCReadActivity reader;
    /**
     * The page view of the open reader, whose current page and activated components the tests
     * read.
     */
    private MozzoMagView mag;

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    @Before
    public void openAtTheComponentsPage() throws Exception {
        // the reader reopens the page last read
        RuntimeEnvironment.getApplication().getSharedPreferences("MOZZOREADERPAGES", 0).edit().putInt(SampleIssue.ID, 1).commit();
        for (String media : new String[] {"bg.mp3", "sound.mp3"}) // the device's player knows these files
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file(media).substring(7)), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The assertion confirms the reader honoured the saved page.
        reader = AppTestSupport.openSample();
        mag = reader.controller.magView;
        assertEquals(1, mag.currentPage);
    }

    /**
     * Runs after every test, pass or fail.
     */
    @After
    public void finishStartUp() throws Exception {
        AppTestSupport.finishStartUp();
    }

    /** Taps the picto of the component in grid slot n and returns the view opened for the named component. */
    private MozzoIACView tap(int slot, String name) {
        // Slot 6, for example, taps x = 256 * 2 + 128 = 640 and y = 256 * 1 + 128 = 384, the
        // centre of the third cell of the second row.
        AppTestSupport.tapPage(reader, 256 * (slot % 4) + 128, 256 * (slot / 4) + 128);
        // Returns null when the tap left no matching component activated, as the popup test
        // checks.
        for (MozzoIACView view : mag.activatedComponent)
            if (view.getComponent().name.endsWith("_" + name)) return view;
        return null;
    }

    /**
     * Builds the absolute file URL of a file in the sample's folder, the same form the views
     * report for loaded URLs.
     */
    private static String file(String name) {
        return "file://" + new File(AppParameters.ISSUE_FILES_PATH, SampleIssue.ID + "/" + name).getAbsolutePath();
    }

    @Test
    public void goToPageTurnsToItsPage() {
        // The idle lets the page turn finish before the page index is read.
        tap(0, "goto");
        AppTestSupport.idle(1000);
        assertEquals(2, mag.currentPage);
    }

    @Test
    public void webContainersLoadTheirLocalFileOrUrl() {
        // A local container loads a file URL from the issue folder, while the other loads its
        // remote address as is.
        assertEquals(file("web.html"), shadowOf((WebView) tap(1, "web")).getLastLoadedUrl());
        assertEquals("http://api.publisher.example/files/site.html", shadowOf((WebView) tap(2, "site")).getLastLoadedUrl());
    }

    @Test
    public void videoContainerPlaysItsLocalFile() {
        MozzoRealVideoView view = (MozzoRealVideoView) tap(3, "video");
        // Gives the video view time to set its URI.
        AppTestSupport.idle(100);
        assertEquals(file("clip.mp4"), shadowOf(view.video).getVideoURIString());
    }

    @Test
    public void buttonOpensItsLinkedComponentAndAppliesItsRules() {
        // The button opens its linked text component as a web view and sets the text key "answer"
        // to "42" through its rules.
        assertTrue(tap(4, "text") instanceof MozzoWebView);
        assertEquals("42", MozzoTextKeyManager.instance.getValueForKey("answer"));
        // the page after, a right-hand page of the spread, has a button too
        tap(0, "goto");
        // Lets the turn to the next page finish before its own button is tapped in the same slot.
        AppTestSupport.idle(1000);
        assertTrue(tap(4, "text") instanceof MozzoWebView);
    }

    @Test
    public void pictureContainerGoesFullscreenOnDoubleTap() throws Exception {
        // Two touches at the view's centre make a double tap, which starts the fullscreen
        // activity; building that activity from the intent must show exactly one fullscreen view.
        MozzoDiapoView view = (MozzoDiapoView) tap(5, "diapo");
        AppTestSupport.idle(500);
        float[] p = {view.getLeft() + view.getWidth() / 2f, view.getTop() + view.getHeight() / 2f};
        AppTestSupport.touch(reader, p, p);
        AppTestSupport.touch(reader, p, p);
        AppTestSupport.idle(500);
        Intent intent = shadowOf(reader).getNextStartedActivity();
        assertEquals(MozzoFullscreenDiapo.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, AppTestSupport.views(AppTestSupport.root(Robolectric.buildActivity(MozzoFullscreenDiapo.class, intent).setup().get()),
                MozzoFullscreenDiapoView.class, new ArrayList<>()).size());
    }

    @Test
    public void popupZoomsItsArticleUntilTappedAgain() {
        // While the popup is open, touches are routed to it, so the second tap in the same slot
        // closes it and nothing named popup stays activated.
        assertTrue(tap(6, "popup") instanceof MozzoZoomPopupView);
        assertTrue(mag.routeEventsToActivated);
        assertNull(tap(6, "popup"));
    }

    @Test
    public void audioContainerPlaysItsSound() {
        assertTrue(((MozzoAudioView) tap(7, "audio")).player.isPlaying());
    }

    @Test
    public void backgroundAudioPlaysWhileReadingAndStopsWithTheReader() {
        // The background player is already playing once the reader opens, and closing the reader
        // takes it to END, the state after release.
        MediaPlayer player = mag.mzFile.audioPlayer;
        assertTrue(player.isPlaying());
        AppTestSupport.closeReader();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void image360OpensThePanorama() {
        assertTrue(tap(8, "pano") instanceof MozzoPanoramaView);
    }

    @Test
    public void object3dTurnsItsFramesAsFarAsDragged() {
        View view = (View) tap(9, "obj");
        AppTestSupport.idle(500);
        // Screen coordinates are needed because touch() works on the whole activity.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        float[] from = {at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f}, to = {from[0] - 20, from[1]};
        AppTestSupport.touch(reader, from, to, to);
        assertEquals(0xFF0000C0, AppTestSupport.centerColor(view)); // 20 px at 160 dpi, 75 frames an inch: 9 frames back, the 4th of 4
    }

    @Test
    public void textRegionShowsItsBody() {
        // The text region is loaded as data, not from a URL.
        assertEquals("<p>text</p>", shadowOf((WebView) tap(10, "text")).getLastLoadData().data);
    }

    @Test
    public void tooltipButtonOpensTheTooltip() {
        assertTrue(tap(11, "tooltip") instanceof MozzoTooltipView);
    }

    @Test
    public void fullscreenButtonOpensItsWebPage() {
        // The button starts a separate activity and passes the page's file URL in its "url" extra.
        tap(13, "webbutton");
        assertEquals(file("web.html"), shadowOf(reader).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void html5ContainerLoadsItsKit() {
        // The kit loads its index page from its own subfolder.
        assertEquals(file("kit/index.html"), shadowOf((WebView) tap(12, "kit")).getLastLoadedUrl());
    }

    @Test
    public void editTextOfAGroupIsHighlightedAndKeepsWhatIsTyped() {
        // The edit field opens selected, and text typed into it is stored under the same key that
        // the button's rules set.
        MozzoTextView view = (MozzoTextView) tap(14, "edit");
        assertTrue(view.isSelected);
        view.textView.setText("42");
        assertEquals("42", MozzoTextKeyManager.instance.getValueForKey("answer"));
    }

    @Test
    public void editSpinnerShowsItsDigits() {
        // The spinner starts at zero.
        assertEquals("0", ((MozzoSpinnerView) tap(15, "spinner")).spinnerValue());
    }
}
