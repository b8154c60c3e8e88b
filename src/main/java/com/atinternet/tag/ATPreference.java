/*
 * Defines five public static string constants, each a fixed key string, with no state or behavior
 * beyond them.
 */
package com.atinternet.tag;

public class ATPreference {
    public static final String AT_FIRST_LAUNCH = "ATFirstLaunch";
    public static final String AT_LAST_LAUNCH = "ATLastLaunch";
    public static final String AT_REFERRER = "ATReferrer";
    public static final String AT_PREFS = "ATPrefs";
    public static final String AT_FIRST_LAUNCH_COUNT = "ATFirstLaunchCount";
}
