/*
 * Drives the side menu. It fills MenuDrawerView from the shared menuEntries list, handles item
 * clicks by running web commands or asking BannerManager to show the chosen section, and handles
 * kiosque login and logout. Login goes through CorporateLoginPopup and CorporateAccessManager,
 * whose success callback rebuilds the menu and switches to the kiosque default section. Logout
 * removes kiosque entries from the shared list and returns to the startup section.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvarex.commands.WebContentInsideCommand;
import com.melvarex.commands.WebContentOutsideCommand;
import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.GenericConst;
import com.melvarex.model.MenuEntry;
import com.melvarex.model.StatisticConstants.StatisticType;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.views.CorporateLoginPopup;
import com.melvarex.views.MenuDrawerView;

import java.util.Iterator;
import java.util.List;

public class MenuDrawerFragment extends Fragment implements MenuDrawerView.MenuViewCallback, CorporateLoginPopup.CorporateLoginPopupCallback {

    private MenuDrawerView menuDrawerView;
    private CorporateLoginPopup corporateLoginPopup;
    private CorporateAccessManager corporateAccessManager;
    /**
     * Shared singleton whose connected flag decides which kiosque button is shown and what a click
     * on it does.
     */
    private SecureDataHandler secureDataHandler = SecureDataHandler.getSecureDataHandler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        menuDrawerView = (MenuDrawerView) inflater.inflate(R.layout.menu_drawer_layout, container, false);
        menuDrawerView.setMenuViewCallback(this);
        fillMenuEntries();
        // The kiosque button appears only when the app has a private kiosque, and its label
        // follows the current connection state.
        if (AppParameters.HAS_PRIVATE_KIOSQUE) {
            menuDrawerView.showKiosqueLoginButton();
            if (secureDataHandler.isConnectedToKiosque()) {
                menuDrawerView.showLogoutKiosque();
            } else {
                menuDrawerView.showLoginKiosque();
            }
        }
        return menuDrawerView;
    }

    /**
     * Clears the view's entries before adding, so calling it again after the list changes does not
     * duplicate rows; rows follow the order of menuEntries.
     */
    private void fillMenuEntries() {
        menuDrawerView.clearMenuViewEntriesMap();
        for (MenuEntry menuEntry : GenericMagDataHolder.getSharedInstance().menuEntries) {
            menuDrawerView.addMenuViewEntry(menuEntry.entryName, menuEntry.getIconResourceId());
        }
        menuDrawerView.fillViewWithData();
    }

    public void setMenuEntrySelectedAtIndex(int index) {
        menuDrawerView.setMenuItemSelectedAtIndex(index);
    }

    @Override
    public void onMenuItemClicked(int positionClicked) {
        // The click position indexes menuEntries directly, which holds because fillMenuEntries
        // adds rows in that list's order.
        MenuEntry menuEntry = GenericMagDataHolder.getSharedInstance().menuEntries.get(positionClicked);
        if (TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_WEBVIEW_INSIDE_ACTION)) {
            new WebContentInsideCommand(getActivity()).execute();
            // Only the inside web action marks the entry as selected; the outside action leaves
            // the selection as it was.
            setMenuEntrySelectedAtIndex(positionClicked);
            StatisticManager.sendTag(new TagBuilder("WEB_MENU").withURL(menuEntry.urlToOpen), StatisticType.FLURRY, StatisticType.XITI);
        } else if (TextUtils.equals(menuEntry.entryAction, GenericConst.OPEN_WEBVIEW_OUTSIDE_ACTION)) {
            new WebContentOutsideCommand(getActivity()).execute();
            StatisticManager.sendTag(new TagBuilder("WEB_MENU").withURL(menuEntry.urlToOpen), StatisticType.FLURRY, StatisticType.XITI);
        } else {
            // Any other action is resolved by its name in BannerManager.
            BannerManager.showMenuItemWithActionName(getActivity(), menuEntry.entryAction, true, "");
        }
    }

    @Override
    public void onCorporateLoginButtonClicked() {
        if (secureDataHandler.isConnectedToKiosque()) {
            disconnectFromKiosque();
        } else {
            // A new popup is built on each click, with the saved login filled in.
            corporateLoginPopup = new CorporateLoginPopup();
            corporateLoginPopup.setCorporateLoginPopupCallback(this);
            corporateLoginPopup.showCorporateLoginPopup(menuDrawerView);
            corporateLoginPopup.setLoginText(secureDataHandler.getCorporateLogin());
            StatisticManager.sendTag(new TagBuilder("CORPORATE_OPEN_SECTION").withXitiType(XitiType.navigation), StatisticType.FLURRY, StatisticType.XITI);
        }
    }

    @Override
    public void onValidateButtonClicked(String login, String password) {
        // The loader stays visible until one of the two callbacks below hides it.
        corporateLoginPopup.setLoaderVisibility(true);
        corporateAccessManager = new CorporateAccessManager(getActivity());
        corporateAccessManager.setCorporateAccessManagerCallback(corporateAccessManagerCallback);
        corporateAccessManager.connectToCorporateAccount(login, password);
    }

    private CorporateAccessManager.CorporateAccessManagerCallback corporateAccessManagerCallback = new CorporateAccessManager.CorporateAccessManagerCallback() {
        @Override
        public void connecetdToCorporateAccount() {
            corporateLoginPopup.setLoaderVisibility(false);
            corporateLoginPopup.dismissPopup();
            // Rebuilds the rows from menuEntries as they stand after connecting, then switches the
            // button to logout.
            fillMenuEntries();
            menuDrawerView.showLogoutKiosque();
            BannerManager.showMenuItemWithActionName(getActivity(), AppParameters.DEFAULT_MENU_ON_KIOSQUE_CONNECTION, true, "");
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            corporateLoginPopup.setLoaderVisibility(false);
            Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Order matters: the flag is cleared and kiosque entries are removed from the shared list
     * before fillMenuEntries rebuilds the view, so the drawer shows only non-kiosque entries.
     */
    private void disconnectFromKiosque() {
        secureDataHandler.setConnectedToKiosque(false);
        List<MenuEntry> menuEntries = GenericMagDataHolder.getSharedInstance().menuEntries;
        // An explicit iterator is used because removing from the list inside a for-each loop would
        // throw ConcurrentModificationException.
        for (Iterator<MenuEntry> iterator = menuEntries.iterator(); iterator.hasNext();) {
            if (iterator.next().isAKiosque) {
                iterator.remove();
            }
        }
        StatisticManager.sendTag(new TagBuilder("CORPORATE_DECONNEXION").withXitiType(XitiType.action), StatisticType.FLURRY, StatisticType.XITI);
        IssueAccessFacade.getIssueAccessFacade().refreshIssuesOnDeviceMap();
        fillMenuEntries();
        menuDrawerView.showLoginKiosque();
        BannerManager.showMenuItemWithActionName(getActivity(), AppParameters.DEFAULT_MENU_ON_STARTUP, true, "");
    }
}
