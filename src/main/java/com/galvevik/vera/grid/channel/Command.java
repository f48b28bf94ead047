/*
 * Holds the string event names and a few fixed values that channels send or match when talking to
 * the server, grouped by feature: notifications, status and queues, chat and files, calls,
 * authentication, overrides, phonebook and roster, drive, alerter and channel leave. Every member
 * is a public static final constant, so the class has no state or behaviour of its own. Several
 * strings repeat across groups, for example "logout", "call", "hold", "unhold" and every phonebook
 * and roster value, so comparing strings alone cannot tell those constants apart.
 */
package com.galvevik.vera.grid.channel;

public class Command {

    public static final String NOTIFICATION_SUBSCRIBE   = "subscribe";
    public static final String NOTIFICATION_UNSUBSCRIBE   = "unsubscribe";

    public static final String FETCH_ALL = "fetch_all";

    public static final String LINK_MSUB = "link_msub";
    public static final String UNLINK_MSUB = "unlink_msub";

    public static final String SET_STATUS = "set_status";
    public static final String SET_SUB_STATUS = "set_sub_status";
    /**
     * QUEUE_LOGOUT carries the same "logout" string as AUTHENTICATE_LOGOUT further down, so
     * equals() cannot separate the two.
     */
    public static final String QUEUE_LOGIN = "login";
    public static final String QUEUE_LOGOUT = "logout";
    public static final String LIST_AVAILABLE_STATUSES = "list_available_statuses";

    /**
     * These generic override names differ from the feature-specific SET_STATUS_OVERRIDE and
     * UNSET_STATUS_OVERRIDE further down, whose values are "set_status_override" and
     * "unset_status_override"; pick the one whose string the receiving channel expects.
     */
    public static final String STATUS_SET_OVERRIDE = "set_override";
    public static final String STATUS_UNSET_OVERRIDE = "unset_override";

    public static final String RESET_MISSED_CALLS_COUNTER = "reset_missed_calls_counter";
    public static final String RESET_STATUS = "reset_status";

    /**
     * The two avatar link names end in _link and start with get_, while deletion is a plain action
     * name without either.
     */
    public static final String AVATAR_UPLOAD = "get_avatar_upload_link";
    public static final String AVATAR_DOWNLOAD = "get_avatar_download_link";
    public static final String AVATAR_DELETE = "avatar_delete";

    /**
     * Chat message, history, file, send, start, stop and seen commands use a colon namespace such
     * as "chat:" or "file:", while meeting management from CHAT_UPDATE to
     * CHAT_REMOVE_MULTIPLE_MEMBERS uses plain snake_case names without a prefix.
     */
    public static final String CHAT_MESSAGE_DELETE = "chat:delete";
    public static final String CHAT_MESSAGE_EDIT = "chat:edit";
    public static final String CHAT_UPDATE = "update_meeting";
    public static final String CHAT_CREATE = "create_meeting";
    public static final String CHAT_DELETE = "delete_meeting";
    public static final String CHAT_ADD_MEMBER = "add_member";
    public static final String CHAT_REMOVE_MEMBER = "remove_member";
    public static final String CHAT_CHANGE_ROLE = "set_role";
    public static final String CHAT_ADD_MULTIPLE_MEMBERS = "add_members";
    public static final String CHAT_REMOVE_MULTIPLE_MEMBERS = "remove_members";

    public static final String CHAT_HISTORY = "chat:history";

    public static final String CHAT_FILE_ADD = "file:add";
    public static final String CHAT_FILE_REMOVE = "file:remove";
    public static final String CHAT_FILE_REMOVE_ALL = "file:remove_all";
    public static final String CHAT_FILE_START = "file:start";
    public static final String CHAT_FILE_UPLOAD_LINK = "file:get_upload_link";
    public static final String CHAT_FILE_DOWNLOAD_LINK = "file:get_download_link";

    public static final String CHAT_SEND = "chat:send";

    public static final String CHAT_START = "chat:start";
    public static final String CHAT_STOP = "chat:stop";

    public static final String CHAT_SET_SEEN = "chat:set_seen";

    public static final String GET_CURRENT_STATUS = "get_current_status";

    public static final String PROFILE_GET = "get_profile";
    public static final String PROFILE_SET = "set_profile";

    /**
     * REJECT_CODE and REJECT_PHRASE together match the SIP 486 Busy Here response status and
     * reason phrase.
     */
    public static final String REJECT = "reject";
    public static final int REJECT_CODE = 486;
    public static final String REJECT_PHRASE = "Busy Here";
    public static final String CANCEL = "cancel";
    public static final String INSTALL = "install";
    public static final String UNINSTALL = "uninstall";
    public static final String PHRASE = "phrase";
    public static final String CODE = "code";
    public static final String CALL = "call";
    public static final String HOLD = "hold";
    public static final String REGISTER = "register";
    public static final String UNREGISTER = "unregister";
    public static final String MEDIA = "media";
    public static final String RINGING = "ringing";
    public static final String ANSWER = "answer";
    public static final String BYE = "bye";
    public static final String OK = "ok";
    public static final String ERROR = "error";

