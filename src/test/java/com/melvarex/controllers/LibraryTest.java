package com.melvarex.controllers;

import static com.melvarex.controllers.CatalogueTest.button;
import static com.melvarex.controllers.CatalogueTest.cover;
import static com.melvarex.controllers.CatalogueTest.file;
import static com.melvarex.controllers.CatalogueTest.install;
import static com.melvarex.controllers.CatalogueTest.leaveQueue;
import static com.melvarex.controllers.CatalogueTest.tap;
import static com.melvarex.controllers.CatalogueTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    private ServerSocket stall;

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    /** A document server that sends the start of hs2014a.mz, then nothing until it is closed. */
    private String stalledDocument() throws IOException {
        stall = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            List<Socket> held = new ArrayList<>();
            try {
                while (true) {
                    held.add(stall.accept());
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
        return "http://127.0.0.1:" + stall.getLocalPort() + "/hs2014a.mz";
    }

    @After
    public void endStalledDownload() throws Exception {
        if (stall != null) {
            stall.close();
            AppTestSupport.waitFor(() -> IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty(), 10000);
        }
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
        leaveQueue("hs2014a", "Spécial jardin 2014", stalledDocument());
        openLibrary();
        assertEquals(List.of("Janvier 2015", "Spécial jardin 2014", "Téléchargement en cours", "0 %"), texts());

        tap(cover("Spécial jardin 2014"));
        assertEquals("Annuler", button(R.id.buy_item_button).getText().toString());
        tap(CatalogueTest.activity.findViewById(R.id.go_back_text_view));
        tap(cover("Janvier 2015"));
        assertEquals("mag201501", CatalogueTest.reader().getStringExtra("CONTENT_ID"));
    }

    @Test
    public void cancelRemovesTheDownloadFromTheQueue() throws Exception {
        leaveQueue("hs2014a", "Spécial jardin 2014", stalledDocument());
        openLibrary();
        tap(cover("Spécial jardin 2014"));
        tap(button(R.id.buy_item_button));
        stall.close();
        AppTestSupport.waitFor(() -> "Télécharger".equals(button(R.id.buy_item_button).getText().toString()), 10000);
        assertTrue(IssueAccessFacade.getIssueAccessFacade().getPendingIssuesList().isEmpty());
        assertFalse(file("hs2014a.mz_tmp").exists() || file("hs2014a.mz").exists());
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
