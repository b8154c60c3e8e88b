/*
 * Lays out an older app's data and checks that startApp migrates it into the current layout. That
 * data is an issue file, an enrichment folder, a cover, a description in shared preferences, and a
 * bookmark row in ContentStore.db at version 6. The test then checks the moved files and the issue
 * JSON written for the issue. It also checks that the library lists the issue and that
 * BookmarksManager reads back the bookmark.
 */
package com.melvarex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.melvarex.AppTestSupport;
import com.melvarex.controllers.LibraryScreenFragment;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class V3MigrationTest {

    @BeforeClass
    public static void server() throws Exception {
        AppTestSupport.startServer();
    }

    @Test
    public void startMovesAnOldIssueAndItsBookmarkIntoTheCurrentLayout() throws Exception {
        // the old app's folder: issue, enrichments and cover; its description in the prefs; its bookmark in ContentStore.db
        Application app = RuntimeEnvironment.getApplication();
        File v3 = new File(AppParameters.V3_OLD_FILE_PATH);
        new File(v3, "old2012").mkdirs();
        // The file contents are arbitrary; only their presence at the new paths is checked.
        Files.write(new File(v3, "old2012.mz").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(v3, "old2012/page1.xml").toPath(), "<page/>".getBytes());
        Files.write(new File(v3, "old2012.png").toPath(), new byte[] {4});
        // The description is stored under the key <contentId>_description in the preferences named
        // by APP_ID.
        app.getSharedPreferences(AppParameters.APP_ID, 0).edit().putString("old2012_description", "Hiver 2012").commit();
        // The databases folder may not exist yet, and openOrCreateDatabase needs it.
        app.getDatabasePath("ContentStore.db").getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("ContentStore.db"), null);
        // Date has a default, so the insert below gives only the other three columns.
        db.execSQL("CREATE TABLE FCCS_Favoris (ContentID TEXT, PageNum INT, Description TEXT, Date DATE DEFAULT CURRENT_DATE)");
        db.execSQL("INSERT INTO FCCS_Favoris (ContentID, PageNum, Description) VALUES ('old2012', 7, 'Recette du chef')");
        // Stores user_version 6 in the file, the version the app then finds when it opens the
        // database.
        db.setVersion(6);
        db.close();

        AppTestSupport.startApp();

        // The whole old folder must be gone once its contents have been moved.
        assertFalse(v3.exists());
        File issues = new File(AppParameters.ISSUE_FILES_PATH);
        assertTrue(new File(issues, "old2012.mz").isFile());
        assertTrue(new File(issues, "old2012/page1.xml").isFile());
        assertTrue(new File(AppParameters.COVERS_FILES_PATH, "old2012.png").isFile());
        JSONObject issue = new JSONObject(FileProxy.readClearDataFromLocalFile(AppParameters.ISSUE_FILES_PATH, "old2012.json"));
        assertEquals("Hiver 2012", issue.getString("description"));
        // documentName must point to the moved .mz file.
        assertEquals("old2012.mz", issue.getString("documentName"));
        // the library of the session that migrates lists it
        AppTestSupport.open("Ma bibliothèque", LibraryScreenFragment.class);
        assertTrue(AppTestSupport.textsShown(AppTestSupport.activity.findViewById(R.id.contents_list_view)).contains("Hiver 2012"));

        // as the reader loads them
        BookmarksManager bookmarks = BookmarksManager.getBookmarksManager();
        // The account node and content id must be set before loadBookmarksFromStorage, which loads
        // the bookmarks of that issue under that account.
        bookmarks.setAccountNodeName(BookmarksManager.PUBLIC);
        bookmarks.setCurrentIssueContentId("old2012");
        bookmarks.loadBookmarksFromStorage();
        assertEquals(1, bookmarks.bookmarksList.size());
        Bookmark bookmark = bookmarks.bookmarksList.get(0);
        assertEquals("Recette du chef", bookmark.label);
        // Both the label and the page number must come over from the old row.
        assertEquals(7, bookmark.pageNumber);
    }
}
