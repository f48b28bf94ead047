/*
 * Holds string constants, most of them dotted keys that share one common prefix, plus a few plain
 * values: a long of -1, a bracketed token and an unprefixed parameter name. The class has no
 * methods and no state, and other code refers to the fields by name. Each field is a static final
 * constant with a literal initialiser, so Java inlines its value into every class that uses it. A
 * changed value therefore reaches callers only once they are recompiled.
 */
package com.galvevik.vera.swyx.consts;

public class PrefsConsts {
  public static final String PREFS_CONNECTED_SERVER = "com.ixlalio.umca.swyx.PREFS_CONNECTED_SERVER";
  public static final String PREFS_CERT_CONTAINER = "com.ixlalio.umca.swyx.PREFS_CERT_CONTAINER";
  public static final String PREFS_CERT_PASSCODE = "com.ixlalio.umca.swyx.PREFS_CERT_PASSCODE";
  public static final String PREFS_CERT_THUMBPRINT = "com.ixlalio.umca.swyx.PREFS_CERT_THUMBPRINT";
  public static final String PREFS_UUID = "com.ixlalio.umca.swyx.PREFS_UUID";
  /**
   * The literal after the prefix drops the PREFS_ part of the field name, so search stored data by
   * the literal, not the identifier.
   */
  public static final String PREFS_REMOTE_CONNECTOR_MODE = "com.ixlalio.umca.swyx.REMOTE_CONNECTOR_MODE";
  public static final String PREFS_REALM = "com.ixlalio.umca.swyx.PREFS_REALM";
  /**
   * Field and literal differ in form: the identifier starts with KEY_ and ends in PASS, while the
   * literal ends in PASSWORD.
   */
  public static final String KEY_PREFS_PASS = "com.ixlalio.umca.swyx.PASSWORD";
  public static final String PREFS_USER_NAME = "com.ixlalio.umca.swyx.USERNAME";
  public static final String PREFS_SIPTOKEN_TIMESTAMP = "com.ixlalio.umca.swyx.PREFS_SIPTOKEN_TIMESTAMP";
  public static final String PREFS_PN_TOKEN = "com.ixlalio.umca.swyx.PREFS_PN_TOKEN";

  public static final String PREF_KEY_SESSION_TOKENS = "com.ixlalio.umca.swyx.TOKENS";


  /**
   * Besides the server and connection mode keys, four server keys follow, one for each pairing of
   * internal or external with master or slave.
   */
  public static final String PREFS_SERVER_MODE = "com.ixlalio.umca.swyx.SERVER_MODE";
  public static final String PREFS_CONNECTION_MODE = "com.ixlalio.umca.swyx.CONNECTION_MODE";
  public static final String PREFS_SERVER_INTERNAL_MASTER = "com.ixlalio.umca.swyx.SERVER_INTERNAL_MASTER";
  public static final String PREFS_SERVER_INTERNAL_SLAVE = "com.ixlalio.umca.swyx.SERVER_INTERNAL_SLAVE";
  public static final String PREFS_SERVER_EXTERNAL_MASTER = "com.ixlalio.umca.swyx.SERVER_EXTERNAL_MASTER";
  public static final String PREFS_SERVER_EXTERNAL_SLAVE = "com.ixlalio.umca.swyx.SERVER_EXTERNAL_SLAVE";
  public static final String PREFS_SIP_TOKEN = "com.ixlalio.umca.swyx.PREFS_SIP_TOKEN";

  public static final String PREF_FAVORITE_TOGGLE_MODE = "com.ixlalio.umca.swyx.FAVORITE_TOGGLE_MODE";

