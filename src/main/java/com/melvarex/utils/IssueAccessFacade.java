/*
 * Gives screens one entry point to issue downloads and to issues already stored on the device,
 * passing each call through to either the DownloadService or an IssuesOnStorageManager. A single
 * shared instance creates the storage manager, which scans the disk at once, and takes the
 * DownloadService if it already exists. Download events flow from the service into
 * downloadServiceCallback, which forwards them to the one IssueAccessFacadeCallback set by the UI.
 * On completion or error it first rescans storage on a background thread and only then notifies.
 */
package com.melvarex.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.melvarex.homemagazine.DownloadService;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.Issue;

import java.util.List;
import java.util.Map;

public class IssueAccessFacade {
	/* Shared instance patterns */
	private static IssueAccessFacade issueAccessFacadeSharedInstance;
	
	public enum DownloadPriority { NORMAL, HIGH };
	
	/**
	 * Lazily creates the shared instance; construction scans the issue folders synchronously on
	 * the calling thread.
	 */
	public static IssueAccessFacade getIssueAccessFacade() {
		if (issueAccessFacadeSharedInstance == null)
			issueAccessFacadeSharedInstance = new IssueAccessFacade();
		return issueAccessFacadeSharedInstance;
	}
	
	private IssueAccessFacade() {
		issuesOnStorageManager = new IssuesOnStorageManager();
		// May store null when the service has not started yet; restartInterruptedDownloads handles
		// that case, while the redirecting methods below use the field directly.
		downloadService = DownloadService.getDownloadService();

	}
	
	public void restartInterruptedDownloads()
	{
		/* If the service is not available yet, retry after a delay */
		if (downloadService == null)
		{
			// new Handler() binds to the calling thread's Looper, so this must be called from a
			// thread that has one, such as the main thread; the runnable runs there after 1000 ms.
			Handler existingDownloadRestarter = new Handler();
		    
			existingDownloadRestarter.postDelayed(new Runnable(){
		        public void run() {
		        	downloadService = DownloadService.getDownloadService();
		        	// The forwarding callback is registered only when a UI callback has already
		        	// been set; otherwise setIssueAccessFacadeCallback registers it later, once
		        	// the service field is non-null.
		        	if (issueAccessFacadeCallback != null)
		        		downloadService.setDownloadServiceCallback(downloadServiceCallback);
		        	downloadService.startDownloadsAfterStartupIfAnyInterrupted();
		        }}, 1000);
		}
		else
			downloadService.startDownloadsAfterStartupIfAnyInterrupted();
	}
	
	public interface IssueAccessFacadeCallback
	{
		public void reportDownloadProgress();
		public void issueHasBeenDownloaded(Issue issue);
		public void issueStartDownloading(Issue issue);
		public void issueDownloadError(Issue issue, DownloadService.DownloadStatus downloadStatus);
	};
	
	/**
	 * Adapter between the service and the UI listener: each event is dropped when no UI callback
	 * is set, so events arriving before setIssueAccessFacadeCallback are not delivered.
	 */
	DownloadService.DownloadServiceCallback downloadServiceCallback = new DownloadService.DownloadServiceCallback() {

		@Override
		public void onIssueStartDownloading(Issue issue) {
			if (issueAccessFacadeCallback != null)
				issueAccessFacadeCallback.issueStartDownloading(issue);
		}

		@Override
		public void reportDownloadProgress() {
			if (issueAccessFacadeCallback != null)
				issueAccessFacadeCallback.reportDownloadProgress();
		}
		
		@Override
		public void onIssueDownloadError(final Issue issue, final DownloadService.DownloadStatus downloadStatus) {
			// doInBackground runs the disk rescan off the main thread and onPostExecute delivers
			// the error on the main thread, so the listener sees a map rebuilt from the files now
			// on disk.
			AsyncTask< Void, Void, Void > refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					/* Unless we refresh the downloaded issues list, it will stay in memory and consider that issue as downloaded. */
					issuesOnStorageManager.refreshIssuesOnDeviceMap();
					return null;
				}			
				@Override
				protected void onPostExecute(Void result) {
					if (issueAccessFacadeCallback != null)
						issueAccessFacadeCallback.issueDownloadError(issue, downloadStatus);
				}
			};		
			
