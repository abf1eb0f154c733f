/*
 * Inflates the generated ActivityFlashBinding with a plain Application's inflater. It checks that
 * the flContainer field is bound, that the root view carries no tag, and that DataBindingUtil
 * still maps that root back to the same binding object.
 */
package com.landefen.app.databinding;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.LayoutInflater;

import androidx.databinding.DataBindingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityFlashBindingTest {

    @Test
    public void inflatesTheProcessedLayoutThroughTheGeneratedMapper() {
        ActivityFlashBinding binding = ActivityFlashBinding.inflate(LayoutInflater.from(RuntimeEnvironment.getApplication()));
        assertNotNull(binding.flContainer);
        assertNull(binding.getRoot().getTag());
        assertSame(binding, DataBindingUtil.getBinding(binding.getRoot()));
    }
}
