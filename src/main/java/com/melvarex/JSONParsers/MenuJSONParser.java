/*
 * Builds the shared holder's menu entries from the "contents" array. Each entry gets a name, an
 * action, flags, an optional URL and an icon resource. Kiosk entries are collected separately and
 * inserted at the front of the list. The method also stores the default menus for startup and
 * kiosk connection in AppParameters, keeping the text after ':' in each value. menuEntries is not
 * cleared first, so a repeated call adds only entries that contains does not already find.
 */
package com.melvarex.JSONParsers;

import android.text.TextUtils;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuDrawerSelectors;
import com.melvarex.model.MenuEntry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuJSONParser {

    public static void parseJson(JSONObject jsonObjet) {

        try {
            ArrayList<MenuEntry> kiosqueEntries = new ArrayList<>();

            // Get data holder for later use
            GenericMagDataHolder dataholder = GenericMagDataHolder.getSharedInstance();
            JSONArray menuArray = jsonObjet.getJSONArray("contents");
            // "name" and "openMode" are required. A missing one throws and ends the whole parse,
            // including the kiosk insertion and the default-menu reads.
            for(int i = 0 ; i < menuArray.length();i++) {

                MenuEntry entry = new MenuEntry();

                JSONObject currentMenuEntry = menuArray.getJSONObject(i);
                entry.entryName = currentMenuEntry.getString("name");
                entry.entryAction = currentMenuEntry.getString("openMode");

                if(currentMenuEntry.has("isALaUne")) {
                    // Only the exact value 1 marks the entry as à la une; an absent key gives
                    // false.
                    entry.isALaUneMenu = currentMenuEntry.getInt("isALaUne") == 1 ? true : false;
                }else {
                    entry.isALaUneMenu = false;
                }

                if(currentMenuEntry.has("url")) {
                    entry.urlToOpen = currentMenuEntry.getString("url");
                }
                // Category entry
                if(entry.entryAction.contains((GenericConst.OPEN_CONTENT_ACTION))) {
                    // keep the part after ':'
                    entry.entryAction = entry.entryAction.split(":")[1];
                    // split(":")[1] keeps only the second segment, so an action "A:B:C" becomes
                    // "B". An action without ':' throws ArrayIndexOutOfBoundsException, which is
                    // not caught here. The kiosk check below runs on this already shortened
                    // action.
                    entry.isACategory = true;
                }
                // Kiosk entry
                if(entry.entryAction.contains((GenericConst.OPEN_KIOSK_ACTION))) {
                    // keep the part after ':'
                    entry.entryAction = entry.entryAction.split(":")[1];
                    entry.isAKiosque = true;
                }
                // These icon-file checks run before the action-based icons below. For library,
                // subscription, associated-apps, settings or credits actions, the later
                // setIconResourceId call replaces an icon chosen from editions.png or hs.png.
                if(currentMenuEntry.has("icon")) {
                    entry.entryIcon = currentMenuEntry.getString("icon");

                    if(TextUtils.equals( entry.entryIcon , "editions.png")) {
                        entry.setIconResourceId(MenuDrawerSelectors.EDITIONS);
                    }else if(TextUtils.equals( entry.entryIcon, "hs.png")) {
                        entry.setIconResourceId(MenuDrawerSelectors.HORS_SERIE);
                    }
                }
                // Initialize menu entries icons from their action
                if(TextUtils.equals(entry.entryAction,GenericConst.OPEN_LIBRARY_ACTION)) {
                    entry.setIconResourceId(MenuDrawerSelectors.LIBRARY);

                }else if(TextUtils.equals(entry.entryAction,GenericConst.OPEN_SUBSCRIPTION_ACTION)) {
                    entry.setIconResourceId(MenuDrawerSelectors.SUBSCRIPTION);
                }
                else if(TextUtils.equals(entry.entryAction,GenericConst.OPEN_ASSOCIATED_APPS_ACTION)) {
                    entry.setIconResourceId(MenuDrawerSelectors.APPLICATIONS);
                }
                else if(TextUtils.equals(entry.entryAction,GenericConst.OPEN_SETTINGS_ACTION)) {
                    entry.setIconResourceId(MenuDrawerSelectors.SETTINGS);
                }
                else if(TextUtils.equals(entry.entryAction,GenericConst.OPEN_CREDITS_ACTION)) {
                    entry.setIconResourceId(MenuDrawerSelectors.ABOUT);
                }
                // Add to appropriated holder according to entry type
                if(entry.isAKiosque) {
                    // contains skips entries equal to one already collected, which relies on how
                    // MenuEntry defines equality.
                    if (!kiosqueEntries.contains(entry))
                        kiosqueEntries.add(entry);
                }else {
                    if (!dataholder.menuEntries.contains(entry))
                        dataholder.menuEntries.add(entry);
                }
            }
            // Kiosk entries go first in menu entries
            dataholder.menuEntries.addAll(0, kiosqueEntries);
            // Get menu to open on kiosque connection
            if(jsonObjet.has("defaultMenuOnKiosqueConnection")) {
                // This uses the same split rule, keeping the text after the first ':'. A value
                // without ':' throws an out-of-bounds exception that propagates to the caller.
                AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION  = jsonObjet.getString("defaultMenuOnKiosqueConnection").split(":")[1];
            }
            // Get menu to open on startup
            if(jsonObjet.has("defaultMenuOnStart")) {
                AppParameters.DEFAULT_MENU_ON_STARTUP = jsonObjet.getString("defaultMenuOnStart").split(":")[1];
            }
        } catch (JSONException e) {
            // Entries already added to menuEntries before the failure stay, but gathered kiosk
            // entries are dropped because the front insertion is skipped.
            e.printStackTrace();
        }
    }
}
