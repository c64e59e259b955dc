package com.jaltania.uzsuralar;

import android.os.Binder;

/** Hands a bound caller in this process the service itself. */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * The same instance the binder was built with, so only a caller in this process can use it.
     */
    public T getService() {
        return(service);
    }
}
