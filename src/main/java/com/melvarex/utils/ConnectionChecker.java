/*
 * Checks whether the app's server can be reached, in two stages, and reports the result through
 * the callback. On the UI thread, onPreExecute first tests local network reachability. Otherwise,
 * doInBackground resolves the server name and probes it, and onPostExecute turns the boolean into
 * connected or disconnected. The callback must be set before execute() because each stage calls it
 * without a null check.
 */
package com.melvarex.utils;

import android.content.Context;
import android.os.AsyncTask;

import com.melvarex.model.GenericConst;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class ConnectionChecker extends AsyncTask<Void, Void, Boolean> {

    public static interface ConnectionCheckerCallback {
        public void deviceIsConnected();
        public void deviceIsDisconnected();
    }

    private Context context;
    private ConnectionCheckerCallback connectionCheckerCallback;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public void setConnectionCheckerCallback(ConnectionCheckerCallback connectionCheckerCallback) {
        this.connectionCheckerCallback = connectionCheckerCallback;
    }

    @Override
    protected void onPreExecute() {
        if (!Utils.isNetworkReachable(context)) {
            connectionCheckerCallback.deviceIsDisconnected();
            // Cancelling makes AsyncTask deliver onCancelled instead of onPostExecute, so
            // disconnection is reported once.
            cancel(true);
        }
    }

    @Override
    protected Boolean doInBackground(final Void... args) {
        try {
            // Success means the name lookup and the 5 ms probe finished without throwing.
            InetAddress.getByName(GenericConst.SERVER_NAME).isReachable(5);
            return true;
        } catch (final UnknownHostException e) {
            return false;
        } catch (final IOException e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(final Boolean success) {
        if (success) connectionCheckerCallback.deviceIsConnected();
        else connectionCheckerCallback.deviceIsDisconnected();
    }
}
