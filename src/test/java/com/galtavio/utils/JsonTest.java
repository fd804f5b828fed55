/*
 * Pins the defaults of the Json wrapper. Nested objects and lists are reached through get and
 * getList, a number stored as a string reads as an int, and a null or missing key gives "", 0 or
 * false instead of an error. Text that is not JSON still builds a Json whose lookups give those
 * defaults and whose toJSONObject is null.
 */
package com.galtavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonTest {

    @Test
    public void readsNestedValuesListsAndMissingKeysAsDefaults() {
        Json json = new Json("{\"user\":{\"id\":\"7\",\"age\":\"42\",\"vip\":true,\"name\":null},"
                + "\"list\":[{\"n\":1},{\"n\":2}]}");
        Json user = json.get("user");
        assertEquals("7", user.getStr("id"));
        assertEquals(42, user.getInt("age"));
        assertTrue(user.getBool("vip"));
        assertEquals("", user.getStr("name"));
        assertEquals("", user.getStr("missing"));
        assertEquals(0, user.getInt("missing"));
        assertEquals(2, json.getList("list").size());
        assertEquals(2, json.get("list").get(1).getInt("n"));
        // getList on a key that holds an object gives an empty list, not a failure.
        assertTrue(json.getList("user").isEmpty());
    }

    @Test
    public void unparsableTextGivesAnEmptyJson() {
        Json json = new Json("not json");
        assertNull(json.get("a"));
        assertEquals("", json.getStr("a"));
        assertFalse(json.getBool("a"));
        assertNull(json.toJSONObject());
    }
}
