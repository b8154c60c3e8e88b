/*
 * Keeps the app's purchase and entitlement state in one process-wide instance and decides from it
 * whether an issue is owned. That state covers corporate and editor-subscription credentials,
 * store subscriptions, consumed content ids, managed product ids, prices and an interstitial
 * delivery window. The private constructor loads it once from a local file through FileProxy and
 * rebuilds it with SecureData.fillObjectFromJSON. Most setters then change the in-memory
 * SecureData and write the whole object, serialised by parseToJSON, back to that same file.
 * isIssueOwned chains these checks in a fixed order and reaches the subscription lookups only when
 * the issue was not bought outright.
 */
package com.melvarex.utils;

import android.net.ParseException;

import com.melvarex.model.AppParameters;
import com.melvarex.model.EditorSubscription;
import com.melvarex.model.Issue;
import com.melvarex.model.StoreSubscription;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecureDataHandler 
{
	/**
	 * Used with AppParameters.JSON_FILES_PATH by both the read and the save call, so the state
	 * that is loaded and the state that is written share one file.
	 */
	private static final String SECURE_FILE_NAME = "app_data";
	/**
	 * Created lazily by getSecureDataHandler; every caller then works on the same SecureData
	 * instance.
	 */
	private static SecureDataHandler secureDataHandler;

    private SecureData secureData = new SecureData();

    public static SecureDataHandler getSecureDataHandler()
    {
        if(secureDataHandler == null)
            secureDataHandler = new SecureDataHandler();

        return secureDataHandler;
    }

    /**
     * A JSON or IO failure is only printed, which leaves secureData with its default empty lists
     * and a fresh EditorSubscription, so the handler behaves as if nothing had been saved.
     */
    private SecureDataHandler()
    {
        try
        {
            String data = readJsonDataFromLocalFile();
            this.secureData.fillObjectFromJSON(new JSONObject(data));
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Starts from owned = true, so the issue is unlocked without further checks when billing
     * delivers enrichments and the issue has none, or when the device is free. For example,
     * BILLING_DELIVERS_ENRICHEMENTS true and hasEnrichments false set isInterstielDelivery, skip
     * the whole block and return true.
     */
    public boolean isIssueOwned(String menuAction, Issue issue)
    {
        boolean isOwned = true;
        boolean isInterstielDelivery = false;

    	if(AppParameters.BILLING_DELIVERS_ENRICHEMENTS)
    	{
    	    //if the issue does not have enrichements, unlock the issue.
    		if(!issue.hasEnrichments)
    		{
                isInterstielDelivery = true;
    		}
    	}
    	
    	if(!isInterstielDelivery && !AppParameters.IS_FREE_DEVICE)
    	{
    		//check if we bought it
    		boolean isConsumable = isContentConsumed(issue.contentId);
    		
    		//maybe this content is now managed ?
            if(!isConsumable)
            {
                // A content id that is not recorded as consumed may still be owned as a managed
                // item, which is looked up by product id rather than content id.
                isConsumable = isManagedItemOwned(issue.productId);
            }

            boolean isIssuedelivredByContentId = false;
    		boolean isEditorSubscriptionPeriod = false;
    		boolean isDuringASubscription = false;
    		boolean isDuringInterstielDelivryPeriod = false;

    		if (!isConsumable) 
    		{
    			//check if the magazine is delivered by editor subscription
    			boolean isMenuDelivered = secureData.editorSubscription.isMenuDelivred(menuAction);
    			// Thanks to the short-circuit, the publication date is only tested against the
    			// editor subscription dates when that subscription delivers the current menu.
    			boolean isBetweenSubscriptionStartAndEndDate = isMenuDelivered && secureData.editorSubscription.isPublicationDateDuringSubscription(issue.publicationDate);
                isIssuedelivredByContentId = secureData.editorSubscription.isIssuetDelivredByContentId(issue.contentId);


    			// The editor subscription counts only while connected, and then only if its menu
    			// is delivered within its dates or the content id is listed on its own.
    			isEditorSubscriptionPeriod = isConnectedToEditorSubscription() && 
    											   ((isMenuDelivered && isBetweenSubscriptionStartAndEndDate)
    											   || isIssuedelivredByContentId);
    			
    			// Store subscriptions are searched only when the editor subscription does not
    			// already cover the issue.
    			if(!isEditorSubscriptionPeriod)
    			{
    				//check if we have a valid subscription for this date and this magazine
    				isDuringASubscription = isPublicationDateDuringStoreSubscription(menuAction, issue.publicationDate);
    				
    			}

                // The interstitial window is checked whenever the issue was not bought, whatever
                // the subscription checks returned.
                isDuringInterstielDelivryPeriod = isPublicationDateDuringInterstitielDelivryContent(issue.publicationDate);
    		}
    		
    		//base case
    		isOwned = isConsumable || isEditorSubscriptionPeriod ||  isDuringASubscription || isDuringInterstielDelivryPeriod;
    	}

    	return isOwned;
    }
	
	/**
	 * The window is kept only in memory: parseToJSON does not write it, so a newly constructed
	 * handler has no window and the interstitial check returns false until this is called.
	 */
	public void setInterstitielDelivryContentPeriod(Date start, Date end)
	{
		this.secureData.interstielDeliryStart = start;
        this.secureData.interstielDeliryEnd = end;
	}


    public boolean isConnectedToKiosque()
    {
        return this.secureData.isConnectedToKiosque;
    }

    /**
     * Like the interstitial window, this flag is neither saved nor loaded, so it resets to false
     * in each new handler.
     */
    public void setConnectedToKiosque(boolean connectedToKiosque)
    {
        this.secureData.isConnectedToKiosque = connectedToKiosque;
    }


    /**
     * A null login is returned as "", whereas getCorporatePassword returns the stored value, which
     * may be null.
     */
    public String getCorporateLogin()
    {
        String ret = this.secureData.corporateLogin == null ? "" : this.secureData.corporateLogin;
        return ret;
    }

    /**
     * parseToJSON leaves out a null or empty login, so setting "" removes the key from the saved
     * file.
     */
    public void setCorporateLogin(String login)
    {
        this.secureData.corporateLogin = login;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public String getCorporatePassword()
    {
        return this.secureData.corporatePassword;
    }

    public void setCorporatePassword(String password)
    {
        this.secureData.corporatePassword = password;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public boolean isConnectedToEditorSubscription()
    {
        boolean ret = false;

        // With no EditorSubscription object the user counts as not connected.
        if(this.secureData.editorSubscription == null)
            return ret;

        ret = this.secureData.editorSubscription.isConnectedToEditor;
        return ret;
    }

    /**
     * The dates are stored as given and interpreted by EditorSubscription. This overload leaves
     * contentIdsToDeliver as it is, and the other leaves the dates and menus, so delivery by menu
     * and delivery by content id can both be active at once.
     */
    public void setConnectedToEditorSubscription(String startDate, String endDate, List<String> associatedMenus)
    {
        this.secureData.editorSubscription.startDate = startDate;
        this.secureData.editorSubscription.endDate = endDate;
        this.secureData.editorSubscription.associatedMenus = associatedMenus;
        this.secureData.editorSubscription.isConnectedToEditor = true;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public void setConnectedToEditorSubscription(List<String> contentIdsToDeliverArray)
    {
        this.secureData.editorSubscription.contentIdsToDeliver = contentIdsToDeliverArray;
        this.secureData.editorSubscription.isConnectedToEditor = true;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    /**
     * The lists are cleared in place, and the setters store the caller's list references, so this
     * also empties any list that was passed to setConnectedToEditorSubscription. The login and
     * password are kept.
     */
    public void setDisconnectedFromEditorSubscription()
    {
        this.secureData.editorSubscription.startDate = "";
        this.secureData.editorSubscription.endDate = "";
        this.secureData.editorSubscription.contentIdsToDeliver.clear();
        this.secureData.editorSubscription.associatedMenus.clear();
        this.secureData.editorSubscription.isConnectedToEditor = false;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());

    }

    public void setEditorSubscriptionCredentials(String login, String password)
    {
        this.secureData.editorSubscription.editorSubscriptionLogin = login;
        this.secureData.editorSubscription.editorSubscriptionPassword = password;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    public String getEditorSubscriptionLogin()
    {
        // "" is returned only when there is no EditorSubscription; otherwise the stored login is
        // returned unchanged.
        String ret = this.secureData.editorSubscription == null ? "" : this.secureData.editorSubscription.editorSubscriptionLogin;
        return ret;
    }

    public String getEditorSubscriptionPassword()
    {
        String ret = this.secureData.editorSubscription == null ? "" : this.secureData.editorSubscription.editorSubscriptionPassword;
        return ret;
    }

    /**
     * Appended without checking for an equal subscription, so adding the same one twice stores it
     * twice.
     */
    public void addStoreSubscription(StoreSubscription subscription)
    {
        this.secureData.storeSubscriptionsList.add(subscription);
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }
    	
	/**
	 * Returns true at the first subscription that reports itself valid and false for an empty
	 * list.
	 */
	public boolean isASubscriptionStillValid()
	{
		Iterator<StoreSubscription> it = this.secureData.storeSubscriptionsList.iterator();
		boolean ret = false;
		while (it.hasNext()) 
		{
			StoreSubscription req = (StoreSubscription) it.next();			
			if(req.isSubscriptionStillValid())
			{
				ret = true;
				break;
			}
		}
		
		return ret;
	}


	/**
	 * Both conditions must hold for the same subscription: one that delivers the menu and another
	 * that covers the date do not make the issue owned.
	 */
	private boolean isPublicationDateDuringStoreSubscription(String menuAction, String publicationDate)
	{
		Iterator<StoreSubscription> requetListIt = this.secureData.storeSubscriptionsList.iterator();
			
		boolean ret = false;

		while (requetListIt.hasNext()) 
		{
			StoreSubscription req = (StoreSubscription) requetListIt.next();
			
			if(req.isMenuDelivred(menuAction) && 
					req.isPublicationDateDuringSubscription(publicationDate))
			{
				ret = true;
				break;
			}
		}
			
		
		return ret;
	}
	
	/**
	 * Both ends of the window are exclusive because of after/before, so a publication date that
	 * parses to exactly the start or end instant falls outside.
	 */
	private boolean isPublicationDateDuringInterstitielDelivryContent(String strPublicationDate)
	{
		boolean ret = false;
		
		if(this.secureData.interstielDeliryEnd == null || this.secureData.interstielDeliryStart == null)
		{
			ret = false;
		}
		else
		{
			// With the "yyyy-MM-dd" pattern the publication date parses to midnight of that day in
			// the default time zone.
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			// If parsing fails, the exception is printed and this value stays at the current time,
			// so the check then tests whether now lies inside the window.
			Date publicationDate = new Date();
			try 
			{
				publicationDate = f.parse(strPublicationDate);
			} 
			catch (ParseException e) 
			{
				e.printStackTrace();
			}
			catch (java.text.ParseException e)
			{
				e.printStackTrace();
			}
			
			if(publicationDate.after(this.secureData.interstielDeliryStart) && publicationDate.before(this.secureData.interstielDeliryEnd))
			{
				ret = true;
			}
		}
		
		return ret;
	}

    /**
     * putAll overwrites the price of any product id that is already present.
     */
    public void addPricesToMap(Map<String, String> pricesMap)
    {
        this.secureData.pricesMap.putAll(pricesMap);
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }

    /**
     * An unknown product id gives "" instead of null.
     */
    public String getPriceForProductId(String productId)
    {
        String ret = this.secureData.pricesMap.get(productId);

        if(ret == null)
            ret = "";

        return ret;
    }

    /**
     * The caller's list becomes the stored list, so later calls to addManagedProductContentId add
     * to that same list.
     */
    public void setAllOwnedProductIds(List<String> productIdsList)
    {
        this.secureData.managedProductIdsList = productIdsList;
        saveResponseInLocalFile(this.secureData.parseToJSON().toString());
    }
	
	/**
	 * Adds the id only when it is absent, so repeated purchases neither duplicate it nor rewrite
	 * the file. isIssueOwned looks this list up by product id.
	 */
	public void addManagedProductContentId(String managedContentId)
    {
        if (!isManagedItemOwned(managedContentId))
        {
            this.secureData.managedProductIdsList.add(managedContentId);
            saveResponseInLocalFile(this.secureData.parseToJSON().toString());
        }
    }
	
	public boolean isManagedItemOwned(String contentId)
    {
        boolean ret = this.secureData.managedProductIdsList.contains(contentId);
        return ret;
    }

    /**
     * Exact string match against the content ids recorded by addConsumableProductContentId.
     */
    public boolean isContentConsumed(String consumableContentId)
    {
        return this.secureData.consumableIssuesContentIdsList.contains(consumableContentId);
    }

    /**
     * Skips ids that are already recorded, which also skips the file write.
     */
    public void addConsumableProductContentId(String productId)
    {
        if (!isContentConsumed(productId))
        {
            this.secureData.consumableIssuesContentIdsList.add(productId);
            saveResponseInLocalFile(this.secureData.parseToJSON().toString());
        }
    }
	
	/**
	 * synchronized on this handler. Each call passes the full serialised state, not just the field
	 * that changed.
	 */
	private synchronized void saveResponseInLocalFile(String response)
	{
        FileProxy.saveEncyptedDataInLocalFileAsynchronously(AppParameters.JSON_FILES_PATH,
                                                            SECURE_FILE_NAME, response);
	}

	/**
	 * The IOException is handled by the constructor, the only caller shown.
	 */
	private synchronized String readJsonDataFromLocalFile() throws IOException
	{
        String data = FileProxy.readEncryptedDataFromLocalFile(AppParameters.JSON_FILES_PATH,
                                                                SECURE_FILE_NAME);
		return data;
	}


	/**
	 * Holds the state plus its JSON mapping. fillObjectFromJSON reads the same keys that
	 * parseToJSON writes; the interstitial window and the kiosk flag have no key.
	 */
	private class SecureData
	{
		boolean isConnectedToKiosque;
		
		public SecureData() { }

        /**
         * Entries are appended to the current lists, so loading into an object that already holds
         * data would duplicate them; the constructor calls it once on a new SecureData.
         */
        public void fillObjectFromJSON(JSONObject jsonObject)
        {
            try
            {
                if(jsonObject.has("corporateLogin"))
                {
                    this.corporateLogin = jsonObject.getString("corporateLogin");
                    // The password is read only when a login key exists. getString throws if the
                    // password key is missing, and the catch below then skips every key after it.
                    this.corporatePassword = jsonObject.getString("corporatePassword");
                }

                if(jsonObject.has("editorSubscription"))
                {
                    // Fills the EditorSubscription already created by the field initializer
                    // instead of replacing it.
                    this.editorSubscription.fillObjectFromJSON(jsonObject.getJSONObject("editorSubscription"));
                }

                if(jsonObject.has("storeSubscriptionsList"))
                {
                    JSONArray storeSubscriptionsJSONArray = jsonObject.getJSONArray("storeSubscriptionsList");
                    StoreSubscription storeSubscription;
                    for (int i = 0; i < storeSubscriptionsJSONArray.length(); i++)
                    {
                        storeSubscription  = new StoreSubscription();
                        storeSubscription.fillObjectFromJSON(storeSubscriptionsJSONArray.getJSONObject(i));
                        this.storeSubscriptionsList.add(storeSubscription);
                    }
                }

                if(jsonObject.has("consumableIssuesList"))
                {
                    JSONArray consumableIssuesJSONArray = jsonObject.getJSONArray("consumableIssuesList");
                    for (int i = 0; i < consumableIssuesJSONArray.length(); i++)
                    {
                        this.consumableIssuesContentIdsList.add(consumableIssuesJSONArray.getString(i));
                    }
                }

                if(jsonObject.has("managedProductIdsList"))
                {
                    JSONArray ownedProductIdsJSONArray = jsonObject.getJSONArray("managedProductIdsList");
                    for (int i = 0; i < ownedProductIdsJSONArray.length(); i++)
                    {
                        this.managedProductIdsList.add(ownedProductIdsJSONArray.getString(i));
                    }
                }

                if(jsonObject.has("pricesList"))
                {
                    JSONArray pricesListJSONArray = jsonObject.getJSONArray("pricesList");
                    JSONObject priceJsonObject;
                    for (int i = 0; i < pricesListJSONArray.length(); i++)
                    {
                        priceJsonObject = pricesListJSONArray.getJSONObject(i);
                        // Each entry must have both productId and price, or the JSONException
                        // stops the load at this point.
                        this.pricesMap.put(priceJsonObject.getString("productId"), priceJsonObject.getString("price"));
                    }
                }

            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }

        /**
         * Returns null if any put throws a JSONException, so callers get either the complete
         * object or nothing.
         */
        public  JSONObject parseToJSON()
        {
            JSONObject jsonObject = new JSONObject();
            try
            {
                // Store subscriptions are written only when the list is non-empty, whereas prices
                // are written even when the map is empty, as an empty array.
                if(!this.storeSubscriptionsList.isEmpty())
                {
                    JSONArray storeSubscriptionsJSONArray = new JSONArray();
                    JSONObject storeSubscriptionJsonObject;

                    for (StoreSubscription storeSubscription : this.storeSubscriptionsList)
                    {
                        storeSubscriptionJsonObject = storeSubscription.parseToJSON();
                        storeSubscriptionsJSONArray.put(storeSubscriptionJsonObject);
                    }

                    jsonObject.put("storeSubscriptionsList", storeSubscriptionsJSONArray);
                }

                if (this.editorSubscription != null )
                {
                    jsonObject.put("editorSubscription", this.editorSubscription.parseToJSON());
                }

                // A null or empty login is left out, so on reload fillObjectFromJSON leaves
                // corporateLogin null.
                if(this.corporateLogin != null && !this.corporateLogin.isEmpty())
                {
                    jsonObject.put("corporateLogin", this.corporateLogin);
                }

                if(this.corporatePassword != null && !this.corporatePassword.isEmpty())
                {
                    jsonObject.put("corporatePassword", this.corporatePassword);
                }

                if(this.consumableIssuesContentIdsList != null)
                {
                    jsonObject.put("consumableIssuesList", new JSONArray(this.consumableIssuesContentIdsList));
                }

                if(this.managedProductIdsList != null)
                {
                    jsonObject.put("managedProductIdsList", new JSONArray(this.managedProductIdsList));
                }

                if(this.pricesMap != null)
                {
                    JSONArray pricesJSONArray = new JSONArray();
                    JSONObject priceJsonObject;
                    for (Map.Entry<String, String> entry : this.pricesMap.entrySet())
                    {
                        priceJsonObject = new JSONObject();
                        priceJsonObject.put("productId", entry.getKey());
                        priceJsonObject.put("price", entry.getValue());

                        pricesJSONArray.put(priceJsonObject);
                    }

                    jsonObject.put("pricesList", pricesJSONArray);
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
                jsonObject = null;
            }

            return jsonObject;
        }

		/**
		 * When either bound is null, isPublicationDateDuringInterstitielDelivryContent treats the
		 * window as absent.
		 */
		Date interstielDeliryStart;
		Date interstielDeliryEnd;
		//store subscriptions
		List<StoreSubscription> storeSubscriptionsList = new ArrayList<StoreSubscription>();
		
		//consumable issues
		List<String> consumableIssuesContentIdsList = new ArrayList<String>();
		
		//managed items not bundle ids
		List<String> managedProductIdsList = new ArrayList<String>();

        //price of product ids. key = product id, value = price string
        private Map<String, String> pricesMap = new HashMap<String, String>();
		
		//Editor Subscription
		EditorSubscription editorSubscription = new EditorSubscription();
		
		//Corporate subscription
		String corporateLogin;
		String corporatePassword;
		
	}
}
