/*
 * Drives activities through Robolectric's lifecycle and checks what ActivityMonitor records. Each
 * activity gets a PageRecord keyed by its hashCode. ActivityUtils.dumpActivityRecords prints the
 * visible fragments and times from these records, and the tests also check the current activity,
 * the destroyed flag, and the cap that finishes the oldest live instance of one class. setUp gives
 * the monitor the Robolectric application and calls init before each test. Records may appear
 * later than the lifecycle call that causes them, so awaitRecord polls for them.
 */
package com.landefen.app.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.landefen.app.BaseActivity;
import com.landefen.app.library.ui.fragment.BaseFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActivityMonitorTest {

    /**
     * Adds a plain Fragment into the content view under the tag "shown", and a HiddenFragment with
     * no container under the tag "hidden". commitNow makes both exist by the time onCreate
     * returns.
     */
    public static class PageActivity extends BaseActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new Fragment(), "shown")
                    .add(new HiddenFragment(), "hidden")
                    .commitNow();
        }
    }

    public static class HiddenFragment extends BaseFragment {
        public HiddenFragment() {
            // Clearing the user-visible hint in the constructor marks this fragment as invisible,
            // which the dump is expected to skip.
            setUserVisibleHint(false);
        }
    }

    /**
     * Has no members of its own; it serves only to create many live instances of one class.
     */
    public static class CappedActivity extends BaseActivity {
    }

    @Before
    public void setUp() {
        ActivityMonitor.setApplication(RuntimeEnvironment.getApplication());
        ActivityMonitor.getInstance().init();
    }

    private static PageRecord awaitRecord(Object activity) throws InterruptedException {
        // Polls up to 100 times at 20 ms intervals, about 2 seconds in all, then fails with an
        // AssertionError.
        for (int i = 0; i < 100; i++) {
            PageRecord record = ActivityMonitor.getInstance().getRecords().get(activity.hashCode());
            if (record != null) {
                return record;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no record for " + activity);
    }

    @Test
    public void recordsPagesAndTheirVisibleFragmentsUnderTheNamesTheDumpReads() throws Exception {
        ActivityController<PageActivity> controller = Robolectric.buildActivity(PageActivity.class).setup();
        PageActivity activity = controller.get();
        PageRecord record = awaitRecord(activity);

        assertEquals(PageActivity.class.getName(), record.name);
        String dump = ActivityUtils.dumpActivityRecords();
        // A page line is expected as the class name, six spaces, then "onCreate Time: ".
        assertTrue(dump, dump.contains(PageActivity.class.getName() + "      onCreate Time: "));
        // A fragment entry is expected as class name, '#', tag, '->' and the callback name.
        assertTrue(dump, dump.contains(Fragment.class.getName() + "#shown->onFragmentResumed"));
        assertFalse("an invisible BaseFragment is left out", dump.contains("#hidden"));
        assertEquals(activity, ActivityMonitor.getInstance().getCurrentActivity());

        // After destroy, the same record object must carry the destroyed flag, and the dump marks
        // the page with a suffix after its name.
        controller.pause().stop().destroy();
        assertTrue(record.destroyed);
        assertTrue(ActivityUtils.dumpActivityRecords().contains(PageActivity.class.getName() + "(destoryed)"));
    }

    @Test
    public void aNinthLiveInstanceOfOneClassFinishesTheOldestAsAutoFinished() {
        List<CappedActivity> created = new ArrayList<>();
        // Nine instances are created, with a 1.5 s main-looper idle after each so that the work
        // each creation posts runs before the next one starts.
        for (int i = 0; i < 9; i++) {
            created.add(Robolectric.buildActivity(CappedActivity.class).setup().get());
            ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        }

        // Only the first instance finishes, marked as auto-finished, while instances 2 to 9 stay
        // alive, so at most eight live instances of one class are kept.
        CappedActivity oldest = created.get(0);
        assertTrue(oldest.isFinishing());
        assertTrue(oldest.isAutoFinished());
        for (int i = 1; i < 9; i++) {
            assertFalse(created.get(i).isFinishing());
        }
    }
}
