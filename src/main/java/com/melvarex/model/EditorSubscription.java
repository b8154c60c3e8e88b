/*
 * Extends Subscription with an editor login, a connection flag and the list of content ids the
 * editor delivers. The two package-private overrides read and write these extra properties on a
 * subscription JSON object, and isIssuetDelivredByContentId checks membership in the loaded list.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditorSubscription extends Subscription {

    public boolean isConnectedToEditor;
    public List<String> contentIdsToDeliver = new ArrayList<String>();
    public String editorSubscriptionLogin;
    public String editorSubscriptionPassword;

    @Override
    void fillObjectPropertiesFromJSON(JSONObject subObj) throws JSONException {
        isConnectedToEditor = subObj.getBoolean("isConnectedToEditor");
        editorSubscriptionLogin = subObj.optString("editorSubscriptionLogin", null);
        editorSubscriptionPassword = subObj.optString("editorSubscriptionPassword", null);
        JSONArray contentIdsArray = subObj.getJSONArray("contentIdsToDeliver");
        for (int i = 0; i < contentIdsArray.length(); i++) {
            contentIdsToDeliver.add(contentIdsArray.getString(i));
        }
    }

    @Override
    void parsePropertiesToJSON(JSONObject subObj) throws JSONException {
        subObj.put("isConnectedToEditor", isConnectedToEditor);
        subObj.put("editorSubscriptionLogin", editorSubscriptionLogin);
        subObj.put("editorSubscriptionPassword", editorSubscriptionPassword);
        // The list becomes a JSON array of strings, so a round trip through
        // fillObjectPropertiesFromJSON restores it in the same order.
        subObj.put("contentIdsToDeliver", new JSONArray(contentIdsToDeliver));
    }

    /**
     * Exact, case-sensitive match found by a linear scan of the list; a null id matches only a
     * null entry.
     */
    public boolean isIssuetDelivredByContentId(String contentId) {
        return contentIdsToDeliver.contains(contentId);
    }
}
