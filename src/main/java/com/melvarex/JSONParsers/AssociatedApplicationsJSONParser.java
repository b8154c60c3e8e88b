/*
 * Rebuilds the shared data holder's associated-applications list from the "applications" array of
 * a JSON object. The list is cleared only after that array is found, so a response without it
 * leaves the old list untouched.
 */
package com.melvarex.JSONParsers;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.AssociatedApplication;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AssociatedApplicationsJSONParser {
    //region methods
    public static void parseJson(JSONObject jsonObjet) {
        GenericMagDataHolder dataHolder = GenericMagDataHolder.getSharedInstance();
        try {

            JSONArray applicationsArray = jsonObjet.getJSONArray("applications");

            // The isEmpty check only skips a needless clear on an already empty list.
            if(!dataHolder.associatedApplicationsList.isEmpty()) {
                dataHolder.associatedApplicationsList.clear();
            }
            // Each element must supply all six string keys. A missing one throws, which ends the
            // loop, so the list keeps only the applications parsed before the faulty element.
            for(int i = 0 ; i < applicationsArray.length() ; i++) {
                JSONObject currentApplication = applicationsArray.getJSONObject(i);
                AssociatedApplication associatedApplication = new AssociatedApplication();
                associatedApplication.label = currentApplication.getString("label");
                associatedApplication.description = currentApplication.getString("description");
                associatedApplication.iconURL = currentApplication.getString("iconUrl");
                associatedApplication.linkInStore = currentApplication.getString("applicationLinkInStore");
                associatedApplication.urlScheme = currentApplication.getString("urlScheme");
                associatedApplication.packageName = currentApplication.getString("packageName");

                dataHolder.associatedApplicationsList.add(associatedApplication);
            }
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
