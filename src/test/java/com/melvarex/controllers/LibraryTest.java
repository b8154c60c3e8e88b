package com.melvarex.controllers;

import static com.melvarex.controllers.CatalogueTest.button;
import static com.melvarex.controllers.CatalogueTest.cover;
import static com.melvarex.controllers.CatalogueTest.file;
import static com.melvarex.controllers.CatalogueTest.install;
import static com.melvarex.controllers.CatalogueTest.leaveQueue;
import static com.melvarex.controllers.CatalogueTest.stalledDocument;
import static com.melvarex.controllers.CatalogueTest.tap;
import static com.melvarex.controllers.CatalogueTest.text;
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

    @After
    public void releaseStall() throws Exception {
        new CatalogueTest().releaseStall();
    }

    private static void openLibrary() throws Exception {
        CatalogueTest.start();
        CatalogueTest.menu("Ma bibliothèque");
    }

    private static List<String> texts() {
        return AppTestSupport.textsShown(CatalogueTest.activity.findViewById(R.id.contents_list_view));
    }

    @Test
    public void libraryListsTheIssuesOnTheDeviceAndInTheQueue() throws Exception {
        install("mag201501", "Janvier 2015", 1420100000);
        leaveQueue("contentId:hs2014a,description:'Spécial jardin 2014',documentURL:" + stalledDocument());
        openLibrary();
        assertEquals(List.of("Janvier 2015", "Spécial jardin 2014", "Téléchargement en cours", "0 %"), texts());
        ShadowNotificationManager notifications = shadowOf((NotificationManager) CatalogueTest.activity.getSystemService(Context.NOTIFICATION_SERVICE));
        AppTestSupport.waitFor(() -> notifications.getAllNotifications().size() == 1, 10000);
        assertEquals("Spécial jardin 2014 : 0%", shadowOf(notifications.getAllNotifications().get(0)).getContentText());

        tap(cover("Spécial jardin 2014"));
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        tap(CatalogueTest.activity.findViewById(R.id.go_back_text_view));
        tap(cover("Janvier 2015"));
        assertEquals("mag201501", CatalogueTest.reader().getStringExtra("CONTENT_ID"));
    }

    @Test
    public void cancelRemovesTheDownloadFromTheQueue() throws Exception {
        String kiosk = AppParameters.ISSUE_FILES_PATH + "/kiosk";
        leaveQueue("contentId:hs2014a,description:'Spécial jardin 2014',localStoragePath:'" + kiosk + "',documentURL:" + stalledDocument());
        openLibrary();
        tap(cover("Spécial jardin 2014"));
        AppTestSupport.waitFor(() -> new File(kiosk, "hs2014a.mz_tmp").exists(), 10000);
        tap(button(R.id.buy_item_button));
        CatalogueTest.stall.close();
        AppTestSupport.waitFor(() -> "Télécharger".equals(button(R.id.buy_item_button).getText().toString()), 10000);
        assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
        assertFalse(new File(kiosk, "hs2014a.mz_tmp").exists() || new File(kiosk, "hs2014a.mz").exists());
        assertFalse(FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, DownloadService.QUEUE_DUMP_FILE_NAME).contains("hs2014a"));
    }

    @Test
    public void deleteModeRemovesTheChosenIssuesAfterConfirmation() throws Exception {
        install("mag201501", "Janvier 2015", 1420100000);
        install("hs2014b", "Spécial voyages 2014", 1404200000);
        openLibrary();
        tap(CatalogueTest.activity.findViewById(R.id.delete_button));
        tap(cover("Janvier 2015"));
        tap(CatalogueTest.activity.findViewById(R.id.delete_button));
        assertTrue(CatalogueTest.dialogTexts().contains("Supprimer 1 numéro ?"));
        CatalogueTest.confirm();
        CatalogueTest.idle();
        assertFalse(file("mag201501.mz").exists() || file("mag201501.json").exists());
        assertTrue(file("hs2014b.mz").exists());
        assertEquals(List.of("Spécial voyages 2014"), texts());
    }

    @Test
    public void emptyLibraryShowsItsMessage() throws Exception {
        openLibrary();
        List<String> texts = AppTestSupport.textsShown(AppTestSupport.root(CatalogueTest.activity));
        assertTrue(texts.toString(), texts.contains("Votre bibliothèque est vide"));
    }
}
