package com.mivorio.dev137436.app336974;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics
{
	public static void trackPageView(final String activityType)
	{
		// Nothing is logged unless a.a() returns true; the same guard wraps every call here.
		if (a.a())
		{
			final Map<String, String> pageViewParams = new HashMap<String, String>();
			pageViewParams.put("package_name", "com.mivorio.dev137436.app336974");
			// A null or empty type is left out rather than sent as a blank value.
			if (activityType != null && !activityType.equals(""))
			{
				pageViewParams.put("activity_type", activityType);
			}
			a.a("page_view", pageViewParams);
		}
	}

	public static boolean isAnalyticsEnabled()
	{
		final boolean isFlurrySessionBegun = a.a();
		return isFlurrySessionBegun;
	}

	public static void endSession()
	{
		if (a.a())
		{
			a.b();
		}
	}

    public static void trackBannerAd() {
        if (a.a())
        {
            final Map<String, String> adParams = new HashMap<String, String>();
            adParams.put("package_name", "com.mivorio.dev137436.app336974");
			a.a("banner_ad", adParams);
        }
    }
}
