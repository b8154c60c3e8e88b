/*
 * Models one issue as a catalogue entry, a set of downloadable files (document, enrichments,
 * reflow) and a reader configuration. An issue may carry one nested supplement. fillObjectFromJSON
 * and parseToJSON use the same keys, so an issue saved with parseToJSON can be restored with
 * fillObjectFromJSON. A private list records which parts are queued for download. Ordering is set
 * by a static sort option shared by every instance, and equality and hashing use contentId alone.
 */
package com.melvarex.model;

import android.text.TextUtils;

import com.melvarex.billing.BillingManager.PurchaseItemType;
import com.melvarex.mozzo.data.MozzoIssue.ReadingDirection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both compareTo and equals are defined, but they disagree: two issues with equal descriptions
 * compare as 0 while having different contentIds.
 */
public class Issue implements Cloneable, Comparable<Issue> {

    /**
     * Stored in JSON by name(), so renaming a constant breaks reading previously saved data.
     */
    public enum PartToDownload {
        DOCUMENT, ENRICHEMENT, REFLOW
    }

    public enum SortOption {
        DESCRIPTION, PUBLICATION_DATE
    }

    // Field compared by compareTo
    public static SortOption sortOption = SortOption.DESCRIPTION;

    public String contentId;
    public String contentName;
    public String description;
    public String publicationDate;
    public String coverURL;
    public String coverURLHD;
    public long coverTimestamp;
    public boolean isEnabled = true;
    public boolean isFree;
    public String productId;
    public PurchaseItemType purchaseItemType;
    public int previewDurationInSeconds;
    public String documentURL;
    public String documentName;
    public long documentSize;
    public long documentTimestamp;
    public boolean hasEnrichments;
    public String enrichementsURL;
    public String enrichementsFileName;
    public long enrichmentsSize;
    public long enrichmentsTimestamp;
    public boolean hasReflow;
    public String reflowURL;
    public String reflowFileName;
    public long reflowSize;
    public long reflowTimestamp;
    public String onePageMode;
    public String flipPageMode;
    public ReadingDirection readingDirection = ReadingDirection.LEFT_TO_RIGHT;
    public boolean isSupplement;
    public Issue supplement;

    /**
     * Copied from AppParameters when the instance is created; later changes to ISSUE_FILES_PATH do
     * not reach existing issues.
     */
    private String localStoragePath = AppParameters.ISSUE_FILES_PATH;
    /**
     * Kept free of duplicates by addPartToBeDownloaded; copied, not shared, by clone.
     */
    private List<PartToDownload> partsToDownload = new ArrayList<PartToDownload>();

    /**
     * Only contentId is required; getString throws JSONException without it. Missing text fields
     * become "", and missing numbers become 0. File names default from the id: contentId "A12"
     * gives "A12.mz", "A12.zip" and "A12_reflow.zip". Unknown enum names make valueOf throw
     * IllegalArgumentException.
     */
    public void fillObjectFromJSON(JSONObject issueObj) throws JSONException {
        contentId = issueObj.getString("contentId");
        contentName = issueObj.optString("contentName");
        description = issueObj.optString("description");
        publicationDate = issueObj.optString("publicationDate");
        coverURL = issueObj.optString("coverURL");
        coverURLHD = issueObj.optString("coverURLHD");
        coverTimestamp = issueObj.optLong("coverTimestamp");
        isEnabled = issueObj.optBoolean("isEnabled", true);
        isFree = issueObj.optBoolean("isFree");
        productId = issueObj.optString("productId");
        if (issueObj.has("purchaseItemType"))
            purchaseItemType = PurchaseItemType.valueOf(issueObj.getString("purchaseItemType"));
        previewDurationInSeconds = issueObj.optInt("previewDurationInSeconds");
        documentURL = issueObj.optString("documentURL");
        documentName = issueObj.optString("documentName", contentId + ".mz");
        documentSize = issueObj.optLong("documentSize");
        documentTimestamp = issueObj.optLong("documentTimestamp");
        hasEnrichments = issueObj.optBoolean("hasEnrichments");
        enrichementsURL = issueObj.optString("enrichementsURL");
        enrichementsFileName = issueObj.optString("enrichementsFileName", contentId + ".zip");
        enrichmentsSize = issueObj.optLong("enrichmentsSize");
        enrichmentsTimestamp = issueObj.optLong("enrichmentsTimestamp");
        hasReflow = issueObj.optBoolean("hasReflow");
        reflowURL = issueObj.optString("reflowURL");
        // the reflow folder is named after this file without its extension
        reflowFileName = issueObj.optString("reflowFileName", contentId + "_reflow.zip");
        reflowSize = issueObj.optLong("reflowSize");
        reflowTimestamp = issueObj.optLong("reflowTimestamp");
        onePageMode = issueObj.optString("onePageMode", "0");
        flipPageMode = issueObj.optString("flipPageMode", "0");
        if (issueObj.has("readingDirection"))
            readingDirection = ReadingDirection.valueOf(issueObj.getString("readingDirection"));
        isSupplement = issueObj.optBoolean("isSupplement");
        // An absent key keeps the current path, which is the AppParameters value or the one a
        // parent set for a supplement.
        localStoragePath = issueObj.optString("localStoragePath", localStoragePath);
        if (issueObj.has("supplement")) {
            supplement = new Issue();
            // Set before filling, so a supplement whose JSON has no localStoragePath inherits its
            // parent's path instead of the AppParameters default.
            supplement.localStoragePath = localStoragePath;
            supplement.fillObjectFromJSON(issueObj.getJSONObject("supplement"));
        }
        // Cleared first, so refilling an existing issue replaces its queued parts rather than
        // adding to them.
        partsToDownload.clear();
        JSONArray partsArray = issueObj.optJSONArray("partsToDownload");
        for (int i = 0; partsArray != null && i < partsArray.length(); i++) {
            addPartToBeDownloaded(PartToDownload.valueOf(partsArray.getString(i)));
        }
    }

