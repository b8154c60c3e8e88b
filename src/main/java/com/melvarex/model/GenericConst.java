/*
 * Collects constant strings: web-service URLs built from one server name, request parameter keys,
 * menu action names and fragment tags. All values are compile-time strings, so callers that build
 * requests or look up fragments must use these exact spellings.
 */
package com.melvarex.model;

public class GenericConst {

    // Web services
    public static final String SERVER_NAME = "api.publisher.example";
    private static final String WS_URL = "http://" + SERVER_NAME + "/v1.1/";
    public static final String APP_PARAMETERS_URL = WS_URL + "getAppParameters";
    public static final String MENU_URL = WS_URL + "getMenu";
    public static final String FETCH_CONTENTS_URL = WS_URL + "fetchContents";
    public static final String LOGIN_TO_KIOSQUE_URL = WS_URL + "loginToKiosque";
    public static final String LOGIN_TO_EDITOR_URL = WS_URL + "loginToEditor";
    public static final String GOOGLE_BILLING_URL = WS_URL + "googleBilling";
    /**
     * Built from the same server name but outside the versioned prefix, so it does not follow
     * changes to WS_URL.
     */
    public static final String FCAD_SERVER_URL = "http://" + SERVER_NAME + "/fcad/";

    // Web services parameters
    public static final String APP_ID_PARAM = "appId";
    public static final String TIMESTAMP = "timestamp";
    public static final String LOCALE = "locale";
    public static final String OS = "os";
    public static final String DEVICE_TYPE = "deviceType";
    public static final String UUID = "uuid";
    public static final String VERSION = "version";
    public static final String RANDOM = "random";
    public static final String CURRENT_TIMESTAMP = "currentTimestamp";
    public static final String TOKEN = "token";
    public static final String KIOSQUE_ID = "kiosqueId";
    public static final String KIOSQUE_LOGIN = "kiosqueLogin";
    public static final String KIOSQUE_PASSWORD_NO_MD5 = "kiosquePassword";
    public static final String REGISTRATION_ID_PARAM = "registrationId";
    public static final String ORDER_ID = "orderId";
    public static final String PURCHASE_TOKEN = "purchaseToken";
    public static final String PRODUCT_ID = "productId";
    public static final String ITEM_TYPE = "itemType";

    // Menu actions (the menu "openMode"), also used as fragment tags
    public static final String OPEN_CONTENT_ACTION = "openContent";
    public static final String OPEN_KIOSK_ACTION = "openKiosk";
    public static final String OPEN_LIBRARY_ACTION = "openLibrary";
    public static final String OPEN_SUBSCRIPTION_ACTION = "openSubscription";
    public static final String OPEN_ASSOCIATED_APPS_ACTION = "openAssociatedApps";
    public static final String OPEN_SETTINGS_ACTION = "openSettings";
    public static final String OPEN_CREDITS_ACTION = "openCredits";
    public static final String OPEN_WEBVIEW_INSIDE_ACTION = "openWebviewInside";
    public static final String OPEN_WEBVIEW_OUTSIDE_ACTION = "openWebviewOutside";

    // Fragment tags
    public static final String MAIN_SCREEN_FRAGMENT_TAG = "MAIN_SCREEN_FRAGMENT";
    public static final String SPLASH_SCREEN_FRAGMENT_TAG = "SPLASH_SCREEN_FRAGMENT";
    /**
     * Unlike the two tags above, these end in an underscore.
     */
    public static final String MENU_SCREEN_FRAGMENT_TAG = "MENU_SCREEN_FRAGMENT_";
    public static final String CORPORATE_SCREEN_FRAGMENT_TAG = "CORPORATE_SCREEN_FRAGMENT_";
}
