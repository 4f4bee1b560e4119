/*
 * Carries a local service to the screen that binds it, holding the service only weakly, so the
 * binder alone never keeps it alive.
 */
package net.rendavo.dourous.salehalmaghamsi;

import android.os.Binder;

import java.lang.ref.WeakReference;

/** The binder a local service returns: it hands the bound screen the service itself. */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<T>(service);
    }
}
