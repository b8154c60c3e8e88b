/*
 * Runs a started Android service that downloads magazine issues one at a time from a queue, each
 * issue in up to three parts (document, enrichments, reflow) fetched in that order by
 * DownloadFileTask instances. When a part arrives it goes to IssueSetUpHandler, and that handler's
 * completion callback either starts the next wanted part or reports success, removes the queue
 * head and starts the next issue. The head of the queue is the issue being downloaded, so most
 * methods read it through peek. The queue is written to a file after each change and read back on
 * start, so that startDownloadsAfterStartupIfAnyInterrupted can requeue interrupted downloads once
 * a callback is set. Progress and results go to a weakly held listener and to a single
 * notification.
 */
package com.melvarex.homemagazine;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.utils.DownloadFileTask;
import com.melvarex.utils.FileProxy;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.StatisticManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadService extends Service  {

    /**
     * Name of the dump file, stored inside the directory held in queueDumpFilePath.
     */
    public static String QUEUE_DUMP_FILE_NAME = "download_queue";

    /**
     * Set in onCreate to the running instance so other components can reach it through
     * getDownloadService; it stays null until the system has created the service.
     */
    private static DownloadService downloadService;

    /**
     * Held weakly so the service does not keep the listener alive; each use checks both the
     * reference and its target for null.
     */
    private WeakReference<DownloadServiceCallback> downloadServiceCallbackWeakReference;

    /**
     * The head is the issue now downloading and the rest wait in order. Entries are clones of the
     * issues passed in, and contains and remove match them through Issue.equals.
     */
    private Queue<Issue> issuesToDownloadQueue;
    /**
     * Issues read from the dump file at start. They wait here until
     * startDownloadsAfterStartupIfAnyInterrupted moves them into the live queue.
     */
    private Queue<Issue> dumpedIssuesQueue;

    /**
     * Reset to an empty object on each onStartCommand, then replaced by the parsed dump if reading
     * succeeds; storeDataInfoToJSON writes the "issue_queue" array into it.
     */
    private JSONObject queueDumpJSONObject;

    private String queueDumpFilePath;

    private IssueSetUpHandler issueSetUpHandler;

    /**
     * One task per part. They stay referenced after finishing so cancelDownload and
     * cancelAllDownloads can check their status.
     */
    private DownloadFileTask downloadMZTask;
    private DownloadFileTask downloadEnrichementsTask;
    private DownloadFileTask downloadReflowTask;

    /**
     * Bytes received so far for each part of the current issue, as reported by its task;
     * downloadIssue resets all three to zero. They feed getCurrentlyDownloadedIssueProgress and
     * the short-download checks in the cleanup methods.
     */
    private long downloadedDataOfMz;
    private long downloadedDataOfEnrichments;
    private long downloadedDataOfReflow;

    /**
     * One id is reused for every notification the service posts, so each notify replaces the
     * previous one.
     */
    private int notificationId;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Queue size right after the latest addition, head included; used as the count for the
     * completion message and then reset to zero.
     */
    private int numberOfInitialDownloads;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound; clients reach it
        // through the static getDownloadService instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        downloadService = this;
        issuesToDownloadQueue = new ConcurrentLinkedQueue<>();
        dumpedIssuesQueue = new ConcurrentLinkedQueue<>();
        // The dump lives in a path under the app's folder on shared external storage.
        queueDumpFilePath = Environment.getExternalStorageDirectory().getPath() + "/Android/data/"
                + getApplicationContext().getPackageName() + "/.json";
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationId = getNotificationId();
        // The setup handler reports each installed part back through issueSetUpHandlerCallback,
        // which decides the next step.
        issueSetUpHandler = new IssueSetUpHandler();
        issueSetUpHandler.setIssueSetUpHandlerCallback(issueSetUpHandlerCallback);
    }

    /**
     * Zero marks an unset id, so the first call draws a value from 1 to 100 and commits it to the
     * app's private preferences; later calls return that stored value. Zero can never be stored,
     * because the drawn range starts at 1.
     */
    private int getNotificationId() {
        SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), MODE_PRIVATE);
        String notificationIdPrefName = "notificationId";
        int notificationId = prefs.getInt(notificationIdPrefName, 0);
        if(notificationId == 0) {
            notificationId = (new Random()).nextInt(100) + 1; // 1 to 100
            prefs.edit().putInt(notificationIdPrefName, notificationId).commit();
        }
        return notificationId;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command reloads the dump file, and the issues found are appended to
        // dumpedIssuesQueue.
        queueDumpJSONObject = new JSONObject();
        loadDataFromStorage();
        /* set not sticky as we will restart the download automaticaly if it was interupted
        * on the next app start
        */
        return START_NOT_STICKY;
    }

    /**
     * Must be called once the download service callback is set
     */
    public void startDownloadsAfterStartupIfAnyInterrupted() {
        // Each dumped issue is requeued with NORMAL priority; if the live queue is empty, the
        // first one becomes the head and starts downloading at once. Clearing afterwards means a
        // second call adds nothing.
        for(Issue currentIssue : dumpedIssuesQueue) {
            addIssueToDownloadQueue(currentIssue, IssueAccessFacade.DownloadPriority.NORMAL);
        }
        dumpedIssuesQueue.clear();
    }

    /**
     * Returns null until the system has created the service.
     */
    public static DownloadService getDownloadService() {
        return downloadService;
    }

    public void setDownloadServiceCallback(DownloadServiceCallback downloadServiceCallback) {
        downloadServiceCallbackWeakReference = new WeakReference<DownloadServiceCallback>(downloadServiceCallback);
    }

    /**
     * Adds a clone of the issue unless an equal one is already queued, then saves the queue. On an
     * empty queue the issue becomes the head and its download starts at once. NORMAL appends at
     * the tail. HIGH inserts right behind the issue in progress, e.g. [A, B, C] plus HIGH D gives
     * [A, D, B, C]; the queue has no positional insert, so it is rebuilt from a list. Any other
     * priority adds nothing to a non-empty queue but still saves.
     */
    public void addIssueToDownloadQueue(Issue issue,
                                        IssueAccessFacade.DownloadPriority downloadPriority) {
        try {
            if (!this.issuesToDownloadQueue.contains(issue)) {
                if (issuesToDownloadQueue.isEmpty()) {
                    this.issuesToDownloadQueue.add((Issue) issue.clone());
                    downloadIssue(issue);
                } else if (downloadPriority == IssueAccessFacade.DownloadPriority.NORMAL) {
                    this.issuesToDownloadQueue.add((Issue) issue.clone());
                } else if (downloadPriority == IssueAccessFacade.DownloadPriority.HIGH) {
                    List<Issue> issuesToDownloadList = new ArrayList<>(issuesToDownloadQueue);
                    // put the high priority issue on top of the list but after the issue that is currently processed
                    issuesToDownloadList.add(1, (Issue) issue.clone());
                    issuesToDownloadQueue = new ConcurrentLinkedQueue<>(issuesToDownloadList);
                }
                saveDataToLocalStorage();
                // Counts the whole queue, including the issue in progress.
                numberOfInitialDownloads = issuesToDownloadQueue.size();
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure leaves the queue unchanged and is only logged.
            e.printStackTrace();
        }
    }

    /**
     * Starts only the first wanted part. Later parts are started from issueSetUpHandlerCallback
     * after the earlier ones are installed, so one part downloads at a time. If no part is wanted,
     * nothing starts and the issue stays at the head.
     */
    private void downloadIssue(Issue issue) {
        downloadedDataOfMz = 0;
        downloadedDataOfEnrichments = 0;
        downloadedDataOfReflow = 0;

        if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
            downloadServiceCallbackWeakReference.get().onIssueStartDownloading(issue);
        }
        setUpNotificationBuilder();
        // A statistics request is made once per issue, before any file transfer begins.
        StatisticManager.requestOJD(issue);

        // Creates the issue's storage directory, with any missing parents, so the tasks can write
        // into it.
        File destinationFile = new File(issue.getLocalStoragePath());
        if (!destinationFile.exists()) {
            destinationFile.mkdirs();
        }
        if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            // The document is written under its name plus "_tmp"; cleanUpMzTmpFile deletes that
            // same name on cancel or failure.
            downloadMZTask = new DownloadFileTask(this, issue.documentURL, issue.documentName + "_tmp", issue.getLocalStoragePath(), issue.documentSize);
            downloadMZTask.setResponseCallback(mzDownloadFileTaskCallback);
            // The serial executor runs queued AsyncTasks one after another rather than in
            // parallel.
            downloadMZTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR); // run DownloadFileTask instances in serial order
        }else if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)) {
            lauchEnrichementsDownload();
        } else if(issue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            lauchReflowDownload();
        }
    }

    /**
     * Reads URL, file name, directory and expected size from the queue head, so the issue must
     * still be at the head when this is called.
     */
    private void lauchEnrichementsDownload() {
        downloadEnrichementsTask = new DownloadFileTask(this, getCurrentlyDownloadedIssue().enrichementsURL, getCurrentlyDownloadedIssue().enrichementsFileName,
                getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().enrichmentsSize);
        downloadEnrichementsTask.setResponseCallback(enrichementsDownloadFileTaskCallback);
        downloadEnrichementsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void lauchReflowDownload() {
        downloadReflowTask = new DownloadFileTask(this, getCurrentlyDownloadedIssue().reflowURL, getCurrentlyDownloadedIssue().reflowFileName,
                getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().reflowSize);
        downloadReflowTask.setResponseCallback(reflowDownloadFileTaskCallback);
        downloadReflowTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Builds a fresh builder each time, dropping any earlier title or progress bar. Tapping the
     * notification opens MainActivity, reusing an instance already at the top instead of stacking
     * a new one, and dismisses the notification.
     */
    private void setUpNotificationBuilder() {
        notificationBuilder = new NotificationCompat.Builder(
                this);
        notificationBuilder.setSmallIcon(R.drawable.ic_launcher);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0,resultIntent, 0);
        notificationBuilder.setContentIntent(resultPendingIntent);
        notificationBuilder.setAutoCancel(true);
    }

    /**
     * Adds up the expected sizes of the chosen parts and returns the received bytes as a whole
     * percentage, truncated. Example: document 8000 and enrichments 2000 chosen, with 8000 and 500
     * received, gives 8500 * 100 / 10000 = 85.
     */
    public int getCurrentlyDownloadedIssueProgress() {
        int totalIssueSize = 0;
        if(getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.DOCUMENT)) {
            totalIssueSize += getCurrentlyDownloadedIssue().documentSize;
        }
        if(getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)) {
            totalIssueSize += getCurrentlyDownloadedIssue().enrichmentsSize;
        }
        if(getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
            totalIssueSize += getCurrentlyDownloadedIssue().reflowSize;
        }

        // The long counters are summed and multiplied by 100 in long arithmetic before the result
        // is cast to int.
        return (int) ((downloadedDataOfMz + downloadedDataOfEnrichments + downloadedDataOfReflow) * 100 / totalIssueSize);
    }

    public long getDownloadedDataOfMz() {
        return downloadedDataOfMz;
    }

    public long getDownloadedDataOfEnrichments() {
        return downloadedDataOfEnrichments;
    }

    public long getDownloadedDataOfReflow() {
        return downloadedDataOfReflow;
    }

    /**
     * peek returns null on an empty queue, so callers that dereference the result need a non-empty
     * queue.
     */
    public Issue getCurrentlyDownloadedIssue(){
        return issuesToDownloadQueue.peek();
    }

    public boolean isIssueInPendingQueue(Issue issue){
        return issuesToDownloadQueue.contains(issue);
    }

    /**
     * A copy in queue order, head first; changing it does not change the queue.
     */
    public List<Issue> getPendingIssuesList() {
        return new ArrayList<>(issuesToDownloadQueue);
    }

    private DownloadFileTask.DownloadFileTaskCallback mzDownloadFileTaskCallback = new DownloadFileTask.DownloadFileTaskCallback() {
        // Set once, when the service object is built, not at each download; once UPDATE_INTERVAL
        // ms of the service's life have passed, every report passes the time test.
        long firstTime = Calendar.getInstance().getTimeInMillis();
        @Override
        public void reportDownloadedDataSize(long size) {
            // The reported size replaces the previous value as the running total for this part.
            downloadedDataOfMz = size;
            reportIssueDownloadProgress(firstTime);
        }

        @Override
        public void onFileDownloadComplete() {
            // The setup handler installs the received document and then calls
            // reportMzInstallationComplete.
            issueSetUpHandler.installMZOnDevice(getCurrentlyDownloadedIssue());
        }

        @Override
        public void onFileDownloadCancelled() {
            if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);
            }
            cleanUpMzTmpFile();
        }

        @Override
        public void onFileDownloadError() {
            // Checks for an empty queue first because cleanUpMzTmpFile dereferences the head.
            if(getCurrentlyDownloadedIssue() != null) {
                if (downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                    downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
                }
                cleanUpMzTmpFile();
            }
        }

        // Deletes the partial "_tmp" file. The issue is dropped and the next one started only when
        // fewer bytes than documentSize were counted; if the full size arrived, the issue stays at
        // the head.
        private void cleanUpMzTmpFile() {
            File tmpFile = new File(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().documentName + "_tmp");
            // delete corrupted tmp file
            if(tmpFile.exists()) {
                tmpFile.delete();
            }
            // remove currently downloaded Issue and re-lauch download if not empty
            if(downloadedDataOfMz < getCurrentlyDownloadedIssue().documentSize) {
                issuesToDownloadQueue.remove(getCurrentlyDownloadedIssue());
                saveDataToLocalStorage();
                continueDownloadsIfAnyLeft();
            }
        }
    };

    /**
     * Same flow as the document callback, except that the cleanup deletes the enrichments file
     * under its final name.
     */
    private DownloadFileTask.DownloadFileTaskCallback enrichementsDownloadFileTaskCallback = new DownloadFileTask.DownloadFileTaskCallback() {
        long firstTime = Calendar.getInstance().getTimeInMillis();

        @Override
        public void reportDownloadedDataSize(long size) {
            downloadedDataOfEnrichments = size;
            reportIssueDownloadProgress(firstTime);
        }

        @Override
        public void onFileDownloadComplete() {
            issueSetUpHandler.installEnrichementsOnDevice(getCurrentlyDownloadedIssue());
        }

        @Override
        public void onFileDownloadCancelled() {
            if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);
            }
            cleanUpEnrichementsTmpFile();
        }

        @Override
        public void onFileDownloadError() {
            if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
            }
            cleanUpEnrichementsTmpFile();
        }

        private void cleanUpEnrichementsTmpFile() {
            // The file is deleted through FileProxy, by directory and file name.
            FileProxy.deleteFileIfExists(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().enrichementsFileName);
            // remove currently downloaded Issue and re-lauch download if not empty
            if(downloadedDataOfEnrichments < getCurrentlyDownloadedIssue().enrichmentsSize) {
                issuesToDownloadQueue.remove(getCurrentlyDownloadedIssue());
                saveDataToLocalStorage();
                continueDownloadsIfAnyLeft();
            }
        }
    };

    /**
     * Same flow as the enrichments callback, for the reflow part.
     */
    private DownloadFileTask.DownloadFileTaskCallback reflowDownloadFileTaskCallback = new DownloadFileTask.DownloadFileTaskCallback() {
        long firstTime = Calendar.getInstance().getTimeInMillis();

        @Override
        public void reportDownloadedDataSize(long size) {
            downloadedDataOfReflow = size;
            reportIssueDownloadProgress(firstTime);
        }

        @Override
        public void onFileDownloadComplete() {
            issueSetUpHandler.installReflowOnDevice(getCurrentlyDownloadedIssue());
        }

        @Override
        public void onFileDownloadCancelled() {
            if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.CANCELLED);
            }
            cleanUpReflowTmpFile();
        }

        @Override
        public void onFileDownloadError() {
            if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                downloadServiceCallbackWeakReference.get().onIssueDownloadError(getCurrentlyDownloadedIssue(), DownloadStatus.FAILED);
            }
            cleanUpReflowTmpFile();
        }

        private void cleanUpReflowTmpFile() {
            FileProxy.deleteFileIfExists(getCurrentlyDownloadedIssue().getLocalStoragePath(), getCurrentlyDownloadedIssue().reflowFileName);
            // remove currently downloaded Issue and re-lauch download if not empty
            if(downloadedDataOfReflow < getCurrentlyDownloadedIssue().reflowSize) {
                issuesToDownloadQueue.remove(getCurrentlyDownloadedIssue());
                saveDataToLocalStorage();
                continueDownloadsIfAnyLeft();
            }
        }
    };

    /**
     * Chains the parts. At the end of each installation it starts the next part that the issue
     * both has (hasEnrichments or hasReflow) and has chosen to download, in the fixed order
     * document, enrichments, reflow; when no such part remains it reports success.
     */
    private IssueSetUpHandler.IssueSetUpHandlerCallback issueSetUpHandlerCallback = new IssueSetUpHandler.IssueSetUpHandlerCallback() {
        @Override
        public void reportMzInstallationComplete() {
            // Enrichments need the hasEnrichments flag as well as being chosen; failing that,
            // reflow is tried under the same rule.
            if(getCurrentlyDownloadedIssue().hasEnrichments
                    && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT)) {
                lauchEnrichementsDownload();
            } else if(getCurrentlyDownloadedIssue().hasReflow
                    && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
                lauchReflowDownload();
            } else {
                reportIssueDownloadSuccess();
            }
        }

        @Override
        public void reportEnrichementsInstallationComplete() {
            if(getCurrentlyDownloadedIssue().hasReflow
                    && getCurrentlyDownloadedIssue().isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW)) {
                lauchReflowDownload();
            } else {
                reportIssueDownloadSuccess();
            }
        }

        @Override
        public void reportReflowInstallationComplete() {
            reportIssueDownloadSuccess();
        }
    };

    private void reportIssueDownloadProgress(long firstTime) {
        /* The UI and the notification are only updated once UPDATE_INTERVAL ms
        have passed since firstTime, or when the progress is at 0% or 100% */
        long now = Calendar.getInstance().getTimeInMillis();
        // Example with UPDATE_INTERVAL at 250: a report 100 ms after firstTime at 40% is skipped,
        // while one at 0% or 100% is passed on whatever the time.
        if (now > firstTime+ UPDATE_INTERVAL || getCurrentlyDownloadedIssueProgress() == 0 || getCurrentlyDownloadedIssueProgress() == 100) {
            if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
                downloadServiceCallbackWeakReference.get().reportDownloadProgress();
            }
            showDownloadProgressNotification(NotificationType.RUNNING);
        }
    }

    /**
     * Starts the new head if there is one; with an empty queue it posts the completion
     * notification instead.
     */
    private void continueDownloadsIfAnyLeft(){
        if(issuesToDownloadQueue.peek() != null) {
            downloadIssue(issuesToDownloadQueue.peek());
        } else {
            showDownloadProgressNotification(NotificationType.COMPLETE);
        }
    }

    /**
     * The listener gets the issue while it is still the head. poll then removes it, the next issue
     * starts, and the shortened queue is saved.
     */
    private void reportIssueDownloadSuccess() {
        if(downloadServiceCallbackWeakReference != null && downloadServiceCallbackWeakReference.get() != null) {
            downloadServiceCallbackWeakReference.get().onIssueDownloadComplete(getCurrentlyDownloadedIssue());
        }
        issuesToDownloadQueue.poll();
        continueDownloadsIfAnyLeft();
        saveDataToLocalStorage();
    }

    /**
     * COMPLETE posts a plural message counted by numberOfInitialDownloads and resets that count.
     * PENDING clears the app's notifications, then posts the number of queued issues. RUNNING acts
     * only when an issue is downloading and a builder exists, and updates that same builder.
     */
    private void showDownloadProgressNotification(NotificationType notificationType) {
        if(notificationType == NotificationType.COMPLETE) {
            setUpNotificationBuilder();
            notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_completed, numberOfInitialDownloads));
            numberOfInitialDownloads = 0;
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else if(notificationType == NotificationType.PENDING) {
            notificationManager.cancelAll();
            setUpNotificationBuilder();
            notificationBuilder.setContentText(getResources().getQuantityString(R.plurals.download_pending, issuesToDownloadQueue.size()));
            notificationManager.notify(notificationId, notificationBuilder.build());
        } else if(notificationType == NotificationType.RUNNING) {
            if(getCurrentlyDownloadedIssue() != null && notificationBuilder != null) {
                int progress = getCurrentlyDownloadedIssueProgress();
                String notificationTitle  = getResources().getQuantityString(R.plurals.download_active, issuesToDownloadQueue.size());
                // The plural string is used as a format pattern and gets the queue size, so 3
                // queued issues selects the form for 3 and inserts 3.
                notificationTitle = String.format(notificationTitle, issuesToDownloadQueue.size());
                notificationBuilder.setContentTitle(notificationTitle);
                // Produces text like "<description> : 42%", with the number formatted for the
                // default locale.
                String notificationText = String.format(Locale.getDefault(), "%s : %d%%", getCurrentlyDownloadedIssue().description, progress);
                notificationBuilder.setContentText(notificationText);
                notificationBuilder.setProgress(100, progress, false);
                notificationManager.notify(notificationId, notificationBuilder.build());
            }

        }
    }

    /**
     * For the issue at the head, cancels whichever task is running and interrupts its thread; that
     * task's cancel callback then removes the issue and starts the next. A waiting issue is
     * removed from the queue at once and the queue saved. An issue not in the queue has no effect.
     */
    public void cancelDownload(Issue cancelledIssue) {
        if(issuesToDownloadQueue.contains(cancelledIssue)) {
            List<Issue> issuesArrayList = new ArrayList<>();
            issuesArrayList.addAll(issuesToDownloadQueue);
            // Fetches the stored clone that equals the argument so the comparison and the removal
            // use the queued object.
            Issue queuedIssue = issuesArrayList.get(issuesArrayList.indexOf(cancelledIssue));
            // the download task will be cancelled only if the parameter issue is the currently downloaded issue.
            if (issuesToDownloadQueue.peek().equals(queuedIssue)) {
                // Three separate if statements, not else-if, so every running task is cancelled.
                if (downloadMZTask != null && downloadMZTask.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadMZTask.cancel(true);
                } if (downloadEnrichementsTask != null && downloadEnrichementsTask.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadEnrichementsTask.cancel(true);
                } if (downloadReflowTask != null && downloadReflowTask.getStatus() == AsyncTask.Status.RUNNING) {
                    downloadReflowTask.cancel(true);
                }
            } else {
                issuesToDownloadQueue.remove(queuedIssue);
                saveDataToLocalStorage();
            }
        }
    }

    /**
     * Records whether a task was running before cancelling, because cancelDownload only signals
     * the task and the queue is cleared right after. A running head is put back alone so its
     * cancel callback still finds it at the head and removes it; with nothing running the queue
     * ends empty.
     */
    public void cancelAllDownloads(){
        Issue currentIssue = getCurrentlyDownloadedIssue();
        boolean taskRunning = (downloadMZTask != null && downloadMZTask.getStatus() == AsyncTask.Status.RUNNING)
                || (downloadEnrichementsTask != null && downloadEnrichementsTask.getStatus() == AsyncTask.Status.RUNNING)
                || (downloadReflowTask != null && downloadReflowTask.getStatus() == AsyncTask.Status.RUNNING);
        cancelDownload(currentIssue);
        issuesToDownloadQueue.clear();
        if (taskRunning && currentIssue != null) {
            // the cancel callback removes the current issue once its task has stopped
            issuesToDownloadQueue.add(currentIssue);
        }
        saveDataToLocalStorage();
    }

    /**
     * A file that cannot be read or does not parse is logged and leaves dumpedIssuesQueue as it
     * was.
     */
    private void loadDataFromStorage() {
        try {
            String data = FileProxy.readEncryptedDataFromLocalFile(queueDumpFilePath, QUEUE_DUMP_FILE_NAME);
            queueDumpJSONObject = new JSONObject(data);
            fillDownloadInfoFromJSON(queueDumpJSONObject);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each element of "issue_queue" becomes a new Issue appended to dumpedIssuesQueue in file
     * order; a JSON error stops the loop and keeps the issues read before it.
     */
    private void fillDownloadInfoFromJSON(JSONObject jsonObject) {
        try {
            JSONArray downloadQueueJsonArray = jsonObject.getJSONArray("issue_queue");
            for(int i=0; i<downloadQueueJsonArray.length(); i++) {
                JSONObject downloadJsonObject = downloadQueueJsonArray.getJSONObject(i);
                Issue issue = new Issue();
                issue.fillObjectFromJSON(downloadJsonObject);
                dumpedIssuesQueue.add(issue);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Overwrites "issue_queue" in queueDumpJSONObject with the live queue, head first, and returns
     * that same object; returns null on a JSON error.
     */
    private JSONObject storeDataInfoToJSON() {
        try {
            JSONArray downloadQueueJsonArray = new JSONArray();
            for(Issue currentIssue : issuesToDownloadQueue) {
                downloadQueueJsonArray.put(currentIssue.parseToJSON());
            }
            queueDumpJSONObject.put("issue_queue", downloadQueueJsonArray);
            return queueDumpJSONObject;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Serialises the current queue and writes its JSON text to the dump file through FileProxy.
     */
    private void saveDataToLocalStorage() {
        storeDataInfoToJSON();
        FileProxy.saveEncyptedDataInLocalFile(queueDumpFilePath, QUEUE_DUMP_FILE_NAME, storeDataInfoToJSON().toString());
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // When the user removes the app's task while issues are queued, a notification stating how
        // many are pending is posted in place of the progress one.
        if(!issuesToDownloadQueue.isEmpty()) {
            showDownloadProgressNotification(NotificationType.PENDING);
        }
        super.onTaskRemoved(rootIntent);
    }

    /**
     * onIssueStartDownloading comes before any part starts, onIssueDownloadComplete while the
     * issue is still the head, and onIssueDownloadError with CANCELLED or FAILED.
     * reportDownloadProgress carries no values; listeners read them through the service's getters.
     */
    public interface DownloadServiceCallback {
        void onIssueStartDownloading(Issue issue);
        void onIssueDownloadComplete(Issue issue);
        void onIssueDownloadError(Issue issue, DownloadStatus downloadStatus);
        void reportDownloadProgress();
    }

    /**
     * Selects which message showDownloadProgressNotification posts.
     */
    private enum NotificationType {
        RUNNING,
        PENDING,
        COMPLETE
    }

    /**
     * Passed to listeners with errors; only CANCELLED and FAILED are sent here.
     */
    public enum DownloadStatus {
        COMPLETE,
        FAILED,
        CANCELLED
    }

    /**
     * Minimum time in milliseconds after firstTime before mid-range progress reaches the listener
     * and the notification.
     */
    private static final int UPDATE_INTERVAL = 250;

}
