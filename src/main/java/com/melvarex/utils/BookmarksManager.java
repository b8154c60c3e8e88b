/*
 * Keeps one account's bookmarks for one issue in memory and persists them in a single JSON file
 * laid out as account node, then issue contentId, then an array of bookmarks. Callers set the
 * account node name and the issue contentId before loading. Saving merges bookmarksList back into
 * the whole parsed file, so entries of other accounts and issues survive.
 */
package com.melvarex.utils;

import com.melvarex.model.AppParameters;
import com.melvarex.model.Bookmark;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarksManager
{
	public static String PUBLIC = "Public";
	public static String BOOKMARKS_FILE_NAME = "bookmarks";

	private String currentIssueContentId;
	private String accountNodeName;
	private JSONObject rootJSONObject = new JSONObject();
	/**
	 * Bookmarks of the current account and issue; cleared and refilled on each load, and written
	 * back by saveBookmarksData.
	 */
	public List<Bookmark> bookmarksList = new ArrayList<Bookmark>();
	
	private static BookmarksManager bookmarksManager;
	
	/**
	 * Lazily creates the single shared instance on the first call; later calls return that same
	 * object.
	 */
	public static BookmarksManager getBookmarksManager()
	{
		if (bookmarksManager == null)
		{
			bookmarksManager = new BookmarksManager();
		}
		return bookmarksManager;
	}
	
	private BookmarksManager() {} // to make class singleton
	
	/**
	 * Needs the account node name and the issue contentId set first. On a read or parse failure,
	 * the previous root object and list are left as they were.
	 */
	public void loadBookmarksFromStorage() {		
		
		try
		{
			String jsonFileContent = FileProxy.readClearDataFromLocalFile(AppParameters.JSON_FILES_PATH, BOOKMARKS_FILE_NAME);
        
	        rootJSONObject = new JSONObject(jsonFileContent);
	        
			fillBookmarksListFromJSON(rootJSONObject);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	public String getCurrentIssueContentId() {
		return currentIssueContentId;
	}

	public void setCurrentIssueContentId(String currentIssueContentId) {
		this.currentIssueContentId = currentIssueContentId;
	}

	public String getAccountAccountNodeName() {
		return accountNodeName;
	}

	public void setAccountNodeName(String accountNodeName) {
		this.accountNodeName = accountNodeName;
	}


	private void fillBookmarksListFromJSON(JSONObject rootJsonObject) {	
		
		if (!bookmarksList.isEmpty())
		{
			bookmarksList.clear();
		}
		
		// If the account node or the issue array is missing, getJSONObject or getJSONArray throws,
		// and the list stays empty after the clear above.
		try
		{
			// read account node
			JSONObject accountNodeJsonObject = rootJsonObject.getJSONObject(accountNodeName);
			
			//read publication node
			JSONArray bookmarksJsonArray = accountNodeJsonObject.getJSONArray(currentIssueContentId);
			for (int i = 0; i < bookmarksJsonArray.length(); i++)
		    {
                JSONObject bookmarkJSONObject = bookmarksJsonArray.getJSONObject(i);
                Bookmark bookmark = new Bookmark();
                bookmark.fillObjectFromJSON(bookmarkJSONObject);
                // Stamping the current issue id makes each bookmark save back under that same
                // issue key.
                bookmark.contentId = currentIssueContentId;
                bookmarksList.add(bookmark);
		    }   
						
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	private JSONObject storeBookmarksListToJSONObject()
	{
		JSONObject jsonObject;

		try
		{
			// Check for the account node existence in JSON file
			JSONObject accountNodeJsonObject;
			
			if (rootJSONObject.has(accountNodeName))
			{
				accountNodeJsonObject = rootJSONObject.getJSONObject(accountNodeName);
			}
			else
			{
				accountNodeJsonObject = new JSONObject();
			}
			
			// Check the existence of the current issue contentId
			if (accountNodeJsonObject.has(currentIssueContentId))
			{
				// An existing array is replaced with an empty one because the loop below appends
				// to it; keeping it would duplicate every saved bookmark. For example, two stored
				// bookmarks plus the same two in the list would otherwise write four.
				accountNodeJsonObject.put(currentIssueContentId, new JSONArray());
			}		
			
			for (Bookmark bookmark : bookmarksList)
			{
				JSONArray bookmarksJsonArray;	
				
				if (accountNodeJsonObject.has(bookmark.contentId))
				{
					bookmarksJsonArray = accountNodeJsonObject.getJSONArray(bookmark.contentId);
				}
				else
				{
					bookmarksJsonArray = new JSONArray();
				}
				bookmarksJsonArray.put(bookmark.parseToJSON());
				accountNodeJsonObject.put(bookmark.contentId, bookmarksJsonArray);
			}
						
			rootJSONObject.put(accountNodeName, accountNodeJsonObject);
					
			jsonObject = rootJSONObject;
		}
		catch (JSONException e)
		{
			jsonObject = null;
			e.printStackTrace();
		}
		
		return jsonObject;
	}

	public void saveBookmarksData()
	{
		FileProxy.saveClearDataInLocalFile(
				AppParameters.JSON_FILES_PATH, 
				BOOKMARKS_FILE_NAME, 
				storeBookmarksListToJSONObject().toString());
	}

}
