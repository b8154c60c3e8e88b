/*
 * Describes one reflowed article: its id, titles, the page numbers it spans and its captioned
 * images, read from one JSON article object. The lists are private, but their getters return the
 * live lists.
 */
package com.melvarex.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowArticle {

    public static class AssociatedImage {
        public String imageName;
        public String imageCaption;
    }

    public String id;
    public String title;
    public String subtitle;
    /**
     * Filled only by appending in fillObjectFromJSON; nothing clears these lists.
     */
    private List<Integer> accociatedPagesNumbers = new ArrayList<Integer>();
    private List<AssociatedImage> accociatedImages = new ArrayList<AssociatedImage>();

    public List<Integer> getAccociatedPagesNumbers() {
        return accociatedPagesNumbers;
    }

    public List<AssociatedImage> getAccociatedImages() {
        return accociatedImages;
    }

    // One article of reflow.json
    public void fillObjectFromJSON(JSONObject articleObj) throws JSONException {
        id = articleObj.getString("id");
        title = articleObj.optString("title");
        subtitle = articleObj.optString("subtitle");
        JSONArray pagesArray = articleObj.getJSONArray("pages");
        for (int i = 0; i < pagesArray.length(); i++) {
            accociatedPagesNumbers.add(pagesArray.getInt(i));
        }
        JSONArray imagesArray = articleObj.optJSONArray("images");
        for (int i = 0; imagesArray != null && i < imagesArray.length(); i++) {
            AssociatedImage image = new AssociatedImage();
            image.imageName = imagesArray.getJSONObject(i).getString("imageName");
            image.imageCaption = imagesArray.getJSONObject(i).optString("imageCaption");
            accociatedImages.add(image);
        }
    }
}