    public static final String AUTHENTICATE_GENERATE_TOKEN = "generate_token";
    public static final String AUTHENTICATE_GENERATE_EXT_TOKEN = "generate_external_token";
    public static final String AUTHENTICATE_REFRESH_TOKEN = "refresh_token";
    public static final String AUTHENTICATE_LOGOUT = "logout";
    /**
     * Unlike its neighbours this is a boolean flag, not a command name; as a compile-time constant
     * its value is inlined into every class that reads it, so changing it needs those classes
     * recompiled.
     */
    public static final boolean CALL_PERSIST_REGISTRATION = true;


    /**
     * UNHOLD has the same value as ALERTER_UNHOLD, just as HOLD equals ALERTER_HOLD and CALL
     * equals ALERTER_CALL.
     */
    public static final String UNHOLD = "unhold";
    public static final String SET_CALLERID_OVERRIDE = "set_callerid_override";
    public static final String UNSET_CALLERIDS_OVERRIDE = "unset_callerid_override";
    public static final String SET_FORWARD_OVERRIDE = "set_forward_override";
    public static final String UNSET_FORWARD_OVERRIDE = "unset_forward_override";
    public static final String SET_STATUS_OVERRIDE = "set_status_override";
    public static final String UNSET_STATUS_OVERRIDE = "unset_status_override";
    public static final String SET_DEVICE_OVERRIDE = "set_device_override";
    public static final String UNSET_DEVICE_OVERRIDE = "unset_device_override";
    public static final String GET_CALLERIDS = "get_callerids";
    public static final String SET_TIME_PLAN_OVERRIDE = "set_timeplan_override";
    public static final String UNSET_TIME_PLAN_OVERRIDE = "unset_timeplan_override";
    public static final String PHONEBOOK_CONTACT_CREATE = "contact_create";
    public static final String PHONEBOOK_CONTACT_UPDATE = "contact_update";

    public static final String DIALOX_GET_HISTORY = "get_history";
    public static final String DIALOX_USER_ACTION = "user_action";

    /**
     * The PHONEBOOK_ constants here and the ROSTER_ constants below hold identical strings pair by
     * pair, for example both GROUP_ORDER constants are "group_order".
     */
    public static final String PHONEBOOK_GROUP_ORDER = "group_order";
    public static final String PHONEBOOK_GROUP_CREATE_PRIVATE = "group_create_private";
    public static final String PHONEBOOK_GROUP_UPDATE_PRIVATE = "group_update_private";
    public static final String PHONEBOOK_GROUP_DELETE_PRIVATE = "group_delete_private";
    public static final String PHONEBOOK_MEMBER_ADD = "member_add";
    public static final String PHONEBOOK_MEMBER_REMOVE = "member_remove";
    public static final String PHONEBOOK_MEMBER_ADD_TO_FAVORITE_GROUP = "member_add_to_favorite_group";
    public static final String PHONEBOOK_MEMBER_REMOVE_FROM_FAVORITE_GROUP = "member_remove_from_favorite_group";

    public static final String ROSTER_GROUP_ORDER = "group_order";
    public static final String ROSTER_GROUP_CREATE_PRIVATE = "group_create_private";
    public static final String ROSTER_GROUP_UPDATE_PRIVATE = "group_update_private";
    public static final String ROSTER_GROUP_DELETE_PRIVATE = "group_delete_private";
    public static final String ROSTER_MEMBER_ADD = "member_add";
    public static final String ROSTER_MEMBER_REMOVE = "member_remove";
    public static final String ROSTER_MEMBER_ADD_TO_FAVORITE_GROUP = "member_add_to_favorite_group";
    public static final String ROSTER_MEMBER_REMOVE_FROM_FAVORITE_GROUP = "member_remove_from_favorite_group";

    public static final String SETTINGS_UPDATE = "settings_update";

    /**
     * These drive link names are the unprefixed forms of CHAT_FILE_UPLOAD_LINK and
     * CHAT_FILE_DOWNLOAD_LINK, which put "file:" in front.
     */
    public static final String DRIVE_GET_DOWNLOAD_LINK = "get_download_link";
    public static final String DRIVE_GET_UPLOAD_LINK = "get_upload_link";
    public static final String DRIVE_DELETE_FILE = "delete_file";

    public static final String ALERTER_CALL = "call";
    public static final String ALERTER_CONFERENCE = "conference";
    public static final String ALERTER_TOGGLE = "toggle";
    public static final String ALERTER_RECORD = "record";
    public static final String ALERTER_DEVSWITCH = "devswitch";
    public static final String ALERTER_HOLD = "hold";
    public static final String ALERTER_UNHOLD = "unhold";
    public static final String ALERTER_PICKUP = "pickup";
    public static final String ALERTER_HANGUP = "hangup";
    public static final String ALERTER_MAKE_CALL = "makecall";
    public static final String ALERTER_TRANSFER = "transfer";

    /**
     * Constant names and values differ here: FORWARD_BLIND is "forward" and FORWARD_JOIN is
     * "join", so search by value when tracing traffic.
     */
    public static final String FORWARD_BLIND = "forward";
    public static final String FORWARD_JOIN = "join";

    /**
     * "phx_leave" follows the Phoenix channels protocol's reserved phx_ event naming rather than
     * the application's own command names.
     */
    public static final String LEAVE_CHANNEL = "phx_leave";


}
