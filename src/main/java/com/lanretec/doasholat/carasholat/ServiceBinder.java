package com.lanretec.doasholat.carasholat;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that hands a bound client the local service instance.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
