package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import com.flurry.android.a;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsAndAdsTest {
    @After
    public void endSession() {
        a.b();
        a.events.clear();
    }

    @Test
    public void pageViewsAreLoggedOnlyWhileASessionIsBegun() {
        Analytics.trackPageView("Radio");
        assertTrue(a.events.isEmpty());

        a.beginSession(new AppLaunchListener());
        Analytics.trackPageView("");
        Analytics.trackPageView("Radio");
        assertEquals(Arrays.asList(
                "package_name=com.mivorio.dev137436.app336974",
                "app_launch{package_name=com.mivorio.dev137436.app336974}",
                "page_view{package_name=com.mivorio.dev137436.app336974}",
                "page_view{activity_type=Radio, package_name=com.mivorio.dev137436.app336974}"), a.events);

        Analytics.endSession();
        assertFalse(Analytics.isAnalyticsEnabled());
    }

    @Test
    public void noOpAdaptersShowNothingInTheSlot() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        LinearLayout slot = new LinearLayout(activity);
        assertFalse(AdManager.showAd(activity, slot, null));
        assertEquals(0, slot.getChildCount());
    }
}
