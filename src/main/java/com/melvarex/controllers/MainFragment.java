/*
 * Hosts the main screen. onCreateView returns the layout as it is when it already contains a menu
 * frame; otherwise it wraps the layout in a SlidingMenu kept in a static field. On first creation,
 * onActivityCreated puts MenuDrawerFragment into the menu frame and shows the default menu item
 * once that transaction has run. A back press closes the sliding menu first, and otherwise goes to
 * the content fragment.
 */
package com.melvarex.controllers;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.utils.BannerManager;
import com.melvarex.utils.IssueAccessFacade;
import com.melvarex.views.BackButtonCallback;
import com.slidingmenu.lib.SlidingMenu;

public class MainFragment extends Fragment {

    /**
     * Static so other classes can reach it through getSlidingMenu; it is null whenever the layout
     * already has the menu frame.
     */
    private static SlidingMenu slidingMenu;

    public static SlidingMenu getSlidingMenu() {
        return slidingMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.main_fragment_layout, container, false);
        // the landscape layout holds the menu beside the contents, otherwise the menu slides over them
        if (mainView.findViewById(R.id.menu_frame) != null) {
            // Reset so that getSlidingMenu does not return a menu from an earlier creation.
            slidingMenu = null;
            return mainView;
        }
        slidingMenu = new SlidingMenu(getActivity());
        slidingMenu.setBehindWidthRes(R.dimen.sliding_drawer_menu_width);
        slidingMenu.setShadowWidthRes(R.dimen.sliding_drawer_shadow_width);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setMenu(R.layout.menu_frame);
        slidingMenu.setContent(mainView);
        return slidingMenu;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            // Runs only on first creation, not when saved state is restored.
            getFragmentManager().beginTransaction().replace(R.id.menu_frame, new MenuDrawerFragment()).commitAllowingStateLoss();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        // Forces the menu fragment transaction to run before the default item is
                        // shown.
                        getFragmentManager().executePendingTransactions();
                        BannerManager.showMenuItemWithActionName(getActivity(), AppParameters.DEFAULT_MENU_ON_STARTUP, false, "");
                    }
                }
            });
            IssueAccessFacade.getIssueAccessFacade().restartInterruptedDownloads();
        }
    }

    public boolean onBackButtonPressedEventHandled() {
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return true;
        }
        Fragment contentFragment = getFragmentManager().findFragmentById(R.id.contents_frame);
        // Returns false when the content fragment does not implement BackButtonCallback, which
        // leaves the back press to the caller.
        return contentFragment instanceof BackButtonCallback && ((BackButtonCallback) contentFragment).onBackButtonPressedEventHandled();
    }
}
