/*
 * Extends Subscription with a store product id and a monthly or yearly period, stored under fixed
 * JSON keys. It checks validity by passing today's date to the inherited date check.
 */
package com.melvarex.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreSubscription extends Subscription {

    public enum Periodicity {
        MONTHLY, YEARLY
    }

    public String productId;
    public Periodicity periodicity;

    @Override
    void fillObjectPropertiesFromJSON(JSONObject subObj) throws JSONException {
        productId = subObj.getString("productId");
        // Requires an exact constant name such as "MONTHLY"; any other value makes valueOf throw
        // IllegalArgumentException.
        periodicity = Periodicity.valueOf(subObj.getString("periodicity"));
    }

    @Override
    void parsePropertiesToJSON(JSONObject subObj) throws JSONException {
        subObj.put("productId", productId);
        subObj.put("periodicity", periodicity.name());
    }

    /**
     * Formats today as yyyy-MM-dd in the device's default time zone; Locale.US keeps the digits
     * ASCII whatever the device language.
     */
    public boolean isSubscriptionStillValid() {
        return isPublicationDateDuringSubscription(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }
}
