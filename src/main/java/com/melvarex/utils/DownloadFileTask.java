/*
 * Downloads a URL into downloadPath/fileName on a background thread, copying the body in 64 KB
 * chunks and reporting cumulative byte counts to an optional callback. doInBackground follows one
 * 301/302/303 redirect by hand and returns true only if the copy ends and the output closes
 * without error. The input stream and connection are held in fields so a separate thread can close
 * them afterwards. onPostExecute or onCancelled then maps the outcome to complete, error or
 * cancelled.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadFileTask extends AsyncTask<Void, Integer, Boolean> {

    public interface DownloadFileTaskCallback {
        public void reportDownloadedDataSize(long downloadedSize);
        public void onFileDownloadComplete();
        public void onFileDownloadCancelled();
        public void onFileDownloadError();
    }

    private String urlString;
    private String fileName;
    private String downloadPath;
    private long documentSize;
    private Context context;
    private DownloadFileTaskCallback downloadFileTaskCallback;

    private HttpURLConnection urlConnection = null;
    private InputStream bufferedInputStream = null;
    /**
     * Set by closeStreams on failure and never reset, so it turns an otherwise finished copy into
     * a failed result.
     */
    private boolean closeFailed = false;

    public DownloadFileTask(Context context, String urlString, String fileName, String downloadPath, long documentSize) {

        this.context = context;
        this.urlString = urlString;
        this.fileName = fileName;
        this.downloadPath = downloadPath;
        this.documentSize = documentSize;
    }

    public void setResponseCallback(DownloadFileTaskCallback downloadFileTaskCallback) {
        this.downloadFileTaskCallback = downloadFileTaskCallback;
    }

    @Override
    protected void onPreExecute() {
        // The task is not cancelled here, so the download is still attempted.
        if (!Utils.isNetworkReachable(this.context) && downloadFileTaskCallback != null) downloadFileTaskCallback.onFileDownloadError();
    }

    @Override
    protected Boolean doInBackground(Void... args) {
        try {
            FileOutputStream fileOutput = null;
            BufferedOutputStream bufferedOutputStream = null;

            try {
                URL url = new URL(this.urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setInstanceFollowRedirects(true);
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(50000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(false);
                urlConnection.setRequestProperty("connection", "close");
                urlConnection.connect();
                int responseCode = urlConnection.getResponseCode();
                boolean isRedirect = false;
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // Other non-200 codes go on to the copy, where an error status makes
                    // getInputStream throw and the method returns false.
                    if (responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_SEE_OTHER) isRedirect = true;
                }

                // If there is a redirection, redirect to the new URL
                if (isRedirect) {
                    String newUrl = urlConnection.getHeaderField("Location");
                    // Only one hop is followed, and only the timeouts are set again on the new
                    // connection; the field now points to it, so the finally block closes this
                    // one.
                    urlConnection = (HttpURLConnection) new URL(newUrl).openConnection();
                    urlConnection.setConnectTimeout(50000);
                    urlConnection.setReadTimeout(60000);
                    urlConnection.connect();
                }

                File file = new File(downloadPath, fileName);
                // The target file is created or truncated before any body byte arrives.
                fileOutput = new FileOutputStream(file);

                bufferedOutputStream = new BufferedOutputStream(fileOutput);
                bufferedInputStream = new BufferedInputStream(urlConnection.getInputStream());
                long downloadedSize = 0;
                byte[] buffer = new byte[65536];
                int bufferLength;
                while ((bufferLength = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    // The count is cumulative: reads of 65536, 65536 and 1000 bytes report 65536,
                    // 131072 and 132072.
                    downloadedSize += bufferLength;
                    bufferedOutputStream.write(buffer, 0, bufferLength);
                    if (downloadFileTaskCallback != null) downloadFileTaskCallback.reportDownloadedDataSize(downloadedSize);

                    // Stop reading once the task has been cancelled
                    if (isCancelled()) break;
                }

                // Reached at end of stream or after a cancel break; a cancelled run still closes
                // the partial file, and its result goes to onCancelled.
                closeStreams(fileOutput, bufferedOutputStream);
                return !closeFailed;

            } catch (IOException e) {
                e.printStackTrace();
                // If the failure came before the output streams were opened, they are null here,
                // and closeStreams' own catch absorbs the error.
                closeStreams(fileOutput, bufferedOutputStream);
                return false;
            }
        } finally {
            Runnable closeStreams = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (bufferedInputStream != null) bufferedInputStream.close();
                    }  catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (urlConnection != null) urlConnection.disconnect();
                }
            };
            // Teardown runs on a new thread so the result is returned without waiting for the
            // network close.
            new Thread(closeStreams).start();
        }
    }

    /**
     * Syncs the file descriptor, then flushes and closes the buffered stream (which closes the
     * file stream); any exception sets closeFailed instead of propagating.
     */
    private void closeStreams(FileOutputStream fileOutput, BufferedOutputStream bufferedOutputStream) {
        try {
            fileOutput.getFD().sync();
            bufferedOutputStream.flush();
            bufferedOutputStream.close();
        } catch (Exception e){
            e.printStackTrace();
            closeFailed = true;
        }
    }

    @Override
    protected void onCancelled() {
        if (downloadFileTaskCallback != null) downloadFileTaskCallback.onFileDownloadCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (result) {
            if (downloadFileTaskCallback != null) downloadFileTaskCallback.onFileDownloadComplete();
        } else {
            if (downloadFileTaskCallback != null) downloadFileTaskCallback.onFileDownloadError();
        }
    }
}
