package com.gallefen.safare.net;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; serviceRef gives the service itself.
 */
public class LocalBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        // Weak, so get() returns null once the service is collected.
        serviceRef = new WeakReference<>(service);
    }
}
