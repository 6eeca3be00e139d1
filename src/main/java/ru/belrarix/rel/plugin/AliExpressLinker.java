package ru.belrarix.rel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

import ru.belrarix.rel.InternalBrowserActivity;

public class AliExpressLinker extends CordovaPlugin {

    public static final String TAG = "console";
    private static final String ALIEXPRESS_PACKAGE = "com.alibaba.aliexpresshd";

    /**
     * Null until the first mode 2 call; it then keeps that callback for onActivityResult.
     */
    private CallbackContext pluginContext = null;

    private String url;
    /**
     * Refreshed on every goto call before either mode runs, so both the runnables and
     * onActivityResult see a non-null value.
     */
    private Boolean isAliexpressInstalled;
    private String isAliexpressInstalledStatus;

    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("goto")) {
            // Index 0 holds the mode and index 1 the target URL; indexes 2 to 4 are read only in
            // mode 2, and a missing index throws JSONException out of execute.
            int typeAction = args.getInt(0);
            url = args.getString(1);
            isAliexpressInstalled = isAliexpressInstalled();

            if (typeAction == 1) { //goto
                cordova.getThreadPool().execute(new Runnable(){
                    @Override
                    public void run() {
                        if (isAliexpressInstalled) {
                            // The URL is appended to the query as given, with no encoding here.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aliexpress://goto?url=" + url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cordova.getActivity().startActivity(intent);
                            callbackContext.success(1);
                        } else {
                            callbackContext.success(0);
                        }
                    }
                });
            } else if (typeAction == 2) { //goto2
                pluginContext = callbackContext;
                String urlDecoded = args.getString(2);
                String messageForInstalled = args.getString(3);
                String messageForMissing = args.getString(4);
                Intent intent = new Intent(cordova.getActivity().getApplicationContext(), InternalBrowserActivity.class);
                intent.putExtra("urlDecoded", urlDecoded);
                // Chooses messageForMissing when the app is absent and messageForInstalled
                // otherwise.
                intent.putExtra("messageFor", !isAliexpressInstalled?messageForMissing:messageForInstalled);
                // Request code 0; onActivityResult does not check it.
                cordova.startActivityForResult(this, intent, 0);
            }

            // Also true for a mode other than 1 or 2, where no callback is ever invoked.
            return true;
        }
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, or a null data intent, sends nothing, so the JavaScript callback stays
        // pending.
        if (resultCode== Activity.RESULT_OK){
            if(data!=null){
                cordova.getThreadPool().execute(new Runnable(){
                    @Override
                    public void run() {
                        if (isAliexpressInstalled) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("aliexpress://goto?url="+url));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            cordova.getActivity().startActivity(intent);
                            isAliexpressInstalledStatus = "1";
                        }else {
                            isAliexpressInstalledStatus = "0";
                        }
                        PluginResult result = new PluginResult(PluginResult.Status.OK, isAliexpressInstalledStatus);
                        // Keeping the callback lets later activity results reuse the same
                        // pluginContext.
                        result.setKeepCallback(true);
                        pluginContext.sendPluginResult(result);
                    }
                });
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    private boolean isAliexpressInstalled(){
        return cordova.getActivity().getPackageManager().getLaunchIntentForPackage(ALIEXPRESS_PACKAGE) != null;
    }
}
