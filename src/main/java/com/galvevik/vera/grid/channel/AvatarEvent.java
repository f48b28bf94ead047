/*
 * Avatar event constants with codes 2 to 5, after the base codes 0 and 1 defined in ChannelEvent.
 */
package com.galvevik.vera.grid.channel;

public final class AvatarEvent extends ChannelEvent {

  /**
   * Private, so these four constants are the only AvatarEvent instances.
   */
  private AvatarEvent(int event) {
    super(event);
  }

  public static final AvatarEvent AVATAR_UPLOAD = new AvatarEvent(2);
  public static final AvatarEvent AVATAR_DOWNLOAD = new AvatarEvent(3);
  public static final AvatarEvent AVATAR_DELETE = new AvatarEvent(4);
  public static final AvatarEvent AVATAR_ERROR = new AvatarEvent(5);

}
