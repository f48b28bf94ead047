/*
 * Static helpers that read the JSON string under the "body" key of a Firebase data message and
 * turn it into a message type, a service type, a call id or a notification model. Each method
 * builds its own ObjectMapper and parses the body again on its own, so they can be called in any
 * order. They walk the tree a level at a time and return a fallback (NOT_SUPPORTED, null, empty
 * strings or a partly filled model) when a key is absent. Parse errors are logged rather than
 * thrown. parseCallDataNotification takes a raw JSON string instead and uses org.json.
 */
package com.ixlalio.umc.notification;

import android.content.Context;
import android.util.Log;

import com.galvevik.vera.R;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

public class PushNotificationHelper {

    public static final String TAG = PushNotificationHelper.class.getSimpleName();

    public static final String MESSAGE_TYPE = "message";
    public static final String CHAT = "chat";
    public static final String CALL = "call";
    /**
     * The service text that marks a missed call is "alert", so it is this wire value, not the
     * constant's name, that is compared.
     */
    public static final String MISSED_CALL = "alert";

    /**
     * Fallback returned by both type lookups for any unknown value, missing key or parse failure,
     * so callers can compare against one constant.
     */
    public static final String NOT_SUPPORTED = "not_supported";

    /**
     * Returns MESSAGE_TYPE only when body.content.type is exactly "message"; a missing level,
     * another value, a missing body or a parse IOException gives NOT_SUPPORTED.
     */
    public static String getTypeFromPush(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        ObjectMapper mapper = new ObjectMapper();

        try {
            // A body that is not a JSON object still parses, but then get("content") returns null
            // and the method falls through to NOT_SUPPORTED.
            JsonNode json = mapper.readTree(data.get("body"));

            if (json == null) {
                return NOT_SUPPORTED;
            }

            JsonNode content = json.get("content");

            if (content == null) {
                return NOT_SUPPORTED;
            }

            JsonNode type = content.get("type");

            if (type == null) {
                return NOT_SUPPORTED;
            }

            if (MESSAGE_TYPE.equals(type.asText())) {
                return MESSAGE_TYPE;
            } else {
                return NOT_SUPPORTED;
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getTypeFromPush: ", e);
        }
        return NOT_SUPPORTED;
    }

    /**
     * Reads the top-level "service" key, unlike getTypeFromPush, which looks under content.type.
     * For example, {"service":"alert"} returns MISSED_CALL and {"service":"video"} returns
     * NOT_SUPPORTED. Every exception is caught here, not only parse errors.
     */
    public static String getServiceTypeFromPush(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = mapper.readTree(data.get("body"));

            if (json == null) {
                return NOT_SUPPORTED;
            }

            JsonNode service = json.get("service");
            if (service == null) {
                return NOT_SUPPORTED;
            }

            String serviceText = service.asText();
            if (CHAT.equals(serviceText)) {
                return CHAT;
            } else if (CALL.equals(serviceText)) {
                return CALL;
            } else if (MISSED_CALL.equals(serviceText)) {
                return MISSED_CALL;
            } else {
                return NOT_SUPPORTED;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return NOT_SUPPORTED;
        }
    }

    /**
     * Expects call_id and the "from" object at the top level of the given JSON, whereas
     * getMissedNotificationFromPush looks for them under "content". Because "from" is read before
     * any setter runs, a missing or non-object "from" throws before any field is set. The logged
     * result then holds only the defaults of CallNotificationData's no-argument constructor.
     */
    public static CallNotificationData parseCallDataNotification(String json) {
        CallNotificationData result = new CallNotificationData();
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject fromObject = jsonObject.getJSONObject("from");
            result.setCallID(jsonObject.optString("call_id", ""));
            result.setFrom(fromObject.optString("display_name", ""));
            result.setAvatar(fromObject.optString("avatar", ""));
            result.setCarrierProvided(fromObject.optString("carrier_provided", ""));
            String numberInternal = fromObject.optString("internal", "");
            // The text "null" is stored as a real null, so callers must null-check the internal
            // number, while every other field falls back to "".
            result.setInternal("null".equals(numberInternal) ? null : numberInternal);
            result.setPrefix(fromObject.optString("prefix", ""));
            result.setPrivacy(fromObject.optString("privacy", ""));
            result.setUserProvided(fromObject.optString("user_provided", ""));
            result.setAvatarUrl(fromObject.optString("avatar_url", ""));
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);

        }

