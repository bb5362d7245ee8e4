package com.mivorio.dev137436.app336974;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service object itself, held weakly.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> service;

    public LocalBinder(S service) {
        this.service = new WeakReference<S>(service);
    }
}
