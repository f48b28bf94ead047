/*
 * Turns error codes and server envelopes into GridError objects. Code constants pair with English
 * texts in a static map that build and transform(Envelope, String) read. The Envelope overloads
 * walk payload, then "response", and take the code and text from its "code", "reason" or
 * "description" field, falling back to UNCOVERED_ERROR, SERVER_ERROR or the caller's code. The
 * Context overload also passes the server text through extractErrorCodeMessage, where a string
 * resource named after an eight-character code replaces it.
 */
package com.galvevik.vera.grid.error;

import android.content.Context;
import android.text.TextUtils;

import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;

/**
 * This builder builds {@link GridError} objects from the listed error codes, or from the error code and
 * the error message sent by the server.
 * <p>
 * The message can also be taken from a string resource named after an 8 character error code such as MEC01000.
 * This is to achieve multiple language interpretation of errors.
 */

public class ErrorBuilder {

    //======Server error codes======
    // The error code wasn't found in the mErrorCodeMap map.
    public static final String UNCOVERED_ERROR = "10000";
    /**
     * Its map text is the same "Error occurred." literal the transform methods use as their
     * default description.
     */
    public static final String ERROR_OCCURRED = "11500";
    public static final String NO_INTERNET_CONNECTION = "10500";
    public static final String SOPHO_NO_ENDPOINT = "11800";
    public static final String SOPHO_CHANNEL_SOPHO_PARAMS_NOT_COMPLETE = "11801";
    public static final String SOPHO_CHANNEL_DISABLED = "11802";
    /**
     * A code constant, distinct from ErrorType.SERVER_ERROR: extractErrorCode returns it for a
     * null or empty code, and every transform branch that takes a server "reason" or "description"
     * reports this code. It has no map entry, so build gives it a null message.
     */
    public static final String SERVER_ERROR = "10602";
    /**
     * Eight characters long, like the other server codes through TOKEN_REFRESH_INVALID, so when
     * the server sends one, transform(Envelope, Context) looks it up as a string resource name;
     * the five-character client codes never qualify.
     */
    public static final String INVALID_USERNAME_OR_PASSWORD = "YFZ01005";

    /**
     * None of the token codes has an entry in mErrorCodeMap, so build returns a GridError with a
     * null message for them.
     */
    public static final String TOKEN_EXPIRED = "YFZ01006";
    public static final String TOKEN_INVALID = "YFZ01007";
    public static final String TOKEN_REFRESH_EXPIRED = "KFoC3001";
    public static final String TOKEN_REFRESH_INVALID = "KFoC3001";

    //======Client error codes======
    //Alerter
    public static final String ALERTER_CHANNEL_ERROR = "10800";
    /**
     * Most channels have a plain code and an IO code, both given a text in the static block; the
     * ROSTER_PRESENCE and UMC_INSTALLATION pairs have no entry.
     */
    public static final String ALERTER_CHANNEL_IO_ERROR = "10801";

    //Auth
    public static final String AUTH_CHANNEL_ERROR = "11400";
    public static final String AUTH_CHANNEL_IO_ERROR = "11401";

    //Avatar
    public static final String AVATAR_CHANNEL_ERROR = "11000";
    public static final String AVATAR_CHANNEL_IO_ERROR = "11001";
    public static final String AVATAR_DOWNLOAD_FAILED = "11002";

    //Calls
    public static final String CALL_ADD_ERROR = "10701";
    /**
     * Each call code has a text in the static block, so build never yields a null message for
     * them.
     */
    public static final String CALL_ANSWER_ERROR = "10705";
    public static final String CALL_ATTENDED_TRANSFER_ERROR = "10711";
    public static final String CALL_BLIND_TRANSFER_ERROR = "10709";
    public static final String CALL_CALLING_SELF_ERROR = "10708";
    public static final String CALL_DOES_NOT_EXIST = "10707";
    public static final String CALL_ERROR = "10700";
    public static final String CALL_HOLD_ERROR = "10702";
    public static final String CALL_TOGGLE_ERROR = "10704";
    public static final String CALL_UNABLE_TO_ATTENDED_TRANSFER = "10712";
    public static final String CALL_UNHOLD_ERROR = "10703";
    public static final String CALL_UNHOLD_WHILE_GSM_ACTIVE = "10710";
    public static final String CALL_WEB_RTC_ERROR = "10706";

