package com.ixlevan.usaindiana;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service, held weakly. */
public class ServiceBinder<S> extends Binder {
    public final WeakReference<S> serviceReference;

    public ServiceBinder(S service) {
        serviceReference = new WeakReference<S>(service);
    }
}
