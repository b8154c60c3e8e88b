/*
 * Tracks how much of a content's preview time is allowed and how much has been used, keyed by
 * contentId, and converts to and from JSON with the same three keys.
 */
package com.melvarex.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Preview {

    public String contentId;
    // durations in milliseconds
    public long initialPreviewDuration;
    public long spentPreviewDuration;

    public Preview() {
    }

    public Preview(String contentId, long initialPreviewDuration) {
        this.contentId = contentId;
        this.initialPreviewDuration = initialPreviewDuration;
    }

    /**
     * All three keys are required; a missing one throws JSONException rather than defaulting to 0.
     */
    public void fillObjectFromJSON(JSONObject previewObj) throws JSONException {
        contentId = previewObj.getString("contentId");
        initialPreviewDuration = previewObj.getLong("initialPreviewDuration");
        spentPreviewDuration = previewObj.getLong("spentPreviewDuration");
    }

    public JSONObject parseToJSON() throws JSONException {
        JSONObject previewObj = new JSONObject();
        previewObj.put("contentId", contentId);
        previewObj.put("initialPreviewDuration", initialPreviewDuration);
        previewObj.put("spentPreviewDuration", spentPreviewDuration);
        return previewObj;
    }

    /**
     * Only contentId counts, so a set or list lookup finds one preview per content whatever its
     * durations are.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Preview && TextUtils.equals(contentId, ((Preview) o).contentId);
    }

    @Override
    public int hashCode() {
        return contentId == null ? 0 : contentId.hashCode();
    }
}
