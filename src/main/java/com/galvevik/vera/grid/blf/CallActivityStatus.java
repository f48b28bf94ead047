/*
 * String constants naming call activity states, each a lowercase word or underscore-joined phrase,
 * with no behavior and no instances needed.
 */
package com.galvevik.vera.grid.blf;

public class CallActivityStatus {

  public static final String NONE = "none";
  public static final String DELIVERED = "delivered";
  public static final String ORIGINATED = "originated";
  public static final String ESTABLISHED = "established";
  public static final String MEETING = "meeting";
  public static final String THREE_WAY = "three_way";

}
