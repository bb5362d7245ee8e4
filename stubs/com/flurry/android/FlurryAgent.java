package com.flurry.android;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's agent. No analytics service is rebuilt: while a session is
 * begun it keeps the logged events in memory. The app's screens begin the session as they are
 * created, handing it the app's session listener.
 */
public final class FlurryAgent {
    private static boolean sessionBegun;
    /** The events logged while a session was begun, each as its name and parameters. */
    public static final List<String> events = new ArrayList<String>();

    private FlurryAgent() {
    }

    /** Begins a session, unless one is begun, and tells the listener. */
    public static void beginSession(FlurryAgentListener listener) {
        if (sessionBegun) {
            return;
        }
        sessionBegun = true;
        if (listener != null) {
            listener.onSessionStarted();
        }
    }

    /** Whether a session is begun. */
    public static boolean isSessionActive() {
        return sessionBegun;
    }

    /** Ends the session. */
    public static void onEndSession() {
        sessionBegun = false;
    }

    public static void addSessionProperty(String name, String value) {
        if (sessionBegun) {
            events.add(name + "=" + value);
        }
    }

    public static void logEvent(String event, Map<String, String> params) {
        if (sessionBegun) {
            events.add(event + params);
        }
    }
}