    //Server
    public static final String EMPTY_URL = "10600";
    public static final String EMPTY_USER_PASS = "10601";
    public static final String EMPTY_USER_PASS_TOKEN = "10604";
    public static final String WRONG_CREDENTIALS = "10603";
    public static final String LOCAL_AUTH_MODEL_MISSING = "10605";

    //ChatRoom
    public static final String CHAT_FILE_UPLOAD_ERROR = "11300";
    public static final String CHAT_FILE_DOWNLOAD_ERROR = "11301";
    public static final String CHAT_START_COMMAND_ERROR = "11302";
    /**
     * CHAT_NOT_STARTED has no map entry, so build gives it a null message.
     */
    public static final String CHAT_NOT_STARTED = "11303";
    public static final String CHAT_ROOM_CHANNEL_ERROR = "11304";
    public static final String CHAT_ROOM_CHANNEL_IO_ERROR = "11305";
    public static final String CHAT_COULD_NOT_PULL_HISTORY = "11306";
    public static final String CHAT_MANAGEMENT_CHANNEL_ERROR = "11307";
    public static final String CHAT_MANAGEMENT_CHANNEL_IO_ERROR = "11309";
    public static final String CHAT_ROOM_CHANNEL_SET_SEEN_ERROR = "11308";
    public static final String CHAT_ROOM_CHANNEL_ALREADY_CONNECTED = "11310";
    public static final String CHAT_ROOM_CHANNEL_DISCONNECTED = "11312";
    public static final String CHAT_ROOM_CHANNEL_DISCONNECT_PREVIOUS = "11311";
    public static final String CHAT_FILE_UPLOAD_ERROR_REMOVE_MESSAGE = "11313";
    public static final String CHAT_UNSUPPORTED_FILE_TYPE = "11314";
    public static final String CHAT_UNSUPPORTED_FILE_SIZE = "11315";
    public static final String CHAT_FILE_UPLOAD_ERROR_CHANNEL_WAS_NULL = "11316";

    //Drive
    public static final String DRIVE_CHANNEL_ERROR = "12000";
    public static final String DRIVE_CHANNEL_IO_ERROR = "12001";

    //Meetings
    public static final String MEETINGS_CHANNEL_ERROR = "12200";
    public static final String MEETINGS_CHANNEL_IO_ERROR = "12201";

    //EventBus
    public static final String EVENT_BUS_CHANNEL_ERROR = "12300";
    public static final String EVENT_BUS_CHANNEL_IO_ERROR = "12301";

    //Mapping
    public static final String MAPPING_CHANNEL_ERROR = "10100";
    public static final String MAPPING_CHANNEL_IO_ERROR = "10101";

    //Notification
    public static final String NOTIFICATION_CHANNEL_ERROR = "11700";
    public static final String NOTIFICATION_CHANNEL_IO_ERROR = "11701";

    //Phonebook
    public static final String PHONEBOOK_CHANNEL_ERROR = "11200";
    public static final String PHONEBOOK_CHANNEL_IO_ERROR = "11201";

    //Presence
    public static final String PRESENCE_CHANNEL_ERROR = "10900";
    public static final String PRESENCE_CHANNEL_IO_ERROR = "10901";

    //Profile
    public static final String PROFILE_CHANNEL_ERROR = "11600";
    public static final String PROFILE_CHANNEL_IO_ERROR = "11601";

    //Roster
    public static final String ROSTER_CHANNEL_ERROR = "11100";
    public static final String ROSTER_CHANNEL_IO_ERROR = "11101";

    //RosterPresence
    public static final String ROSTER_PRESENCE_CHANNEL_ERROR = "11102";
    public static final String ROSTER_PRESENCE_CHANNEL_IO_ERROR = "11103";

    //Settings
    public static final String SETTINGS_CHANNEL_ERROR = "10200";
    public static final String SETTINGS_CHANNEL_IO_ERROR = "10201";

    //Sopho
    public static final String SOPHO_CHANNEL_ERROR = "10300";
    public static final String SOPHO_CHANNEL_IO_ERROR = "10301";

    //Status
    public static final String STATUS_CHANNEL_ERROR = "11900";
    public static final String STATUS_CHANNEL_IO_ERROR = "11901";

