/*
 * Checks that BaseUrlProvider takes its host from the environment override or, under "normal",
 * from the choice EnvSwitcher read from the env_switcher preferences. tearDown clears the override
 * and stores "online" again before re-reading, so later tests start from the same environment.
 */
package com.landefen.app.library.http;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.galdetix.env.EnvSwitcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseUrlProviderTest {
    @After
    public void tearDown() {
        BaseUrlProvider.setEnvOverride(null);
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("env_switcher", Context.MODE_PRIVATE).edit().putString("arti-k986", "online").commit();
        EnvSwitcher.init(context);
    }

    @Test
    public void theEnvironmentChoosesTheHost() {
        BaseUrlProvider.setEnvOverride("normal");
        assertEquals("http://", BaseUrlProvider.getDefaultBaseUrl());

        BaseUrlProvider.setEnvOverride("test");
        assertEquals("https://arti-k986.test", BaseUrlProvider.getBaseUrl(true));
        // A relative path gets the test host and the params as a query; getBaseUrl(true) gives
        // https, while the built request uses http.
        assertEquals("http://arti-k986.test/p?a=1", new ApiRequest.RequestBuilder().setUrl("/p").build()
                .buildUrl(Collections.singletonMap("a", "1")));
        // An absolute URL is kept as given, and the params are not added to it.
        assertEquals("http://h/p", new ApiRequest.RequestBuilder().setUrl("http://h/p").build()
                .buildUrl(Collections.singletonMap("a", "1")));

        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("env_switcher", Context.MODE_PRIVATE).edit().putString("arti-k986", "dev").commit();
        // init must run again after the preference changes, since EnvSwitcher reads the stored
        // choice there.
        EnvSwitcher.init(context);
        BaseUrlProvider.setEnvOverride("normal");
        assertEquals("http://arti-k986.dev", BaseUrlProvider.getApiBaseUrl(false));
    }
}
