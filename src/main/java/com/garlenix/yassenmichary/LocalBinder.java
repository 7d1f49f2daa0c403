/*
 * Holds the service weakly, so a bound client's get() can return null once the service has been
 * collected.
 */
package com.garlenix.yassenmichary;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service instance of a local (same process) service.
 */
public class LocalBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
