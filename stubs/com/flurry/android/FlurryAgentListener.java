package com.flurry.android;

/**
 * Stand-in for the analytics SDK's session listener: told when a session begins.
 */
public interface FlurryAgentListener {
    void onSessionStarted();
}
