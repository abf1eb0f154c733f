/*
 * Checks UrlUtils' string helpers: appending form-encoded params while keeping keys the URL
 * already has, taking the last path segment, decoding a query into a map and stripping the scheme.
 */
package com.landefen.app.library.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class UrlUtilsTest {
    @Test
    public void paramsAreEncodedAndKeysTheUrlHasAreKept() {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "x y");
        params.put("b", "2");
        params.put("c", null);
        // The space becomes + and the null value drops its key; the params follow the ? in map
        // order.
        assertEquals("http://h/p?a=x+y&b=2", UrlUtils.appendParams("http://h/p", params));
        // The URL already has b=1, so b=2 is skipped and only a is appended after &.
        assertEquals("http://h/p?b=1&a=x+y", UrlUtils.appendParams("http://h/p?b=1", params));
        assertEquals("http://h/p", UrlUtils.appendParams("http://h/p", new LinkedHashMap<>()));
    }

    @Test
    public void urlsAreTakenApart() {
        assertEquals("b.png", UrlUtils.getLastPathSegment("http://h/a/b.png?x=1"));
        // A trailing slash gives an empty last segment, and the query is never part of the
        // segment.
        assertEquals("", UrlUtils.getLastPathSegment("http://h/a/"));
        Map<String, String> query = UrlUtils.parseQuery("http://h/p?a=1&b=%E7%94%BB");
        assertEquals("1", query.get("a"));
        assertEquals("画", query.get("b"));
        // Only the first = splits a pair, so b keeps "x=y", and a key with nothing after its =
        // maps to "".
        query = UrlUtils.parseQuery("http://h/p?a=&b=x=y&c=3");
        assertEquals("", query.get("a"));
        assertEquals("x=y", query.get("b"));
        assertEquals("3", query.get("c"));
        assertEquals("h/p", UrlUtils.stripScheme("https://h/p"));
    }
}