        return result;
    }

    /**
     * Returns asText() of the top-level call_id, so a numeric id such as 42 comes back as "42". A
     * missing body level, missing key or parse error gives null.
     */
    public static String getCallIdFromPush(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = mapper.readTree(data.get("body"));

            if (json == null) {
                return null;
            }

            JsonNode callId = json.get("call_id");
            if (callId == null) {
                return null;
            } else {
                return callId.asText();
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getCallIdFromPush: ", e);
        }
        return null;
    }

    /**
     * Each field starts as "" and is overwritten only when its key exists under content.from. Two
     * keys are read from content itself: avatar_url and call_id.
     */
    public static CallNotificationData getMissedNotificationFromPush(RemoteMessage remoteMessage) {
        String from = "";
        String avatar = "";
        String carrierProvided = "";
        String internal = "";
        String prefix = "";
        String privacy = "";
        String userProvided = "";
        // Given no initial value, so every branch below assigns it, "" when content or the body is
        // absent or parsing fails. A new exit path must set it too, or the return will not
        // compile.
        String avatarUrl;
        String callId = "";

        Map<String, String> data = remoteMessage.getData();
        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = mapper.readTree(data.get("body"));
            if (json != null) {
                JsonNode content = json.get("content");
                if (content != null) {
                    JsonNode jsonFrom = content.get("from");
                    if (jsonFrom != null) {
                        JsonNode displayName = jsonFrom.get("display_name");
                        if (displayName != null) {
                            from = displayName.asText();
                        }

                        JsonNode prefixText = jsonFrom.get("prefix");
                        if (prefixText != null) {
                            prefix = prefixText.asText();
                        }

                        JsonNode jsonAvatar = jsonFrom.get("avatar");
                        if (jsonAvatar != null) {
                            avatar = jsonAvatar.asText();
                        }

                        JsonNode carrierNode = jsonFrom.get("carrier_provided");
                        if (carrierNode != null) {
                            carrierProvided = carrierNode.asText();
                        }

                        JsonNode jsonInternal = jsonFrom.get("internal");
                        if (jsonInternal != null) {
                            internal = jsonInternal.asText();
                        }

                        JsonNode jsonPrivacy = jsonFrom.get("privacy");
                        if (jsonPrivacy != null) {
                            privacy = jsonPrivacy.asText();
                        }

                        JsonNode userProvidedNode = jsonFrom.get("user_provided");
                        if (userProvidedNode != null) {
                            userProvided = userProvidedNode.asText();
                        }
                    }

                    JsonNode jsonAvatar = content.get("avatar_url");
                    if (jsonAvatar != null) {
                        avatarUrl = jsonAvatar.asText();
                    } else {
                        avatarUrl = "";
                    }

                    JsonNode jsonCallId = content.get("call_id");
                    if (jsonCallId != null) {
                        callId = jsonCallId.asText();
                    }
                } else {
                    avatarUrl = "";
                }
            } else {
                avatarUrl = "";
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getMissedNotificationFromPush: ", e);
            avatarUrl = "";
        }

        // The argument order (from, callId, avatarUrl, avatar, …) differs from the declaration
        // order above, so changes must follow the constructor's parameter order.
        return new CallNotificationData(from, callId, avatarUrl, avatar, carrierProvided, internal, prefix, privacy, userProvided);
    }

    /**
     * Fills the model step by step and returns it at the first missing level, so a caller may get
     * an object with only some fields set. Example: a body with meeting_id "m1", from "u2" and
     * content.data holding local_id "l3", message_type "text" and message_data.text "hi" sets
     * every field.
     */
    public static PushNotificationChatModel getChatMessageFromPush(Context context, RemoteMessage remoteMessage) {
        PushNotificationChatModel result = new PushNotificationChatModel();

        // Set before parsing so the title is the localized "unknown" string on every return path.
        // Nothing later in this method replaces it.
        result.setTitle(context.getResources().getString(R.string.unknown));
        Map<String, String> data = remoteMessage.getData();
        ObjectMapper mapper = new ObjectMapper();

        try {
            JsonNode json = mapper.readTree(data.get("body"));
            if (json == null) {
                return result;
            }

            JsonNode jsonMeetingId = json.get("meeting_id");
            if (jsonMeetingId != null) {
                result.setMeetingId(jsonMeetingId.asText());
            }

            JsonNode jsonUserId = json.get("from");
            if (jsonUserId != null) {
                result.setFrom(jsonUserId.asText());
            }

            JsonNode jsonContent = json.get("content");
            if (jsonContent == null) {
                return result;
            }

            JsonNode jsonDataObject = jsonContent.get("data");
            if (jsonDataObject == null) {
                return result;
            }

            JsonNode jsonLocalId = jsonDataObject.get("local_id");
            if (jsonLocalId != null) {
                result.setLocalId(jsonLocalId.asText());
            }

            JsonNode jsonMessageType = jsonDataObject.get("message_type");
            if (jsonMessageType != null) {
                result.setMessageType(jsonMessageType.asText());
            } else {
                // Stopping here keeps the switch below from running on a null message type.
                return result;
            }

            JsonNode jsonMessageData = jsonDataObject.get("message_data");
            if (jsonMessageData == null) {
                return result;
            }

            // Only "text" messages get their body copied. Any other type keeps its type and local
            // id but leaves the message text unset.
            switch (result.getMessageType()) {
                case "text":
                    JsonNode jsonMessageText = jsonMessageData.get("text");
                    if (jsonMessageText != null) {
                        result.setMessageText(jsonMessageText.asText());
                    }
                    break;

                default:
                    break;
            }
        } catch (IOException | IllegalArgumentException e) {
            Log.e(TAG, "getChatMessageFromPush: ", e);
        }

        return result;
    }
}
