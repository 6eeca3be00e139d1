/*
 * Stores or clears background polling settings in the default SharedPreferences, and starts or
 * stops BackgroundService. "enable" saves the site, user id, token, delay and period and sets
 * needAutoStart. "disable" removes those keys and clears the flag. BackgroundService and
 * BackgroundServiceAutoStarter read these same keys, so a key renamed here must be renamed there
 * too.
 */
package ru.belrarix.rel.plugin;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Background extends CordovaPlugin {

    private boolean isStarted = false;
    private SharedPreferences sPref;

    public boolean execute(final String action, final JSONArray args, final CallbackContext callback) throws JSONException {
        if (action.equalsIgnoreCase("enable")) {
            // A missing settings key throws JSONException before commit, so nothing is stored and
            // the service is not started.
            JSONObject settings = args.getJSONObject(0);

            if (sPref==null)
                sPref = PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity());

            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("needAutoStart", true);
            ed.putString("bSite", settings.getString("site"));
            ed.putInt("bUserId", settings.getInt("user_id"));
            ed.putString("bUserToken", settings.getString("user_token"));
            ed.putInt("bDelay", settings.getInt("delay"));
            ed.putInt("bPeriod", settings.getInt("period"));
            // commit writes synchronously, so the service reads the new values when it is started
            // on the next line.
            ed.commit();

            startService();

            return true;
        } else if (action.equalsIgnoreCase("disable")) {

            if (sPref==null)
                sPref = PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity());

            SharedPreferences.Editor ed = sPref.edit();
            ed.putBoolean("needAutoStart", false);
            ed.remove("bSite");
            ed.remove("bUserId");
            ed.remove("bUserToken");
            ed.remove("bDelay");
            ed.remove("bPeriod");
            ed.commit();

            stopService();

            return true;
        }
        return false;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    private void startService() {
        // isStarted tracks only starts made by this plugin instance.
        if (isStarted)
            return;

        Context context = this.cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(context, BackgroundService.class);

        // On API 26+ startForegroundService obliges the service to call startForeground, which
        // BackgroundService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(intent);
        else
            context.startService(intent);

        isStarted = true;
    }

    private void stopService(){
        // A fresh plugin instance has isStarted false, so "disable" there only updates preferences
        // and returns here.
        if(!isStarted) {
            return;
        }
        Context context = this.cordova.getActivity().getApplicationContext();
        Intent intent = new Intent(context, BackgroundService.class);

        context.stopService(intent);
        isStarted = false;
    }
}
