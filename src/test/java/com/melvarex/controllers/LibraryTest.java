/*
 * Robolectric tests of the library screen, run against a test server started once for the class.
 * Each test first seeds state through AppTestSupport, either with installed issues or with a
 * left-over download queue whose document request is held open. It then opens the library from the
 * menu, so the screen is built from that state. The assertions cover the listed texts, the
 * progress notification, cover taps, cancelling a download and delete mode. The held request is
 * released after every test so a blocked download cannot carry over into the next one.
 */
package com.melvarex.controllers;

import static com.melvarex.AppTestSupport.activity;
import static com.melvarex.AppTestSupport.button;
import static com.melvarex.AppTestSupport.cover;
import static com.melvarex.AppTestSupport.file;
import static com.melvarex.AppTestSupport.install;
import static com.melvarex.AppTestSupport.leaveQueue;
import static com.melvarex.AppTestSupport.stalledDocument;
import static com.melvarex.AppTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import com.melvarex.AppTestSupport;
import com.melvarex.homemagazine.DownloadService;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    /**
     * Runs after each test, pass or fail, so a download still waiting on the stalled document does
     * not hold up later tests.
     */
    @After
    public void endStall() throws Exception {
        AppTestSupport.releaseStall();
    }

    /**
     * Starts the app, then navigates by the French menu label, passing the fragment class expected
     * to be shown.
     */
    private static void openLibrary() throws Exception {
        AppTestSupport.startApp();
        AppTestSupport.open("Ma bibliothèque", LibraryScreenFragment.class);
    }

    /**
     * Returns the strings shown in the contents list in screen order, which is why the assertions
     * compare whole ordered lists.
     */
    private static List<String> texts() {
        return AppTestSupport.textsShown(activity.findViewById(R.id.contents_list_view));
    }

    @Test
    public void libraryListsTheIssuesOnTheDeviceAndInTheQueue() throws Exception {
        install("mag201501", "Janvier 2015", 1420100000);
        // The queued entry's documentURL points at the stalled document, so its download stays at
        // 0 % for the whole test.
        leaveQueue("contentId:hs2014a,description:'Spécial jardin 2014',documentURL:" + stalledDocument());
        openLibrary();
        // The installed issue comes first, then the queued one followed by its progress label and
        // percentage.
        assertEquals(List.of("Janvier 2015", "Spécial jardin 2014", "Téléchargement en cours", "0 %"), texts());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Waits up to 10 s for the download service to post exactly one progress notification.
        AppTestSupport.waitFor(() -> notifications.getAllNotifications().size() == 1, 10000);
        assertEquals("Spécial jardin 2014 : 0%", shadowOf(notifications.getAllNotifications().get(0)).getContentText());

        // A cover still downloading offers cancelling, while an installed cover opens the reader
        // with its content id.
        tap(cover("Spécial jardin 2014"));
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        tap(activity.findViewById(R.id.go_back_text_view));
        tap(cover("Janvier 2015"));
        assertEquals("mag201501", AppTestSupport.readerIntent().getStringExtra("CONTENT_ID"));
    }

    @Test
    public void cancelRemovesTheDownloadFromTheQueue() throws Exception {
        String kiosk = AppParameters.ISSUE_FILES_PATH + "/kiosk";
        // The entry carries its own localStoragePath, so the test knows where the partial and
        // final files would be written.
        leaveQueue("contentId:hs2014a,description:'Spécial jardin 2014',localStoragePath:'" + kiosk + "',documentURL:" + stalledDocument());
        openLibrary();
        tap(cover("Spécial jardin 2014"));
        // Waiting for the partial file proves the download has started before the cancel tap.
        AppTestSupport.waitFor(() -> new File(kiosk, "hs2014a.mz_tmp").exists(), 10000);
        tap(button(R.id.buy_item_button));
        // Letting the held request finish lets the cancelled download wind up, after which the
        // button returns to its download label.
        AppTestSupport.stall.close();
        AppTestSupport.waitFor(() -> "Télécharger".equals(button(R.id.buy_item_button).getText().toString()), 10000);
        // A cancel must clear three places: the pending list, both the partial and final files,
        // and the persisted queue dump.
        assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
        assertFalse(new File(kiosk, "hs2014a.mz_tmp").exists() || new File(kiosk, "hs2014a.mz").exists());
        assertFalse(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, DownloadService.QUEUE_DUMP_FILE_NAME).contains("hs2014a"));
    }

    @Test
    public void deleteModeRemovesTheChosenIssuesAfterConfirmation() throws Exception {
        install("mag201501", "Janvier 2015", 1420100000);
        install("hs2014b", "Spécial voyages 2014", 1404200000);
        openLibrary();
        // The first delete tap enters delete mode, the cover tap selects one issue, and the second
        // delete tap asks for confirmation counting one issue.
        tap(activity.findViewById(R.id.delete_button));
        tap(cover("Janvier 2015"));
        tap(activity.findViewById(R.id.delete_button));
        assertTrue(AppTestSupport.dialogTexts().contains("Supprimer 1 numéro ?"));
        AppTestSupport.confirm();
        // Lets the deletion finish before the files are checked.
        AppTestSupport.idle();
        // Both the content and the metadata file of the chosen issue go, while the other issue is
        // untouched.
        assertFalse(file("mag201501.mz").exists() || file("mag201501.json").exists());
        assertTrue(file("hs2014b.mz").exists());
        assertEquals(List.of("Spécial voyages 2014"), texts());
    }

    @Test
    public void emptyLibraryShowsItsMessage() throws Exception {
        openLibrary();
        // Reads the whole window rather than the list, and the failure message prints everything
        // that was shown.
        List<String> texts = AppTestSupport.textsShown(AppTestSupport.root(activity));
        assertTrue(texts.toString(), texts.contains("Votre bibliothèque est vide"));
    }
}
