/*
 * Wraps one service instance in a Binder, so a client that binds can call that service's methods
 * directly through getService.
 */
package com.norretia.Alan.Walker.Greatest.Hits;

import android.os.Binder;

/**
 * The binder a service returns from onBind; it hands the bound service to its client.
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
