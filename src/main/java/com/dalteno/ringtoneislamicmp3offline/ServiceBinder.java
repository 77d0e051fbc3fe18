package com.dalteno.ringtoneislamicmp3offline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed out by the playback services; it holds the service weakly so a bound
 * activity can reach it without keeping it alive.
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> serviceRef;

	public ServiceBinder(final T service) {
		serviceRef = new WeakReference<T>(service);
	}
}
