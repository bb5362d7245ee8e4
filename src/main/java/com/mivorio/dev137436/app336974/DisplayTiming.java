package com.mivorio.dev137436.app336974;

/**
 * When an interstitial ad runs the caller's pending action.
 */
public enum DisplayTiming {
    RUN_BEFORE_SHOWING, RUN_AFTER_SHOWING, RUN_ON_CLOSED, RUN_ON_CLOSED_OR_FAILED
}
