package com.galnerio.santridigital;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service returns from onBind(); a bound client takes the service itself from
 * serviceRef. The reference is weak so that a client does not keep a destroyed service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        // get() returns null once the service has been collected, so a client has to check it.
        serviceRef = new WeakReference<>(service);
    }
}
