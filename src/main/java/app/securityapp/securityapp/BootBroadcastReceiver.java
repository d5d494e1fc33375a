/*
 * Starts NotificationService for any broadcast it receives, through startWakefulService, which
 * holds a wake lock so the device stays awake while the service starts.
 */
package app.securityapp.securityapp;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

public class BootBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Intent notificationServiceIntent = new Intent(context, NotificationService.class);
        startWakefulService(context, notificationServiceIntent);
    }
}
