/*
 * Tests the Background plugin and BackgroundService against a local HTTP server. The server
 * records each request path and replies with whatever body is in reply. "enable" stores the site,
 * user and timing settings in the default SharedPreferences and starts the service; "disable"
 * removes them and stops it. The service tests start the service themselves and poll until the
 * server or NotificationManager shows an effect. They destroy the service before asserting, since
 * requests arrive on the server's own thread.
 */
package ru.belrarix.rel;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.belrarix.rel.plugin.BackgroundService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    private Host host;
    private SharedPreferences prefs;
    private ShadowApplication app;
    private HttpServer server;
    /**
     * The server's handler thread appends to this list while the test thread reads it, hence the
     * copy-on-write list.
     */
    private final List<String> requests = new CopyOnWriteArrayList<String>();
    /**
     * The body sent for every request; tests that expect requests set it before enable().
     */
    private String reply;

    @Before
    public void start() throws IOException {
        host = new Host();
        prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        app = shadowOf(host.activity.getApplication());
        // Port 0 lets the system pick a free port, which enable() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                requests.add(exchange.getRequestURI().toString());
                byte[] body = reply.getBytes("UTF-8");
                // Sends the exact body length, so the client reads a fixed-length response.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void enable() throws JSONException {
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        // Builds a settings object with user_id 5, user_token tok, delay 10 and period 50. Later
        // tests check whether the service keeps or replaces these values.
        host.plugin("Background").execute("enable", new JSONArray("[{site:'" + site
                + "',user_id:5,user_token:'tok',delay:10,period:50}]"), new Host.Answers());
    }

    /** Creates and starts BackgroundService as Android does after "enable" asked for it. */
    private ServiceController<BackgroundService> startService() {
        // Robolectric only records startService calls, so the test creates the service and runs
        // onStartCommand itself with flags 0 and start id 1.
        return Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
    }

    @Test
    public void enableStoresSettingsAndStartsService() throws Exception {
        // This object lacks period, so enable must throw JSONException before it stores anything
        // or starts the service.
        try {
            host.plugin("Background").execute("enable", new JSONArray("[{site:'s',user_id:5,user_token:'t',delay:1}]"), new Host.Answers());
            fail();
        } catch (JSONException expected) {
        }
        assertFalse(prefs.contains("bSite"));
        assertNull(app.getNextStartedService());

        enable();
        assertTrue(prefs.getBoolean("needAutoStart", false));
        assertEquals(5, prefs.getInt("bUserId", 0));
        assertEquals("tok", prefs.getString("bUserToken", null));
        assertEquals(10, prefs.getInt("bDelay", 0));
        assertEquals(50, prefs.getInt("bPeriod", 0));
        assertEquals(BackgroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        host.plugin("Background").execute("disable", new JSONArray(), new Host.Answers());
        assertFalse(prefs.getBoolean("needAutoStart", true));
        assertFalse(prefs.contains("bSite") || prefs.contains("bUserId") || prefs.contains("bUserToken")
                || prefs.contains("bDelay") || prefs.contains("bPeriod"));
        assertEquals(BackgroundService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void servicePostsOneNotificationPerMessage() throws Exception {
        reply = "{code:0,push_notices_enabled:1,delay:60000,period:60000,cnt_messages:2,messages:["
                + "{type:3,service_name:'Shop',descr:'Cashback 5'},{type:4,service_name:'Bank',descr:'Paid'}]}";
        enable();
        ServiceController<BackgroundService> service = startService();
        final NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(new Condition() {
            public boolean met() {
                return shadowOf(manager).getNotification(4) != null;
            }
        });
        service.destroy();

        // The request puts the stored user_id 5 and user_token tok into the api.pushGetMessages
        // query under the site root.
        assertEquals("/index.php?r=api.pushGetMessages&user_id=5&user_token=tok", requests.get(0));
        // The reply's delay and period of 60000 replace the stored 10 and 50, so no second poll
        // comes before destroy.
        assertEquals(1, requests.size());
        assertEquals(60000, prefs.getInt("bDelay", 0));
        assertEquals(60000, prefs.getInt("bPeriod", 0));
        // Each message's type, 3 or 4, becomes its notification id; service_name is the title and
        // descr the text.
        Notification first = shadowOf(manager).getNotification(3);
        assertEquals("Shop", first.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Cashback 5", first.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Bank", shadowOf(manager).getNotification(4).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void serviceStopsPollingWhenNoticesAreOff() throws Exception {
        // Notices are switched off while a message is pending, so the service must neither notify
        // nor poll again.
        reply = "{code:0,push_notices_enabled:0,delay:10,period:50,cnt_messages:1,messages:[{type:3,service_name:'Shop',descr:'x'}]}";
        enable();
        ServiceController<BackgroundService> service = startService();
        waitFor(new Condition() {
            public boolean met() {
                return requests.size() > 0;
            }
        });
        // With the short delay and period from enable(), the test relies on this pause being long
        // enough for a second poll to show if polling had not stopped.
        Thread.sleep(300);
        service.destroy();

        assertEquals(1, requests.size());
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(manager).getNotification(3));
    }

    @Test
    public void serviceKeepsPollingWhenReplyLacksDelayAndPeriod() throws Exception {
        // The reply lacks delay and period, so the stored 10 and 50 must stay and polling must go
        // on until a second request arrives.
        reply = "{code:0,push_notices_enabled:1,cnt_messages:0}";
        enable();
        ServiceController<BackgroundService> service = startService();
        waitFor(new Condition() {
            public boolean met() {
                return requests.size() > 1;
            }
        });
        service.destroy();
        assertEquals(10, prefs.getInt("bDelay", 0));
        assertEquals(50, prefs.getInt("bPeriod", 0));
    }

    @Test
    public void serviceFetchesNothingWithoutUser() throws Exception {
        enable();
        // With bUserId removed, the service must not fetch, yet it still runs in the foreground.
        prefs.edit().remove("bUserId").commit();
        ServiceController<BackgroundService> service = startService();
        Thread.sleep(300);
        NotificationManager manager = (NotificationManager) service.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // Checks that the channel of the last foreground notification is registered with
        // NotificationManager.
        assertNotNull(manager.getNotificationChannel(shadowOf(service.get()).getLastForegroundNotification().getChannelId()));
        service.destroy();
        assertEquals(0, requests.size());
    }

    @Test
    public void bootStartsServiceUnlessDisabled() throws Exception {
        host.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the boot broadcast before the check for a started
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BackgroundService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // Once disable has cleared needAutoStart, a boot broadcast must start nothing.
        host.plugin("Background").execute("disable", new JSONArray(), new Host.Answers());
        host.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(app.getNextStartedService());
    }

    interface Condition {
        boolean met();
    }

    /**
     * Tries up to 100 times with 50 ms between tries, about five seconds, then checks once more so
     * that a timeout fails the test.
     */
    private static void waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.met(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.met());
    }
}
