/*
 * Checks BaseFragment's lazy init and visibility hints, and MultiPageListFragment's loading,
 * failure and footer views, using fragments added to a Robolectric FragmentActivity. Page counts
 * onLazyInit calls, and ListPage inflates a layout there so the overlay views exist. The hint
 * asserts show a parent passing its hint on to child fragments, and the view asserts show the
 * views still working after the fragment's view is recreated.
 */
package com.landefen.app.library.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.smart.library.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BaseFragmentTest {
    public static class Page extends BaseFragment {
        /**
         * Counts onLazyInit calls so the test can show it runs exactly once.
         */
        int lazyInits;

        @Override
        protected void onLazyInit(LayoutInflater inflater, View container, Bundle savedInstanceState) {
            lazyInits++;
        }
    }

    public static class ListPage extends MultiPageListFragment {
        @Override
        protected void onLazyInit(LayoutInflater inflater, View container, Bundle savedInstanceState) {
            // Inflates the layout into the container; the second test then reaches its loading,
            // failure and retry views through the page's fields.
            inflateView(inflater, R.layout.fragment_viewpager_inner, (android.view.ViewGroup) container);
        }
    }

    private static FragmentActivity activity() {
        // setup takes the activity to resumed, so fragments committed with commitNow go through
        // their lifecycle at once.
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    @Test
    public void lazyInitRunsOnceWhenVisibleAndHintsReachChildren() {
        FragmentActivity activity = activity();
        Page parent = new Page();
        // Hidden before it is added, so attaching it must not start the lazy init.
        parent.setUserVisibleHint(false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commitNow();
        assertEquals(0, parent.lazyInits);
        Page child = new Page();
        // Added without a container, so the child has no view of its own and only follows the
        // parent's hints.
        parent.getChildFragmentManager().beginTransaction().add(child, "child").commitNow();

        parent.setUserVisibleHint(true);
        // The second true must not run the lazy init again, so the count stays 1.
        parent.setUserVisibleHint(true);
        assertEquals(1, parent.lazyInits);
        assertTrue(parent.isUserVisible());

        // Hiding the parent hides the child and leaves it waiting, so it comes back when the
        // parent is shown.
        parent.setUserVisibleHint(false);
        assertFalse(child.isUserVisible());
        assertTrue(child.isWaiting());
        // Showing the parent again makes the waiting child visible.
        parent.setUserVisibleHint(true);
        assertTrue(child.isUserVisible());
    }

    @Test
    public void theLoadingOverlayAndTheFooterShowTheirStates() {
        FragmentActivity activity = activity();
        ListPage page = new ListPage();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        View[] clicked = new View[1];
        page.setRetryListener(v -> clicked[0] = v);
        // showFailed shows the fail view and hides the progress view, and a click on retry passes
        // the button itself to the listener.
        page.showFailed();
        assertEquals(View.VISIBLE, page.failView.getVisibility());
        assertEquals(View.GONE, page.progressView.getVisibility());
        page.retryButton.performClick();
        assertEquals(page.retryButton, clicked[0]);
        page.showLoading();
        assertEquals(View.VISIBLE, page.progressView.getVisibility());
        // hideLoading hides the whole loading view, not only the progress indicator.
        page.hideLoading();
        assertEquals(View.GONE, page.loadingView.getVisibility());

        // Detaching and attaching recreate the view. showFailed must then act on the new view,
        // which is checked by looking the fail layout up through getView rather than through a
        // field.
        activity.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        page.showFailed();
        assertEquals(View.VISIBLE, page.getView().findViewById(R.id.ll_loaded_fail).getVisibility());

        // The foot view is inflated with a null parent. Reaching bottom and retry are shown one at
        // a time, so showing retry hides the bottom marker.
        page.inflateFootViewInto(LayoutInflater.from(activity), null);
        page.showFootReachBottom();
        assertEquals(View.VISIBLE, page.footReachBottom.getVisibility());
        page.showFootRetry();
        assertEquals(View.GONE, page.footReachBottom.getVisibility());
        assertEquals(View.VISIBLE, page.footRetry.getVisibility());
        // footRetry is a TextView, so callers can set its text.
        assertTrue(page.footRetry instanceof TextView);
    }
}
