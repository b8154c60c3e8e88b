// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm), declared in the
// manifest: hands GCM's broadcasts to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        GCMBaseIntentService.runIntentInService(context, new Intent(intent));
    }
}