    /**
     * A JSONException is only printed, and the partly filled object is still returned. org.json's
     * put with a null value removes the key, so null text fields are left out and come back as ""
     * when reloaded.
     */
    public JSONObject parseToJSON() {
        JSONObject issueObj = new JSONObject();
        try {
            issueObj.put("contentId", contentId);
            issueObj.put("contentName", contentName);
            issueObj.put("description", description);
            issueObj.put("publicationDate", publicationDate);
            issueObj.put("coverURL", coverURL);
            issueObj.put("coverURLHD", coverURLHD);
            issueObj.put("coverTimestamp", coverTimestamp);
            issueObj.put("isEnabled", isEnabled);
            issueObj.put("isFree", isFree);
            issueObj.put("productId", productId);
            if (purchaseItemType != null)
                issueObj.put("purchaseItemType", purchaseItemType.name());
            issueObj.put("previewDurationInSeconds", previewDurationInSeconds);
            issueObj.put("documentURL", documentURL);
            issueObj.put("documentName", documentName);
            issueObj.put("documentSize", documentSize);
            issueObj.put("documentTimestamp", documentTimestamp);
            issueObj.put("hasEnrichments", hasEnrichments);
            issueObj.put("enrichementsURL", enrichementsURL);
            issueObj.put("enrichementsFileName", enrichementsFileName);
            issueObj.put("enrichmentsSize", enrichmentsSize);
            issueObj.put("enrichmentsTimestamp", enrichmentsTimestamp);
            issueObj.put("hasReflow", hasReflow);
            issueObj.put("reflowURL", reflowURL);
            issueObj.put("reflowFileName", reflowFileName);
            issueObj.put("reflowSize", reflowSize);
            issueObj.put("reflowTimestamp", reflowTimestamp);
            issueObj.put("onePageMode", onePageMode);
            issueObj.put("flipPageMode", flipPageMode);
            issueObj.put("readingDirection", readingDirection.name());
            issueObj.put("isSupplement", isSupplement);
            issueObj.put("localStoragePath", localStoragePath);
            // Recursive, so a supplement's own supplement and parts are saved too.
            if (supplement != null)
                issueObj.put("supplement", supplement.parseToJSON());
            JSONArray partsArray = new JSONArray();
            for (PartToDownload part : partsToDownload) {
                partsArray.put(part.name());
            }
            issueObj.put("partsToDownload", partsArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return issueObj;
    }

    public String getLocalStoragePath() {
        return localStoragePath;
    }

    /**
     * Propagates down the whole supplement chain so nested files stay under the same storage root.
     */
    public void setLocalStoragePath(String localStoragePath) {
        this.localStoragePath = localStoragePath;
        if (supplement != null)
            supplement.setLocalStoragePath(localStoragePath);
    }

    public void clearToBeDownloadedParts() {
        partsToDownload.clear();
    }

    /**
     * Ignores a part already queued, so each part appears at most once.
     */
    public void addPartToBeDownloaded(PartToDownload part) {
        if (!partsToDownload.contains(part))
            partsToDownload.add(part);
    }

    public boolean isPartGoingToBeDownloaded(PartToDownload part) {
        return partsToDownload.contains(part);
    }

    public boolean issueHasPartsToBeDownloaded() {
        return !partsToDownload.isEmpty();
    }

    /**
     * Shallow copy: the clone gets its own parts list, but still shares the supplement object and
     * every other reference with the original.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Issue clonedIssue = (Issue) super.clone();
        clonedIssue.partsToDownload = new ArrayList<PartToDownload>(partsToDownload);
        return clonedIssue;
    }

    /**
     * String.valueOf turns a null field into the text "null", so nulls sort as that word instead
     * of throwing. Dates compare as plain strings, character by character, not as parsed dates.
     * Descriptions ignore case.
     */
    @Override
    public int compareTo(Issue another) {
        if (sortOption == SortOption.PUBLICATION_DATE)
            return String.valueOf(publicationDate).compareTo(String.valueOf(another.publicationDate));
        return String.valueOf(description).compareToIgnoreCase(String.valueOf(another.description));
    }

    /**
     * Issues with the same contentId are equal whatever their other fields hold, and two null ids
     * are equal; this matches hashCode.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Issue && TextUtils.equals(contentId, ((Issue) o).contentId);
    }

    @Override
    public int hashCode() {
        return contentId == null ? 0 : contentId.hashCode();
    }
}
