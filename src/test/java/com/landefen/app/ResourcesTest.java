/*
 * Checks that, under a plain Application, resources load under the package com.arti.world.
 * app_name resolves to "AI Draw" through the app's own R and to the same string through
 * com.zendevan.R.
 */
package com.landefen.app;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {

    @Test
    public void appResourcesLoadUnderTheAppPackage() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("com.arti.world", context.getPackageName());
        assertEquals(context.getString(R.string.app_name), context.getResources().getString(com.zendevan.R.string.app_name));
        assertEquals("AI Draw", context.getString(R.string.app_name));
    }
}
