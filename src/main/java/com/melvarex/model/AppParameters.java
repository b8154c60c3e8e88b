/*
 * Holds app-wide settings as mutable static fields that any code can read or overwrite, grouped by
 * the source each group is filled from. Nothing here loads or checks values, so until a loader
 * runs every field is null, false or 0, except CONTENT_CHUNK_SIZE. Issue copies ISSUE_FILES_PATH
 * into each new instance, so that path has to be set before issues are built.
 */
package com.melvarex.model;

public class AppParameters {

    /**
     * Read from and written to the static SUBSCRIPTION_TYPE, which stays null until it is
     * assigned.
     */
    public enum SubscriptionType {
        EDITOR, WEBVIEW
    }

    // From assets/generic_properties.xml and the device storage
    public static String APP_ID;
    public static boolean IS_DEVELOPER_IDENTITY_HIDDEN;
    public static String BASE_64_ENCODED_PUBLIC_KEY;
    public static String ISSUE_FILES_PATH;
    public static String JSON_FILES_PATH;
    public static String COVERS_FILES_PATH;
    public static String V3_OLD_FILE_PATH;

    // From the app parameters web service
    public static String HTTP_DOMAIN;
    public static boolean IS_FREE_DEVICE;
    public static boolean BILLING_DELIVERS_ENRICHEMENTS;
    public static String SHARE_APP_URL;
    public static boolean IS_MOZZO_READER_DEVICE;
    public static boolean HAS_PRIVATE_KIOSQUE;
    public static boolean HIDE_ISSUES_PRICES;
    public static String PUSH_ID;
    public static String GOOGLE_ANALYTICS_TRACKING_ID;
    public static String KEWEGO_KEY;
    public static SubscriptionType SUBSCRIPTION_TYPE;
    public static String EDITOR_SUBSCRIPTION_URL;
    public static String PASSWORD_CHANGE_URL;
    public static String AD_INTERSTITIAL_SYSTEM_ANDROID;
    public static String FCAD_ID_BANNER;
    public static String FCAD_ID_INTERSTITIEL;
    public static String FLURRY_KEY_ANDROID;
    public static String XITI_SUBDOMAIN;
    public static String XITI_SITEID;
    public static String OJD_URL_Android;
    public static String OJD_URL_Amazon;
    public static String SAS_FORMAT_ID_ANDROID;
    public static String SAS_PAGE_ID_ANDROID;
    public static String SAS_SITE_ID_ANDROID;
    /**
     * The only field with a default: 1024 * 1024 = 1,048,576, kept as a long so it can be used in
     * long arithmetic without a cast.
     */
    public static long CONTENT_CHUNK_SIZE = 1024 * 1024;

    // From the menu web service (menu actions)
    public static String DEFAULT_MENU_ON_KIOSQUE_CONNECTION;
    public static String DEFAULT_MENU_ON_STARTUP;
}
