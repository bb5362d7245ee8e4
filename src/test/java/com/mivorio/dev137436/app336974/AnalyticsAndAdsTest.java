/*
 * Checks that analytics records nothing until the app has started, that starting the Radio screen
 * logs the package name, the launch and the page views in order, and that stopping the tracked
 * activity turns analytics off. It also checks that showing an ad this way leaves the slot empty.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAdsTest {
    @Before
    public void endSession() {
        // Ends any session left open by an earlier test and empties the recorded events, so each
        // test starts with no session and an empty log.
        FlurryAgent.onEndSession();
        FlurryAgent.events.clear();
    }

    @Test
    public void theAppsStartBeginsASessionThatLogsTheLaunchAndPageViews() {
        Analytics.trackPageView("Radio");
        // A page view tracked before the app has started records nothing.
        assertTrue(FlurryAgent.events.isEmpty());

        // AppHost wires the app's services first, so the activity can bind to them during setup.
        new AppHost();
        Robolectric.buildActivity(Radio56330.class).setup();
        // An empty page name yields a page_view carrying only package_name, as the fourth expected
        // event shows.
        Analytics.trackPageView("");
        assertEquals(Arrays.asList(
                "package_name=com.mivorio.dev137436.app336974",
                "app_launch{package_name=com.mivorio.dev137436.app336974}",
                "page_view{activity_type=Radio, package_name=com.mivorio.dev137436.app336974}",
                "page_view{package_name=com.mivorio.dev137436.app336974}"), FlurryAgent.events);

        // Stopping the activity through the tracker, here with null, ends analytics.
        ActivityTracker.activityStopped(null);
        assertFalse(Analytics.isAnalyticsEnabled());
    }

    @Test
    public void noOpAdaptersShowNothingInTheSlot() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout slot = new LinearLayout(activity);
        // showAd reports false and adds no child view to the slot.
        assertFalse(AdManager.showAd(activity, slot, null));
        assertEquals(0, slot.getChildCount());
    }
}
