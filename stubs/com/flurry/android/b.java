package com.flurry.android;

/**
 * Stand-in for the analytics SDK's session listener: a() is called when a session begins.
 */
public interface b {
    void a();
}
