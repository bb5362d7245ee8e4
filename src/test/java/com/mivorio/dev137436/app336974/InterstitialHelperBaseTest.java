/*
 * Checks when InterstitialHelperBase runs the action passed to show(), for each DisplayTiming. The
 * anonymous subclass always reports the ad as loaded and showable, and appends "shown" to the
 * events list when showAd is called, while the action appends "action". The order of the entries
 * therefore shows whether the action ran before the ad, after it closed, after it failed, or not
 * at all.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    /**
     * The list is shared by showAd and the test's action, and it is cleared between cases so that
     * each assertion sees one helper's events.
     */
    private final List<String> events = new ArrayList<String>();

    /**
     * The value passed as shows is what showAd returns, which lets a case simulate an ad that
     * fails to appear.
     */
    private InterstitialHelperBase helper(DisplayTiming timing, boolean shows) {
        return new InterstitialHelperBase() {
            @Override protected boolean isLoaded() { return true; }
            @Override protected boolean canShow(Activity activityInstance) { return true; }
            @Override protected DisplayTiming getDisplayTiming() { return timing; }
            @Override protected void load() { }
            @Override protected boolean showAd(Activity hostActivity) {
                events.add("shown");
                return shows;
            }
        };
    }

    @Test
    public void thePendingActionRunsOnceAtItsTiming() {
        Runnable action = () -> events.add("action");
        assertTrue(helper(DisplayTiming.RUN_BEFORE_SHOWING, true).show(null, action));
        assertEquals(List.of("action", "shown"), events);

        events.clear();
        InterstitialHelperBase closed = helper(DisplayTiming.RUN_ON_CLOSED, true);
        closed.show(null, action);
        // With RUN_ON_CLOSED, onFailed leaves the action pending, and a second onClosed does not
        // run it again.
        closed.onFailed();
        assertEquals(List.of("shown"), events);
        closed.onClosed();
        closed.onClosed();
        assertEquals(List.of("shown", "action"), events);

        events.clear();
        InterstitialHelperBase closedOrFailed = helper(DisplayTiming.RUN_ON_CLOSED_OR_FAILED, true);
        closedOrFailed.show(null, action);
        closedOrFailed.onFailed();
        assertEquals(List.of("shown", "action"), events);

        events.clear();
        // When showAd returns false, show() returns false and the action still runs right after
        // the attempt.
        assertFalse(helper(DisplayTiming.RUN_ON_CLOSED, false).show(null, action));
        assertEquals(List.of("shown", "action"), events);
    }
}
