/*
 * Fills the shared holder's menu entries with issues taken from the "Categories" array, and
 * replaces its subscriptions list from an optional "Subscription" array. Each category is matched
 * to a menu entry through getMenuEntryByAction using its categoryName, so menu entries must
 * already be in the holder before this runs. Categories with no match are skipped. Issues that
 * IssueAccessFacade reports as already on the device take their timestamps and preview duration
 * from the device copy, which is looked up by contentId.
 */
package com.melvarex.JSONParsers;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.Issue;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StoreSubscription;
import com.melvarex.utils.IssueAccessFacade;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchContentJSONParser {
    public static void parseJson(JSONObject jsonObjet) {
        IssueAccessFacade facade = IssueAccessFacade.getIssueAccessFacade();
        // Get data holder for later use
        GenericMagDataHolder dataholder = GenericMagDataHolder.getSharedInstance();

        try {
            JSONArray categoriesArray = jsonObjet.getJSONArray("Categories");
            for(int i = 0 ; i < categoriesArray.length();i++) {
                JSONObject currentCategory = categoriesArray.getJSONObject(i);
                String categoryName = currentCategory.getString("categoryName");
                JSONArray categoryJsonArray = currentCategory.getJSONArray("categoryContents");

                // A null result means no menu entry matches this category name, and its contents
                // are skipped entirely.
                MenuEntry menuEntry = dataholder.getMenuEntryByAction(categoryName);
                if(menuEntry != null) {
                    // clean menu issues list before parsing
                    if(!menuEntry.getIssuesArrayList().isEmpty()) {
                        // The entry's issues list is emptied so it ends up holding only the issues
                        // from this response.
                        menuEntry.getIssuesArrayList().clear();
                    }
                    // Create and add issue to menu entry
                    for(int j = 0 ; j < categoryJsonArray.length() ; j++) {
                        // This inner try isolates each issue. An issue whose JSON raises a
                        // JSONException is left out, and the rest of the category is still parsed.
                        try {
                            JSONObject currentIssueContent = categoryJsonArray.getJSONObject(j);
                            Issue downloadedIssue = new Issue();
                            downloadedIssue.fillObjectFromJSON(currentIssueContent);

                            // Keep the timestamps and preview duration of the copy already on the device
                            if (facade.isIssueOnDevice(downloadedIssue)) {
                                // These assignments overwrite whatever fillObjectFromJSON set for
                                // the four fields, using the map entry stored under the same
                                // contentId.
                                downloadedIssue.documentTimestamp = facade.getDownloadedIssuesMap().get(downloadedIssue.contentId).documentTimestamp;
                                downloadedIssue.enrichmentsTimestamp = facade.getDownloadedIssuesMap().get(downloadedIssue.contentId).enrichmentsTimestamp;
                                downloadedIssue.reflowTimestamp = facade.getDownloadedIssuesMap().get(downloadedIssue.contentId).reflowTimestamp;
                                downloadedIssue.previewDurationInSeconds = facade.getDownloadedIssuesMap().get(downloadedIssue.contentId).previewDurationInSeconds;
                            }
                            menuEntry.getIssuesArrayList().add(downloadedIssue);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // The subscription block is optional; when the key is absent the existing
            // subscriptions list stays as it was.
            if(jsonObjet.has("Subscription")) {
                JSONArray subArray = jsonObjet.getJSONArray("Subscription");

                if(!dataholder.subscriptionsList.isEmpty()) {
                    dataholder.subscriptionsList.clear();
                }
                for (int i = 0 ; i < subArray.length() ; i++) {
                    StoreSubscription subscription = new StoreSubscription();
                    // A JSONException here ends the loop and the method, so the list keeps only
                    // the subscriptions added before the failure.
                    subscription.fillObjectFromJSON(subArray.getJSONObject(i));
                    dataholder.subscriptionsList.add(subscription);
                }
            }

        } catch (JSONException e) {
            // A missing "Categories" key or a malformed category lands here. Categories are
            // processed first, so such a failure also skips subscription parsing.
            e.printStackTrace();
        }
    }
}
