/*
 * Sends Flurry analytics events and can end the Flurry session. Each method acts only while a
 * session is active, so calls made before a session starts or after it ends do nothing.
 */
package com.mivorio.dev137436.app336974;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
	public static void trackPageView(final String activityType)
	{
		// Nothing is logged unless FlurryAgent.isSessionActive() returns true; the same guard wraps
		// every call here.
		if (FlurryAgent.isSessionActive())
		{
			final Map<String, String> pageViewParams = new HashMap<String, String>();
			pageViewParams.put("package_name", "com.mivorio.dev137436.app336974");
			// A null or empty activity type leaves the activity_type key out, so the page_view
			// event then carries only package_name.
			if (activityType != null && !activityType.equals(""))
			{
				pageViewParams.put("activity_type", activityType);
			}
			FlurryAgent.logEvent("page_view", pageViewParams);
		}
	}

	public static boolean isAnalyticsEnabled()
	{
		return FlurryAgent.isSessionActive();
	}

	public static void endSession()
	{
		if (FlurryAgent.isSessionActive())
		{
			FlurryAgent.onEndSession();
		}
	}

    public static void trackBannerAd() {
        if (FlurryAgent.isSessionActive())
        {
            // Unlike page_view, banner_ad never takes a caller-supplied value, so every logged
            // banner event has the same single parameter.
            final Map<String, String> adParams = new HashMap<String, String>();
            adParams.put("package_name", "com.mivorio.dev137436.app336974");
			FlurryAgent.logEvent("banner_ad", adParams);
        }
    }
}
