/*
 * A Binder whose weak reference lets the service be collected; get() may then return null.
 */
package com.welmebex.Anasheed_Atfal_mp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a local service to the activities that bind it. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
