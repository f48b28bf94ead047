/*
 * Event identified by an int code. Subclasses add further codes as static constants, while the
 * base class defines ERROR as 0 and JOINED as 1.
 */
package com.galvevik.vera.grid.channel;

public class ChannelEvent {
  /**
   * Leaves event at 0, the same code as ERROR.
   */
  ChannelEvent() {
  }

  ChannelEvent(int event) {
    this.event = event;
  }

  private int event;

  public int getEvent() {
    return this.event;
  }

  public static final ChannelEvent ERROR = new ChannelEvent(0);
  public static final ChannelEvent JOINED = new ChannelEvent(1);
}
