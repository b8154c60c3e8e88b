/*
 * Drives the editor subscription screen. It shows the login or the logout form according to the
 * state in SecureDataHandler. The forgotten password link and the account creation section are
 * shown only when their URLs are configured. A login click creates a fresh
 * EditorSubscriptionManager, shows a loader and starts the request. The manager's callback then
 * hides the loader and switches the view to logout on success or back to login on failure. Links
 * open through ACTION_VIEW intents, and statistics tags are sent for login, logout, forgotten
 * password and each login outcome.
 */
package com.melvarex.controllers;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.melvarex.model.AppParameters;
import com.melvarex.model.StatisticConstants;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.views.EditorSubscriptionView;

public class EditorSubscriptionViewController {

    private EditorSubscriptionView editorSubscriptionView;
    private SecureDataHandler secureDataHandler;
    /**
     * Credentials typed at click time, kept so the logout view can show them when success arrives.
     */
    private String login;
    private String password;
    private EditorSubscriptionManager editorSubscriptionManager;


    public EditorSubscriptionViewController(EditorSubscriptionView editorSubscriptionView) {
        this.editorSubscriptionView = editorSubscriptionView;
        this.editorSubscriptionView.setEditorSubscriptionViewCallback(editorSubscriptionViewCallback);
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    /**
     * Called by the owner to refresh the view; the optional sections are only ever shown here,
     * never hidden.
     */
    void fillViewAdapterWithData() {
        if (secureDataHandler.isConnectedToEditorSubscription()) {
            editorSubscriptionView.showLogoutFromEditorSubscription(secureDataHandler.getEditorSubscriptionLogin(), secureDataHandler.getEditorSubscriptionPassword());
        } else {
            editorSubscriptionView.showLoginToEditorSubscription();
        }

        if (AppParameters.PASSWORD_CHANGE_URL != null) {
            editorSubscriptionView.showForgottenPasswordLink();
        }

        if (AppParameters.EDITOR_SUBSCRIPTION_URL != null){
            editorSubscriptionView.showCreateAnAccountSection();
        }
    }

    private EditorSubscriptionView.EditorSubscriptionViewCallback editorSubscriptionViewCallback = new EditorSubscriptionView.EditorSubscriptionViewCallback() {

        @Override
        public void onConnectToEditorButtonClicked(String editorLogin, String editorPassword) {

            login = editorLogin;
            password = editorPassword;

            // A new manager per attempt, so its reply data and form URL do not carry over from an
            // earlier login.
            editorSubscriptionManager = new EditorSubscriptionManager(editorSubscriptionView.getContext());
            editorSubscriptionManager.setEditorSubscriptionManagerCallback(editorSubscriptionManagerCallback);
            // The loader is hidden again in both the success and the failure callbacks.
            editorSubscriptionView.showLoader();
            editorSubscriptionManager.connectToEditor(login, password);

            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_EDITOR_LOGIN")
                    .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }


        @Override
        public void onDisconnectFromEditorButtonClicked() {
            // Disconnecting is local only: the stored subscription is cleared without any web
            // service call.
            secureDataHandler.setDisconnectedFromEditorSubscription();
            editorSubscriptionView.showLoginToEditorSubscription();

            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_EDITOR_DECONNEXION")
                    .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }


        @Override
        public void onForgottenPasswordLinkClicked() {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.PASSWORD_CHANGE_URL));
            editorSubscriptionView.getContext().startActivity(browserIntent);

            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_EDITOR_FORGOTTEN_PASSWORD")
                    .withXitiType(StatisticConstants.XitiType.action),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }

        @Override
        public void onCreateAnAccountButtonClicked() {

            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppParameters.EDITOR_SUBSCRIPTION_URL));
            editorSubscriptionView.getContext().startActivity(browserIntent);
        }
    };

    private EditorSubscriptionManager.EditorSubscriptionManagerCallback editorSubscriptionManagerCallback = new EditorSubscriptionManager.EditorSubscriptionManagerCallback() {
        @Override
        public void connecetdToEditorSubscriptionWithMessage(String message) {

            // On success: a toast with the server message, then the loader is hidden and the
            // logout form is filled with the credentials captured at click time.
            Toast.makeText(editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
            editorSubscriptionView.hideLoader();
            editorSubscriptionView.showLogoutFromEditorSubscription(login, password);

            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_EDITOR_LOGIN_SUCCESS")
                    .withXitiType(StatisticConstants.XitiType.navigation),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }

        @Override
        public void failedToConnectWithMessage(String message) {
            handleLoginFailure();
            // The toast is skipped when the view no longer has a context.
            if (editorSubscriptionView.getContext() != null) Toast.makeText(editorSubscriptionView.getContext(), message, Toast.LENGTH_LONG).show();
        }

        @Override
        public void failedToConnect() {
            // Reached when the form popup is cancelled; there is no message, so no toast is shown.
            handleLoginFailure();
        }

        // Shared by both failure paths: back to the login form, loader hidden, failure tag sent.
        private void handleLoginFailure(){
            editorSubscriptionView.showLoginToEditorSubscription();
            editorSubscriptionView.hideLoader();

            // Flurry / Xiti tag
            StatisticManager.sendTag(new StatisticManager.TagBuilder("SUBSCRIPTION_EDITOR_LOGIN_FAILURE")
                    .withXitiType(StatisticConstants.XitiType.navigation),
                    StatisticConstants.StatisticType.FLURRY, StatisticConstants.StatisticType.XITI);
        }
    };
}