  public static final String PREF_TENANT = "com.ixlalio.umca.swyx.TENANT";
  public static final String PREF_OEM_ID = "com.ixlalio.umca.swyx.OEM_ID";
  public static final String PREF_LOG_ENABLED = "com.ixlalio.umca.swyx.PREF_LOG_ENABLED";
  public static final String PREF_REST_PRESENCE_TIMESTAMP = "com.ixlalio.umca.swyx.PREF_REST_PRESENCE_TIMESTAMP";
  /**
   * The literal ends in PREFS_PHONEBOOK_TIMESTAMP and has none of the REST_ wording that appears
   * in the field name.
   */
  public static final String PREF_REST_PHONEBOOK_TIMESTAMP = "com.ixlalio.umca.swyx.PREFS_PHONEBOOK_TIMESTAMP";
  public static final String PREF_DIALMODE = "com.ixlalio.umca.swyx.PREF_DIALMODE";
  public static final String PREF_CALL_RUNNING_FROM_ACTIVE_APP = "com.ixlalio.umca.swyx.PREF_CALL_RUNNING_FROM_ACTIVE_APP";
  public static final String PREF_GET_PHONE_LOCK_STATE_BEFORE_CALL = "com.ixlalio.umca.swyx.PREF_GET_PHONE_LOCK_STATE_BEFORE_CALL";
  public static final String PREF_ONLINE_HELP_URI = "com.ixlalio.umca.swyx.ONLINE_HELP_URI";

  public static final String PREF_KEY_SWYX = "com.ixlalio.umca.swyx.ACCOUNT";
  public static final String PREF_LOCAL_CONTACTS_ENABLED = "com.ixlalio.umca.swyx.PREF_LOCAL_CONTACTS_ENABLED";
  public static final String PREF_CONTACT_PRINT_ORDER_MODE = "com.ixlalio.umca.swyx.PREF_CONTACT_PRINT_ORDER_MODE";
  public static final String PREF_CONTACT_SORT_FIELD_MODE = "com.ixlalio.umca.swyx.PREF_CONTACT_SORT_FIELD_MODE";
  public static final String PREF_CONTACT_SWAP_CORRECT_FORE_LAST_NAME_ORDER = "com.ixlalio.umca.swyx.PREF_CONTACT_SWAP_CORRECT_FORE_LAST_NAME_ORDER";

  /**
   * Unlike the string constants around it, this is a long value of -1, so it cannot be used where
   * a key string is expected.
   */
  public static final long LOCAL_CONTACT_TIMESTAMP_NEVER = -1;
  public static final String PREF_LOCAL_CONTACT_TIMESTAMP = "com.ixlalio.umca.swyx.PREF_LOCAL_CONTACT_TIMESTAMP";

  public static final String PREF_IS_FIRST_LOGIN = "com.ixlalio.umca.swyx.PREF_IS_FIRST_LOGIN";
  public static final String PREF_IS_SIGN_IN_CLICKED = "com.ixlalio.umca.swyx.PREF_IS_SIGN_IN_CLICKED";

  public static final String LOCAL_FAVORITES_KEY = "com.ixlalio.umca.swyx.LOCAL_FAVORITES_KEY";

  /**
   * Both literals spell TERM_CONDITIONS rather than the TERMSANDCONDITIONS of the field names, and
   * the pair differ only in their final word.
   */
  public static final String PREF_TERMSANDCONDITIONS_ACCEPTED_VERSIONNAME = "com.ixlalio.umca.swyx.PREF_TERM_CONDITIONS_ACCEPTED_VERSIONNAME";
  public static final String PREF_TERMSANDCONDITIONS_ACCEPTED_VERSIONCODE = "com.ixlalio.umca.swyx.PREF_TERM_CONDITIONS_ACCEPTED_VERSIONCODE";

  /**
   * The literal omits the _ID suffix that the field name carries.
   */
  public static final String PREF_GLOBAL_RINGTONE_ID = "com.ixlalio.umca.swyx.GLOBAL_RINGTONE";

  public static final String PREF_LAST_FULLSYNC_SWYX = "com.ixlalio.umca.swyx.LAST_FULLSYNC_SWYX";
  public static final String PREF_LAST_FULLSYNC_STEP_SWYX = "com.ixlalio.umca.swyx.LAST_FULLSYNC_STEP_SWYX";

