/*
 * Holds one service object for the life of the binder, so a client in the same process casts the
 * onBind result and calls getService to reach the service directly.
 */
package com.fenvirel.jfla;

import android.os.Binder;

/**
 * The Binder that a service returns from onBind: a bound client in the same process gets the
 * service itself back from it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    //----------------------------------------------------------------------------------------------
    public ServiceBinder(T service) {
        this.service = service;
    } // constructor


    //----------------------------------------------------------------------------------------------
    public T getService() {
        return service;
    } // getService
} // ServiceBinder
