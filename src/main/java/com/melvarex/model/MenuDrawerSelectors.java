/*
 * Gives each menu drawer entry a drawable selector resource id from the app's generated R class.
 */
package com.melvarex.model;

import com.melvarex.homemagazine.R;

public class MenuDrawerSelectors {

    /**
     * Names are fixed here, but the ids come from R and are resolved when this class is
     * initialized.
     */
    public static final int EDITIONS = R.drawable.editions_btn_selector;
    public static final int HORS_SERIE = R.drawable.hors_serie_btn_selector;
    public static final int LIBRARY = R.drawable.library_btn_selector;
    public static final int SUBSCRIPTION = R.drawable.subscription_btn_selector;
    public static final int APPLICATIONS = R.drawable.applications_btn_selector;
    public static final int SETTINGS = R.drawable.settings_btn_selector;
    public static final int ABOUT = R.drawable.about_btn_selector;
}