  /**
   * Each of the three forwarding kinds (all calls, busy, no reply) has a base key, a _FORWARD_TO
   * key and a _FORWARD_TO_SYNCINFO key, and no reply adds one more key for seconds.
   */
  public static final String PREF_FWD_ALL_CALLS = "com.ixlalio.umca.swyx.FWD_ALL_CALLS";
  public static final String PREF_FWD_ALL_CALLS_FORWARD_TO = "com.ixlalio.umca.swyx.FWD_ALL_CALLS_FORWARD_TO";
  public static final String PREF_FWD_ALL_CALLS_FORWARD_TO_SYNCINFO = "ccom.ixlalio.umca.swyx.PREF_FWD_ALL_CALLS_FORWARD_TO_SYNCINFO";
  public static final String PREF_FWD_BUSY = "com.ixlalio.umca.swyx.FWD_BUSY";
  public static final String PREF_FWD_BUSY_FORWARD_TO = "com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO";
  public static final String PREF_FWD_BUSY_FORWARD_TO_SYNCINFO = "com.ixlalio.umca.swyx.FWD_BUSY_FORWARD_TO_SYNCINFO";
  public static final String PREF_FWD_NO_REPLY = "com.ixlalio.umca.swyx.FWD_NO_REPLY";
  public static final String PREF_FWD_NO_REPLY_FORWARD_TO = "com.ixlalio.umca.swyx.FWD_NO_REPLY_FORWARD_TO";
  public static final String PREF_FWD_NO_REPLY_FORWARD_TO_SYNCINFO = "com.ixlalio.umca.swyx.PREF_FWD_NO_REPLY_FORWARD_TO_SYNCINFO";
  public static final String PREF_FWD_NO_REPLY_AFTER_SECONDS = "com.ixlalio.umca.swyx.FWD_NO_REPLY_AFTER_SECONDS";
  /**
   * Unlike its neighbours, this string has no dotted prefix and does not follow the key naming
   * pattern.
   */
  public static final String FWD_PREF_VOICEMAIL = "[voicemail]";
  public static final String PREF_OUTGOING_NUMBER = "com.ixlalio.umca.swyx.OUTGOING_NUMBER";
  /**
   * Here and in the ask-on-empty key two lines down, the literal spells out PASSWORD where the
   * field name says PASS.
   */
  public static final String PREF_REMEMBER_PASS = "com.ixlalio.umca.swyx.REMEMBER_PASSWORD";
  public static final String PREF_CLEAR_PASS = "com.ixlalio.umca.swyx.PREF_CLEAR_PASS";
  public static final String PREF_ASK_ON_EMPTY_PASS = "com.ixlalio.umca.swyx.ASK_ON_EMPTY_PASSWORD";
  public static final String PREF_HIDE_CALLER_ID = "com.ixlalio.umca.swyx.HIE_CALLER_ID";
  public static final String PREF_CHAT_ENABLED = "com.ixlalio.umca.swyx.PREF_CHAT_ENABLED";
  public static final String PREF_DO_NOT_DISTURB_WIDGET_ENABLED = "com.ixlalio.umca.swyx.PREF_DO_NOT_DISTURB_WIDGET_ENABLED";




  public static final String PREF_REGISTRAR = "com.ixlalio.umca.swyx.REGISTRAR";

  /**
   * The literal has no dotted prefix and differs from the field name, with no underscore between
   * NUMBER and CHOOSEN, so match it by this exact value.
   */
  public static final String PARAMETER_NUMBER_CHOOSEN = "PARAMETER_NUMBERCHOOSEN";

  /**
   * chat
   */
  public static final String PREF_IM_EMAIL = "com.ixlalio.umca.swyx.PREF_IM_EMAIL";
  public static final String PREF_IM_PASSWORD = "com.ixlalio.umca.swyx.PREF_IM_PASSWORD";
  public static final String PREF_IM_MUTED_CONVERSATIONS = "com.ixlalio.umca.swyx.PREF_IM_MUTED_CONVERSATIONS";
  public static final String PREF_IM_DRAFT_MESSAGES = "com.ixlalio.umca.swyx.PREF_IM_DRAFT_MESSAGES";

  public static final String PREF_CONTACTS_LISTPOS = "com.ixlalio.umca.swyx.PREF_CONTACTS_LISTPOS";

}
