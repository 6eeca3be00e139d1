/*
 * Starts BackgroundService after device boot unless needAutoStart is stored as false, using the
 * same API-level split as Background.startService.
 */
package ru.belrarix.rel.plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class BackgroundServiceAutoStarter extends BroadcastReceiver {

    private SharedPreferences sPref;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcast actions are ignored.
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

            if (sPref==null) {
                sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            }

            // Defaults to true, so the service also starts when the flag was never set; doWork
            // then finds no user id and skips polling.
            if (sPref.getBoolean("needAutoStart", true)) {
                Intent serviceIntent = new Intent(context, BackgroundService.class);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(serviceIntent);
                else
                    context.startService(serviceIntent);
            }
        }
    }
}
