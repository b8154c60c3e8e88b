package com.melvarex.utils;

import android.text.TextUtils;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps an in-memory index, keyed by contentId, of issues whose files are complete on the device.
 * It is rebuilt from disk on construction and after every delete.
 */
class IssuesOnStorageManager {

	/* Data members */
	private Map<String, Issue> issuesOnDeviceMap;
	
	/* Constructor calls the method to scan the folders containing issues and populates the map  */
	public IssuesOnStorageManager()
	{
		issuesOnDeviceMap = new HashMap<String, Issue>();
		refreshIssuesOnDeviceMap();
	}
	
	public boolean isIssueOnDevice(Issue checkedIssue)
	{
		Issue onDeviceIssue = issuesOnDeviceMap.get(checkedIssue.contentId);
		
		if (onDeviceIssue != null) return true;

		return false;
	}
	
	/* Returns the map of issues downloaded */
	Map<String, Issue> getIssuesOnDeviceMap()
	{
		return issuesOnDeviceMap;
	}
	
	void deleteOnDeviceIssue(Issue toBeDeletedIssue)
	{
		/* Deleting MZ */
		FileProxy.deleteFileIfExists(toBeDeletedIssue.getLocalStoragePath(), toBeDeletedIssue.documentName);
		
		/* Deleting all the enrichements */
		FileProxy.deleteFolderIfExists(toBeDeletedIssue.getLocalStoragePath() + File.separatorChar + toBeDeletedIssue.contentId + File.separatorChar);
		
		/* Deleting all the reflow information */
		
		// deleting the reflow folder
		String reflowFolderName = toBeDeletedIssue.reflowFileName.substring(0, toBeDeletedIssue.reflowFileName.lastIndexOf('.'));
		// reflowFileName must contain a '.', or substring throws. For "abc.zip" the folder removed
		// is "abc".
		FileProxy.deleteFolderIfExists(toBeDeletedIssue.getLocalStoragePath() + File.separatorChar + reflowFolderName + File.separatorChar);
				
		// deleting the reflow file
		FileProxy.deleteFolderIfExists(toBeDeletedIssue.getLocalStoragePath() + File.separatorChar + toBeDeletedIssue.reflowFileName + File.separatorChar);
		
		
		// finally, deleting the reference to the deleted issue in the map
		Iterator<String> issuesIterator = (issuesOnDeviceMap.keySet()).iterator();
		while (issuesIterator.hasNext()) 
		{
			String idValue = issuesIterator.next(); 
			if (TextUtils.equals(idValue, toBeDeletedIssue.contentId)) 
		    {
				issuesIterator.remove(); 
		    }
		}
		
		/* Deleting the .json file of the issue */
		FileProxy.deleteFileIfExists(toBeDeletedIssue.getLocalStoragePath(), toBeDeletedIssue.contentId + ".json");

		
		// The rescan runs last, after the .json file is gone, so the deleted issue is not found
		// again.
		refreshIssuesOnDeviceMap();
	}
	
