/*
 * Holds built channels in insertion order, at most one per class, and can look them up by class.
 * Adding a channel subscribes it to the channel added before it, chaining them in order. run()
 * calls join on the first channel only. The chaining needs add to be called in stack order, as
 * ChannelStackBuilder.build does.
 */
package com.galvevik.vera.grid.channel;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

public class ChannelStack implements Runnable {

  private final String tag = this.getClass().getSimpleName();
  private final LinkedList<GridChannel> channels;
  private final Map<Class<? extends GridChannel>, GridChannel> channelsMap;

  ChannelStack(){
    channels = new LinkedList<>();
    channelsMap = new LinkedHashMap<>();
  }

  synchronized void add(GridChannel channel){
    // A second channel of a class already present is skipped with a warning and is not chained.
    if(!channelsMap.containsKey(channel.getClass())){
      channels.add(channel);
      channelsMap.put(channel.getClass(), channel);
      Log.d(tag, String.format("We are about to channel [ PUT ]: %s , size: %d", channel, channelsMap.size()));
      // The channel was just appended, so its index is the last one. An index of 0 means it is the
      // first channel and has nothing to subscribe to.
      int currentIndex = channels.indexOf(channel);
      if(currentIndex > 0) {
        GridChannel previous = channels.get(currentIndex - 1);
        previous.subscribeInternal(channel);
      }
    } else {
      Log.w(tag, "We are about to channel [ SKIP ]: " + channel);
    }
  }

  public GridChannel getChannel(Class<? extends GridChannel> clazz){
    return this.channelsMap.get(clazz);
  }

  public GridChannel getLast(){
    // Throws NoSuchElementException if no channel was added.
    return this.channels.getLast();
  }

  @Override
  public void run() {
    // On an empty stack, get(0) throws IndexOutOfBoundsException, so the null check below never
    // sees that case.
    GridChannel channel = channels.get(0);
    if(channel != null){
      channel.join();
    }
  }
}
