/*
 * Converts chat messages between app objects and the JSON exchanged on the channel. Outgoing
 * messages are wrapped as {to:"*", history:true, content:{type:"message", data:{local_id,
 * message_type, message_data}}}, and mapIncomingMessage reads the same content/data/message_data
 * nesting back, so the two sides must change together. mapChatHistory runs each history entry
 * through mapIncomingMessage and drops the entries it rejects. The other builders produce small
 * flat payloads for editing and for marking a message seen, and mapIncomingStatus reads a status
 * event. Every method is static and creates its own ObjectMapper, so calls share no state.
 */
package com.galvevik.vera.grid.mapper;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.auth.AuthModelProvider;
import com.galvevik.vera.grid.chat.ChatMessage;
import com.galvevik.vera.grid.chat.ChatMessageData;
import com.galvevik.vera.grid.chat.ChatMessageStatus;
import com.galvevik.vera.grid.phoenix.Envelope;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.GeneralSecurityException;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatMessageMapper {
  public static final String TAG = ChatMessageMapper.class.getSimpleName();
  /**
   * Key for the message ID in the seen payload; mapEditMessageToJson writes the same key as a
   * literal.
   */
  private static final String MESSAGE_ID = "message_id";

  public static JsonNode mapMessageToJson(ChatMessage chatMessage) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();

    // The recipient "*" and the history flag are sent the same way for every outgoing message,
    // whatever its type.
    rootNode.put("to", "*");
    rootNode.put("history", true);

    ObjectNode messageNode = objectMapper.createObjectNode();
    messageNode.put("type", "message");

    ObjectNode messageNodeData = objectMapper.createObjectNode();
    messageNodeData.put("local_id", chatMessage.getLocalId());
    messageNodeData.put("message_type", chatMessage.getMessageType());

    ObjectNode messageDataNodeData = objectMapper.createObjectNode();
    // Each case fills message_data with the fields its type needs. A type not listed here matches
    // no case and leaves message_data as an empty object. The listed types call
    // getChatMessageData() without a null check.
    switch (chatMessage.getMessageType()) {
      case "text": {
        ChatMessageData chatMessageData = chatMessage.getChatMessageData();
        messageDataNodeData.put("text", chatMessageData.getText());
        break;
      }

      case "image":
      case "audio":
      case "video": {
        ChatMessageData chatMessageData = chatMessage.getChatMessageData();
        messageDataNodeData.put("text", chatMessageData.getText());
        messageDataNodeData.put("file_service_id", chatMessageData.getFileServiceId());
        messageDataNodeData.put("size", chatMessageData.getSize());
        messageDataNodeData.put("type", chatMessageData.getType());
        break;
      }

      case "location": {
        ChatMessageData chatMessageData = chatMessage.getChatMessageData();
        // Coordinates go out as strings, not numbers. The incoming side reads them back with
        // asDouble, which parses numeric text, so 59.91 is sent as "59.91" and read back as 59.91.
        messageDataNodeData.put("latitude", String.valueOf(chatMessageData.getLatitude()));
        messageDataNodeData.put("longitude", String.valueOf(chatMessageData.getLongitude()));
        messageDataNodeData.put("text", chatMessageData.getText());
        // The float zoom is truncated to an int, so a zoom of 6.7 is sent as 6.
        messageDataNodeData.put("zoom", (int) chatMessageData.getZoom());
        break;
      }

      case "file": {
        ChatMessageData chatMessageData = chatMessage.getChatMessageData();
        messageDataNodeData.put("text", chatMessageData.getText());
        messageDataNodeData.put("file_service_id", chatMessageData.getFileServiceId());
        messageDataNodeData.put("size", chatMessageData.getSize());
        messageDataNodeData.put("type", chatMessageData.getType());
        messageDataNodeData.put("filename", chatMessageData.getFilename());
        break;
      }
    }

    messageNodeData.set("message_data", messageDataNodeData);

    messageNode.set("data", messageNodeData);
    rootNode.set("content", messageNode);
    return rootNode;
  }

  /**
   * Builds the edit request {message_id, text}, which names the message by its server ID, not its
   * local ID.
   */
  public static JsonNode mapEditMessageToJson(ChatMessage chatMessage, String text) {

    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();

    rootNode.put("message_id", chatMessage.getServerId());
    rootNode.put("text", text);

    return rootNode;
  }

  /**
   * Reads the status string and its id from a status event. Both keys must exist: get returns null
   * for a missing key, and asText would then be called on null.
   */
  public static ChatMessageStatus mapIncomingStatus(JsonNode jsonNode) {

    ChatMessageStatus chatMessageStatus = new ChatMessageStatus();
    String status = jsonNode.get("status").asText();
    String statusId = jsonNode.get("id").asText();

    chatMessageStatus.setStatus(status);
    chatMessageStatus.setStatusId(statusId);

    return chatMessageStatus;
  }

  /**
   * Rebuilds a ChatMessage from a server message node. It returns null when the content type is
   * not "message" or the message type is not recognised. The keys to, id, from, status, created_at
   * and content must all be present, because each is read with get(...).asText() without a null
   * check.
   */
  public static ChatMessage mapIncomingMessage(JsonNode jsonNode) {

    ChatMessage chatMessage = new ChatMessage();

    String to = jsonNode.get("to").asText();
    String id = jsonNode.get("id").asText();
    String from = jsonNode.get("from").asText();
    String status = jsonNode.get("status").asText();

    // Flags are optional; when they are absent the message still gets an empty list rather than
    // null.
    CopyOnWriteArrayList<String> flags = new CopyOnWriteArrayList<>();
    if(jsonNode.get("flags") != null ){
      for (JsonNode child:  jsonNode.get("flags")) {
        flags.add(child.asText());
      }
    }

    String createdAt = jsonNode.get("created_at").asText();
    JsonNode contentNode = jsonNode.get("content");

    String type = contentNode.get("type").asText();
    String localId = null;
    String messageType = null;
    switch (type) {
      case "message": {
        JsonNode dataNode = contentNode.get("data");

        localId = dataNode.get("local_id").asText();
        messageType = dataNode.get("message_type").asText();
        JsonNode messageDataNode = dataNode.get("message_data");

        // A missing message_data skips the inner switch entirely. The message is then returned
        // with its type set but no data object assigned.
        if(messageDataNode != null) {
          // For a known type, missing required fields leave the data null rather than rejecting
          // the message. Missing optional text falls back to "".
          switch (messageType) {
            case "text": {
              if (messageDataNode.get("text") != null) {
                ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setText(messageDataNode.get("text").asText());
                chatMessage.setChatMessageData(chatMessageData);
              } else {
                chatMessage.setChatMessageData(null);
              }
              break;
            }

            case "image":
            case "video":
            case "audio": {
              if (messageDataNode.get("size") != null &&
                  messageDataNode.get("file_service_id") != null &&
                  messageDataNode.get("type") != null) {
                ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setSize(messageDataNode.get("size").asLong());
                chatMessageData.setFileServiceId(messageDataNode.get("file_service_id").asText());
                chatMessageData.setText(messageDataNode.get("text") != null ? messageDataNode.get("text").asText() : "");
                chatMessageData.setType(messageDataNode.get("type").asText());
                chatMessage.setChatMessageData(chatMessageData);
              } else {
                chatMessage.setChatMessageData(null);
              }
              break;
            }

            case "location": {
              if (messageDataNode.get("latitude") != null &&
                  messageDataNode.get("longitude") != null) {
                ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setText(messageDataNode.get("text") != null ? messageDataNode.get("text").asText() : "");
                chatMessageData.setLatitude(messageDataNode.get("latitude").asDouble());
                chatMessageData.setLongitude(messageDataNode.get("longitude").asDouble());
                // Zoom falls back to 6.0 when it is absent, then is narrowed to float.
                chatMessageData.setZoom((float) ( messageDataNode.get("zoom") != null ? messageDataNode.get("zoom").asDouble() : 6.0));
                chatMessage.setChatMessageData(chatMessageData);
              } else {
                chatMessage.setChatMessageData(null);
              }
              break;
            }

            case "file": {
              if (messageDataNode.get("size") != null &&
                  messageDataNode.get("file_service_id") != null &&
                  messageDataNode.get("type") != null) {
                ChatMessageData chatMessageData = new ChatMessageData();
                chatMessageData.setSize(messageDataNode.get("size").asLong());
                chatMessageData.setFileServiceId(messageDataNode.get("file_service_id").asText());
                chatMessageData.setText(messageDataNode.get("text") != null ? messageDataNode.get("text").asText() : "");
                chatMessageData.setType(messageDataNode.get("type").asText());
                // filename is the one optional field that stays unset when absent, rather than
                // defaulting to an empty string.
                if (messageDataNode.has("filename")) {
                  chatMessageData.setFilename(messageDataNode.get("filename").asText());
                }
                chatMessage.setChatMessageData(chatMessageData);
              } else {
                chatMessage.setChatMessageData(null);
              }
              break;
            }

            default: {
              Log.e(TAG, "mapIncomingMessage: received unexpected message type");
              // Clearing messageType makes the check after the switch return null, so unknown
              // kinds never reach the caller.
              messageType = null;
              break;
            }
          }
        }
        break;
      }

      default: {
        Log.e(TAG, "mapIncomingMessage: received non chat message type");
        type = null;
        messageType = null;
        break;
      }
    }

    // A null type means a non-chat event, and a null messageType means an unknown kind. Either one
    // yields null, which mapChatHistory skips.
    if (type == null || messageType == null) {
      return null;
    }

    chatMessage.setServerId(id);
    chatMessage.setTo(to);
    chatMessage.setMessageType(messageType);
    chatMessage.setCreatedAt(createdAt);
    chatMessage.setLocalId(localId);
    chatMessage.setFromId(from);
    chatMessage.setFlags(flags);

    String currentUserId = "";

    // If the active user lookup fails, currentUserId stays empty, so any message with a non-empty
    // sender ID is then marked INCOMING.
    try {
      currentUserId = AuthModelProvider.INSTANCE.getActiveModel().getUserId();
    } catch (GeneralSecurityException e) {
      Log.e(TAG, e.getMessage(), e);

    }

    // A sender ID equal to the signed-in user's ID marks the message as the user's own.
    if (currentUserId.equals(chatMessage.getFromId())) {
      chatMessage.setDirection(ChatMessage.Direction.OUTGOING);
    } else {
      chatMessage.setDirection(ChatMessage.Direction.INCOMING);
    }


    // An empty status maps to SENT, while any unrecognised non-empty value maps to SENDING; for
    // example, "delivered" would become SENDING.
    if (!TextUtils.isEmpty(status)) {
      switch (status) {
        case "sending":
          chatMessage.setStatus(ChatMessage.Status.SENDING);
          break;
        case "sent":
          chatMessage.setStatus(ChatMessage.Status.SENT);
          break;
        case "seen":
          chatMessage.setStatus(ChatMessage.Status.SEEN);
          break;
        default:
          chatMessage.setStatus(ChatMessage.Status.SENDING);
          break;
      }
    } else {
      chatMessage.setStatus(ChatMessage.Status.SENT);
    }


    return chatMessage;
  }

  /**
   * Reads the array at payload.response.result and maps its entries in order. A missing response
   * or result gives an empty list, and entries that mapIncomingMessage rejects are left out.
   */
  public static CopyOnWriteArrayList<ChatMessage> mapChatHistory(Envelope envelope) {
    CopyOnWriteArrayList<ChatMessage> chatMessages = new CopyOnWriteArrayList<>();
    JsonNode responseObject = envelope.getPayload().get("response");
    if (responseObject != null) {
      JsonNode resultResponseObject = responseObject.get("result");
      if (resultResponseObject != null) {
        Iterator<JsonNode> jsonNodeIterator = resultResponseObject.iterator();
        while (jsonNodeIterator.hasNext()) {
          JsonNode messageNode = jsonNodeIterator.next();
          ChatMessage message = mapIncomingMessage(messageNode);
          if (message != null) {
            chatMessages.add(message);
          }
        }
      }
    }
    return chatMessages;
  }

  /**
   * Builds the mark-as-seen request, which carries only the message ID.
   */
  public static JsonNode mapSetSeen(String messageId) {
    ObjectMapper objectMapper = new ObjectMapper();
    ObjectNode rootNode = objectMapper.createObjectNode();
    rootNode.put(MESSAGE_ID, messageId);
    return rootNode;
  }
}