	/* This method scans the Issue files folder and populates the map of downloaded issues.
	 * If a corporate connection is found, it scans the corporate folder as well.
	 * The issues are considered downloaded if and only if the MZ file, the enrichements if any, and the reflow if any, are downloaded
	 * */
	void refreshIssuesOnDeviceMap()
	{
		/* At the beginning of the method, we empty the app issues list. The lists will be recalculated according to files on device */
		if (! issuesOnDeviceMap.isEmpty()) 
			issuesOnDeviceMap.clear();
		
		String path = AppParameters.ISSUE_FILES_PATH;
		
		File issuesFolder = new File(path);

		addDownloadedIssuesFromFilePath(issuesFolder, path);
			
		/* If connected to a corporate kiosk, also scan the corporate folder  */
		if (SecureDataHandler.getSecureDataHandler().isConnectedToKiosque() ) {

	        // The corporate folder is a subfolder named from Utils.md5 of the corporate login. It
	        // is scanned second, so an issue whose contentId is in both folders ends up mapped to
	        // the corporate copy.
	        path = AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin()) ;
			File corporationIssuesFolder = new File(path);
			addDownloadedIssuesFromFilePath(corporationIssuesFolder, path);
		}
	}
	
	boolean isMZDownloadedForIssue(Issue issue)
	{
		File mzFile = new File(issue.getLocalStoragePath(), issue.documentName);
		return mzFile.exists();
	}
	
	boolean areEnrichementsDownloadedForIssue(Issue issue)
	{
		boolean enrichementsDownloaded = false;
		
		File enrichementsFolder = new File(issue.getLocalStoragePath(), issue.contentId);
		
		if (enrichementsFolder.exists() && enrichementsFolder.isDirectory())		
		{
			String[] enrichementsFiles = enrichementsFolder.list();
			// At least one entry is needed; a folder that exists but is empty counts as not
			// downloaded.
			if(enrichementsFiles.length > 0)
				enrichementsDownloaded = true;
		}
		
		return enrichementsDownloaded;
	}
	
	boolean isReflowDownloadedForIssue(Issue issue)
	{
		boolean reflowDownloaded = false;
		
		// Same rule as in deleteOnDeviceIssue: reflowFileName needs a '.', and "abc.zip" is looked
		// up as folder "abc".
		String reflowFolderName = issue.reflowFileName.substring(0, issue.reflowFileName.lastIndexOf('.'));
		
		File reflowFolder = new File(issue.getLocalStoragePath(), reflowFolderName);
		
		if (reflowFolder.exists() && reflowFolder.isDirectory()) 
		{
			String[] reflowFiles = reflowFolder.list();
			if (reflowFiles.length > 0)
				reflowDownloaded = true;
		}
		
		return reflowDownloaded;
	}
	
	/* Called from refreshIssuesOnDeviceMap()  */
	/* This method scans the path in parameter and add the issues it finds at this path in the downloadedIssuesHashMap*/
	private void addDownloadedIssuesFromFilePath(File issuesFilesFolder, String path)
	{
		SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();
		
		/* Adding all the issues json files to the list of downloaded Issue */ 
		if (issuesFilesFolder.isDirectory()) {
			File[] issuesFilesList = issuesFilesFolder.listFiles();
			
			// Only top-level .json files are read. A file that fails to read or parse is skipped,
			// and the scan goes on with the next one.
			for( File f: issuesFilesList)
			{
				/* Add only issues json files to our list */
				if(f.isFile() && f.getName().endsWith(".json"))
				{
					try {								
	    				JSONObject issueJson = new JSONObject(FileProxy.readClearDataFromLocalFile(path, f.getName()));   				
	    				
	    				Issue issue = new Issue();
	    				
	    				issue.fillObjectFromJSON(issueJson);

	    				/* Recover the "yet to be downloaded" statuses of that particular issue */
	    				/* 1. MZ download status */
	    				boolean isMZDownloaded = isMZDownloadedForIssue(issue);
	    				
	    				boolean isIssueOwned = secureDataHandler.isIssueOwned(getMenuActionForContentId(issue.contentId), issue);
	    								
	    				/* 2. Enrichments download status */
	    				boolean areEnrichementsDownloaded = false;
	    				
	    				areEnrichementsDownloaded = areEnrichementsDownloadedForIssue(issue);
	    				
	    				if(!areEnrichementsDownloaded)
	    				{
	    					if (issue.hasEnrichments) 
	    					{
	    						/* Missing enrichments are accepted only for a paid issue that is not owned */
	    						if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds > 0)
	    						{
	    							// Missing enrichments still count as present when the issue
	    							// has none. They also count as present when the issue is
	    							// billed (billing flag set or a preview duration above 0) and
	    							// not owned. An owned issue must have them on disk.
	    							if (!isIssueOwned) {
	    								areEnrichementsDownloaded = true;			
	    							}
	    						}
	    					}
	    					else
	    						areEnrichementsDownloaded = true;
	    				}
	    				/* 3. Reflow file download status */
	    				boolean isReflowDownloaded;
	    				
	    				isReflowDownloaded = isReflowDownloadedForIssue(issue);
	    				
	    				if (!isReflowDownloaded)
	    				{
	    					/* Missing reflow is accepted if the issue has no reflow,
	    					 * or if it is a paid issue that is not owned */
	    					if (issue.hasReflow) 
	    					{
		    						if (AppParameters.BILLING_DELIVERS_ENRICHEMENTS || issue.previewDurationInSeconds > 0) {
		    							// Reflow follows the same acceptance rule as enrichments,
		    							// driven by hasReflow.
		    							if (!isIssueOwned) 	
				    						isReflowDownloaded = true;
			    					}
	    					}
	    					else
	    					isReflowDownloaded = true;
	    				}
		
	    				/* If all needed resources are downloaded */
	    				if (isMZDownloaded && areEnrichementsDownloaded && isReflowDownloaded)
	    					issuesOnDeviceMap.put(issue.contentId, issue);
	    				
	    			}
	    			catch (JSONException e) {
	    				e.printStackTrace();
	    			} 
	    			catch (IOException e) {
	    				e.printStackTrace();
	    			}
				}
			}
		}
	}
	

	/**
	 * Walks the menu entries in order and returns the action of the first one whose issues include
	 * contentId. Returns null when none match.
	 */
	private String getMenuActionForContentId(String contentId)
	{
		for (MenuEntry currentEntry: GenericMagDataHolder.getSharedInstance().menuEntries)
		{
			for (Issue currentIssue: currentEntry.getIssuesArrayList())
			{
				if (TextUtils.equals(currentIssue.contentId, contentId)) 
				{
					return currentEntry.entryAction;
				}
			}
		}
		
		return null;
	}

}
