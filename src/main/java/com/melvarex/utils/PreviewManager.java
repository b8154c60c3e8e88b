/*
 * Keeps one process-wide list of timed content previews. The list is loaded from an encrypted
 * local JSON file when the singleton is first requested, and it is saved back when a preview is
 * paused or removed. startPreviewForContentId reuses or creates the entry for a content id, then
 * runs a CountDownTimer over the time still left, adding each tick's period to the entry's spent
 * time. When the timer ends, the entry is marked fully spent and the weakly held callback is
 * notified. pausePreview relies on startPreviewForContentId having run, since it cancels the timer
 * created there.
 */
package com.melvarex.utils;

import android.os.CountDownTimer;
import android.text.TextUtils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Preview;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreviewManager {

    private static PreviewManager previewManager;


    public static String PREVIEWS_LIST = "previewsList";
    public static String PREVIEWS_FILE_NAME = "previews";

    /**
     * Durations held in the entries are in milliseconds. startPreviewForContentId matches entries
     * with Preview.equals, while the lookup and removal methods compare contentId.
     */
    public List<Preview> previewsList = new ArrayList<Preview>();
    /**
     * Tick interval in milliseconds, which is also the amount added to the spent time on every
     * tick.
     */
    private static long UPDATE_PERIOD = 1000;
    private CountDownTimer countDownTimer;
    private Preview currentPreview;
    /**
     * Keeps the whole stored JSON, so saving replaces only the previews array and preserves any
     * other keys read from the file.
     */
    private JSONObject rootJSONObject = new JSONObject();
    private WeakReference<PreviewManagerCallback> previewManagerCallbackWeakReference;

    public static PreviewManager getPreviewManager() {
        if (previewManager == null) {
            previewManager = new PreviewManager();
        }
        return previewManager;
    }

    private PreviewManager() {
        this.loadPreviewsFromStorage();
    }

    public void setPreviewManagerCallback(PreviewManagerCallback previewManagerCallback) {
        // A weak reference lets the listener be garbage-collected without unregistering. onFinish
        // skips the notification once the listener is gone.
        previewManagerCallbackWeakReference = new WeakReference<PreviewManagerCallback>(previewManagerCallback);
    }

    private void loadPreviewsFromStorage() {
        try {
            // Any read or parse failure is caught here, which leaves the list empty and the root
            // object blank.
            String data = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME);
            rootJSONObject = new JSONObject(data);
            this.fillPreviewsMapFromJSON(rootJSONObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fillPreviewsMapFromJSON(JSONObject jsonObject) {
        if (!previewsList.isEmpty()) {
            previewsList.clear();
        }
        try {
            // If an item fails to parse, the loop stops at that item, and the entries added before
            // it stay in the list.
            JSONArray previewsJsonArray = jsonObject.getJSONArray(PREVIEWS_LIST);
            for (int i = 0; i < previewsJsonArray.length(); i++) {
                JSONObject previewJsonObject = previewsJsonArray.getJSONObject(i);
                Preview preview = new Preview();
                preview.fillObjectFromJSON(previewJsonObject);
                previewsList.add(preview);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean previewSessionNotStartedYetForContentId(String contentId) {
        // Returns true both when the id has no entry and when its entry has no spent time yet.
        boolean previewSessionNotStartedYet = true;
        // there is a Preview session for this contentId if the spentPreviewDuration > 0
        for (Preview currentPreview : previewsList) {
            if (TextUtils.equals(currentPreview.contentId, contentId) && currentPreview.spentPreviewDuration > 0) {
                previewSessionNotStartedYet = false;
                break;
            }
        }
        return previewSessionNotStartedYet;
    }

    public int[] getDurationInMinutesAndSeconds(int durationInSeconds) {
        // return the value of durationInSeconds as array [minutes, seconds remained for completing the minutes]
        int minutes = durationInSeconds / 60;
        // Example: 125 seconds gives {2, 5}. Division truncates, so -125 gives {-2, -5}.
        int remainedSeconds = durationInSeconds % 60;
        int[] durationValues = {minutes, remainedSeconds};
        return durationValues;
    }


    public void startPreviewForContentId(String contentId, int previewDurationInSeconds) {
        currentPreview = new Preview(contentId, previewDurationInSeconds * 1000L);
        // When an equal entry already exists, it is reused with its spent time kept and only its
        // total length updated, so a resumed preview continues from where it stopped.
        if (previewsList.contains(currentPreview)) {
            currentPreview = previewsList.get(previewsList.indexOf(currentPreview));
            currentPreview.initialPreviewDuration = previewDurationInSeconds * 1000L;
        } else {
            previewsList.add(currentPreview);
        }

        // Example: a 30-second preview with 12000 ms already spent runs a timer of 18000 ms.
        long remainingPreviewDuration = currentPreview.initialPreviewDuration - currentPreview.spentPreviewDuration;

        countDownTimer = new CountDownTimer(remainingPreviewDuration, UPDATE_PERIOD) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Spent time grows by the fixed period on each tick, not by measured elapsed time.
                currentPreview.spentPreviewDuration += UPDATE_PERIOD;
            }

            @Override
            public void onFinish() {
                // when the current countdownTimer is finished, we save in the model preview that it has finished
                currentPreview.spentPreviewDuration = currentPreview.initialPreviewDuration;
                if (previewManagerCallbackWeakReference.get() != null) {
                    previewManagerCallbackWeakReference.get().onPreviewPeriodHasFinished();
                }
            }
        };
        countDownTimer.start();
    }

    public void pausePreview() {
        countDownTimer.cancel();
        // Saving here persists the spent time so far, and the next startPreviewForContentId for
        // the same entry resumes from it.
        this.savePreviewsData();
    }

    public void removePreviewForContentId(String contentId) {
        Iterator<Preview> iterator = previewsList.iterator();
        while (iterator.hasNext()) {
            Preview preview = iterator.next();
            // Only the first matching entry is removed, and the file is rewritten only when a
            // match was found.
            if (TextUtils.equals(preview.contentId, contentId)) {
                iterator.remove(); // safely remove from list using iterator
                this.savePreviewsData();
                break;
            }
        }
    }

    private JSONObject storePreviewsListToJSONObject() {
        try {
            JSONArray previewsJsonArray = new JSONArray();
            for (Preview currentPreview : previewsList) {
                JSONObject jsonObject = currentPreview.parseToJSON();
                previewsJsonArray.put(jsonObject);
            }
            // put replaces any earlier previews array in the retained root object.
            rootJSONObject.put(PREVIEWS_LIST, previewsJsonArray);
            return rootJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private void savePreviewsData() {
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH, PREVIEWS_FILE_NAME, this.storePreviewsListToJSONObject().toString());
    }

    public interface PreviewManagerCallback {
        public void onPreviewPeriodHasFinished();
    }

}
