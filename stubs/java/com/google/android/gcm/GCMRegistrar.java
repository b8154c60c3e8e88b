// Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm): there is no GCM server;
// registering makes a registration id here and hands it to the app's GCMIntentService as GCM's reply would.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public final class GCMRegistrar {
    private static final String PREFS = "com.google.android.gcm", REG_ID = "regId", ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Empty here, whereas the library throws when the device cannot use GCM, and checkManifest
     * throws when the manifest lacks what GCM needs.
     */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
    }

    public static void register(Context context, String... senderIds) {
        // Sender ids are ignored and no server is asked.
        String regId = "standin-" + UUID.randomUUID();
        GCMBaseIntentService.runIntentInService(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("registration_id", regId));
    }

    public static void unregister(Context context) {
        GCMBaseIntentService.runIntentInService(context, new Intent(GCMBaseIntentService.ACTION_REGISTRATION).putExtra("unregistered", context.getPackageName()));
    }

    public static void onDestroy(Context context) {
    }

    public static String getRegistrationId(Context context) {
        return prefs(context).getString(REG_ID, "");
    }

    static String setRegistrationId(Context context, String regId) {
        String old = getRegistrationId(context);
        prefs(context).edit().putString(REG_ID, regId).putBoolean(ON_SERVER, false).commit();
        return old;
    }

    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(ON_SERVER, flag).commit();
    }
}