			refreshIssuesOnDeviceTask.execute();
		}
		
		@Override
		public void onIssueDownloadComplete(final Issue issue) {
			// Same order as for errors, rescan first and then notify, so queries made from
			// issueHasBeenDownloaded reflect the newly written files.
			AsyncTask< Void, Void, Void > refreshIssuesOnDeviceTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					/* Unless we refresh the downloaded issues list, it will stay in memory and consider that issue as downloaded. */
					issuesOnStorageManager.refreshIssuesOnDeviceMap();
					return null;
				}			
				@Override
				protected void onPostExecute(Void result) {
					if (issueAccessFacadeCallback != null)
						issueAccessFacadeCallback.issueHasBeenDownloaded(issue);
				}
			};		
			
			refreshIssuesOnDeviceTask.execute();
		}
	};
	
	GenericMagDataHolder genericMagDataHolder = GenericMagDataHolder.getSharedInstance();

	private IssueAccessFacadeCallback issueAccessFacadeCallback;
	
	/**
	 * Only one listener is kept, and a second call replaces the first; if the service is still
	 * null, the forwarding callback is registered later by restartInterruptedDownloads.
	 */
	public void setIssueAccessFacadeCallback(IssueAccessFacadeCallback issueAccessFacadeCallback) {
		this.issueAccessFacadeCallback = issueAccessFacadeCallback;
		
		if (downloadService != null) 
			downloadService.setDownloadServiceCallback(downloadServiceCallback);
	}
	
	private DownloadService downloadService;
	private IssuesOnStorageManager issuesOnStorageManager;
	
	/* Download Service methods redirection */
	
	public int getCurrentlyDownloadedIssueProgress()
	{
		// This and the following redirections use downloadService without a null check, so they
		// need the service to have been obtained at construction or by
		// restartInterruptedDownloads.
		return downloadService.getCurrentlyDownloadedIssueProgress();
	}	
	
	public long getDownloadedDataOfMz() {
		return downloadService.getDownloadedDataOfMz();
	}

	public long getDownloadedDataOfEnrichments() {
		return downloadService.getDownloadedDataOfEnrichments();
	}

	public long getDownloadedDataOfReflow() {
		return downloadService.getDownloadedDataOfReflow();
	}
	
	public void addIssueToDownloadQueue(Issue issue, DownloadPriority downloadPriority)
	{
		downloadService.addIssueToDownloadQueue(issue, downloadPriority);
	}
	
	public boolean isIssueDownloading(Issue issue)
	{
		// Returns false when nothing is downloading; otherwise it matches by contentId, and
		// TextUtils.equals treats two null ids as equal.
		if(downloadService.getCurrentlyDownloadedIssue() == null)
			return false;
		
		return TextUtils.equals(issue.contentId, downloadService.getCurrentlyDownloadedIssue().contentId);
	}
	
	public Issue getCurrentlyDownloadedIssue()
	{
		return downloadService.getCurrentlyDownloadedIssue();
	}
		
	public List<Issue> getPendingIssuesList()
	{
		return downloadService.getPendingIssuesList();
	}
	
	public boolean isIssueInPendingQueue(Issue issue)
	{
		return downloadService.isIssueInPendingQueue(issue);
	}
	
	public void cancelOneDownload(Issue issue)
	{
		downloadService.cancelDownload(issue);
	}
	
	public void cancelAllDownloads()
	{
		downloadService.cancelAllDownloads();
	}
	
	/* Issues on storage manager methods redirection */
	public boolean isIssueOnDevice(Issue issue)
	{
		return issuesOnStorageManager.isIssueOnDevice(issue);
	}
	
	public boolean isMZDownloadedForIssue(Issue issue)
	{
		return issuesOnStorageManager.isMZDownloadedForIssue(issue);
	}
	
	public boolean areEnrichementsDownloadedForIssue(Issue issue)
	{
		return issuesOnStorageManager.areEnrichementsDownloadedForIssue(issue);
	}
	
	public boolean isReflowDownloadedForIssue(Issue issue)
	{
		return issuesOnStorageManager.isReflowDownloadedForIssue(issue);
	}
	
	public void deleteOnDeviceIssue(Issue issue)
	{
		issuesOnStorageManager.deleteOnDeviceIssue(issue);
	}
	
	/**
	 * Returns the storage manager's own map, not a copy; refreshIssuesOnDeviceMap clears and
	 * refills it, so any held reference sees those changes.
	 */
	public Map<String, Issue> getDownloadedIssuesMap()
	{
		return issuesOnStorageManager.getIssuesOnDeviceMap();
	}

	/**
	 * Rescans the issue folders on the calling thread, unlike the background rescans done for
	 * download events.
	 */
	public void refreshIssuesOnDeviceMap()
	{
		issuesOnStorageManager.refreshIssuesOnDeviceMap();
	}
}
