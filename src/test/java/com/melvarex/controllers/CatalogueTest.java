package com.melvarex.controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.BillingServiceStandIn;
import com.melvarex.AppTestSupport;
import com.melvarex.homemagazine.DownloadService;
import com.melvarex.homemagazine.MainActivity;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.ContentsListViewHeader;
import com.melvarex.views.IssueViewCover;
import com.melvarex.widget.MaterialDialogView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    static MainActivity activity;
    static ServerSocket stall;

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    /** Starts the app as a new process would: its singletons begin again. */
    static MainActivity start() throws Exception {
        return activity = AppTestSupport.startApp();
    }

    static void idle() throws Exception {
        AppTestSupport.waitFor(() -> true, 0);
    }

    static void tap(View view) throws Exception {
        assertTrue(view.performClick());
        idle();
    }

    static IssueViewCover cover(String description) {
        for (IssueViewCover cover : AppTestSupport.views(AppTestSupport.root(activity), IssueViewCover.class, new ArrayList<IssueViewCover>()))
            if (description.equals(text(cover, R.id.cover_title_text_view)))
                return cover;
        throw new AssertionError("no cover " + description);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static TextView button(int id) {
        return (TextView) activity.findViewById(R.id.issue_layout).findViewById(id);
    }

    static void menu(String entry) throws Exception {
        tap(activity.findViewById(R.id.open_menu_button));
        ListView list = AppTestSupport.views(activity.findViewById(R.id.menu_frame), ListView.class, new ArrayList<ListView>()).get(0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (AppTestSupport.views(row, TextView.class, new ArrayList<TextView>()).get(0).getText().toString().equals(entry))
                list.performItemClick(row, i, i);
        }
        idle();
    }

    static List<String> dialogTexts() {
        return AppTestSupport.textsShown(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void confirm() throws Exception {
        ViewGroup content = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(android.R.id.content);
        assertTrue(((MaterialDialogView) content.getChildAt(0)).getPositiveButton().performClick());
    }

    static File file(String name) {
        return new File(AppParameters.ISSUE_FILES_PATH, name);
    }

    static void waitInstalled(String contentId) throws Exception {
        AppTestSupport.waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty()
                && file(contentId + ".json").exists(), 20000);
    }

    static Intent reader() throws Exception {
        ShadowActivity shadow = shadowOf(activity);
        AppTestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null, 10000);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        assertEquals(103, started.requestCode);
        assertEquals(FCReadActivity.class.getName(), started.intent.getComponent().getClassName());
        return started.intent;
    }

    /** An issue left on the device by an earlier run: its MZ and description, all parts as of the given time. */
    static void install(String contentId, String description, long timestamp) throws Exception {
        file("").mkdirs();
        Files.copy(new File("stubs/server/data/files/sample/issue.mz").toPath(), file(contentId + ".mz").toPath());
        FileProxy.saveClearDataInLocalFile(AppParameters.ISSUE_FILES_PATH, contentId + ".json", "{isFree:true,contentId:" + contentId
                + ",description:'" + description + "',documentTimestamp:" + timestamp + ",enrichmentsTimestamp:" + timestamp + ",reflowTimestamp:" + timestamp + "}");
    }

    /** The download queue an interrupted run left behind: the document of one issue. */
    static void leaveQueue(String fields) {
        FileProxy.saveEncyptedDataInLocalFile(AppParameters.JSON_FILES_PATH, DownloadService.QUEUE_DUMP_FILE_NAME,
                "{issue_queue:[{isFree:true,documentSize:14478,partsToDownload:[DOCUMENT]," + fields + "}]}");
    }

    /** A document server that sends the start of a document, then nothing until released. */
    static String stalledDocument() throws IOException {
        ServerSocket server = stall = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true) {
                    held.add(server.accept());
                    held.get(held.size() - 1).getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: 14478\r\n\r\n" + "x".repeat(100)).getBytes());
                }
            } catch (IOException closed) {
                for (Socket socket : held)
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
            }
        }).start();
        return "'http://127.0.0.1:" + server.getLocalPort() + "/issue.mz'";
    }

    @After
    public void releaseStall() throws Exception {
        if (stall != null) {
            stall.close();
            stall = null;
            AppTestSupport.waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty(), 10000);
        }
    }

    static boolean logged(long since, String... parts) throws Exception {
        for (String line : AppTestSupport.serverLog().split("\n")) {
            boolean all = !line.isEmpty() && Long.parseLong(line.replaceAll("^\\{\"time\":(\\d+).*", "$1")) >= since;
            for (String part : parts)
                all &= line.contains(part);
            if (all)
                return true;
        }
        return false;
    }

    @Test
    public void categoryShowsCoversWithTheirStatesBannerAndHeader() throws Exception {
        start();
        assertEquals("Gratuit", text(cover("Janvier 2015"), R.id.issue_state_text_view));
        assertTrue(text(cover("Mars 2015"), R.id.issue_state_text_view).matches("\\d,99 €"));
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.banner_fcad).isShown(), 10000);

        menu("Hors-série");
        AppTestSupport.waitFor(() -> cover("Spécial montagne 2013").isShown(), 10000);
        ContentsListViewHeader header = AppTestSupport.views(AppTestSupport.root(activity), ContentsListViewHeader.class,
                new ArrayList<ContentsListViewHeader>()).get(0);
        assertEquals(4, AppTestSupport.views(header, IssueViewCover.class, new ArrayList<IssueViewCover>()).size());
        assertTrue(AppTestSupport.textsShown(header).contains("Spécial cuisine 2015"));
    }

    @Test
    public void detailsShowTheButtonsOfTheIssueState() throws Exception {
        start();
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
        start();
        tap(cover("Mars 2015"));
        String buy = button(R.id.buy_item_button).getText().toString();
        tap(button(R.id.buy_item_button));
        ShadowActivity.IntentSenderRequest purchase = shadowOf(activity).getLastIntentSenderRequest();
        shadowOf(activity).callOnActivityResult(purchase.requestCode, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(buy, button(R.id.buy_item_button).getText().toString());
        assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
    }

    @Test
    public void boughtIssueIsLoggedToTheServerAndDownloaded() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        AppParameters.BASE_64_ENCODED_PUBLIC_KEY = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        long since = System.currentTimeMillis();
        start();
        tap(cover("Mars 2015"));
        tap(button(R.id.buy_item_button));
        Intent bought = BillingServiceStandIn.markBought("inapp", "com.melvarex.mag201503", keys.getPrivate());
        shadowOf(activity).callOnActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, bought);
        AppTestSupport.waitFor(() -> "Lire".equals(button(R.id.buy_item_button).getText().toString()), 20000);
        String order = bought.getStringExtra("INAPP_PURCHASE_DATA").replaceAll(".*\"orderId\":\"([^\"]+)\".*", "$1");
        assertTrue(logged(since, "/googleBilling", "\"orderId\":\"" + order + "\"", "\"productId\":\"com.melvarex.mag201503\""));
    }

    @Test
    public void freeIssueDownloadsWithoutBuyingAndOpensInTheReaderWhenUpToDate() throws Exception {
        long since = System.currentTimeMillis();
        start();
        tap(cover("Janvier 2015"));
        button(R.id.buy_item_button).performClick();
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        assertEquals("Téléchargement en cours", text(cover("Janvier 2015"), R.id.progress_message_text_view));
        AppTestSupport.waitFor(() -> "Lire".equals(text(cover("Janvier 2015"), R.id.issue_state_text_view)), 20000);
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        for (String name : new String[] {"mag201501.mz", "mag201501/published.json", "mag201501_reflow/reflow.json"})
            assertTrue(name, file(name).exists());
        for (String part : new String[] {".mz", ".zip", "_reflow.zip"})
            assertTrue(part, logged(since, "\"path\":\"/issues/mag201501" + part + "\""));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Téléchargement terminé", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        tap(button(R.id.buy_item_button));
        Intent reader = reader();
        assertEquals("mag201501", reader.getStringExtra("CONTENT_ID"));
        assertEquals("STANDARD", reader.getStringExtra("PLAY_MODE"));
        assertTrue(logged(since, "/checkContentUpdate", "\"contentId\":\"mag201501\""));
    }

    @Test
    public void previewIssueOpensInPreviewMode() throws Exception {
        start();
        tap(cover("Février 2015"));
        tap(button(R.id.preview_button));
        AppTestSupport.waitFor(() -> "Lire l'extrait".equals(button(R.id.preview_button).getText().toString()), 20000);
        assertFalse(file("mag201502").exists());
        tap(button(R.id.preview_button));
        assertTrue(dialogTexts().toString(), dialogTexts().contains("Vous pouvez lire cet extrait gratuit pendant 1 minute."));
        confirm();
        Intent reader = reader();
        assertEquals("PREVIEW", reader.getStringExtra("PLAY_MODE"));
        assertEquals(60, reader.getIntExtra("PREVIEW_PERIOD", 0));
    }

    @Test
    public void openingAnOutdatedIssueOffersItsUpdate() throws Exception {
        install("mag201501", "Janvier 2015", 1);
        start();
        tap(cover("Janvier 2015"));
        tap(button(R.id.buy_item_button));
        AppTestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && dialogTexts().contains("Mise à jour"), 10000);
        confirm();
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        waitInstalled("mag201501");
        assertTrue(file("mag201501/published.json").exists());
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
    }

    @Test
    public void interruptedQueueResumesAtTheNextStart() throws Exception {
        leaveQueue("contentId:mag201501,documentURL:'http://api.publisher.example/issues/mag201501.mz'");
        start();
        waitInstalled("mag201501");
        assertEquals(14478, file("mag201501.mz").length());
    }

    @Test
    public void supplementDownloadEndingUnderAnotherCategoryLeavesItsCovers() throws Exception {
        leaveQueue("contentId:mag201503s,isSupplement:true,documentURL:" + stalledDocument());
        start();
        menu("Hors-série");
        releaseStall();
        assertEquals("Gratuit", text(cover("Spécial voyages 2014"), R.id.issue_state_text_view));
    }
}