    //Socket
    public static final String SOCKET_ERROR = "10400";
    public static final String SOCKET_CLOSE = "10401";
    public static final String SOCKET_CLOSING = "12100";
    public static final String SOCKET_ALREADY_CONNECTED = "10402";

    //UMCInstallation
    public static final String UMC_INSTALLATION_CHANNEL_ERROR = "13000";
    /**
     * No UMC code has a map entry: transform(Envelope, String) still gives them "Error occurred.",
     * while build leaves the message null.
     */
    public static final String UMC_INSTALLATION_CHANNEL_IO_ERROR = "13001";
    public static final String UMC_INSTALLATION_FAILED = "13002";
    public static final String UMC_REGISTER_FAILED = "13003";
    public static final String UMC_UNREGISTER_FAILED = "13004";
    public static final String UMC_UNINSTALLATION_FAILED = "13005";

    /**
     * Code-to-English text table, filled once in the static block when the class loads and only
     * read by the methods below; an unlisted code looks up as null.
     */
    private static HashMap<String, String> mErrorCodeMap;

    static {
        // The order of the puts has no effect; the HashMap keeps one text per code, and a repeated
        // put would keep the later text.
        mErrorCodeMap = new HashMap<>();

        mErrorCodeMap.put(ERROR_OCCURRED, "Error occurred.");

        mErrorCodeMap.put(MAPPING_CHANNEL_ERROR, "Mapping channel error.");
        mErrorCodeMap.put(MAPPING_CHANNEL_IO_ERROR, "Mapping channel error io exception.");

        mErrorCodeMap.put(SETTINGS_CHANNEL_ERROR, "Home settings error.");
        mErrorCodeMap.put(SETTINGS_CHANNEL_IO_ERROR, "Home settings error io exception.");

        mErrorCodeMap.put(SOPHO_CHANNEL_ERROR, "Sopho channel error.");
        mErrorCodeMap.put(SOPHO_CHANNEL_IO_ERROR, "Sopho channel error io exception.");
        mErrorCodeMap.put(SOPHO_NO_ENDPOINT, "No softphone login parameters provided.");
        mErrorCodeMap.put(SOPHO_CHANNEL_SOPHO_PARAMS_NOT_COMPLETE, "Sopho parameters are not fully provided.");
        mErrorCodeMap.put(SOPHO_CHANNEL_DISABLED, "Sopho is disabled.");

        mErrorCodeMap.put(SOCKET_ERROR, "Socket error.");
        mErrorCodeMap.put(SOCKET_CLOSE, "Socket close.");
        mErrorCodeMap.put(SOCKET_CLOSING, "Socket closing.");
        mErrorCodeMap.put(SOCKET_ALREADY_CONNECTED, "Socket already connected or connecting.");

        mErrorCodeMap.put(NO_INTERNET_CONNECTION, "There is no internet connection.");

        mErrorCodeMap.put(WRONG_CREDENTIALS, "Wrong credentials.");
        mErrorCodeMap.put(EMPTY_URL, "Empty url.");
        mErrorCodeMap.put(EMPTY_USER_PASS, "Empty username or password.");
        mErrorCodeMap.put(EMPTY_USER_PASS_TOKEN, "Empty token.");
        mErrorCodeMap.put(LOCAL_AUTH_MODEL_MISSING, "Local authentication data is missing.");

        mErrorCodeMap.put(ALERTER_CHANNEL_ERROR, "Alerter channel error.");
        mErrorCodeMap.put(ALERTER_CHANNEL_IO_ERROR, "Alerter channel io error.");

        mErrorCodeMap.put(AVATAR_CHANNEL_ERROR, "Avatar channel error.");
        mErrorCodeMap.put(AVATAR_CHANNEL_IO_ERROR, "Avatar channel io error.");

        mErrorCodeMap.put(ROSTER_CHANNEL_ERROR, "Roster channel error.");
        mErrorCodeMap.put(ROSTER_CHANNEL_IO_ERROR, "Roster channel io error.");

        mErrorCodeMap.put(PRESENCE_CHANNEL_ERROR, "Presence channel error.");
        mErrorCodeMap.put(PRESENCE_CHANNEL_IO_ERROR, "Presence channel io error.");

        mErrorCodeMap.put(CALL_DOES_NOT_EXIST, "Call does not exist.");
        mErrorCodeMap.put(CALL_ADD_ERROR, "There was an error while adding a call.");
        mErrorCodeMap.put(CALL_UNHOLD_WHILE_GSM_ACTIVE, "Attempting to un hold while gsm call is active.");
        mErrorCodeMap.put(CALL_UNABLE_TO_ATTENDED_TRANSFER, "Unable to make an attended transfer.");
        mErrorCodeMap.put(CALL_TOGGLE_ERROR, "Unable to toggle the calls.");
        mErrorCodeMap.put(CALL_HOLD_ERROR, "Unable to put the call on hold.");
        mErrorCodeMap.put(CALL_UNHOLD_ERROR, "Unable to unhold the call.");
        mErrorCodeMap.put(CALL_ATTENDED_TRANSFER_ERROR, "Unable to make an attended transfer.");
        mErrorCodeMap.put(CALL_BLIND_TRANSFER_ERROR, "Unable to make a blind transfer.");
        mErrorCodeMap.put(CALL_ERROR, "Unable to make a call.");
        mErrorCodeMap.put(CALL_WEB_RTC_ERROR, "WebRTC errored while creating a call.");
        mErrorCodeMap.put(CALL_ANSWER_ERROR, "Unable to answer a call.");
        mErrorCodeMap.put(CALL_CALLING_SELF_ERROR, "Calling self error.");

        mErrorCodeMap.put(PHONEBOOK_CHANNEL_ERROR, "PhonebookDefault channel error");
        mErrorCodeMap.put(PHONEBOOK_CHANNEL_IO_ERROR, "PhonebookDefault channel io error");

        mErrorCodeMap.put(PROFILE_CHANNEL_ERROR, "Profile channel error");
        mErrorCodeMap.put(PROFILE_CHANNEL_IO_ERROR, "Profile channel io error");

        mErrorCodeMap.put(AUTH_CHANNEL_ERROR, "Auth channel error");
        mErrorCodeMap.put(AUTH_CHANNEL_IO_ERROR, "Auth channel io error");

        mErrorCodeMap.put(AVATAR_DOWNLOAD_FAILED, "Avatar download failed.");

        mErrorCodeMap.put(NOTIFICATION_CHANNEL_ERROR, "Notification channel error.");
        mErrorCodeMap.put(NOTIFICATION_CHANNEL_IO_ERROR, "Notification channel error io exception.");

        mErrorCodeMap.put(STATUS_CHANNEL_ERROR, "Status channel error");
        mErrorCodeMap.put(STATUS_CHANNEL_IO_ERROR, "Status channel io error");

        mErrorCodeMap.put(DRIVE_CHANNEL_ERROR, "Drive channel error.");
        mErrorCodeMap.put(DRIVE_CHANNEL_IO_ERROR, "Drive channel io error.");

        mErrorCodeMap.put(MEETINGS_CHANNEL_ERROR, "Meetings channel error.");
        mErrorCodeMap.put(MEETINGS_CHANNEL_IO_ERROR, "Meetings channel io error.");

        mErrorCodeMap.put(EVENT_BUS_CHANNEL_ERROR, "EventBus channel error.");
        mErrorCodeMap.put(EVENT_BUS_CHANNEL_IO_ERROR, "EventBus channel io error.");

        mErrorCodeMap.put(CHAT_MANAGEMENT_CHANNEL_ERROR, "ChatRoom management channel error");
        mErrorCodeMap.put(CHAT_MANAGEMENT_CHANNEL_IO_ERROR, "ChatRoom management channel io error");

        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_ERROR, "ChatRoom channel error");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_IO_ERROR, "ChatRoom channel io error");
        mErrorCodeMap.put(CHAT_FILE_UPLOAD_ERROR, "Chat file upload error.");
        mErrorCodeMap.put(CHAT_FILE_DOWNLOAD_ERROR, "Chat file download error.");
        mErrorCodeMap.put(CHAT_START_COMMAND_ERROR, "ChatRoom start command error.");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_ALREADY_CONNECTED, "ChatRoom room already connected.");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_DISCONNECT_PREVIOUS, "Disconnect previous chat room.");
        mErrorCodeMap.put(CHAT_COULD_NOT_PULL_HISTORY, "Couldn't pull chat history.");
        mErrorCodeMap.put(CHAT_FILE_UPLOAD_ERROR_REMOVE_MESSAGE, "Chat file upload error. remove message");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_SET_SEEN_ERROR, "Chat Set Seen message failure");
        mErrorCodeMap.put(CHAT_ROOM_CHANNEL_DISCONNECTED, "ChatRoom channel is disconnected.");
        mErrorCodeMap.put(CHAT_UNSUPPORTED_FILE_TYPE, "File type is not supported.");
        // The 50MB figure lives only in this text; nothing in this class checks a file size.
        mErrorCodeMap.put(CHAT_UNSUPPORTED_FILE_SIZE, "File size is too large. Limit is 50MB.");
        mErrorCodeMap.put(CHAT_FILE_UPLOAD_ERROR_CHANNEL_WAS_NULL, "Channel was closed before upload finished.");
    }

    /**
     * Takes the text from the map by code; the caller picks the type. Example:
     * build(ErrorType.CHANNEL_ERROR, DRIVE_CHANNEL_ERROR) gives code "12000" with "Drive channel
     * error.", while an unlisted code gives a null message, which GridError also hands to
     * Throwable.
     */
    public static GridError build(ErrorType errorType, String errorCode) {
        return new GridError(errorType, errorCode, mErrorCodeMap.get(errorCode));
    }

    /**
     * For failures that have a text but no listed code: the code is always UNCOVERED_ERROR
     * ("10000") and the text is used as given.
     */
    public static GridError transform(ErrorType errorType, String description) {
        return new GridError(errorType, UNCOVERED_ERROR, description);
    }

    /**
     * Tries the response fields in a fixed order, "code" first, then "reason", then "description",
     * and only the first one present decides the result. A null envelope, a null payload, no
     * response, or a response with none of the three ends in UNCOVERED_ERROR with "Error
     * occurred.". Unlike the Context overload, this one never replaces the server's description
     * with a resource.
     */
    public static GridError transform(Envelope envelope) {

        String defaultDescription = "Error occurred.";

        if (envelope == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, defaultDescription);
        }

        if (envelope.getPayload() == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, defaultDescription);
        }

        // Jackson's get returns null only for an absent field; a field sent as JSON null yields a
        // NullNode, passes these checks and reads as the text "null".
        if (envelope.getPayload().get("response") != null) {

            JsonNode response = envelope.getPayload().get("response");

            if (response.get("code") != null) {

                String errorCodeString = response.get("code").asText();
                String description = defaultDescription;

                // The server description is used only with a non-empty code. Example:
                // {"code":"","description":"x"} gives code "10602" with "Error occurred.", while
                // {"code":"YFZ01006","description":"x"} gives "YFZ01006" with "x".
                if (!TextUtils.isEmpty(errorCodeString)) {
                    if (response.has("description")) {
                        description = response.get("description").asText();
                    }
                }

                // A present but empty code becomes SERVER_ERROR through extractErrorCode.
                return new GridError(ErrorType.SERVER_ERROR,
                        extractErrorCode(errorCodeString),
                        description);
            } else if (response.get("reason") != null) {

                // Reached only when "code" is absent, so {"code":"1","reason":"r"} takes the
                // branch above and ignores "r"; here the reason becomes the message under the
                // SERVER_ERROR code.
                String reason = response.get("reason").asText();

                return new GridError(ErrorType.SERVER_ERROR,
                        SERVER_ERROR,
                        reason);
            } else if (response.get("description") != null) {

                // A bare description, with neither code nor reason, also maps to the SERVER_ERROR
                // code.
                String reason = response.get("description").asText();

                return new GridError(ErrorType.SERVER_ERROR,
                        SERVER_ERROR,
                        reason);
            }
        }

        return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, defaultDescription);
    }

    /**
     * This method will provide a {@link GridError} object with its message and error code.
     * The description and the error code will be extracted from the given {@link Envelope} object
     * when the fields are present. Also the error message will be fetched from the string resources
     * if a resource named after the error code exists.
     *
     * @param envelope contains the error message from the server
     * @param context  will be used to fetch the corresponding message of the error from the strings file
     *                 using the error code.
     * @return GridError with its error type, message and the error code.
     */
    public static GridError transform(Envelope envelope, Context context) {

        String defaultDescription = "Error occurred.";

        if (envelope == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, defaultDescription);
        }

        if (envelope.getPayload() == null) {
            return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, defaultDescription);
        }

        if (envelope.getPayload().get("response") != null) {

            JsonNode response = envelope.getPayload().get("response");

            if (response.get("code") != null) {

                String errorCodeString = response.get("code").asText();
                String description = defaultDescription;

                if (!TextUtils.isEmpty(errorCodeString)) {
                    if (response.has("description")) {
                        description = response.get("description").asText();
                    }
                }

                // Only this branch consults resources: description already holds the server text
                // or the default, and extractErrorCodeMessage swaps it for a resource string when
                // the code has eight characters and a matching resource exists. Context is
                // dereferenced only in that eight-character case.
                return new GridError(ErrorType.SERVER_ERROR,
                        extractErrorCode(errorCodeString),
                        extractErrorCodeMessage(description, errorCodeString, context));
            } else if (response.get("reason") != null) {

                String reason = response.get("reason").asText();

                return new GridError(ErrorType.SERVER_ERROR,
                        SERVER_ERROR,
                        reason);
            } else if (response.get("description") != null) {

                String reason = response.get("description").asText();

                return new GridError(ErrorType.SERVER_ERROR,
                        SERVER_ERROR,
                        reason);
            }
        }

        return new GridError(ErrorType.SERVER_ERROR, UNCOVERED_ERROR, defaultDescription);
    }

    /**
     * The caller supplies the code to report when the server gives no text. The field order
     * differs from the other overloads: "description" is tried before "reason", and a "code" field
     * is ignored. Example: transform(null, DRIVE_CHANNEL_ERROR) gives "12000" with "Drive channel
     * error."; a response {"reason":"r"} gives SERVER_ERROR "10602" with "r", dropping the
     * caller's code.
     */
    public static GridError transform(Envelope envelope, String errorCode) {

        String defaultDescription = mErrorCodeMap.get(errorCode);

        // Unlisted codes, such as the UMC ones, get the generic text instead of null.
        if (defaultDescription == null) {
            defaultDescription = "Error occurred.";
        }

        if (envelope == null) {
            return new GridError(ErrorType.SERVER_ERROR, errorCode, defaultDescription);
        }

        if (envelope.getPayload() == null) {
            return new GridError(ErrorType.SERVER_ERROR, errorCode, defaultDescription);
        }

        if (envelope.getPayload().get("response") != null) {

            JsonNode response = envelope.getPayload().get("response");

            if (response.get("description") != null) {

                String reason = response.get("description").asText();

                return new GridError(ErrorType.SERVER_ERROR,
                        SERVER_ERROR,
                        reason);
            } else if (response.get("reason") != null) {

                String reason = response.get("reason").asText();

                return new GridError(ErrorType.SERVER_ERROR,
                        SERVER_ERROR,
                        reason);
            }
        }

        // A response with neither description nor reason keeps the caller's code and its text.
        return new GridError(ErrorType.SERVER_ERROR, errorCode, defaultDescription);
    }

    /**
     * TextUtils.isEmpty is true for null and for "", so both become SERVER_ERROR ("10602"); any
     * other text, even whitespace only, comes back unchanged.
     */
    public static String extractErrorCode(String errorCodeString) {

        String errorCode = SERVER_ERROR;

        if (!TextUtils.isEmpty(errorCodeString)) {
            errorCode = errorCodeString;
        }

        return errorCode;
    }

    /**
     * Returns description unchanged unless the code is exactly eight characters and the app has a
     * string resource of that name, in which case the resource text wins. Example: "YFZ01006" with
     * such a resource defined returns the resource text; "10602" has five characters and never
     * triggers a lookup.
     */
    public static String extractErrorCodeMessage(String description,
                                                 String errorCodeString,
                                                 Context context) {

        if (!TextUtils.isEmpty(errorCodeString) && errorCodeString.length() == 8) {

            // getIdentifier searches by name and type in the app's own package and returns 0 when
            // nothing matches; context must be non-null here.
            int resId = context.getResources().getIdentifier(errorCodeString,
                    "string",
                    context.getPackageName());

            // Zero means no resource, so the server or default text stays.
            if (resId != 0) {
                description = context.getResources().getString(resId);
            }
        }

        return description;
    }
}
