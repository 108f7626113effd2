package com.mivorio.dev137436.app253562;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the bound services; it holds the service itself.
 */
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
