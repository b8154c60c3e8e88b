/*
 * Copies settings from a configuration JSON object into static fields of AppParameters, so the
 * parsed values become global state that any later reader sees. Keys fall into two groups. The
 * integer flags and the share URL are reset to false or "" when their key is absent. Most other
 * string fields keep whatever value they already had. Any JSONException stops parsing at the
 * failing key: fields assigned before it keep their new values, and later keys are never read.
 */
package com.melvarex.JSONParsers;

import com.melvarex.model.AppParameters;

import org.json.JSONException;
import org.json.JSONObject;

public class AppParametersJSONParser {
    //region methods
    public static void parseJson(JSONObject jsonObjet ) {
        // A single try wraps every key, so one key of the wrong type, for example a non-integer
        // flag, skips every key read after it.
        try {
            // HTTP domain is parsed first
            if(jsonObjet.has("HTTPDomain")) {
                AppParameters.HTTP_DOMAIN = jsonObjet.getString("HTTPDomain");
            }
            if(jsonObjet.has("isFreeDevice")) {
                // Only the exact value 1 gives true; 0, 2 or -1 all give false. An absent key also
                // forces false, so a true value from an earlier parse does not persist.
                AppParameters.IS_FREE_DEVICE = jsonObjet.getInt("isFreeDevice") == 1 ? true : false;
            }else{
                AppParameters.IS_FREE_DEVICE = false;
            }
            if(jsonObjet.has("BillingDeliversEnrichements")) {
                AppParameters.BILLING_DELIVERS_ENRICHEMENTS = jsonObjet.getInt("BillingDeliversEnrichements") == 1 ? true : false;
            }else{
                AppParameters.BILLING_DELIVERS_ENRICHEMENTS = false;
            }
            if(jsonObjet.has("AppShareURL")) {
                AppParameters.SHARE_APP_URL = jsonObjet.getString("AppShareURL");
            }else {
                // The share URL is reset to an empty string when absent rather than keeping its
                // previous value.
                AppParameters.SHARE_APP_URL = "";
            }
            if(jsonObjet.has("isMozzoReaderDevice")) {
                AppParameters.IS_MOZZO_READER_DEVICE = jsonObjet.getInt("isMozzoReaderDevice") == 1 ? true : false;
            }else{
                AppParameters.IS_MOZZO_READER_DEVICE = false;
            }
            if(jsonObjet.has("hasPrivateKiosk")) {
                AppParameters.HAS_PRIVATE_KIOSQUE = jsonObjet.getInt("hasPrivateKiosk") == 1 ? true : false;
            }else{
                AppParameters.HAS_PRIVATE_KIOSQUE = false;
            }
            if(jsonObjet.has("hideIssuesPrices")) {
                AppParameters.HIDE_ISSUES_PRICES = jsonObjet.getInt("hideIssuesPrices") == 1 ? true : false;
            }else{
                AppParameters.HIDE_ISSUES_PRICES = false;
            }
            // From here on, string fields are only written when their key exists, unlike the flags
            // above, so a missing key leaves the previous value in place.
            if(jsonObjet.has("AndroidPushKey")) {
                AppParameters.PUSH_ID = jsonObjet.getString("AndroidPushKey");
            }
            if(jsonObjet.has("googleAnalyticsTrackingId")) {
                AppParameters.GOOGLE_ANALYTICS_TRACKING_ID = jsonObjet.getString("googleAnalyticsTrackingId");
            }
            if(jsonObjet.has("KewegoKey")) {
                AppParameters.KEWEGO_KEY = jsonObjet.getString("KewegoKey");
            }
            if(jsonObjet.has("SubscriptionType")) {
                // A value of 1 selects EDITOR and also reads the editor subscription and
                // password-change URLs. A value of 2 selects WEBVIEW. Any other number leaves
                // SUBSCRIPTION_TYPE unchanged.
                switch (jsonObjet.getInt("SubscriptionType")){
                    case 1 :{
                        AppParameters.SUBSCRIPTION_TYPE = AppParameters.SubscriptionType.EDITOR;
                        if(jsonObjet.has("SubscribeToEditorURL")) {
                            AppParameters.EDITOR_SUBSCRIPTION_URL = jsonObjet.getString("SubscribeToEditorURL");
                        }
                        if(jsonObjet.has("PasswordChangeURL")) {
                            AppParameters.PASSWORD_CHANGE_URL = jsonObjet.getString("PasswordChangeURL");
                        }
                        break;}
                    case 2 :{
                        AppParameters.SUBSCRIPTION_TYPE = AppParameters.SubscriptionType.WEBVIEW;
                        break;}
                }
            }
            if(jsonObjet.has("AdInterstitialSystem_Android")) {
                AppParameters.AD_INTERSTITIAL_SYSTEM_ANDROID = jsonObjet.getString("AdInterstitialSystem_Android");
            }
            if(jsonObjet.has("FCAdID_B_androidT")) {
                AppParameters.FCAD_ID_BANNER = jsonObjet.getString("FCAdID_B_androidT");
            }
            if(jsonObjet.has("FCAdID_I_androidT")) {
                AppParameters.FCAD_ID_INTERSTITIEL = jsonObjet.getString("FCAdID_I_androidT");
            }
            // An empty Flurry key is ignored, so an existing key is not overwritten with "".
            if(jsonObjet.has("FlurryKeyAndroid") && !jsonObjet.getString("FlurryKeyAndroid").isEmpty()) {
                AppParameters.FLURRY_KEY_ANDROID = jsonObjet.getString("FlurryKeyAndroid");
            }
            if(jsonObjet.has("XiTiSubDomain_Android")) {
                AppParameters.XITI_SUBDOMAIN = jsonObjet.getString("XiTiSubDomain_Android");
            }
            if(jsonObjet.has("XiTiSiteID_Android")) {
                AppParameters.XITI_SITEID = jsonObjet.getString("XiTiSiteID_Android");
            }
            if(jsonObjet.has("OJD_URL_ANDROID")) {
                AppParameters.OJD_URL_Android = jsonObjet.getString("OJD_URL_ANDROID");
            }
            if(jsonObjet.has("OJD_URL_AMAZON")) {
                AppParameters.OJD_URL_Amazon = jsonObjet.getString("OJD_URL_AMAZON");
            }
            if(jsonObjet.has("SASFormatID_Android")) {
                AppParameters.SAS_FORMAT_ID_ANDROID = jsonObjet.getString("SASFormatID_Android");
            }
            if(jsonObjet.has("SASPageID_Android")) {
                AppParameters.SAS_PAGE_ID_ANDROID = jsonObjet.getString("SASPageID_Android");
            }
            if(jsonObjet.has("SASSiteID_Android")) {
                AppParameters.SAS_SITE_ID_ANDROID = jsonObjet.getString("SASSiteID_Android");
            }
            if(jsonObjet.has("contentChunkSize")) {
                // The chunk size is read as a string and parsed into a long. A non-numeric value
                // throws NumberFormatException, which this catch does not handle, so it propagates
                // to the caller after every earlier field has been set.
                AppParameters.CONTENT_CHUNK_SIZE = Long.parseLong(jsonObjet.getString("contentChunkSize"));
            }
        } catch (JSONException e) {
            // The failure is only printed; the caller gets no signal that parsing stopped early.
            e.printStackTrace();
        }
    }
    //endregion
}
