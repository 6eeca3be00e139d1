/*
 * Robolectric tests of the AliExpressLinker plugin's "goto" action, run through a Host wrapper
 * whose activity's started intents and results are inspected. With type 1 the plugin answers "1"
 * and starts the aliexpress deep link when an AliExpress launcher is registered, and "0"
 * otherwise. With type 2 it opens InternalBrowserActivity. After the browser's result is fed back,
 * it answers a quoted "1" or "0", or nothing when the browser is closed without a result.
 */
package ru.belrarix.rel;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.Button;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AliExpressLinkerTest {

    /**
     * The item URL is appended after url= unencoded, as the type 1 test shows.
     */
    private static final String LINK = "aliexpress://goto?url=https://a.example/item";

    private final Host host = new Host();
    private final ShadowActivity main = shadowOf(host.activity);
    private final Host.Answers answers = new Host.Answers();

    /**
     * A MAIN/LAUNCHER activity for the AliExpress package is what counts as "installed"; tests
     * that skip this call cover the missing-app case.
     */
    private void installAliExpress() {
        ComponentName launcher = new ComponentName("com.alibaba.aliexpresshd", "com.alibaba.aliexpresshd.Home");
        ShadowPackageManager packages = shadowOf(host.activity.getPackageManager());
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
    }

    /**
     * org.json accepts the single-quoted strings these tests pass.
     */
    private void goTo(String args) throws Exception {
        host.plugin("AliExpressLinker").execute("goto", new JSONArray(args), answers);
    }

    @Test
    public void gotoOpensInstalledApp() throws Exception {
        installAliExpress();
        goTo("[1,'https://a.example/item']");
        assertEquals("1", answers.next());
        Intent started = main.getNextStartedActivity();
        assertEquals(LINK, started.getDataString());
        // Exact equality, so any flag besides NEW_TASK fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
    }

    @Test
    public void gotoAnswersZeroWithoutApp() throws Exception {
        goTo("[1,'https://a.example/item']");
        assertEquals("0", answers.next());
        assertNull(main.getNextStartedActivity());
    }

    /** Opens the internal browser through "goto" type 2, checks it and clicks one of its buttons. */
    private void browse(String message, int button) throws Exception {
        // Argument order: type, item URL, the URL the browser loads, then two captions. The fourth
        // is expected when the app is installed, the fifth when it is not.
        goTo("[2,'https://a.example/item','https://b.example/item','open app','install app']");
        Intent started = main.getNextStartedActivity();
        assertEquals(InternalBrowserActivity.class.getName(), started.getComponent().getClassName());

        // setup() runs create, start and resume, so onCreate has loaded the page and set the
        // caption before the checks below.
        Activity browser = Robolectric.buildActivity(InternalBrowserActivity.class, started).setup().get();
        WebView webView = browser.findViewById(R.id.webView);
        assertEquals("https://b.example/item", shadowOf(webView).getLastLoadedUrl());
        assertEquals(message, ((Button) browser.findViewById(R.id.close2)).getText().toString());
        browser.findViewById(button).performClick();

        // Robolectric does not deliver the browser's result on its own; this hands its code and
        // intent back to the host so the plugin can answer.
        main.receiveResult(started, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
    }

    @Test
    public void browserResultOpensInstalledApp() throws Exception {
        installAliExpress();
        browse("open app", R.id.close2);
        // The browser path answers a JSON-quoted string, unlike type 1's bare "1".
        assertEquals("\"1\"", answers.next());
        assertEquals(LINK, main.getNextStartedActivity().getDataString());
    }

    @Test
    public void browserResultAnswersZeroWithoutApp() throws Exception {
        browse("install app", R.id.close2);
        assertEquals("\"0\"", answers.next());
        assertNull(main.getNextStartedActivity());
    }

    @Test
    public void closedBrowserAnswersNothing() throws Exception {
        browse("install app", R.id.close);
        // RESULT_CANCELED from close produces no answer.
        assertNull(answers.next());
    }
}
