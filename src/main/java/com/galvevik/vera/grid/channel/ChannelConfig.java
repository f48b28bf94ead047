/*
 * Holds one API version string per service as compile-time constants. Since they are static final
 * Strings, classes that use them copy the values in at compile time and must be rebuilt after a
 * change here.
 */
package com.galvevik.vera.grid.channel;

public class ChannelConfig {

  /**
   * These first four entries, and the few further ones below, are all "1.0". The others each carry
   * their own version string.
   */
  public static final String SOPHO_API_VERSION = "1.0";
  public static final String MAPPING_API_VERSION = "1.0";
  public static final String EVENT_BUS_API_VERSION = "1.0";
  public static final String REACH_API_VERSION = "1.0";

  public static final String STATUS_API_VERSION = "1.1";
  public static final String SETTINGS_API_VERSION = "2.1";
  public static final String DRIVE_API_VERSION = "2.0";
  public static final String NOTIFICATION_API_VERSION = "2.4";
  public static final String ROSTER_API_VERSION = "2.3";
  public static final String ROSTER_PRESENCE_API_VERSION = "1.0";
  public static final String PROFILE_API_VERSION = "2.0";
  public static final String PHONEBOOK_API_VERSION = "3.0";
  public static final String CHAT_ROOM_API_VERSION = "3.1";
  public static final String AVATAR_API_VERSION = "3.0";
  public static final String ALERTER_API_VERSION = "1.0";
  public static final String AUTHENTICATE_API_VERSION = "2.0";
  public static final String MANAGE_API_VERSION = "4.0";
  public static final String CALL_LOG_API_VERSION = "1.1";
  public static final String MEETING_CONFERENCE_API_VERSION = "1.2";
  public static final String UMC_INSTALLATION_API_VERSION = "1.0";
  public static final String TIME_PLANS_API_VERSION = "1.0";

}
