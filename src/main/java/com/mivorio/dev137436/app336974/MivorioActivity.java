package com.mivorio.dev137436.app336974;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.flurry.android.FlurryAgent;

/**
 * Base of the app's screens: the subclass's content under a toolbar, Up to the first reachable
 * parent screen, and a page view for the analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private Toolbar toolbar;

    /** Sets the screen's content view. */
    protected abstract void setContentView();

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isParentReachable() {
        return false;
    }

    /** The classes Up may go to, the first reachable one first. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /** Told the toolbar's colour and a text colour readable on it; -1 when there is none. */
    protected void onToolbarSwatchReady(int themeColor, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        FlurryAgent.beginSession(new AppLaunchListener());
        Analytics.trackPageView(getActivityTypeForAnalytics());
    }

    /** The subclass has built its views: the toolbar's colours go to it. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeResId = CustomThemeManager.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbar != null && themeResId != 0) {
            int themeColor = CustomThemeManager.getBackgroundColor(this, themeResId);
            onToolbarSwatchReady(themeColor, CustomThemeManager.getContrastColor(themeColor));
        } else {
            onToolbarSwatchReady(-1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        if (toolbar != null) {
            toolbar.setTitle(titleId);
        }
    }

    /** Finishes the options menu that the subclass inflated. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.firstReachable(this);
            if (parent != null) {
                startActivity(new Intent().setComponent(new ComponentName(this, parent))
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Finds the parent screens of an activity that the app declares. */
    public static class ParentChecker {

        /** Whether one of the activity's parent classes is a screen of the app, in the given style. */
        public boolean isReachable(Activity activity, String style) {
            return firstReachable(activity) != null;
        }

        static String firstReachable(Activity activity) {
            if (activity instanceof MivorioActivity) {
                for (String name : ((MivorioActivity) activity).getParentClassNamesArray()) {
                    try {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        return name;
                    } catch (PackageManager.NameNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return null;
        }
    }
}
