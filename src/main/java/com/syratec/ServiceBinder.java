/*
 * Lets bound clients reach the service object through the binder they receive.
 */
package com.syratec;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a bound service hands its clients: it holds the service itself. */
public class ServiceBinder<S> extends Binder {
    /**
     * Weak, so get() returns null once the service has been collected.
     */
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
