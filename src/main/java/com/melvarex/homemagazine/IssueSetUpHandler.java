package com.melvarex.homemagazine;

import android.os.AsyncTask;

import com.melvarex.model.Issue;
import com.melvarex.utils.FileProxy;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class IssueSetUpHandler {
	
	public interface IssueSetUpHandlerCallback {
		void reportMzInstallationComplete();
		void reportEnrichementsInstallationComplete();
		void reportReflowInstallationComplete();
	}
	
	private IssueSetUpHandlerCallback issueSetUpHandlerCallback;
	
	public void setIssueSetUpHandlerCallback(IssueSetUpHandlerCallback issueSetUpHandlerCallback) {
		this.issueSetUpHandlerCallback = issueSetUpHandlerCallback;
	}
	
	void installMZOnDevice(final Issue finishedIssue) {
		if (finishedIssue != null) {
			AsyncTask<Void, Void, Void> installTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... arg0) {
					FileProxy.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.documentName);

					File tmpFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.documentName + "_tmp");
					File renamedDownloadedFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.documentName);

					tmpFile.renameTo(renamedDownloadedFile);

					if (tmpFile.exists())
						tmpFile.delete();

					storeDownloadedIssueDescriptionFile(finishedIssue);
					
					return null;
				}
				
				@Override
                protected void onPostExecute(Void result) {
					issueSetUpHandlerCallback.reportMzInstallationComplete();
				}
			};
			
			installTask.execute();
		}
	}

	void installEnrichementsOnDevice(final Issue finishedIssue) {
		if (finishedIssue != null) {
			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					try {
						
						// delete previous enrichements
						File oldEnrichementDirectory = new File(finishedIssue.getLocalStoragePath(), finishedIssue.contentId);
						FileProxy.deleteFolderRecursively(oldEnrichementDirectory);
						
						// retrieve zip enrichements
						File enrichementsFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.enrichementsFileName);
						if (!enrichementsFile.exists())
							return false;
						ZipFile enrichementsZip = new ZipFile(enrichementsFile);
						
						// unzip it
						File enrichementsFolder = new File(finishedIssue.getLocalStoragePath() + File.separatorChar + finishedIssue.contentId + File.separatorChar);
						FileProxy.unzipInDir(enrichementsFolder, enrichementsZip);
						FileProxy.unzipRecursive(enrichementsFolder);
						enrichementsZip.close();
						
						// delete zipped enrichements
						FileProxy.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.enrichementsFileName);
						
						// write updated issue file
						if (finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.ENRICHEMENT))
							storeDownloadedIssueDescriptionFile(finishedIssue);
						
						return true;
					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
				
				@Override
                protected void onPostExecute(Boolean result) {
					if (result)
						issueSetUpHandlerCallback.reportEnrichementsInstallationComplete();
				}
			};
			installTask.execute();
		}
	}

	void installReflowOnDevice(final Issue finishedIssue) {
		if (finishedIssue != null) {
			AsyncTask<Void, Void, Boolean> installTask = new AsyncTask<Void, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(Void... arg0) {
					try {

						String reflowFolderName = finishedIssue.reflowFileName.substring(0, finishedIssue.reflowFileName.lastIndexOf('.'));
						
						// delete previous reflow
						File oldReflowDirectory = new File(finishedIssue.getLocalStoragePath(), reflowFolderName);
						FileProxy.deleteFolderRecursively(oldReflowDirectory);

						// retrieve zip reflow
						File reflowZipFile = new File(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);
						if (!reflowZipFile.exists())
							return false;
						ZipFile reflowZip = new ZipFile(reflowZipFile);
						// unzip it
						File reflowFolder = new File(finishedIssue.getLocalStoragePath() + File.separatorChar + reflowFolderName + File.separatorChar);
						FileProxy.unzipInDir(reflowFolder, reflowZip);
						reflowZip.close();

						// delete zipped reflow
						FileProxy.deleteFileIfExists(finishedIssue.getLocalStoragePath(), finishedIssue.reflowFileName);

						// write updated issue file
						if (finishedIssue.isPartGoingToBeDownloaded(Issue.PartToDownload.REFLOW))
							storeDownloadedIssueDescriptionFile(finishedIssue);
						return true;
					} catch (ZipException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return false;
				}
				
				@Override
                protected void onPostExecute(Boolean result) {
					if (result)
						issueSetUpHandlerCallback.reportReflowInstallationComplete();
				}
			};
			installTask.execute();
		}
	}
	
	private void storeDownloadedIssueDescriptionFile(Issue downloadedIssue) {
		FileProxy.saveClearDataInLocalFile(downloadedIssue.getLocalStoragePath(), downloadedIssue.contentId + ".json", downloadedIssue.parseToJSON().toString());
	}
}
