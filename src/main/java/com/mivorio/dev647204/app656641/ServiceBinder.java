package com.mivorio.dev647204.app656641;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services return: it hands the client the service itself.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        this.serviceReference = new WeakReference<T>(service);
    }
}
