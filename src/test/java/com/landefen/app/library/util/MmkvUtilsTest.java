/*
 * Checks MmkvUtils, which keeps typed values in named stores. Writes before init are ignored, each
 * store keeps its own keys, the default helpers use a store of their own, objects and maps are
 * stored as JSON, and a write with an empty key is not kept.
 */
package com.landefen.app.library.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MmkvUtilsTest {
    static class Item {
        String name;
        int count;
    }

    @Test
    public void valuesAreKeptPerStoreOnlyAfterInit() {
        // Resetting the static initialized flag puts MmkvUtils back in its pre-init state, even if
        // another test already called init.
        MmkvUtils.initialized = false;
        MmkvUtils.putString("account", "k", "early");
        // The write before init was dropped, so the read falls back to the given default.
        assertEquals("def", MmkvUtils.getString("account", "k", "def"));

        MmkvUtils.init(RuntimeEnvironment.getApplication());
        MmkvUtils.putString("account", "k", "v");
        MmkvUtils.putInt("account", "n", 3);
        MmkvUtils.putDouble("account", "d", 2.5);
        MmkvUtils.putDefaultBoolean("flag", true);
        assertEquals("v", MmkvUtils.getString("account", "k", ""));
        assertEquals(3, MmkvUtils.getInt("account", "n", 0));
        assertEquals(2.5, MmkvUtils.getDouble("account", "d", 0), 0);
        assertTrue(MmkvUtils.getDefaultBoolean("flag", false));
        // putDefaultBoolean wrote to a separate store, so "account" has no "flag" and getBoolean
        // returns the default false.
        assertFalse(MmkvUtils.getBoolean("account", "flag", false));
        // Stores share no keys: "bridge" has no "k" although "account" had one.
        assertEquals("", MmkvUtils.getString("bridge", "k", ""));

        MmkvUtils.remove("account", "k");
        assertFalse(MmkvUtils.contains("account", "k"));
        assertTrue(MmkvUtils.contains("account", "n"));
        // A write with an empty key is ignored, so contains stays false.
        MmkvUtils.putString("account", "", "no key");
        assertFalse(MmkvUtils.contains("account", ""));
    }

    @Test
    public void objectsAndMapsAreStoredAsJson() {
        MmkvUtils.init(RuntimeEnvironment.getApplication());
        Item item = new Item();
        item.name = "cat";
        item.count = 2;
        // Item is written as JSON and read back into a new Item of the class passed to getObject.
        MmkvUtils.putObject("s", "item", item);
        MmkvUtils.putMap("s", "map", Collections.singletonMap("a", "b"));
        assertEquals("cat", MmkvUtils.getObject("s", "item", Item.class).name);
        Map<String, String> map = MmkvUtils.getMap("s", "map");
        assertEquals("b", map.get("a"));
        // A missing key gives null rather than an empty object.
        assertNull(MmkvUtils.getObject("s", "missing", Item.class));
    }
}
