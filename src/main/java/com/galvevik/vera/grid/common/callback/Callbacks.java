/*
 * Keeps a set of listeners by weak reference, so registering an object does not keep it alive, and
 * a listener whose only strong reference is held here can disappear silently. Entries are compared
 * by identity. Cleared references are pruned whenever register, unregister or doOnAll walks the
 * queue. The ConcurrentLinkedQueue lets these walks run alongside other calls without
 * ConcurrentModificationException, each seeing a weakly consistent view.
 */
package com.galvevik.vera.grid.common.callback;

import android.util.Log;

import com.galvevik.vera.grid.common.Registration;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Class holding registered references of type T.
 *
 * @param <T> the type of objects to be held
 */
public class Callbacks<T> implements Registration<T> {
    /** Defines logging tag */
    private final String tag = "Callbacks";
    /** Holds weak references of registered object of type T */
    private ConcurrentLinkedQueue<WeakReference<T>> callbacks;

    public Callbacks() {
        callbacks = new ConcurrentLinkedQueue<>();
    }

    @Override
    public void register(T object) {
        Iterator<WeakReference<T>> it = callbacks.iterator();
        while (it.hasNext()) {
            WeakReference<T> weakRef = it.next();
            T notifiable = weakRef.get();

            if (notifiable == null) {
                Log.w(tag, "Releasing null pointing reference");
                it.remove();
                continue;
            }

            // Identity, not equals, decides duplicates, so registering the same instance twice
            // keeps a single entry.
            if (notifiable == object) {
                return;
            }
        }

        WeakReference<T> subscriber = new WeakReference<>(object);
        callbacks.add(subscriber);
        Log.d(tag, "Subscriber registered: " + object);
    }

    @Override
    public void unregister(T object) {
        Iterator<WeakReference<T>> it = callbacks.iterator();
        while (it.hasNext()) {
            WeakReference<T> weakReference = it.next();
            T referent = weakReference.get();

            // Removes every entry for the object, along with any cleared entries met along the
            // way.
            if (referent == null || referent == object) {
                if (referent == null) {
                    Log.w(tag, "Releasing null pointing reference");
                } else {
                    Log.d(tag, "Subscriber unregistered: " + object);
                }
                it.remove();
            }
        }
    }

    @Override
    public boolean isRegistered(T object) {
        for (WeakReference<T> ref : callbacks) {
            // Compares by identity and prunes nothing.
            if (ref.get() == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Perform specified operation on each registered object of type T.
     *
     * @param operation specified operation
     */
    public void doOnAll(CallbackOperation<T> operation) {
        Iterator<WeakReference<T>> it = callbacks.iterator();
        while (it.hasNext()) {
            WeakReference<T> weakRef = it.next();
            T notifiable = weakRef.get();
            if (notifiable == null) {
                Log.w(tag, "Releasing null pointing reference");
                it.remove();
            } else {
                Log.d(tag, "Performing operation for subscriber: " + notifiable);
                // The operation runs on the caller's thread for each live listener, in
                // registration order.
                operation.perform(notifiable);
            }
        }
    }
}
