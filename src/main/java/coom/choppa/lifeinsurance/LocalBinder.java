/*
 * Wraps a service object in a Binder so that a client binding in the same process gets that object
 * back through getService.
 */
package coom.choppa.lifeinsurance;

import android.os.Binder;

/**
 * Hands a service running in this process to the client that binds it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
