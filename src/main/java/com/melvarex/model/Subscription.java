package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base for subscriptions that are read from and written back to JSON. Subclasses add their own
 * fields through the two abstract hooks, which run after the shared fields.
 */
public abstract class Subscription {
	
	public String startDate;
	public String endDate;
	public List<String> associatedMenus;
	
	public Subscription(){
		startDate="";
		endDate="";
		associatedMenus=new ArrayList<String>();
	}
	
	/**
	 * startDate and endDate keep their current values when the key is absent. associatedMenus is
	 * required: if it is missing, the JSONException is printed and the subclass hook is skipped.
	 * Menus are appended, so a second call adds to the existing list.
	 */
	public void fillObjectFromJSON(JSONObject subObj) {
		try{
	        if(subObj.has("startDate"))
	        	this.startDate=subObj.getString("startDate");
	        if(subObj.has("endDate"))
	        	this.endDate=subObj.getString("endDate");
	        
	        JSONArray associatedMenusJSONArray=subObj.getJSONArray("associatedMenus");
	        
	        for(int i=0; i<associatedMenusJSONArray.length(); i++){
	        		this.associatedMenus.add(associatedMenusJSONArray.getString(i));
	        }
	        
	        this.fillObjectPropertiesFromJSON(subObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Method to be overridden by sub-classes to fill their particular properties from a JSONObject
	 * @param subObj JSONObject to read properties from
	 * @throws JSONException
	 */
	abstract void fillObjectPropertiesFromJSON(JSONObject subObj) throws JSONException;
	
	public JSONObject parseToJSON() {
		JSONObject subObj=new JSONObject();

		try {
			subObj.put("startDate", this.startDate);
			subObj.put("endDate", this.endDate);
			subObj.put("associatedMenus", new JSONArray(this.associatedMenus));
			
			this.parsePropertiesToJSON(subObj);
		} catch (JSONException e) {
			e.printStackTrace();
			// On failure the caller gets null rather than a partly filled object.
			subObj=null;
		}

		return subObj;
	}
	
	/**
	 * Method to be overridden by sub-classes to parse their particular properties to a JSONObject
	 * @param subObj JSONObject to parse properties to
	 * @throws JSONException
	 */
	abstract void parsePropertiesToJSON(JSONObject subObj) throws JSONException;
	
	/**
	 * Checks if a publication date lies between the subscription start and end dates
	 * @param pubDate Issue publication date to be checked
	 */
	public boolean isPublicationDateDuringSubscription(String pubDate){
		// Compares plain strings, so the order is right only for fixed-width,
		// most-significant-first text such as zero-padded year-month-day. Both bounds are
		// inclusive.
		return (pubDate.compareTo(this.startDate)>=0 && pubDate.compareTo(this.endDate)<=0);
	}
	
	/**
	 * Method to check if a menu is delivered to a user during his subscription
	 * @param menuName
	 * @return true if the menu is one of the associated menus
	 */	
	public boolean isMenuDelivred(String menuName) {
		
		boolean menuFound=false;
		
		for (String menuVector : this.associatedMenus) {
			// TextUtils.equals treats two nulls as equal, so a null menuName matches a null entry.
			if(TextUtils.equals(menuVector, menuName)){
				menuFound=true;
				break;
			}
		}

		return menuFound;
	}
	
}
