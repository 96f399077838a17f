/*
 * Hands a bound client its service through a weak reference, so the binder does not keep the
 * service alive and get() may return null.
 */
package com.lanterio.lagu.nissasabyan.atouna.el.toufoule;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder a local service returns from onBind; the bound client reads the service back through
 * serviceReference.get().
 */
public class ServiceBinder<S> extends Binder
{
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service)
	{
		serviceReference = new WeakReference<S>(service);
	}
}
