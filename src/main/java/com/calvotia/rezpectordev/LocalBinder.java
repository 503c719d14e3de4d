/*
 * Holds its service weakly, so the binder does not keep it alive; serviceRef.get() can return null
 * once the service is gone.
 */
package com.calvotia.rezpectordev;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that the app's bound services hand to their clients: it holds the service itself, so a
 * client in the same process calls it directly.
 */
public class LocalBinder<S> extends Binder
{
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service)
    {
        serviceRef = new WeakReference<S>(service);
    }
}
