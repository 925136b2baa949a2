package com.teldedor.laguletto;

import android.os.Binder;

/**
 * Hands a bound service to a client in the same process.
 */
public class LocalBinder<T> extends Binder {

    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * The object itself reaches only clients in the service's own process.
     */
    public T getService() {
        return service;
    }
}
