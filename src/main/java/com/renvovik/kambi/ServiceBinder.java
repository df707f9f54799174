package com.renvovik.kambi;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Hands bound clients the service itself; a binder they keep doesn't keep the service alive
public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
