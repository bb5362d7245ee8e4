/*
 * Checks which link the two Market classes open for each store held in MarketHelper's static
 * market field. Each test sets the field and calls runIntent on a bare activity, then reads the
 * started intent back from the activity's shadow.
 */
package com.mivorio.dev137436.app336974;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.Toast;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoreLinksTest {
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    @After
    public void resetStore() {
        // The store is a static field, so it is put back after every test to keep one test's store
        // from leaking into the next.
        MarketHelper.market = MarketHelper.GOOGLE_PLAY;
    }

    /**
     * Each call takes the next started intent, so repeated calls check successive launches. The
     * ACTION_VIEW check fails at once if something else was started. If nothing was started at
     * all, the call fails on the null intent.
     */
    private Uri openedUri() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData();
    }

    @Test
    public void googlePlayLinksOpenTheStoreAppOrElseTheWebPage() {
        new Market57565().runIntent(activity);
        // No activity handles market: links yet, so the expected link is the web page.
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.mivorio.dev137436.app336974"), openedUri());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store";
        store.activityInfo.name = "store.Main";
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        store.filter = filter;
        // Registering an activity for exactly this market: intent makes the store app resolvable,
        // so the developer link is expected in its market: form.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=Mivorio")), store);
        new Market57566().runIntent(activity);
        assertEquals(Uri.parse("market://developer?id=Mivorio"), openedUri());
    }

    @Test
    public void amazonLinksNameTheAppOrShowWhyNot() {
        MarketHelper.market = MarketHelper.AMAZON;
        new Market57565().runIntent(activity);
        assertEquals(Uri.parse("http://www.amazon.com/gp/mas/dl/android?p=com.mivorio.dev137436.app336974"), openedUri());

        new Market57566().runIntent(activity);
        // With Amazon set, the developer link starts nothing and instead shows a short toast with
        // the unable_to_open_market_link text.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    @Test
    public void alternateStoreOpensItsPageOnlyForAnApp() {
        MarketHelper.market = MarketHelper.ALTERNATE;
        new Market57566().runIntent(activity);
        // With the alternate store set, the developer link does nothing at all, not even a toast,
        // unlike Amazon. Only the app link opens a page.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getLatestToast());

        new Market57565().runIntent(activity);
        assertEquals(Uri.parse("https://galaxystore.samsung.com/detail/com.mivorio.dev137436.app336974"), openedUri());
    }
}
