/*
 * Callback that SettingsView's share button calls on each tap.
 */
package com.melvarex.views;

public interface ShareButtonCallback {
    void onShareButtonPressed();
}
