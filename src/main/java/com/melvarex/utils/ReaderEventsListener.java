/*
 * Reports reading statistics for one piece of content: how long each page stays on screen, and
 * when an interactive media item is shown. Each onReadPage call reloads the pages being timed from
 * private shared preferences. It then sends a page-flip event with the elapsed seconds for every
 * timed page that is no longer shown, starts timing each newly shown page, and writes the list
 * back, so timings carry over between calls. logOldPagesWithReadingDuration and
 * restartLogSessionForCurrenPages close and reopen timing for the pages last shown, and both do
 * nothing before the first onReadPage.
 */
package com.melvarex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.StatisticConstants;
import com.melvarex.mozzo.MozzoStatisticListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReaderEventsListener implements MozzoStatisticListener {

    private GoogleAnalyticsManager googleAnalyticsManager;
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor sharedPreferencesEditor;
    private String contentName, contentDate;
    /**
     * The page set from the latest onReadPage call, where -1 entries mark empty slots. It stays
     * null until that method is first called.
     */
    private int[] pagesNumber;
    private ReaderEventsTemporaryData readerEventsTemporaryData;

    public ReaderEventsListener(String contentName, String contentDate) {
        super();
        this.contentName = contentName;
        this.contentDate = contentDate;
        GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
        googleAnalyticsManager = genericMagDataHolder.getGoogleAnalyticsManager();
        // Page timings live in this private file under the key reader_events_data. A single editor
        // is kept and reused for every write.
        sharedPreferences = genericMagDataHolder.getSharedPreferences("reader_prefs", Context.MODE_PRIVATE);
        sharedPreferencesEditor = sharedPreferences.edit();
        readerEventsTemporaryData = new ReaderEventsTemporaryData();
    }

    @Override
    public void onOpenMenu() {
    }

    @Override
    public void onOpenMenuSettings() {
    }

    @Override
    public void onOpenMenuPageController() {
    }


    /*
    * Called every time pages are displayed; determines the end of reading for a page and creates the necessary tags
    * 1. we record every new page that is displayed
    * 2. we send google analytics tags every time we believe a page was read ( user access other pages )
    * 3. we don't record again a page that is still recorded
    * */
    @Override
    public void onReadPage(int[] pagesNumber, boolean isLandscapeContent) {
        this.pagesNumber = pagesNumber;
        // Reloading first makes the stored list the starting point, so timings written by earlier
        // calls are picked up. If nothing is stored yet, the in-memory list is used as it is.
        readerEventsTemporaryData.fillObjectFromStorage();
        Iterator<ReaderPageData> iterator = readerEventsTemporaryData.readerPageDataArray.iterator();

        // send the data and remove the old stored pages with their stored timestamp data
        while (iterator.hasNext()) {
            ReaderPageData readerPageData = iterator.next();
            boolean isNumberInArray = false;
            // Example: with pages 4 and 5 stored and {5, 6} shown, page 4 is sent and dropped,
            // page 5 keeps its original start time, and page 6 is added in the next loop.
            for (int i = 0; i < pagesNumber.length; i++) {
                if (readerPageData.pageNumber == pagesNumber[i]) {
                    isNumberInArray = true;
                }
            }
            if (!isNumberInArray) {
                // log the reading time on that page, if the page is not contained in pagesNumber array
                this.sendPageFlipWithDurationTag(readerPageData);
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the list.
                iterator.remove();
            }
        }

        // general case where the user goes to a new page
        for (int i = 0; i < pagesNumber.length; i++) {
            // skip pages whose index is -1
            if (pagesNumber[i] != -1) {
                boolean isNumberInArray = false;
                for (ReaderPageData currentReaderPageData : readerEventsTemporaryData.readerPageDataArray) {
                    if (currentReaderPageData.pageNumber == pagesNumber[i]) {
                        isNumberInArray = true;
                    }
                }
                // A page that is already being timed keeps its earlier timestamp, so staying on it
                // across several calls does not reset its duration.
                if (!isNumberInArray) {
                    // record the start time of the page, only once per page
                    this.addPageDataToArray(pagesNumber, i);
                }
            }
        }
        // The list is written with a synchronous commit on every call, so the next call reads the
        // updated timings.
        readerEventsTemporaryData.storeData();
    }

    private void sendPageFlipWithDurationTag(ReaderPageData readerPageData) {
        // get the duration for reading the page
        long estimatedTime = System.currentTimeMillis() - readerPageData.timestamp;
        // The label is the page number formatted as Page:N, for example Page:7.
        googleAnalyticsManager.sendEventWithValue("Navigation", "Page Flip", String.format("%s:%d", "Page", readerPageData.pageNumber), TimeUnit.MILLISECONDS.toSeconds(estimatedTime));
    }

    /**
     * Adds without checks, so callers must skip -1 slots and any page already in the list.
     */
    private void addPageDataToArray(int[] pagesNumber, int i) {
        ReaderPageData readerPageData = new ReaderPageData();
        readerPageData.pageNumber = pagesNumber[i];
        readerPageData.timestamp = System.currentTimeMillis();
        readerEventsTemporaryData.readerPageDataArray.add(readerPageData);
    }

    /**
     * Sends a duration event for every stored page and empties the in-memory list. It does not
     * write to storage itself, so the next storeData call replaces the stored list.
     */
    public void logOldPagesWithReadingDuration() {
        if (this.pagesNumber != null) {
            readerEventsTemporaryData.fillObjectFromStorage();
            Iterator<ReaderPageData> iterator = readerEventsTemporaryData.readerPageDataArray.iterator();
            while (iterator.hasNext()) {
                ReaderPageData readerPageData = iterator.next();
                this.sendPageFlipWithDurationTag(readerPageData);
                iterator.remove();
            }
        }
    }

    /**
     * Adds each shown page with the current time and does not check for existing entries. After
     * logOldPagesWithReadingDuration has emptied the list, storing leaves only these pages, each
     * with a fresh start time.
     */
    public void restartLogSessionForCurrenPages() {
        if (this.pagesNumber != null) {
            for (int i = 0; i < pagesNumber.length; i++) {
                if (pagesNumber[i] != -1) {
                    this.addPageDataToArray(pagesNumber, i);
                }
            }
            readerEventsTemporaryData.storeData();
        }
    }


    @Override
    public void onPrint() {
    }

    @Override
    public void onInterractivityStart(String mediaName, String type, int page, boolean isPopulariser) {
        // The FLURRY tag carries the content name, date and media name. The XITI tag is typed as
        // an action and leaves out the date.
        StatisticManager.TagBuilder tagBuilder = new StatisticManager.TagBuilder("INTERACTIVITY_DISPLAYED").withContentName(contentName).withContentDate(contentDate).withInteractivityName(mediaName);
        StatisticManager.sendTag(tagBuilder, StatisticConstants.StatisticType.FLURRY);
        tagBuilder = new StatisticManager.TagBuilder("INTERACTIVITY_DISPLAYED").withContentName(contentName).withInteractivityName(mediaName).withXitiType(StatisticConstants.XitiType.action);
        StatisticManager.sendTag(tagBuilder, StatisticConstants.StatisticType.XITI);
    }

    @Override
    public void onInterractivityStop(String mediaName) {
    }

    public void destroyData() {
        // Clears every key in reader_prefs, not only the page timings, and commits synchronously.
        sharedPreferencesEditor.clear();
        sharedPreferencesEditor.commit();
    }

    private class ReaderEventsTemporaryData {

        private static final String DATA_PREF_NAME = "reader_events_data";
        private List<ReaderPageData> readerPageDataArray = new ArrayList<ReaderPageData>();
        private JSONArray jsonArray;

        ReaderEventsTemporaryData() {
            super();
        }

        /**
         * A parse error partway through keeps the entries read before it. Because the list is
         * cleared only after the string parses, a malformed string leaves the old list untouched.
         */
        void fillObjectFromStorage() {
            try {
                String dataString = sharedPreferences.getString(DATA_PREF_NAME, null);
                if (dataString != null) {
                    jsonArray = new JSONArray(dataString);
                    readerPageDataArray.clear();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        ReaderPageData readerPageData = new ReaderPageData();
                        readerPageData.pageNumber = jsonArray.getJSONObject(i).getInt("pageNumber");
                        readerPageData.timestamp = jsonArray.getJSONObject(i).getLong("timestamp");
                        readerPageDataArray.add(readerPageData);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Each entry is written as an object with pageNumber and timestamp, the same keys that
         * fillObjectFromStorage reads back.
         */
        void storeData() {
            try {
                JSONObject jsonObject;
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < readerPageDataArray.size(); i++) {
                    jsonObject = new JSONObject();
                    jsonObject.put("pageNumber", readerPageDataArray.get(i).pageNumber);
                    jsonObject.put("timestamp", readerPageDataArray.get(i).timestamp);
                    jsonArray.put(jsonObject);
                }
                sharedPreferencesEditor.putString(DATA_PREF_NAME, jsonArray.toString()).commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private class ReaderPageData {
        /**
         * Defaults to -1, the same value used for empty page slots. The timestamp below is in
         * milliseconds from System.currentTimeMillis.
         */
        private int pageNumber = -1;
        private long timestamp;
    }

}
