package com.alnedor.alikibawimbododo;

import android.os.Binder;

/**
 * A binder handing a bound client the service itself (same process).
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
