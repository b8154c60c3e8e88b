/*
 * Migrates data left by an older app version: bookmarks from its database and the issue files in
 * its old directory. Each .mz file gets a JSON description and is moved, with its cover and
 * same-named enrichments folder, into the current issue and cover folders. The old directory is
 * then removed and the issue map refreshed. areV3IssuesFilesStillInStorage must return true before
 * moveV3IssuesToLocalStorage runs, since it fills the file map that the move reads.
 * setV3MigrationCallback must be called before moving, since the move reads the weak reference
 * directly.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class V3MigrationManager {

    /**
     * Preferences under the app id; they supply the description and page-mode values for issues
     * absent from the catalog.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Held weakly, so the listener can be collected while migration runs.
     */
    private WeakReference<V3MigrationCallback> v3MigrationCallbackWeakReference;

    private File v3OldFilesDirectory = new File(AppParameters.V3_OLD_FILE_PATH);
    /**
     * Maps each name to the direct child of the old directory; it stays null until the directory
     * is found.
     */
    private Map<String, File> filesMapInV3OldFilePath;
    private List<String> mzFilesNamesList = new ArrayList<String>();

    private GenericMagDataHolder genericMagDataHolder;
    private BookmarksManager bookmarksManager;

    /**
     * Sets the bookmarks account node to PUBLIC so that migrated bookmarks go there.
     */
    public V3MigrationManager() {
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

        bookmarksManager = BookmarksManager.getBookmarksManager();
        bookmarksManager.setAccountNodeName(BookmarksManager.PUBLIC);

        sharedPreferences = genericMagDataHolder.getApplicationContext().getSharedPreferences(AppParameters.APP_ID, Context.MODE_PRIVATE);
    }

    public void setV3MigrationCallback(V3MigrationCallback v3MigrationCallback) {
        v3MigrationCallbackWeakReference = new WeakReference<V3MigrationManager.V3MigrationCallback>(v3MigrationCallback);
    }

    /**
     * Rebuilds the map on each call from the directory's direct children only, without recursing;
     * returns false when the path is not a directory.
     */
    public boolean areV3IssuesFilesStillInStorage() {

        boolean areV3IssuesFilesStillInStorage = false;

        if (v3OldFilesDirectory.isDirectory()) {

            filesMapInV3OldFilePath = new HashMap<String, File>();

            File[] fileToMakeRenamingWith = v3OldFilesDirectory.listFiles();
            for (File currentFileObject : fileToMakeRenamingWith) {
                filesMapInV3OldFilePath.put(currentFileObject.getName(), currentFileObject);
            }
            areV3IssuesFilesStillInStorage = true;
        }

        return areV3IssuesFilesStillInStorage;
    }

    /**
     * Bookmarks are migrated first. Then, for each .mz file, the JSON is written and the
     * enrichments folder, the cover and the .mz file are moved. The old directory is cleared last.
     */
    public void moveV3IssuesToLocalStorage() {

        migrateIssuesBookmarksFromV3();

        Set set = filesMapInV3OldFilePath.entrySet();
        Iterator i = set.iterator();

        while (i.hasNext()) {
            Map.Entry currentFileOldPathRecord = (Map.Entry) i.next();
            String currentKey = (String) currentFileOldPathRecord.getKey();
            File currentFile = (File) currentFileOldPathRecord.getValue();

            if (currentFile.isFile()) {
                // A plain file "abc.mz" is collected; directories are skipped even when their name
                // ends in .mz.
                if (currentKey.endsWith(".mz")) {
                    mzFilesNamesList.add(currentKey);
                }
            }

        }

        for (String mzFileName : mzFilesNamesList) {

            // For "abc.mz" this gives the id "abc", the cover "abc.png" and the enrichments folder
            // "abc".
            String currentIssueContentId = mzFileName.replace(".mz", "");

            String coverFileName = mzFileName.replace(".mz", ".png");
            String enrichmentsFolderName = currentIssueContentId;

            // The timestamp is read before the move, while the map's File still points at the old
            // path.
            long mzFileTimeStamp = filesMapInV3OldFilePath.get(mzFileName).lastModified();

            generateIssueDescriptionJsonFile(currentIssueContentId, mzFileTimeStamp);

            if (filesMapInV3OldFilePath.containsKey(enrichmentsFolderName)) {
                File enrichemntsFolder = filesMapInV3OldFilePath.get(enrichmentsFolderName);
                if (enrichemntsFolder != null) {
                    FileProxy.moveFileToFilePath(enrichemntsFolder.getAbsolutePath(), AppParameters.ISSUE_FILES_PATH);
                }
            }

            if (filesMapInV3OldFilePath.containsKey(coverFileName)) {
                FileProxy.moveFileToFilePath(filesMapInV3OldFilePath.get(coverFileName).getAbsolutePath(), AppParameters.COVERS_FILES_PATH);
            }

            if (filesMapInV3OldFilePath.containsKey(mzFileName)) {
                FileProxy.moveFileToFilePath(filesMapInV3OldFilePath.get(mzFileName).getAbsolutePath(), AppParameters.ISSUE_FILES_PATH);
            }
        }

        // Runs after all moves; the refresh then picks up the migrated issues.
        FileProxy.deleteFolderIfExists(AppParameters.V3_OLD_FILE_PATH);
        IssueAccessFacade.getIssueAccessFacade().refreshIssuesOnDeviceMap();

        // The finish event goes out only if the listener has not been collected.
        if (v3MigrationCallbackWeakReference.get() != null) {
            v3MigrationCallbackWeakReference.get().onMigratingFilesFinished();
        }
    }

    /**
     * Reuses the catalog issue whose contentId matches, or otherwise builds a free issue from
     * preferences and the .mz timestamp. Both cases are saved as "<contentId>.json" in the issue
     * folder.
     */
    private void generateIssueDescriptionJsonFile(String currentIssueContentId, long mzFileTimeStamp) {

        String mzFileLastModifiedDate = DateFormat.format("yyyy-MM-dd", new Date(mzFileTimeStamp)).toString();

        Issue currentJsonIssue = null;

        // The labeled break leaves both loops at the first match in menu order.
        findJsonIssue:
        for (MenuEntry currentMenuEntry : genericMagDataHolder.menuEntries) {
            for (Issue currentIssue : currentMenuEntry.getIssuesArrayList()) {
                if (TextUtils.equals(currentIssueContentId, currentIssue.contentId)) {
                    currentJsonIssue = currentIssue;
                    break findJsonIssue;
                }
            }
        }

        if (currentJsonIssue == null) {

            currentJsonIssue = new Issue();
            currentJsonIssue.contentId = currentIssueContentId;

            currentJsonIssue.isFree = true;
            // Keys are the id plus a suffix, such as "abc_description"; an empty description and
            // page modes of "1" are the defaults.
            currentJsonIssue.description = sharedPreferences.getString(currentIssueContentId + "_description", "");
            currentJsonIssue.contentName = currentJsonIssue.description;
            currentJsonIssue.publicationDate = mzFileLastModifiedDate;
            currentJsonIssue.onePageMode = sharedPreferences.getString(currentIssueContentId + "_onePageMode", "1");
            currentJsonIssue.flipPageMode = sharedPreferences.getString(currentIssueContentId + "_flipPageMode", "1");

            // For id "abc" the URLs are HTTP_DOMAIN followed by "abc.png", "abc.jpg" and "abc.mz".
            currentJsonIssue.coverURL = String.format("%s%s.png", AppParameters.HTTP_DOMAIN, currentIssueContentId);
            currentJsonIssue.coverURLHD = String.format("%s%s.jpg", AppParameters.HTTP_DOMAIN, currentIssueContentId);
            currentJsonIssue.documentName = String.format("%s.mz", currentIssueContentId);
            currentJsonIssue.documentURL = String.format("%s%s.mz", AppParameters.HTTP_DOMAIN, currentIssueContentId);

            currentJsonIssue.documentTimestamp = mzFileTimeStamp;
            currentJsonIssue.enrichmentsTimestamp = mzFileTimeStamp;
        }

        // Applied to both the catalog issue and the rebuilt one before serializing.
        currentJsonIssue.setLocalStoragePath(AppParameters.ISSUE_FILES_PATH);
        FileProxy.saveClearDataInLocalFileSynch(AppParameters.ISSUE_FILES_PATH, currentJsonIssue.contentId + ".json", currentJsonIssue.parseToJSON().toString());
    }

    /**
     * Appends each row of FCCS_Favoris, oldest first, to the bookmarks list and saves once at the
     * end; when no cursor is returned, nothing is added or saved.
     */
    private void migrateIssuesBookmarksFromV3() {
        MozzoV3Database.init(genericMagDataHolder.getApplicationContext());

        Cursor cursorMozzoV3 = MozzoV3Database.selectIfExists("FCCS_Favoris", new String[]{"PageNum", "Description", "ContentID"}, null, null, null, null, "Date ASC",
                false);

        if (cursorMozzoV3 != null) {

            // Move record cursor to first record
            if (cursorMozzoV3.moveToFirst()) {

                // Read bookmark rows
                do {
                    Bookmark currentV3Bookmark = new Bookmark(cursorMozzoV3.getString(cursorMozzoV3.getColumnIndex("ContentID")),
                            cursorMozzoV3.getString(cursorMozzoV3.getColumnIndex("Description")), cursorMozzoV3.getInt(cursorMozzoV3.getColumnIndex("PageNum")));
                    bookmarksManager.bookmarksList.add(currentV3Bookmark);

                } while (cursorMozzoV3.moveToNext());
            }

            // Closed before saving; the bookmarks are already copied into the list.
            cursorMozzoV3.close();

            bookmarksManager.saveBookmarksData();
        }
    }

    /**
     * Fired once after the files are moved and the issue map is refreshed.
     */
    public interface V3MigrationCallback {
        public void onMigratingFilesFinished();
    }
}
