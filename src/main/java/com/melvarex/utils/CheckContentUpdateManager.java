/*
 * Asks a webservice whether a downloaded issue's document, enrichment and reflow parts changed,
 * then applies the answer on the device. checkIfIssueIsUpToDate clones the issue, works out
 * whether the user owns it, shows a spinner and posts the local timestamps; a 3-second timer
 * cancels the call and routes to onError. The response holds one code per part, and from it follow
 * whole-issue removal or per-folder deletion with the issue JSON rewritten, then the parts flagged
 * for download and a dialog the user can accept. The caller learns through a weakly held callback
 * whether to keep reading (issueIsUpToDate) or wait for the update (issueWillBeUpdated).
 */
package com.melvarex.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.Issue.PartToDownload;
import com.melvarex.utils.IssueAccessFacade.DownloadPriority;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyCallback;
import com.melvarex.widget.MaterialDialogController;
import com.melvarex.widget.MaterialDialogController.MaterialDialogControllerBuilder;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckContentUpdateManager
{	
	/**
	 * Per-part action codes returned by the webservice: 0 leaves the part alone, 1 means a newer
	 * version exists, and -1 means the part must be removed from the device.
	 */
	private static int NO_OP = 0; 
	private static int UPDATE = 1;
	private static int DELETE = -1;
	
	enum PopupType {
		UPDATE,
		DELETION;
	}
	
	/**
	 * issueIsUpToDate lets the caller go on opening the issue; issueWillBeUpdated is sent when the
	 * user confirms the dialog.
	 */
	public interface IssueUpdateManagerCallback
	{
		public void issueWillBeUpdated();
		public void issueIsUpToDate();
	}
	
	private Timer timer;
	private WebserviceProxy webserviceProxy;
	private ProgressDialog progressDialog;
	
	private Issue issue; // working copy of the issue being checked
	
	/**
	 * Held weakly so this manager never keeps the caller alive; each notification checks for null,
	 * so a callback that was collected is simply skipped.
	 */
	private WeakReference<IssueUpdateManagerCallback> issueUpdateManagerCallbackWeakReference;
	private GenericMagDataHolder genericMagDataHolder;
	private IssueAccessFacade issueAccessFacade;
	private MaterialDialogController materialDialogController;
	private SecureDataHandler secureDataHandler;
	private Context context;
	private boolean isIssueOwned;
	
	public CheckContentUpdateManager(Context context)
	{
		this.context = context;
		
		genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
		issueAccessFacade = IssueAccessFacade.getIssueAccessFacade();
		secureDataHandler = SecureDataHandler.getSecureDataHandler();

		progressDialog = new ProgressDialog(context);
		// Timer.cancel is called once a response or the timeout arrives, and a cancelled Timer
		// refuses new tasks, as does an already scheduled TimerTask, so one instance serves one
		// check.
		timer = new Timer();
	}

	public void setIssueUpdateManagerCallback(IssueUpdateManagerCallback callback){
		this.issueUpdateManagerCallbackWeakReference = new WeakReference<CheckContentUpdateManager.IssueUpdateManagerCallback>(callback);
	}
	
	public void checkIfIssueIsUpToDate(Issue newIssueData)
	{
		try
        {
            this.issue = (Issue) newIssueData.clone();
        }
        catch (CloneNotSupportedException e)
        {
            e.printStackTrace();
        }

        // Free issues count as owned; otherwise ownership is looked up for the currently selected
        // menu action. The result later decides whether enrichments and reflow may be acted on.
        isIssueOwned = issue.isFree || secureDataHandler.isIssueOwned(genericMagDataHolder.currentlySelectedMenuAction,
                                                                      issue);
		
		progressDialog.setTitle(context.getString(R.string.app_name));
		progressDialog.setMessage(context.getString(R.string.opening_issue));
		progressDialog.setIcon(R.drawable.ic_launcher);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		
		// The three local timestamps and the contentId let the server compare each part against
		// its latest version.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);

		nameValuePairs.add(new BasicNameValuePair("contentDocumentTs", Long.toString(issue.documentTimestamp)));
		nameValuePairs.add(new BasicNameValuePair("contentEnrichmentTs", Long.toString(issue.enrichmentsTimestamp)));
		nameValuePairs.add(new BasicNameValuePair("contentReflowTs", Long.toString(issue.reflowTimestamp)));
		nameValuePairs.add(new BasicNameValuePair("contentId", issue.contentId));

		webserviceProxy = new WebserviceProxy.WebserviceProxyBuilder(context, "http://api.publisher.example/v1.1/checkContentUpdate")
		.withParameters(nameValuePairs)
		.responseCallback(webserviceProxyCallback)
		.build();
		
		// Give up waiting for the check after 3 seconds
		timer.schedule(timerTask, 3000);
		webserviceProxy.callWebservice();	
	}
	
	// Cancels the webservice call and treats the timeout as an error
	TimerTask timerTask = new TimerTask() {

		@Override
		public void run() {
			// Runs on the Timer thread: the pending call is cancelled and onError gets a null body
			// and zero codes, so the caller is told to keep reading.
			webserviceProxy.cancelWebserviceCall();
			webserviceProxyCallback.onError(null, 0, 0);
		}
	}; 
	
	private WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxyCallback()
	{

		@Override
		public void onJSONObjectReturned(int taskCode, JSONObject responseJsonObject)
		{
			// Cancelling the timer first stops the timeout from firing onError after a real
			// answer.
			timer.cancel();
			progressDialog.dismiss();
			try
			{
				// getInt throws JSONException when a key is missing, which ends in the catch below
				// and lets the caller continue reading.
				int actionOnMZFile = responseJsonObject.getInt("documentUpdate");
				int actionOnEnrichementsFolder = responseJsonObject.getInt("enrichmentUpdate");
				int actionOnReflowFolder = responseJsonObject.getInt("reflowUpdate");
				
				// For an issue the user does not own, when billing delivers enrichments or the
				// issue has a preview, the enrichment and reflow codes are forced to 0 so only the
				// document is acted on. For example, codes 1, 1, -1 on a previewed, unowned issue
				// become 1, 0, 0.
				if(!isIssueOwned && (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds > 0)){
					actionOnEnrichementsFolder = NO_OP;
					actionOnReflowFolder = NO_OP;
				}
				
				// Later timestamp and part changes are made on the issue the data holder returns
				// for this contentId, when it has one, instead of on the clone.
				Issue issueDataFromFetchContent = genericMagDataHolder.getIssueByContentId(issue.contentId);
				if(issueDataFromFetchContent != null) {
					issue = issueDataFromFetchContent;
				}
				
				// If the issue is no longer available on server, delete it from the device. 
				if(actionOnMZFile == DELETE && actionOnEnrichementsFolder == DELETE && actionOnReflowFolder == DELETE) {					
					// Only when all three codes are -1 is the whole issue removed. No per-part
					// deletion or JSON rewrite happens then, and the update step below finds
					// nothing to download.
					issueAccessFacade.deleteOnDeviceIssue(issue);
				} else {
					// Get the issue Parts to be deleted from the webservice response. Ex : DOCUMENT, REFLOW
					determineIssuePartsToBeDeleted(responseJsonObject, actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);
					
					// Update the issue json file with the new timestamps
					storeDownloadedIssueDescriptionFile(issue);
				}
				
				// Get the issue Parts to be updated from the webservice response. Ex : DOCUMENT, REFLOW
				determineIssuePartsToBeUpdated(responseJsonObject, actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);
				
				// Show update/delete popup if something needs it
				showUpdateOrDeletePopup(actionOnMZFile, actionOnEnrichementsFolder, actionOnReflowFolder);	
			}
			catch (JSONException e)
			{
				// continue to read the issue
				if(issueUpdateManagerCallbackWeakReference.get() != null)
					issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
				// A missing key in the response, including a new timestamp or size needed for an
				// update, is treated as nothing to do; deletions made before the failure stay
				// done.
				e.printStackTrace();
			}					
		}
		
		private void determineIssuePartsToBeUpdated( JSONObject responseJsonObject, int actionOnMZFile, int actionOnEnrichementsFolder, int actionOnReflowFolder) throws JSONException{
			// Clearing first means only the parts flagged 1 in this response are queued. The new
			// timestamps and sizes set here come after the issue JSON was written, so the file
			// written above does not contain them.
			issue.clearToBeDownloadedParts();
			if(actionOnMZFile == UPDATE) {
				issue.addPartToBeDownloaded(PartToDownload.DOCUMENT);
				issue.documentTimestamp = responseJsonObject.getLong("newDocumentTimestamp");
				issue.documentSize = responseJsonObject.getLong("newDocumentSize");
				
				// The document changed, so any cached cover for this contentId is removed.
				removeIssueCoverFromCache();
			}
			
			if(actionOnEnrichementsFolder == UPDATE) {
				issue.addPartToBeDownloaded(PartToDownload.ENRICHEMENT);
				issue.enrichmentsTimestamp = responseJsonObject.getLong("newEnrichmentTimestamp");
				issue.enrichmentsSize = responseJsonObject.getLong("newEnrichmentSize");	
				issue.hasEnrichments = true;
			}
			
			if(actionOnReflowFolder == UPDATE) {
				issue.addPartToBeDownloaded(PartToDownload.REFLOW);
				issue.reflowTimestamp = responseJsonObject.getLong("newReflowTimestamp");
				issue.reflowSize = responseJsonObject.getLong("newReflowSize");
				issue.hasReflow = true;
			}
		}
		
		// Each part has its own try, so a missing new timestamp for one part does not stop the
		// others; the folder is deleted before the timestamp is read. Folders are named by
		// contentName for the document, by contentId for enrichments, and by the reflow file name
		// without its extension for reflow, e.g. reflow.zip gives the folder reflow.
		private void determineIssuePartsToBeDeleted( JSONObject responseJsonObject, int actionOnMZFile, int actionOnEnrichementsFolder, int actionOnReflowFolder) {
			if(actionOnMZFile == DELETE) {
				try {
					FileProxy.deleteFolderIfExists(issue.getLocalStoragePath() + File.separator + issue.contentName);
					issue.documentTimestamp = responseJsonObject.getLong("newDocumentTimestamp");
					
					removeIssueCoverFromCache();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(actionOnEnrichementsFolder == DELETE) {
				try {
					FileProxy.deleteFolderIfExists(issue.getLocalStoragePath() + File.separator + issue.contentId);
					issue.enrichmentsTimestamp = responseJsonObject.getLong("newEnrichmentTimestamp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if(actionOnReflowFolder == DELETE) {
				try {
					String reflowFolderName = issue.reflowFileName.substring(0, issue.reflowFileName.lastIndexOf('.'));
					FileProxy.deleteFolderIfExists(issue.getLocalStoragePath() + File.separator + reflowFolderName);
					issue.reflowTimestamp = responseJsonObject.getLong("newReflowTimestamp");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}			
		}
		
		// Update wins over deletion: codes 1, -1, 0 show the update dialog. With only deletions,
		// the dialog is shown and the caller is told to continue at once; with all codes 0, no
		// dialog appears.
		private void showUpdateOrDeletePopup(int actionOnMZFile, int actionOnEnrichementsFolder, int actionOnReflowFolder) {
			
			if(actionOnMZFile == UPDATE || actionOnEnrichementsFolder == UPDATE || actionOnReflowFolder == UPDATE) {
				// Show "Update" popup.
				showUpdateDialog(PopupType.UPDATE, context.getString(R.string.update_issue_title), context.getString(R.string.update_issue_message));
			} else if(actionOnMZFile == DELETE || actionOnEnrichementsFolder == DELETE || actionOnReflowFolder == DELETE) {
				// Show "Delete" popup.
				showUpdateDialog(PopupType.DELETION, context.getString(R.string.update_issue_title), context.getString(R.string.update_issue_message));
				
				if(issueUpdateManagerCallbackWeakReference.get() != null)
					issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
			} else {
				// No action needed, continue to read the issue
				if(issueUpdateManagerCallbackWeakReference.get() != null)
					issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
			}
			
		}
		
		private void removeIssueCoverFromCache() {
			// Remove the cover file if exist (.png or .jpg file)
			FileProxy.deleteFileIfExists(AppParameters.COVERS_FILES_PATH, issue.contentId + ".png");
			FileProxy.deleteFileIfExists(AppParameters.COVERS_FILES_PATH, issue.contentId + ".jpg");
		}
		
		// Also reached from the timeout with a null body and zero codes; every error path lets the
		// caller continue reading the existing copy.
		@Override
		public void onError(JSONObject errorJsonObject, int taskCode, int errorCode)
		{
			timer.cancel();
			progressDialog.dismiss();
			// continue to read the issue
			if(issueUpdateManagerCallbackWeakReference.get() != null)
				issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
		}						
	};
	
	/**
	 * Writes the issue's JSON description as contentId.json in its local storage folder, e.g.
	 * contentId A12 gives A12.json.
	 */
	private void storeDownloadedIssueDescriptionFile(Issue newIssueData)
	{	
		FileProxy.saveClearDataInLocalFile(newIssueData.getLocalStoragePath(), newIssueData.contentId + ".json",
				newIssueData.parseToJSON().toString());
	}

	/**
	 * Only the update dialog gets a "no thanks" button, which lets the caller continue reading;
	 * the deletion dialog offers only yes. Confirming an update queues the issue at high priority
	 * before notifying the caller.
	 */
	private void showUpdateDialog(final PopupType popupType, String title, String message)
	{
		
		final MaterialDialogControllerBuilder materialDialogControllerBuilder = new MaterialDialogControllerBuilder(context)
        .withTitle(title)
        .withMessage(message);					
		
		materialDialogControllerBuilder.setPositiveButton(R.string.yes, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if(popupType == PopupType.UPDATE) {
					issueAccessFacade.addIssueToDownloadQueue(issue, DownloadPriority.HIGH);
					
					if(issueUpdateManagerCallbackWeakReference.get() != null)
						issueUpdateManagerCallbackWeakReference.get().issueWillBeUpdated();
					
				} else if(popupType == PopupType.DELETION) {
					if(issueUpdateManagerCallbackWeakReference.get() != null)
						issueUpdateManagerCallbackWeakReference.get().issueWillBeUpdated();
				}

				// The click handlers read materialDialogController only when clicked, after the
				// build below has assigned it.
				materialDialogController.dismissPopup();
			}
		});
		
		if(popupType == PopupType.UPDATE) {
			materialDialogControllerBuilder.setNegativeButton(R.string.no_thanks, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{					
					if(issueUpdateManagerCallbackWeakReference.get() != null)
						issueUpdateManagerCallbackWeakReference.get().issueIsUpToDate();
	
					materialDialogController.dismissPopup();
				}
			});
		}
		materialDialogController = materialDialogControllerBuilder.build();							
		materialDialogController.showDialog();
	}
}
