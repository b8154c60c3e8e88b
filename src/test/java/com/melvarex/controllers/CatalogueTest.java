/*
 * Robolectric tests of the catalogue against the local test server. They cover cover states and
 * headers, details buttons per issue state, cancelled and completed purchases, free download and
 * opening in the reader, preview mode, the update offer for an outdated issue and download queues
 * resumed at start. Tests drive the screen through AppTestSupport helpers and check labels,
 * dialogs, started intents, files under the issues folder and the server's request log. Some tests
 * hold a download at the server. The After hook releases it after every test, so a held transfer
 * does not carry into the next one.
 */
package com.melvarex.controllers;

import static com.melvarex.AppTestSupport.activity;
import static com.melvarex.AppTestSupport.button;
import static com.melvarex.AppTestSupport.confirm;
import static com.melvarex.AppTestSupport.cover;
import static com.melvarex.AppTestSupport.decline;
import static com.melvarex.AppTestSupport.dialogTexts;
import static com.melvarex.AppTestSupport.file;
import static com.melvarex.AppTestSupport.idle;
import static com.melvarex.AppTestSupport.install;
import static com.melvarex.AppTestSupport.leaveQueue;
import static com.melvarex.AppTestSupport.logSince;
import static com.melvarex.AppTestSupport.menu;
import static com.melvarex.AppTestSupport.readerIntent;
import static com.melvarex.AppTestSupport.releaseStall;
import static com.melvarex.AppTestSupport.stalledDocument;
import static com.melvarex.AppTestSupport.startApp;
import static com.melvarex.AppTestSupport.tap;
import static com.melvarex.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvarex.AppTestSupport;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.ContentsListViewHeader;
import com.melvarex.views.IssueViewCover;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    @After
    public void endStall() throws Exception {
        // Releases any held download after every test, including one that failed before reaching
        // its own release.
        releaseStall();
    }

    static void waitInstalled(String contentId) throws Exception {
        // Both conditions are needed: an empty pending list alone could mean the download has not
        // started. The description file is written at the end. The wait lasts up to 20 s.
        AppTestSupport.waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty()
                && file(contentId + ".json").exists(), 20000);
    }

    @Test
    public void categoryShowsCoversWithTheirStatesBannerAndHeader() throws Exception {
        startApp();
        // A free issue shows Gratuit. A paid one shows a price of one digit, a comma, 99 and the
        // euro sign, such as "4,99 €".
        assertEquals("Gratuit", text(cover("Janvier 2015"), R.id.issue_state_text_view));
        assertTrue(text(cover("Mars 2015"), R.id.issue_state_text_view).matches("\\d,99 €"));
        // The banner can appear after the covers, so it is waited for rather than checked at once.
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.banner_fcad).isShown(), 10000);

        menu("Hors-série");
        AppTestSupport.waitFor(() -> cover("Spécial montagne 2013").isShown(), 10000);
        // The first list header found in the window holds the featured covers of Hors-série, four
        // of them here.
        ContentsListViewHeader header = AppTestSupport.views(AppTestSupport.root(activity), ContentsListViewHeader.class,
                new ArrayList<ContentsListViewHeader>()).get(0);
        assertEquals(4, AppTestSupport.views(header, IssueViewCover.class, new ArrayList<IssueViewCover>()).size());
        assertTrue(AppTestSupport.textsShown(header).contains("Spécial cuisine 2015"));
    }

    @Test
    public void detailsShowTheButtonsOfTheIssueState() throws Exception {
        startApp();
        // The three issues cover each state. March is paid, with subscription texts, a priced buy
        // button and no preview. February offers a free extract. January is free, with Télécharger
        // and no preview.
        tap(cover("Mars 2015"));
        List<String> texts = AppTestSupport.textsShown(AppTestSupport.root(activity));
        assertTrue(texts.toString(), texts.containsAll(List.of("Supplément de mars 2015", "DÉJÀ ABONNÉ", "S'ABONNER")));
        assertTrue(button(R.id.buy_item_button).getText().toString().matches("Acheter \\d,99 €"));
        assertFalse(button(R.id.preview_button).isShown());
        tap(activity.findViewById(R.id.go_back_text_view));

        tap(cover("Février 2015"));
        assertEquals("Extrait gratuit", button(R.id.preview_button).getText().toString());
        tap(activity.findViewById(R.id.go_back_text_view));

        tap(cover("Janvier 2015"));
        assertEquals("Télécharger", button(R.id.buy_item_button).getText().toString());
        assertFalse(button(R.id.preview_button).isShown());
    }

    @Test
    public void unpaidPurchaseLeavesTheIssueLocked() throws Exception {
        startApp();
        tap(cover("Mars 2015"));
        String buy = button(R.id.buy_item_button).getText().toString();
        tap(button(R.id.buy_item_button));
        ShadowActivity.IntentSenderRequest purchase = shadowOf(activity).getLastIntentSenderRequest();
        // A cancelled result with no data must leave the buy label unchanged and nothing queued
        // for download.
        shadowOf(activity).callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(buy, button(R.id.buy_item_button).getText().toString());
        assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
    }

    @Test
    public void boughtIssueIsLoggedToTheServerAndDownloaded() throws Exception {
        // The public key is set before the app starts, so the signed purchase delivered below
        // verifies.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        AppParameters.BASE_64_ENCODED_PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        long since = System.currentTimeMillis();
        startApp();
        tap(cover("Mars 2015"));
        tap(button(R.id.buy_item_button));
        Intent bought = BillingServiceStandIn.markBought("inapp", "com.melvarex.mag201503", keys.getPrivate());
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, bought);
        AppTestSupport.waitFor(() -> "Lire".equals(button(R.id.buy_item_button).getText().toString()), 20000);
        // Extracts the order id from the purchase JSON. For {"orderId":"X1","productId":...} the
        // group captures X1.
        String order = bought.getStringExtra("INAPP_PURCHASE_DATA").replaceAll(".*\"orderId\":\"([^\"]+)\".*", "$1");
        String log = logSince(since);
        // The log must show the billing request with both this order and this product.
        assertTrue(log, log.contains("/googleBilling") && log.contains("\"orderId\":\"" + order + "\"") && log.contains("\"productId\":\"com.melvarex.mag201503\""));
    }

    @Test
    public void freeIssueDownloadsWithoutBuyingAndOpensInTheReaderWhenUpToDate() throws Exception {
        long since = System.currentTimeMillis();
        startApp();
        tap(cover("Janvier 2015"));
        button(R.id.buy_item_button).performClick();
        // While the download runs, the button offers Annuler and the cover shows the progress
        // message.
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        assertEquals("Téléchargement en cours", text(cover("Janvier 2015"), R.id.progress_message_text_view));
        AppTestSupport.waitFor(() -> "Lire".equals(text(cover("Janvier 2015"), R.id.issue_state_text_view)), 20000);
        // A free issue never opens a purchase request.
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        for (String name : new String[] {"mag201501.mz", "mag201501/published.json", "mag201501_reflow/reflow.json"})
            assertTrue(name, file(name).exists());
        // Each part, the page file, the enrichments zip and the reflow zip, is fetched from the
        // server's issues path.
        for (String part : new String[] {".mz", ".zip", "_reflow.zip"})
            assertTrue(part, logSince(since).contains("\"path\":\"/issues/mag201501" + part + "\""));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Téléchargement terminé", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        tap(button(R.id.buy_item_button));
        Intent reader = readerIntent();
        assertEquals("mag201501", reader.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", reader.getStringExtra("PLAY_MODE"));
        // The single-line part [^\n]* makes the contentId appear on the same log line as the
        // checkContentUpdate request.
        assertTrue(logSince(since).matches("(?s).*/checkContentUpdate[^\\n]*\"contentId\":\"mag201501\".*"));
    }

    @Test
    public void previewIssueOpensInPreviewMode() throws Exception {
        startApp();
        tap(cover("Février 2015"));
        // Downloading the extract does not create the issue folder. Reading it asks for
        // confirmation first and opens the reader in preview mode for 60 seconds.
        tap(button(R.id.preview_button));
        AppTestSupport.waitFor(() -> "Lire l'extrait".equals(button(R.id.preview_button).getText().toString()), 20000);
        assertFalse(file("mag201502").exists());
        tap(button(R.id.preview_button));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Vous pouvez lire cet extrait gratuit pendant 1 minute."));
        confirm();
        Intent reader = readerIntent();
        assertEquals("PREVIEW", reader.getStringExtra("PLAY_MODE"));
        assertEquals(60, reader.getIntExtra("PREVIEW_PERIOD", 0));
    }

    @Test
    public void openingAnOutdatedIssueOffersItsUpdate() throws Exception {
        // Installed with a document timestamp of 1, so the server's check finds a newer document
        // and offers the update.
        install("mag201501", "Janvier 2015", 1);
        startApp();
        tap(cover("Janvier 2015"));
        tap(button(R.id.buy_item_button));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains("Mise à jour"), 10000);
        Dialog declined = ShadowDialog.getLatestDialog();
        decline(); // the issue opens as it is, and its stored description stays outdated for the next check
        readerIntent();
        assertTrue(FileProxy.readClearDataFromLocalFile(AppParameters.ISSUE_FILES_PATH, "mag201501.json").contains("\"documentTimestamp\":1,"));
        tap(button(R.id.buy_item_button));
        // The second check must open a new dialog instance, not find the declined one still
        // recorded. Confirming starts the download instead of opening the reader.
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != declined && dialogTexts().contains("Mise à jour"), 10000);
        confirm();
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        waitInstalled("mag201501");
        assertTrue(file("mag201501/published.json").exists());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void interruptedQueueResumesAtTheNextStart() throws Exception {
        // A queue entry left from an earlier run. Starting the app must finish that download to
        // the full expected size.
        leaveQueue("contentId:mag201501,documentURL:'http://api.publisher.example/issues/mag201501.mz'");
        startApp();
        waitInstalled("mag201501");
        assertEquals(14478, file("mag201501.mz").length());
    }

    @Test
    public void supplementDownloadEndingUnderAnotherCategoryLeavesItsCovers() throws Exception {
        // A supplement's download is held at the server while the user switches to Hors-série.
        // Once it ends, the covers of that category are still shown with their states.
        leaveQueue("contentId:mag201503s,isSupplement:true,documentURL:" + stalledDocument());
        startApp();
        menu("Hors-série");
        releaseStall();
        assertEquals("Gratuit", text(cover("Spécial voyages 2014"), R.id.issue_state_text_view));
    }
}
