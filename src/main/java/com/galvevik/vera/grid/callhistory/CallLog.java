/*
 * A persistable call-history entry that keeps all of its data as strings in one map, keyed by the
 * constants declared here. Getters each read one key, a few substituting defaults (empty caller or
 * callee, normal call type) or deriving a boolean. instantiate writes the map into a GridEntityDTO
 * under CALL_LOG_FIELDS and populateWithData reads it back from that same key, so both must agree.
 * compareTo orders entries newest first by start time.
 */
package com.galvevik.vera.grid.callhistory;

import com.galvevik.vera.grid.database.GridEntityDTO;
import com.galvevik.vera.grid.database.PersistableModel;
import com.galvevik.vera.grid.helper.TimeConversionHelper;
import com.galvevik.vera.grid.helper.UriHelper;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@SuppressWarnings("FieldCanBeLocal")
public final class CallLog extends PersistableModel implements Comparable<CallLog> {
  public static final String CALL_LOG_DB_NAME = "call_log_db";

  public static final String C_TYPE_NORMAL = "normal";
  public static final String C_TYPE_GROUP = "group";
  public static final String C_TYPE_QUEUE = "queue";

  public static final String TYPE_OUTGOING = "outgoing";
  public static final String TYPE_MISSED = "missed";
  public static final String TYPE_INCOMING = "incoming";

  public static final String CALLER = "caller";
  public static final String CALLEE = "callee";
  public static final String START_TIME = "start_time";
  public static final String END_TIME = "end_time";
  public static final String ANSWERED_USER = "answered_user";
  public static final String DURATION = "duration";
  public static final String SESSION_ID = "session_id";
  public static final String CAUSE = "cause";
  public static final String DIRECTION = "direction";
  public static final String MISSED = "missed";
  public static final String REMOTE_IDENTITY = "remote_identity";
  public static final String CTYPE = "ctype";
  public static final String NAME = "name";
  public static final String PREFIX = "prefix";
  public static final String TOPIC = "topic";
  public static final String TRANSCRIPTION = "transcription";
  public static final String VOICEMAIL_ID = "voicemail_id";
  public static final String RECORDING = "recording";
  public static final String PICKED_UP_EXTENSION = "picked_up_extension";
  public static final String PICKED_UP_CALLER = "picked_up_caller";
  public static final String PICKED_UP_BY = "picked_up_by";
  public static final String OTHER_PARTY = "other_party";
  public static final String CALL_RECORDING = "call_recording";
  public static final String VOICEMAIL_DURATION = "voicemail_duration";
  public static final String ANONYMOUS = "anonymous";
  public static final String CALL_LOG_FIELDS = "call_log_fields";

  /**
   * getFields hands out this map itself, so edits through it change the entry; populateWithData
   * reassigns the field to the map read from the entity.
   */
  private Map<String, String> fields;

  public CallLog() {
    super();
    fields = new HashMap<>();
  }

  public Map<String, String> getFields() {
    return fields;
  }

  public String getFieldValue(String key) {
    return fields.get(key);
  }

  /**
   * Overwrites any earlier value for the same key; HashMap also accepts null values.
   */
  public void setFieldValue(String key, String value) {
    fields.put(key, value);
  }

  public void clearFieldValue(String key) {
    fields.remove(key);
  }

  public String getRemoteIdentity() {
    return fields.get(REMOTE_IDENTITY);
  }

  public String getStartTime() {
    return fields.get(START_TIME);
  }

  public String getSessionId() {
    return fields.get(SESSION_ID);
  }

  public String getEndTime() {
    return fields.get(END_TIME);
  }

  public String getDirection() {
    return fields.get(DIRECTION);
  }

  public String getDuration() {
    return fields.get(DURATION);
  }

  public boolean isDirectionOutgoing() {
    return Objects.equals(getDirection(), TYPE_OUTGOING);
  }

  /**
   * Returns an empty string instead of null when the key is absent or mapped to null, unlike most
   * getters here, which pass null through.
   */
  public String getCaller() {
    return fields.get(CALLER) != null ? fields.get(CALLER) : "";
  }

  public String getCallee() {
    return fields.get(CALLEE) != null ? fields.get(CALLEE) : "";
  }

  /**
   * Answered means a duration is stored and is not the literal "0": "12" gives true, "0" gives
   * false, and an absent duration gives false.
   */
  public boolean isAnswered() {
    Object duration = fields.get(DURATION);
    if (duration == null) {
      return false;
    } else {
      return !"0".equals(String.valueOf(duration));
    }
  }

