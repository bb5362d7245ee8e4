/*
 * Runs PodcastPreferences through Robolectric's activity lifecycle and checks its toolbar and its
 * play-mode preference. Clicking the toolbar's navigation button finishes the activity, and
 * pausing and stopping ends the Flurry session. Picking the second entry in the preference's
 * choice dialog stores DOWNLOAD in the default shared preferences, updates the summary shown in
 * the list, and changes what getDefaultPlayMode returns.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    /**
     * setup() brings the activity up to the resumed state. JUnit makes a new test instance for
     * each test, so each test gets a fresh activity.
     */
    private final ActivityController<PodcastPreferences> controller =
            Robolectric.buildActivity(PodcastPreferences.class).setup();
    private final PodcastPreferences activity = controller.get();

    @Test
    public void theToolbarShowsTheTitleAndAnUpArrowThatFinishes() {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        // The navigation icon is drawn by an ImageButton child of the toolbar, so clicking each
        // such child presses the up arrow.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());

        // The session is begun by hand just before pausing and stopping, so the false that follows
        // comes from the activity's lifecycle.
        FlurryAgent.beginSession(null);
        controller.pause().stop();
        assertFalse(FlurryAgent.isSessionActive());
    }

    @Test
    public void choosingTheOtherPlayModeStoresItAndShowsItAsTheSummary() {
        assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.podcast_pref_content)).getChildAt(0);
        assertEquals("STREAM", summaryShown(list));

        // Clicking row 0 opens the choice dialog, whose item 1 is DOWNLOAD. Idling the main looper
        // lets the queued change reach the stored preference and the list.
        shadowOf(list).performItemClick(0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("DOWNLOAD", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("DEFAULT_PLAY_MODE", null));
        assertEquals("DOWNLOAD", summaryShown(list));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
    }

    /**
     * Reads the first row's android.R.id.text2 view, which holds the preference's summary.
     */
    private static String summaryShown(ListView list) {
        return ((TextView) list.getChildAt(0).findViewById(android.R.id.text2)).getText().toString();
    }
}
