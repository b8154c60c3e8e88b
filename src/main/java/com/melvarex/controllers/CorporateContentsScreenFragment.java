/*
 * Shows the issue list of one corporate menu entry and lets the user sort it by name or date and
 * filter it by a search text. onCreateContentView finds the menu entry from the menuAction string
 * and keeps its full list in originalIssueArrayList. It copies those issues into the inherited
 * issuesArrayList, setting each one's local storage path to a folder named by an md5 of the
 * corporate login. The callbacks sort or refill issuesArrayList in place and then redraw through
 * fillAllIssueViewAdaptersWithDataFromModel. menuAction is written to the saved state bundle so
 * the same entry is found again after recreation.
 */
package com.melvarex.controllers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.melvarex.homemagazine.GenericMagDataHolder;
import com.melvarex.homemagazine.R;
import com.melvarex.model.AppParameters;
import com.melvarex.model.Issue;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.ContentsTemplateView;
import com.melvarex.views.CorporateContentsView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class CorporateContentsScreenFragment extends ContentsScreenFragmentTemplate {

    private CorporateContentsView corporateContentsView;
    /**
     * The entry's full issue list; search and search cancel rebuild the shown issuesArrayList from
     * it, so it is never reordered or filtered itself.
     */
    private List<Issue> originalIssueArrayList;
    /**
     * Key used to look up the menu entry; it is restored from the saved state when the fragment is
     * rebuilt without this constructor.
     */
    private String menuAction;

    /**
     * Chains to the no-argument constructor first so that issuesArrayList is allocated before
     * menuAction is stored.
     */
    public CorporateContentsScreenFragment(String menuAction){
        this();
        this.menuAction = menuAction;
    }

    /**
     * Android recreates fragments through the no-argument constructor, which is why menuAction
     * must also go through the saved state bundle.
     */
    public CorporateContentsScreenFragment(){
        super();
        issuesArrayList = new ArrayList<Issue>();
    }

    @Override
    public ContentsTemplateView onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        corporateContentsView = (CorporateContentsView) inflater.inflate(R.layout.corporate_contents_list_layout, container, false);
        corporateContentsView.setContentsViewCallback(this);
        corporateContentsView.setCorporateContentsViewCallback(corporateContentsViewCallback);

        //get the information necessary for its operation
        if (savedInstanceState != null)
            menuAction = savedInstanceState.getString("menuAction");

        // The result is dereferenced on the next line, so menuAction must match an existing menu
        // entry.
        menuEntry = GenericMagDataHolder.getSharedInstance().getMenuEntryByAction(menuAction);
        originalIssueArrayList = menuEntry.getIssuesArrayList();
        // The total is taken from the full list, not from the filtered one shown later.
        corporateContentsView.setTotalNumberOfIssuesToShow(originalIssueArrayList.size());

        // Cleared first because the content view can be created again for the same fragment, and
        // the issues would otherwise be added twice.
        issuesArrayList.clear();
        for (Issue issue : originalIssueArrayList) {
            // Every issue gets the same path, ISSUE_FILES_PATH plus the md5 of the corporate
            // login, giving each login its own folder; both lists hold the same Issue objects, so
            // the change shows through either.
            issue.setLocalStoragePath(AppParameters.ISSUE_FILES_PATH + File.separator + Utils.md5(SecureDataHandler.getSecureDataHandler().getCorporateLogin()));
            issuesArrayList.add(issue);
        }

        //generate the view
        corporateContentsView.setViewTitle(menuEntry.entryName);
        return corporateContentsView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Same key as the one read back in onCreateContentView.
        outState.putString("menuAction", menuAction);
    }

    private CorporateContentsView.CorporateContentsViewCallback corporateContentsViewCallback = new CorporateContentsView.CorporateContentsViewCallback() {

        @Override
        public void onSortByNameButtonClicked(boolean reverse) {
            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("CORPORATE_FILTER_BYNAME")
                    .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

            // sortOption is static, so it is shared by every Issue instance, not only this list;
            // it is set before the sort, which uses Issue's natural ordering, reversed when
            // reverse is true.
            Issue.sortOption = Issue.SortOption.DESCRIPTION;
            if (reverse)
                Collections.sort(issuesArrayList, Collections.reverseOrder());
            else
                Collections.sort(issuesArrayList);
            fillAllIssueViewAdaptersWithDataFromModel();
        }

        @Override
        public void onSortByDateButtonClicked(boolean reverse) {
            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("CORPORATE_FILTER_BYDATE")
                    .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

            // Same as the name sort, but with the publication date option; only the issues
            // currently shown, possibly a search subset, are reordered.
            Issue.sortOption = Issue.SortOption.PUBLICATION_DATE;
            if (reverse)
                Collections.sort(issuesArrayList, Collections.reverseOrder());
            else
                Collections.sort(issuesArrayList);
            fillAllIssueViewAdaptersWithDataFromModel();
        }

        @Override
        public void onSearchDesactivated() {
            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("CORPORATE_SEARCH_CANCEL")
                    .withXitiType(StatisticConstants.XitiType.navigation),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);

            if (!issuesArrayList.isEmpty())
                issuesArrayList.clear();
            // Refills from the full list in its original order, so any sort made while searching
            // is lost.
            for (Issue originalIssue : originalIssueArrayList) {
                issuesArrayList.add(originalIssue);
            }
            fillAllIssueViewAdaptersWithDataFromModel();
        }

        @Override
        public void onSearchActivated() {
            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("CORPORATE_SEARCH")
                    .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }

        @Override
        public void onSearchTextChanged(String text) {
            if (!issuesArrayList.isEmpty())
                issuesArrayList.clear();
            // Each change rebuilds from the full list instead of narrowing the current results, so
            // deleting characters widens the match again; the results come out in the original
            // order, not re-sorted.
            for (Issue originalIssue : originalIssueArrayList) {
                // Case-insensitive substring match on the description in the default locale; for
                // example "rep" matches "Annual Report", and an empty text matches every issue.
                if (originalIssue.description.toLowerCase(Locale.getDefault()).contains(text.toLowerCase(Locale.getDefault())))
                    issuesArrayList.add(originalIssue);
            }
            fillAllIssueViewAdaptersWithDataFromModel();
        }
    };

    @Override
    public boolean onBackButtonPressedEventHandled() {
        boolean backPressEventIsHandled = false;
        // Back first leaves search mode, but only while search is on and the view shows index 0;
        // otherwise the template decides.
        if (corporateContentsView.isSearchActivated() && corporateContentsView.getShowingViewIndex() == 0) {
            corporateContentsView.disableSearchMode();
            backPressEventIsHandled = true;
        } else {
            backPressEventIsHandled = super.onBackButtonPressedEventHandled();
        }
        return backPressEventIsHandled;
    }

    @Override
    void onIssueInstallationError() {

    }
}
