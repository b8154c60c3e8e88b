/*
 * Callback for FCAdGetter: the response body on success, otherwise onError.
 */
package com.melvarex.fcad;

public interface FCAdGetterListener {
    public void onJSONReceived(String mAdJson);
    public void onError();
}