  public String getAdditionalName() {
    return fields.get(NAME);
  }

  public String getPrefix() {
    return fields.get(PREFIX);
  }

  public String getTopic() {
    return fields.get(TOPIC);
  }

  public String getTranscription() {
    return fields.get(TRANSCRIPTION);
  }

  public String getVoicemailId() {
    return fields.get(VOICEMAIL_ID);
  }

  public String getRecording() {
    return fields.get(RECORDING);
  }

  /**
   * An absent type falls back to C_TYPE_NORMAL, which lets isQueueOrGroupCall call
   * equalsIgnoreCase without a null check.
   */
  public String getCallType() {
    String fieldValue = fields.get(CTYPE);
    return fieldValue != null ? fieldValue : C_TYPE_NORMAL;
  }

  /**
   * Returns getIdentifier, the fixed CALL_LOG_DB_NAME, so every CallLog reports the same name.
   */
  @Override
  public String getName() {
    return getIdentifier();
  }

  /**
   * Compares case-insensitively, so "TRUE" or "True" count as missed; an absent value or any other
   * text gives false.
   */
  public boolean isMissedCall() {
    String field = getFieldValue(MISSED);
    if (field == null) {
      return false;
    }
    return field.equalsIgnoreCase("true");
  }

  /**
   * A value containing "@" is treated as a URI and reduced to a number by UriHelper; any other
   * value, including null, is returned as stored.
   */
  public String getAnsweredUserNumber() {
    String answeredUser = fields.get(ANSWERED_USER);
    if (answeredUser != null && answeredUser.contains("@")) {
      answeredUser = UriHelper.parseNumberFromUri(answeredUser);
    }
    return answeredUser;
  }

  public String getPickedUpExtension() {
    return fields.get(PICKED_UP_EXTENSION);
  }

  public String getPickedUpCaller() { return fields.get(PICKED_UP_CALLER); }

  public String getPickedUpBy() {
    return fields.get(PICKED_UP_BY);
  }

  public String getOtherParty() {
    return fields.get(OTHER_PARTY);
  }

  public String getCallRecording() {
    return fields.get(CALL_RECORDING);
  }

  /**
   * Adds the whole map under CALL_LOG_FIELDS on top of whatever the superclass writes;
   * populateWithData reads it back from that key.
   */
  @Override
  public GridEntityDTO instantiate() {
    GridEntityDTO entity = super.instantiate();
    entity.putDataStringMap(CALL_LOG_FIELDS, fields);
    return entity;
  }

  /**
   * Lets the superclass read its data first, then takes the map from CALL_LOG_FIELDS, and returns
   * this so calls can be chained.
   */
  @Override
  public CallLog populateWithData(GridEntityDTO entity) {
    super.populateWithData(entity);
    fields = entity.getDataStringMap(CALL_LOG_FIELDS);
    return this;
  }

  @Override
  public String getIdentifier() {
    return CALL_LOG_DB_NAME;
  }

  /**
   * Matches either group or queue regardless of case.
   */
  public boolean isQueueOrGroupCall() {
    return getCallType().equalsIgnoreCase(CallLog.C_TYPE_GROUP)
            || getCallType().equalsIgnoreCase(C_TYPE_QUEUE);
  }

  // Newest first; entries without a start time sort last.
  @Override
  public int compareTo(CallLog obj) {
    String start = this.getStartTime();
    String end = obj.getStartTime();
    // The null checks come first so parseDateToMillis is only ever given a non-null start time.
    if (start == null && end == null) {
      return 0;
    } else if (start == null) {
      return 1;
    } else if (end == null) {
      return -1;
    }
    // The arguments to Long.compare are swapped to sort descending: with this at 10:00 and obj at
    // 11:00 the result is positive, so obj, the later entry, sorts first.
    long exactDate = TimeConversionHelper.parseDateToMillis(start);
    long compareToDate = TimeConversionHelper.parseDateToMillis(end);
    return Long.compare(compareToDate, exactDate);
  }

  /**
   * Equality and hashCode both defer to PersistableModel, which keeps the two consistent with each
   * other.
   */
  @Override
  public boolean equals(Object obj) {
    return super.equals(obj);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }

  @Override
  public String toString() {
    // Prints "fields=null" instead of throwing when the map reference is null.
    return "fields=" + (fields != null ? fields.toString() : "null");
  }
}
