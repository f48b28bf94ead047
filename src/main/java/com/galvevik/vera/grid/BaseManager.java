package com.galvevik.vera.grid;

import android.util.Log;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * T is the listener type and E is the event type. The two listener sets are independent, and
 * subclasses decide how an event maps to listener calls. Both sets are CopyOnWriteArraySet, so a
 * listener can subscribe or unsubscribe while a notification loop is running without a
 * ConcurrentModificationException.
 */
public abstract class BaseManager<T, E> {
  private final String tag = getClass().getSimpleName();

  /**
   * Set of platform specific listeners.
   *
   * Should be kept the same as the {@link #mSubscriberInternalList} to have the same callbacks triggered.
   */
  protected Set<T> mSubscriberList = new CopyOnWriteArraySet<>();

  /**
   * internal listeners stack.
   *
   * Kept internal of the AAR to handle some logic internally.
   */
  protected Set<T> mSubscriberInternalList = new CopyOnWriteArraySet<>();

  /**
   * Add a listener for now.
   */
  public void subscribe(T listener) {
    doSubscribe(mSubscriberList, listener);
  }

  /**
   * Removes a listener.
   */
  public void unsubscribe(T listener) {
    doUnsubscribe(mSubscriberList, listener);
  }

  /**
   * Add a listener for now.
   */
  public  void subscribeInternal(T listener) {
    doSubscribe(mSubscriberInternalList, listener);
  }

  /**
   * Removes a listener.
   */
  public void unsubscribeInternal(T listener) {
    doUnsubscribe(mSubscriberInternalList, listener);
  }

  /**----------------------------------------------------------
   * PRIVATE.
   *----------------------------------------------------------*/

  private void doUnsubscribe(Set<T> listeners, T listener) {
    // Removing a listener that is not present only logs a warning.
    if (!listeners.contains(listener)) {
      Log.w(tag, String.format("Listener already un subscribed: [ count: %d ]: %s", listeners.size(), listener));

    } else {
      if (listeners.remove(listener)) {
        Log.v(tag, String.format("Listener un subscribed: [ count: %d ]: %s", listeners.size(), listener));

      } else {
        Log.w(tag, String.format("Listener not un subscribed: [ count: %d ]: %s", listeners.size(), listener));
      }
    }
  }

  private void doSubscribe(Set<T> listeners, T listener) {
    // A listener that is already present is skipped silently. The set would reject the duplicate
    // anyway; this return only avoids the warning log.
    if (listeners.contains(listener)) {
      return;
    }

    if (listeners.add(listener)) {
      Log.v(tag, String.format("Listener subscribed: [ count: %d ]: %s", listeners.size(), listener));

    } else {
      Log.w(tag, String.format("Listener not subscribed: [ count: %d ]: %s", listeners.size(), listener));
    }
  }

  /**----------------------------------------------------------
   * ABSTRACT.
   *----------------------------------------------------------*/

  /**
   * Notify all the {@link #mSubscriberList} observers
   */
  protected abstract void notifyObservers(final E event, Object... objects) ;

  /**
   * Notify all the {@link #mSubscriberInternalList} observers
   */
  protected abstract void notifyInternalObservers(final E event, Object... objects) ;

}
