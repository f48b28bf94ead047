package com.galvevik.vera.grid.chatroom;

import androidx.annotation.NonNull;

import com.galvevik.vera.grid.chat.ChatDeleteMessageCallback;
import com.galvevik.vera.grid.chat.ChatFileTransferCallback;
import com.galvevik.vera.grid.chat.ChatMessage;

import java.io.File;

/**
 * Operations on messages within a chat room. These cover sending text, files and locations,
 * fetching history, editing, deleting, downloading and marking messages as seen, plus opening and
 * closing chats. sendMessage and sendLocationMessage take no chat id. The image, audio, file and
 * video senders take the chat id explicitly and report progress, success and errors through a
 * ChatFileTransferCallback. The other methods identify their target by message, message id or
 * listener.
 */
public interface IChatRoomManager {

  /**
   * Send message to chat room.
   * @param message - the message text.
   */
  void sendMessage(String message);

  /**
   * Retrieves the next chat history messages.
   */
  void getChatHistory();

  /**
   * Downloads the file of the specified message.
   * @param chatMessage - the message.
   * @param callback - Download progress callbacks.
   */
  void downloadFile(ChatMessage chatMessage, @NonNull ChatFileTransferCallback callback);

  /**
   * Retrieves the file for the specified message.
   * @param chatMessage - the message.
   * @return the file.
   */
  File getFile(ChatMessage chatMessage);

  /**
   * Deletes a specified chat message.
   * @param chatMessage - the message.
   * @param callback - the callback which will be
   *                 called if the message is or not deleted.
   */
  void deleteChatMessage(ChatMessage chatMessage, final ChatDeleteMessageCallback callback);

  /**
   * Update a chat room text message.
   * @param chatMessage - the message.
   * @param text - new text.
   */
  void sendEditedMessage(ChatMessage chatMessage, String text);

  /**
   * Retrieves old messages in chat room.
   * @param lastChatMessage - last message in a chat room.
   */
  void getOlderChatMessages(ChatMessage lastChatMessage);

  /**
   * Sets the specified message as seen.
   * @param messageId - the message id.
   */
  void setChatMessageSeen(String messageId);

  /**
   * Subscribe to listen various ChatRoomEvents.
   * @param listener - the listener to be notified of ChatRoomEvents.
   */
  void subscribe(ChatRoomListener listener);

  /**
   * Unsubscribe from listening ChatRoomEvents.
   * @param listener - the listener to be removed.
   */
  void unsubscribe(ChatRoomListener listener);

  /**
   * Upload an image and send it to chat room.
   * @param chatId - the chat id.
   * @param fileName - the file name of the file for upload.
   * @param callback - Interface used to relay successful,
   *                 progress and error status to the caller.
   */
  void sendImageMessage(String chatId, String fileName, ChatFileTransferCallback callback);

  /**
   * Upload an audio file and send it to chat room.
   * @param chatId - the chat id.
   * @param fileName - the file name of the file for upload.
   * @param callback - Interface used to relay successful,
   *                 progress and error status to the caller.
   */
  void sendAudioMessage(String chatId, String fileName, ChatFileTransferCallback callback);

  /**
   * Upload any type of file and send it to chat room.
   * @param chatId - the chat id.
   * @param fileName - the file name of the file for upload.
   * @param description - the description for the file.
   * @param callback - Interface used to relay successful,
   *                 progress and error status to the caller.
   */
  void sendFileMessage(String chatId, String fileName, String description,
                       ChatFileTransferCallback callback);

  /**
   * Upload a video message and send it to chat room.
   * @param chatId - the chat id.
   * @param fileName - the file name of the file for upload.
   * @param callback - Interface used to relay successful,
   *                 progress and error status to the caller.
   */
  void sendVideoMessage(String chatId, String fileName, ChatFileTransferCallback callback);

  /**
   * Send a location message to chat room.
   * @param latitude - Latitude coordinate.
   * @param longitude - Longitude coordinate.
   * @param accuracy - Location accuracy.
   * @param description - chat message description.
   */
  void sendLocationMessage(double latitude, double longitude, float accuracy,
                           String description);

  /**
   * Takes the chat id of the room to open. closeChat below takes the same kind of id.
   */
  void openChat(String chatId);

  void closeChat(String chatId);
}
