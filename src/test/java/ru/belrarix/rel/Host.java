package ru.belrarix.rel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginResult;
import org.robolectric.Robolectric;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity as Android does and reaches its plugins as the JS bridge does.
 */
public class Host {

    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public CordovaPlugin plugin(String feature) {
        CordovaWebViewEngine.EngineView view = (CordovaWebViewEngine.EngineView) activity.findViewById(100);
        return view.getCordovaWebView().getPluginManager().getPlugin(feature);
    }

    /** Collects what a plugin sends back to JS. */
    public static class Answers extends CallbackContext {
        private final LinkedBlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();

        public Answers() {
            super("1", null);
        }

        @Override
        public void sendPluginResult(PluginResult pluginResult) {
            results.add(pluginResult);
        }

        /** The next answer's message, or null when none comes within two seconds. */
        public String next() throws InterruptedException {
            PluginResult result = results.poll(2, TimeUnit.SECONDS);
            return result == null ? null : result.getMessage();
        }
    }
}
