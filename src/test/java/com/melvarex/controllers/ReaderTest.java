/*
 * Robolectric tests with native graphics that drive the reader on the sample issue. They cover
 * page turns by swipe, zoom with HD tiles, the pages menu, bookmarks kept across a reopen, the
 * reflow article mode and its result sent back to the reader, and a preview that ends in the buy
 * popup. menu() shows the reader menu with a tap near the bottom-left of the page and then clicks
 * a panel button, idling 500 ms after each step for animations. swipe() drags horizontally at y =
 * 200 through the midpoint. masks() counts mask views inside the page view.
 * AppTestSupport.finishStartUp runs after each test.
 */
package com.melvarex.controllers;

import static com.melvarex.AppTestSupport.centerColor;
import static com.melvarex.AppTestSupport.closeReader;
import static com.melvarex.AppTestSupport.idle;
import static com.melvarex.AppTestSupport.openSample;
import static com.melvarex.AppTestSupport.reader;
import static com.melvarex.AppTestSupport.tapPage;
import static com.melvarex.AppTestSupport.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvarex.AppTestSupport;
import com.melvarex.SampleIssue;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.views.MozzoMaskView;
import com.melvarex.utils.FileProxy;
import com.melvarex.widget.readerMenu.FCPagesContentMenuView;
import com.melvarex.widget.reflow.ReflowScreenActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void finishStartUp() throws Exception {
        AppTestSupport.finishStartUp();
    }

    /** Opens the reader menu with a tap on the page, then one of its panels. */
    private static void menu(FCReadActivity reader, int button) {
        tapPage(reader, 20, 1260);
        idle(500);
        reader.findViewById(button).performClick();
        idle(500);
    }

    /**
     * For example, swipe(reader, 250, 50) touches at x = 250, 150 and 50, a leftward drag that
     * turns forward; the 1000 ms idle lets the turn finish.
     */
    private static void swipe(Activity a, float from, float to) {
        touch(a, new float[] {from, 200}, new float[] {(from + to) / 2, 200}, new float[] {to, 200});
        idle(1000);
    }

    /**
     * Collects every MozzoMaskView under the page view and counts them.
     */
    private static int masks(FCReadActivity reader) {
        return AppTestSupport.views(reader.controller.magView, MozzoMaskView.class, new ArrayList<>()).size();
    }

    @Test
    public void opensTheIssueTurnsPagesBySwipeAndZoomsToHdTiles() throws Exception {
        FCReadActivity reader = openSample();
        MozzoMagView mag = reader.controller.magView;
        // Opens on page index 0, whose colour shows at the centre.
        assertEquals(0, mag.currentPage);
        assertEquals(SampleIssue.PAGE_COLORS[0], centerColor(mag));

        // Left swipe turns forward and right swipe turns back, and the last swipe returns to index
        // 1 so the zoom acts on that page.
        swipe(reader, 250, 50);
        assertEquals(1, mag.currentPage);
        assertEquals(SampleIssue.PAGE_COLORS[1], centerColor(mag));
        swipe(reader, 50, 250);
        assertEquals(0, mag.currentPage);
        swipe(reader, 250, 50);

        float[] center = {160, 235};
        // Two touches at the same point make a double tap, which zooms in.
        touch(reader, center, center);
        touch(reader, center, center);
        idle(1000);
        assertTrue(mag.currentZoom > 1);
        // Waits up to 5 s for page index 1's HD tiles before sampling the centre colour.
        AppTestSupport.waitFor(() -> mag.mzFile.getPage(1).hd_loaded, 5000);
        int tile = centerColor(mag); // HD tiles of page 2 replace its thumbnail
        assertTrue(Integer.toHexString(tile), (tile & 0xFFFFFF) >= 50 && (tile & 0xFFFFFF) < 100);
        float shift = mag.shiftX;
        // Dragging 20 px to the left from the centre must move shiftX by 20 within half a pixel.
        touch(reader, center, new float[] {140, 235}, new float[] {140, 235});
        assertEquals(shift - 20, mag.shiftX, 0.5f); // the zoomed page follows the finger

        // Back closes the reader with RESULT_OK and the DEFAULT close action.
        reader.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(reader).getResultCode());
        assertEquals("DEFAULT", shadowOf(reader).getResultIntent().getStringExtra("READER_CLOSE_ACTION"));
    }

    @Test
    public void pagesMenuGoesToAPageAndBack() throws Exception {
        FCReadActivity reader = openSample();
        menu(reader, R.id.reader_menu_pages);
        FCPagesContentMenuView pages = (FCPagesContentMenuView) reader.findViewById(R.id.pages_scroll_content);
        assertEquals(2, pages.pages.size()); // the cover apart, one entry a page of the scheme
        // The second entry goes to index 2, and from there the previous-page button lands on index
        // 0.
        pages.pages.get(1).performClick();
        idle(1000);
        assertEquals(2, reader.controller.getCurrentPage());

        tapPage(reader, 20, 1260);
        idle(500);
        reader.findViewById(R.id.reader_menu_prev_page).performClick();
        idle(1000);
        assertEquals(0, reader.controller.getCurrentPage());
    }

    @Test
    public void bookmarkIsKeptAfterTheReaderCloses() throws Exception {
        FCReadActivity reader = openSample();
        // The bookmark is made on page index 1 and is only checked in the plain bookmarks file
        // after the reader has closed.
        swipe(reader, 250, 50);
        menu(reader, R.id.favoris_button);
        ((EditText) reader.findViewById(R.id.favoris_edit_text)).setText("Sommaire");
        reader.findViewById(R.id.add_favoris_button).performClick();
        closeReader();
        assertTrue(FileProxy.readClearDataFromLocalFile(AppParameters.JSON_FILES_PATH, "bookmarks").contains("Sommaire"));

        reader = openSample(); // reopens at page 2, the last read
        // Swiping back to index 0 first means that tapping the bookmark must be what brings the
        // reader to index 1.
        swipe(reader, 50, 250);
        menu(reader, R.id.favoris_button);
        ListView list = (ListView) reader.findViewById(R.id.favoris_list_view);
        View row = list.getChildAt(0);
        assertEquals("Sommaire", ((TextView) row.findViewById(R.id.favoris_title_text_view)).getText().toString());
        list.performItemClick(row, 0, 0);
        idle(1000);
        assertEquals(1, reader.controller.getCurrentPage());

        menu(reader, R.id.favoris_button);
        // The delete icon on the only row leaves the list empty.
        list.getChildAt(0).findViewById(R.id.delete_favoris_image_view).performClick();
        idle(100);
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void reflowShowsTheArticlesAndReturnsToTheChosenPage() throws Exception {
        FCReadActivity reader = openSample();
        swipe(reader, 250, 50);
        assertEquals(1, masks(reader)); // page 2 shows its button image
        menu(reader, R.id.reflow_button);
        // The reflow is started for a result with request code 1 and is built by hand from that
        // intent, as Robolectric does not launch it.
        ShadowActivity.IntentForResult started = shadowOf(reader).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        ReflowScreenActivity reflow = Robolectric.buildActivity(ReflowScreenActivity.class, started.intent).setup().get();
        idle(500);
        ViewPager pager = (ViewPager) reflow.findViewById(R.id.view_pager);
        assertEquals(1, pager.getCurrentItem()); // the article of page 2
        // Zooming in moves the current article's text zoom from the WebSettings default of 100 to
        // 110.
        reflow.findViewById(R.id.zoom_in_image_view).performClick();
        assertEquals(110, ((WebView) pager.findViewWithTag(1)).getSettings().getTextZoom());
        swipe(reflow, 50, 250);
        assertEquals(0, pager.getCurrentItem());
        reflow.findViewById(R.id.articles_list_button_view).performClick();
        idle(500);
        assertTrue(AppTestSupport.textsShown(reflow.findViewById(R.id.articles_list_view)).containsAll(List.of("Edito", "Dossier")));
        WebView first = (WebView) pager.findViewWithTag(0);
        assertTrue(shadowOf(first).getLastLoadedUrl().endsWith(SampleIssue.ID + "_reflow/html/a1.html"));
        // Handing this URL to the page's WebViewClient opens the gallery popup with its caption
        // and a loaded bitmap.
        shadowOf(first).getWebViewClient().shouldOverrideUrlLoading(first, "http://melvarex.fake.launchgallery");
        idle(500);
        View gallery = reflow.findViewById(R.id.reflow_gallery_popup_layout);
        assertTrue(AppTestSupport.textsShown(gallery).contains("Photo"));
        assertTrue(((BitmapDrawable) ((ImageView) gallery.findViewById(R.id.image_view)).getDrawable()).getBitmap() != null);

        reflow.onBackPressed(); // closes the gallery
        idle(500);
        // The second back finishes the reflow, and its result handed to the reader turns it to
        // index 0, the article chosen last.
        reflow.onBackPressed();
        shadowOf(reader).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(reflow).getResultIntent());
        idle(500);
        assertEquals(0, reader.controller.getCurrentPage());
        assertEquals(0, masks(reader)); // page 2's button went with it

        // reflow without articles: back closes it and the reader stays on its page
        FileProxy.saveClearDataInLocalFile(AppParameters.ISSUE_FILES_PATH + "/" + SampleIssue.ID + "_reflow", "reflow.json", "[]");
        // Writing an empty array as reflow.json gives a reflow with no articles.
        menu(reader, R.id.reflow_button);
        ReflowScreenActivity empty = Robolectric.buildActivity(ReflowScreenActivity.class, shadowOf(reader).getNextStartedActivityForResult().intent).setup().get();
        idle(500);
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
        // RESULT_CANCELED leaves the reader where it was.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());
    }

    @Test
    public void previewEndsWithTheBuyPopupAndBuyStartsThePurchase() throws Exception {
        // Installs a second issue, opens its detail, starts its preview and confirms the dialog,
        // so the reader receives a PREVIEW_PERIOD of 60.
        MainActivity main = AppTestSupport.startApp();
        SampleIssue.install("mag201502");
        AppTestSupport.cover("Février 2015").performClick();
        idle(500);
        main.findViewById(R.id.issue_layout).findViewById(R.id.preview_button).performClick();
        idle(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.positive_button_text_view).performClick();
        FCReadActivity reader = reader(main);
        assertEquals(60, reader.getIntent().getIntExtra("PREVIEW_PERIOD", 0));
        menu(reader, R.id.reflow_button); // a preview has no article mode: buying is offered instead
        assertTrue(AppTestSupport.textsShown(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(reader.getString(R.string.buy_issue_to_access_reflow)));
        ShadowDialog.getLatestDialog().findViewById(R.id.negative_button_text_view).performClick();

        // Runs the clock long enough for the preview to end, then waits for the buy popup.
        idle(61000);
        AppTestSupport.waitFor(() -> shadowOf(reader.getApplication()).getLatestPopupWindow() != null, 5000);
        View popup = shadowOf(reader.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(popup.getBackground() instanceof BitmapDrawable); // the blurred page
        // Buying from the popup finishes the reader with the PURCHASE close action.
        popup.findViewById(R.id.buy_issue_button).performClick();
        assertTrue(reader.isFinishing());
        Intent result = shadowOf(reader).getResultIntent();
        assertEquals("PURCHASE", result.getStringExtra("READER_CLOSE_ACTION"));

        // Handing that result to the main activity makes it start the purchase through an intent
        // sender.
        shadowOf(main).receiveResult(reader.getIntent(), Activity.RESULT_OK, result);
        idle(500);
        assertTrue(shadowOf(main).getLastIntentSenderRequest() != null);
    }
}
