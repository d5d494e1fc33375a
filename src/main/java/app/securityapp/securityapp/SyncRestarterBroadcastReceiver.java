/*
 * Restarts SyncService whenever this receiver gets a broadcast, but only when the session says
 * tracking is enabled.
 */
package app.securityapp.securityapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.securityapp.securityapp.util.SessionManager;

public class SyncRestarterBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SessionManager session = new SessionManager(context.getApplicationContext());

        // From Android O onward a background start must go through startForegroundService; older
        // versions use startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (session.isTrackingEnabled()) {
                context.startForegroundService(new Intent(context, SyncService.class));
            }
        } else {
            if (session.isTrackingEnabled()) {
                context.startService(new Intent(context, SyncService.class));
            }
        }
    }
}
