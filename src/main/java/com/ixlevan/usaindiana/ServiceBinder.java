/*
 * Hands the service to bound clients through a weak reference, so the binder alone never keeps the
 * service alive.
 */
package com.ixlevan.usaindiana;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind. Clients take the service from serviceReference,
 * which yields null once the service is gone.
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		serviceReference = new WeakReference<S>(service);
	}
}
