/*
 * Keeps the service passed at construction and returns that same reference from every getService
 * call, typed by T so callers need no cast.
 */
package com.beltenor;

import android.os.Binder;

/**
 * The Binder a local service returns from onBind: it hands the bound caller the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
