/*
 * Collects channel classes in order, along with per-class message callbacks and listeners, stack
 * listeners, one socket provider and class-keyed dependency providers. build() then creates each
 * channel through reflection and wires it with all of these. The stack listeners go to the last
 * channel only, and each channel is added to a ChannelStack, which chains it to the one before.
 * The builder keeps its state after build(), so a second build creates fresh instances with the
 * same setup.
 */
package com.galvevik.vera.grid.channel;

import android.util.Log;
import android.util.Pair;

import com.galvevik.vera.grid.SocketProvider;
import com.galvevik.vera.grid.phoenix.IMessageCallback;

import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ChannelStackBuilder {

  private final String tag = ChannelStackBuilder.class.getSimpleName();
  private final List<Class<? extends GridChannel>> channels;
  private final Map<Class<? extends GridChannel>, Map<String, IMessageCallback>> callbacks;
  private final Map<Class<? extends GridChannel>, Set<ChannelListener>> channelListeners;
  private Set<ChannelStackListener> stackListeners;
  private SocketProvider socketProvider;
  private HashMap<Class, GridChannelDependencyProvider> dependencyProviders;

  public ChannelStackBuilder() {
    channels = new LinkedList<>();
    stackListeners = new HashSet<>();
    callbacks = new LinkedHashMap<>();
    channelListeners = new HashMap<>();
    dependencyProviders = new HashMap<>();
  }

  public ChannelStackBuilder channel(Class<? extends GridChannel> channel) throws IllegalStateException, IllegalArgumentException{
    // The duplicate check runs first, but null can never be in the list, so a null argument still
    // reaches the IllegalArgumentException below.
    if(channels.contains(channel)){
      throw new IllegalStateException("Channel already appended: " + channel);
    }

    if(channel == null){
      throw new IllegalArgumentException("Channel cannot be null.");
    }

    channels.add(channel);
    return this;
  }

  public ChannelStackBuilder addMessageCallback(Class<? extends GridChannel> channel, Pair<String, IMessageCallback> eventCallbackPair){
    Map<String, IMessageCallback> channelCallbacks = callbacks.get(channel);
    if(channelCallbacks == null){
      channelCallbacks = new LinkedHashMap<>();
      callbacks.put(channel, channelCallbacks);
    }
    // A second callback for the same event name on the same channel replaces the first.
    channelCallbacks.put(eventCallbackPair.first, eventCallbackPair.second);
    return this;
  }

  /**
   * Listeners are kept in a HashSet, so they are subscribed in no fixed order, and adding the same
   * listener twice has no effect.
   */
  public ChannelStackBuilder addChannelListener(Class<? extends GridChannel> channel, ChannelListener listener) {
    Set<ChannelListener> listeners = channelListeners.get(channel);
    if(listeners == null){
      listeners = new HashSet<>();
      channelListeners.put(channel, listeners);
    }
    listeners.add(listener);
    return this;
  }

  public ChannelStackBuilder addStackListener(ChannelStackListener stackListener) {
    stackListeners.add(stackListener);
    return this;
  }

  /**
   * Can be set only once per builder. A second call throws IllegalStateException, even with the
   * same provider.
   */
  public ChannelStackBuilder socketProvider(SocketProvider socketProvider) throws IllegalStateException, IllegalArgumentException {
    if(this.socketProvider != null){
      throw new IllegalStateException("Socket provider is already assigned to builder");
    }
    if(socketProvider == null){
      throw new IllegalArgumentException("Socket provider cannot be null.");
    }
    this.socketProvider = socketProvider;
    return this;
  }


  /**
   * Passing no argument, or a null array, uses each channel's no-argument constructor. A single
   * argument is passed to every channel's constructor.
   */
  public ChannelStack build(Object... parameters) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

    if(parameters != null && parameters.length > 1){
      throw new IllegalArgumentException("Only 1 invoker parameter acceptable.");
    }

    Log.v(tag, "We are about to channel [ BUILD STACK ]: " + this);
    ChannelStack channelStack = new ChannelStack();
    for(Class<? extends GridChannel> channel : channels){
      GridChannel gridChannel = instantiate(channel, parameters);
      int index = channels.indexOf(channel);
      // Only the last class gets the stack listeners. For example, with three channels, index 2 is
      // the one subscribed. Because channel() rejects duplicates, indexOf finds exactly this
      // position.
      if(index == channels.size() - 1){
        for(ChannelStackListener ChannelListener : stackListeners){
          gridChannel.subscribeInternal(ChannelListener);
        }
      }
      // Adding in list order is what lets ChannelStack subscribe each channel to the one before
      // it.
      channelStack.add(gridChannel);
    }
    Log.v(tag, "We are about to channel [ STACK ]: " + channelStack);
    return channelStack;
  }

  /**
   * A second provider for the same class replaces the first. Every channel built afterwards
   * receives all registered providers.
   */
  public ChannelStackBuilder registerDependencyProvider(Class className, GridChannelDependencyProvider provider) {
    dependencyProviders.put(className, provider);
    return this;
  }

  /**
   * Creates an instance of the given channel and wires its socket provider, dependency providers,
   * message callbacks and listeners.
   */
  private GridChannel instantiate(Class<? extends GridChannel> channel, Object... parameters) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {

    if(parameters != null && parameters.length > 1){
      throw new IllegalArgumentException("Only 1 invoker parameter acceptable.");
    }

    // Use invoker
    GridChannel channelObj;
    if(parameters == null || parameters.length == 0){
      // Uses whichever public constructor getConstructors lists first. A class with no public
      // constructor makes this throw ArrayIndexOutOfBoundsException.
      channelObj = (GridChannel) channel.getConstructors()[0].newInstance();
    }else {
      // The chosen constructor must accept this one argument, or newInstance throws
      // IllegalArgumentException.
      channelObj = (GridChannel) channel.getConstructors()[0].newInstance(parameters[0]);
    }

    // Add the appropriate socket provider.
    channelObj.setSocketProvider(socketProvider);

    // Register dependency providers
    for (Class clazz : dependencyProviders.keySet()) {
      // Each channel gets every registered dependency provider, not only the ones for its own
      // class.
      channelObj.registerDependencyProvider(clazz, dependencyProviders.get(clazz));
    }

    // Callbacks
    Map<String, IMessageCallback> callbacksPerChannel = callbacks.get(channel);
    // Channels without registered callbacks are skipped here, not given an empty map.
    if (callbacksPerChannel != null) {
      for (Map.Entry<String, IMessageCallback> entry : callbacksPerChannel.entrySet()) {
        channelObj.addCallback(entry.getKey(), entry.getValue());
      }
    }

    Set<ChannelListener> channelListeners = this.channelListeners.get(channel);
    if(channelListeners != null){
      for(ChannelListener channelListener : channelListeners){
        channelObj.subscribeInternal(channelListener);
      }
    }

    // The channel is not yet joined or chained. build() does the chaining through
    // ChannelStack.add.
    return channelObj;
  }
}
