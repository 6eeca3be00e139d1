/*
 * Lets JavaScript write and delete string values in the app's default SharedPreferences. This is
 * the same file that Background and BackgroundService use, so a key such as bSite written here
 * changes what the service reads.
 */
package ru.belrarix.rel.plugin;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StorageData extends CordovaPlugin {

    public static final String TAG = "console";

    SharedPreferences sPref;

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("set")) {

            JSONObject object = args.getJSONObject(0);
            JSONArray names = object.names();

            if (sPref==null) {
                sPref = PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity());
            }

            SharedPreferences.Editor ed = sPref.edit();
            for (int i=0; names != null && i< names.length(); i++) {
                // Each top-level value is stored through toString, so {"a":1,"b":{"c":2}} stores
                // "1" and "{"c":2}", and nested objects are not split into keys.
                ed.putString(names.getString(i), object.get(names.getString(i)).toString());
            }
            // apply writes to disk asynchronously, so success is reported before the values are
            // saved.
            ed.apply();

            callbackContext.success(1);

        } else if (action.equals("remove")) {

            // Every argument is taken as a key name. With no arguments nothing is removed and
            // success is still sent.
            int cnt = args.length();

            if (cnt>0) {
                if (sPref==null) {
                    sPref = PreferenceManager.getDefaultSharedPreferences(this.cordova.getActivity());
                }

                SharedPreferences.Editor ed = sPref.edit();
                for (int i=0; i<cnt; i++) {
                    ed.remove(args.getString(i));
                }
                ed.apply();
            }

            callbackContext.success(1);

        }

        return true;
    }
}
