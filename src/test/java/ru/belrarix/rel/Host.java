package ru.belrarix.rel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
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

    /** CordovaActivity gives its engine view the id 100. */
    public CordovaWebView webView() {
        return ((CordovaWebViewEngine.EngineView) activity.findViewById(100)).getCordovaWebView();
    }

    public CordovaPlugin plugin(String feature) {
        return webView().getPluginManager().getPlugin(feature);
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
