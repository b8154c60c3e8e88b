/*
 * Runs the extraction on an AsyncTask so the caller's thread is not blocked. Observers added
 * before the task finishes receive one notification whose argument is the IOException that stopped
 * the extraction, or null when it succeeded.
 */
package com.melvarex.fcad;

import android.os.AsyncTask;

import com.melvarex.utils.FileProxy;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.zip.ZipFile;

/**
 * Unzips filePath + fileName into destinationPath in the background, then notifies its observers on the UI thread.
 */
public class UnZipper extends Observable {

    private String fileName;
    private String filePath;
    private String destinationPath;

    public UnZipper(String fileName, String filePath, String destinationPath) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.destinationPath = destinationPath;
    }

    public void unzip() {
        new AsyncTask<Void, Void, Void>() {
            private IOException error;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // The two strings are joined as they are, so filePath must end with a
                    // separator: "/data/" plus "a.zip" opens "/data/a.zip".
                    ZipFile zipFile = new ZipFile(filePath + fileName);
                    FileProxy.unzipInDir(new File(destinationPath), zipFile);
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Kept for onPostExecute; it stays null on success.
                    error = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Observable.notifyObservers does nothing unless the changed flag is set first.
                setChanged();
                notifyObservers(error);
            }
        }.execute();
    }
}
