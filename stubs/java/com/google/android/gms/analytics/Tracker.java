// Stand-in for Google Play services' analytics Tracker (com.google.android.gms.analytics): sends nothing.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {
    Tracker(String trackingId) {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> hit) {
    }
}
