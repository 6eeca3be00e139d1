/*
 * Checks that starting MainActivity loads the launch page and registers the StorageData,
 * Background and AliExpressLinker plugins. It also checks that StorageData's set and remove
 * actions write to and delete from the default SharedPreferences, answering "1" each time.
 */
package ru.belrarix.rel;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.belrarix.rel.plugin.AliExpressLinker;
import ru.belrarix.rel.plugin.Background;
import ru.belrarix.rel.plugin.StorageData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageDataTest {

    @Test
    public void startOpensLaunchPageWithThePlugins() {
        Host host = new Host();
        assertEquals("https://localhost/index.html", host.webView().getUrl());
        assertTrue(host.plugin("StorageData") instanceof StorageData);
        assertTrue(host.plugin("Background") instanceof Background);
        assertTrue(host.plugin("AliExpressLinker") instanceof AliExpressLinker);
    }

    @Test
    public void setStoresTextAndRemoveDropsKeys() throws Exception {
        Host host = new Host();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.activity);
        Host.Answers answers = new Host.Answers();

        // set stores each value as text, so the number 7 reads back as the string "7".
        host.plugin("StorageData").execute("set", new JSONArray("[{\"bUserId\":7,\"name\":\"x\"}]"), answers);
        assertEquals("1", answers.next());
        assertEquals("7", prefs.getString("bUserId", null));
        assertEquals("x", prefs.getString("name", null));

        // remove takes key names and leaves other keys in place.
        host.plugin("StorageData").execute("remove", new JSONArray("[\"bUserId\"]"), answers);
        assertEquals("1", answers.next());
        assertFalse(prefs.contains("bUserId"));
        assertTrue(prefs.contains("name"));

        // An empty argument list still succeeds and answers "1".
        host.plugin("StorageData").execute("remove", new JSONArray(), answers);
        assertEquals("1", answers.next());
    }
}
