/*
 * When Flurry reports that a session has started, this tags the session with the package name and
 * logs an app_launch event carrying that same value.
 */
package com.mivorio.dev137436.app336974;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryAgentListener;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements FlurryAgentListener
{
	@Override
	public final void onSessionStarted()
	{
		FlurryAgent.addSessionProperty("package_name", "com.mivorio.dev137436.app336974");
		Map<String, String> appParams = new HashMap<String, String>();
		appParams.put("package_name", "com.mivorio.dev137436.app336974");
		FlurryAgent.logEvent("app_launch", appParams);
	}
}
