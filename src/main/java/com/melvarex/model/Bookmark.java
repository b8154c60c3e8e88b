package com.melvarex.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Bookmark {

    public String contentId;
    public String label;
    public int pageNumber;

    public Bookmark() {
    }

    public Bookmark(String contentId, String label, int pageNumber) {
        this.contentId = contentId;
        this.label = label;
        this.pageNumber = pageNumber;
    }

    // contentId is the key of the bookmarks array in the file, so it is not stored in each bookmark
    public void fillObjectFromJSON(JSONObject bookmarkObj) throws JSONException {
        label = bookmarkObj.getString("label");
        pageNumber = bookmarkObj.getInt("pageNumber");
    }

    public JSONObject parseToJSON() throws JSONException {
        JSONObject bookmarkObj = new JSONObject();
        bookmarkObj.put("label", label);
        bookmarkObj.put("pageNumber", pageNumber);
        return bookmarkObj;
    }
}
