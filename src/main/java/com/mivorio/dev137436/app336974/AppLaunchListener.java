package com.mivorio.dev137436.app336974;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements b
{
	@Override
	public final void a()
	{
		// Sends package_name twice: here, and again inside the app_launch parameters.
		a.a("package_name", "com.mivorio.dev137436.app336974");
		Map<String, String> appParams = new HashMap<String, String>();
		appParams.put("package_name", "com.mivorio.dev137436.app336974");
		a.a("app_launch", appParams);
	}
}
