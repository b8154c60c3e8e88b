/*
 * Describes one menu item: its label, action, icon and link, flags for its kind, and a list of
 * issues that callers fill through the returned list. Equality and hashing use the name, action
 * and URL only.
 */
package com.melvarex.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class MenuEntry {

    public String entryName;
    public String entryAction;
    public String entryIcon;
    public String urlToOpen;
    public boolean isACategory;
    public boolean isAKiosque;
    public boolean isALaUneMenu;

    /**
     * -1 marks that no icon resource has been set yet.
     */
    private int iconResourceId = -1;
    private List<Issue> issuesArrayList = new ArrayList<Issue>();

    /**
     * Returns the live list, so callers add issues to the entry through it.
     */
    public List<Issue> getIssuesArrayList() {
        return issuesArrayList;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }

    /**
     * Icon, flags and issues are ignored, so two entries with the same name, action and URL are
     * equal even when their content differs.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MenuEntry))
            return false;
        MenuEntry entry = (MenuEntry) o;
        return TextUtils.equals(entryName, entry.entryName) && TextUtils.equals(entryAction, entry.entryAction)
                && TextUtils.equals(urlToOpen, entry.urlToOpen);
    }

    @Override
    public int hashCode() {
        // Concatenation turns a null field into "null", so equal entries always give equal hashes.
        return (entryName + entryAction + urlToOpen).hashCode();
    }
}
