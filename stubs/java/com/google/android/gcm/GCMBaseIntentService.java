// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): dispatches GCM's
// intents (registration reply, message) to the app's callbacks. deliverMessage lets a test push a message.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public abstract class GCMBaseIntentService extends IntentService {
    static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected void onDeletedMessages(Context context, int total) {
    }

    /** Starts the app's GCMIntentService (<package>.GCMIntentService) with a GCM intent. */
    static void runIntentInService(Context context, Intent intent) {
        // No wake lock is taken before the service starts, unlike the GCM library's version of
        // this method.
        intent.setClassName(context, context.getPackageName() + ".GCMIntentService");
        context.startService(intent);
    }

    /** Test entry: a push message with these extras (e.g. "title", "message") arrives from GCM. */
    public static void deliverMessage(Context context, Bundle extras) {
        runIntentInService(context, new Intent(ACTION_RECEIVE).putExtras(extras));
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String regId = intent.getStringExtra("registration_id");
            String error = intent.getStringExtra("error");
            if (regId != null) {
                GCMRegistrar.setRegistrationId(context, regId);
                onRegistered(context, regId);
            } else if (intent.getStringExtra("unregistered") != null) {
                onUnregistered(context, GCMRegistrar.setRegistrationId(context, ""));
            } else if (error != null) {
                // The error goes straight to onError, whereas the library retries
                // SERVICE_NOT_AVAILABLE with backoff through onRecoverableError.
                onError(context, error);
            }
        } else if (ACTION_RECEIVE.equals(intent.getAction())) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages(context, Integer.parseInt(intent.getStringExtra("total_deleted")));
            } else {
                onMessage(context, intent);
            }
        }
    }
}
