/*
 * Logs a user into a corporate account through a web service and, on success, rebuilds the menu
 * from the JSON response. After a response arrives, a ConnectionChecker decides the outcome: when
 * connected, the credentials are stored and accepted; when disconnected, the login is accepted
 * only if it matches the stored credentials. Errors are mapped to user messages by the code the
 * proxy reports, and a "no network" error again succeeds when the credentials match the stored
 * ones. Results reach the registered callback, which may be null, and each attempt and outcome is
 * tagged for Flurry and XiTi.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.text.TextUtils;

import com.melvarex.JSONParsers.MenuJSONParser;
import com.melvarex.homemagazine.R;
import com.melvarex.model.GenericConst;
import com.melvarex.model.StatisticConstants;
import com.melvarex.model.StatisticConstants.XitiType;
import com.melvarex.utils.ConnectionChecker;
import com.melvarex.utils.ConnectionChecker.ConnectionCheckerCallback;
import com.melvarex.utils.SecureDataHandler;
import com.melvarex.utils.StatisticManager;
import com.melvarex.utils.StatisticManager.TagBuilder;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyBuilder;
import com.melvarex.utils.WebserviceProxy.WebserviceProxyCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CorporateAccessManager {
    public interface CorporateAccessManagerCallback {
        public void connecetdToCorporateAccount();

        public void failedToConnectWithMessage(String message);
    }

    private Context context;
    /**
     * Kept lower-cased (default locale) with the password so later callbacks can compare them with
     * the stored pair.
     */
    private String login;
    private String password;
    private SecureDataHandler secureDataHandler;
    private CorporateAccessManagerCallback corporateAccessManagerCallback;

    public CorporateAccessManager(Context context) {
        this.context = context;
        secureDataHandler = SecureDataHandler.getSecureDataHandler();
    }

    /**
     * Optional; without a callback, results are only stored and tagged.
     */
    public void setCorporateAccessManagerCallback(CorporateAccessManagerCallback corporateAccessManagerCallback) {
        this.corporateAccessManagerCallback = corporateAccessManagerCallback;
    }

    /**
     * login must be non-null because it is lower-cased here.
     */
    public void connectToCorporateAccount(String login, String password) {
        this.login = login.toLowerCase(Locale.getDefault());
        this.password = password;

        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_LOGIN, login));
        nameValuePairs.add(new BasicNameValuePair(GenericConst.KIOSQUE_PASSWORD_NO_MD5, password));

        StatisticManager.sendTag(new TagBuilder("CORPORATE_LOGIN").withXitiType(XitiType.action),
                StatisticConstants.StatisticType.FLURRY,
                StatisticConstants.StatisticType.XITI);

        // The proxy is asked to save the response locally and to report to
        // webserviceProxyCallback.
        WebserviceProxy webserviceProxy = new WebserviceProxyBuilder(context, GenericConst.LOGIN_TO_KIOSQUE_URL)
                .withParameters(nameValuePairs).responseIsToBeSavedLocally(true).responseCallback(webserviceProxyCallback).build();
        webserviceProxy.callWebservice();
    }

    WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxyCallback() {

        @Override
        public void onJSONObjectReturned(final int taskCode, final JSONObject responseJsonObject) {
            // Connectivity is checked after the response arrives, and its result decides whether
            // the typed credentials become the stored ones.
            ConnectionChecker connectionChecker = new ConnectionChecker(context);
            connectionChecker.setConnectionCheckerCallback(new ConnectionCheckerCallback() {

                @Override
                public void deviceIsDisconnected() {
                    if (areCredentialsTheSameAsStoredLocally()) {
                        secureDataHandler.setConnectedToKiosque(true);
                        fillMenuWithCorporateEntries(responseJsonObject);
                    }
                    else {
                        if (corporateAccessManagerCallback != null) {
                            corporateAccessManagerCallback.failedToConnectWithMessage(context.getResources()
                                    .getString(R.string.error_no_network));
                        }
                    }
                }

                @Override
                public void deviceIsConnected() {
                    // Only in the connected branch are the credentials saved, which is what later
                    // offline attempts compare against.
                    secureDataHandler.setCorporateLogin(login);
                    secureDataHandler.setCorporatePassword(password);
                    secureDataHandler.setConnectedToKiosque(true);
                    fillMenuWithCorporateEntries(responseJsonObject);
                }
            });

            connectionChecker.execute();
        }

        private void fillMenuWithCorporateEntries(JSONObject responseJsonObject) {
            // The response is parsed into the menu before the success callback, so the listener
            // sees the new entries.
            MenuJSONParser.parseJson(responseJsonObject);

            StatisticManager.sendTag(new TagBuilder("CORPORATE_LOGIN_SUCCESS").withXitiType(XitiType.navigation),
                    StatisticConstants.StatisticType.FLURRY,
                    StatisticConstants.StatisticType.XITI);

            if (corporateAccessManagerCallback != null) {
                corporateAccessManagerCallback.connecetdToCorporateAccount();
            }
        }

        @Override
        public void onError(JSONObject errorJsonObject, int taskCode, int callFrom) {
            // A code other than 1, 11 or -1 reports failure with this empty message.
            String message = "";
            if (callFrom == 1) {//login failed
                message = context.getResources().getString(R.string.login_failed);
            }
            else if (callFrom == 11) {//device not allowed
                message = context.getResources().getString(R.string.device_is_not_allowed);
            }
            else if (callFrom == -1) {//no network
                if (areCredentialsTheSameAsStoredLocally()) {
                    if (corporateAccessManagerCallback != null) {
                        corporateAccessManagerCallback.connecetdToCorporateAccount();
                    }
                    // Returning here skips the failure tag, so an offline login with matching
                    // stored credentials counts as a success.
                    return;
                }
                else {
                    message = context.getResources().getString(R.string.error_no_network);
                }
            }
            StatisticManager.sendTag(new TagBuilder("CORPORATE_LOGIN_FAILURE").withXitiType(XitiType.navigation),
                    StatisticConstants.StatisticType.FLURRY,
                    StatisticConstants.StatisticType.XITI);

            if (corporateAccessManagerCallback != null) {
                corporateAccessManagerCallback.failedToConnectWithMessage(message);
            }
        }
    };

    private boolean areCredentialsTheSameAsStoredLocally() {
        // Compares the lower-cased login and the password with the stored values; TextUtils.equals
        // treats two nulls as equal.
        return TextUtils.equals(login, secureDataHandler.getCorporateLogin())
                && TextUtils.equals(password, secureDataHandler.getCorporatePassword());
    }
}
