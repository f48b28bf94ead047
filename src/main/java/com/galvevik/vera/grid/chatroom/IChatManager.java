/*
 * Declares chat-level operations: creating chats by type, alone, as a named group with user ids,
 * or from a group chat id; renaming chats and changing their metadata or favourite flag; listing
 * all rooms; adding and removing members, setting roles, leaving and deleting chats. Every method
 * returns void, so outcomes reach the caller only through the callback passed in or through
 * subscribed ChatListener instances. registerClient and unregisterClient take the same
 * ChatRoomDataClient type that the chat room provider keys by class.
 */
package com.galvevik.vera.grid.chatroom;

import com.galvevik.vera.grid.chatroom.client.ChatRoomDataClient;

import java.util.List;
import java.util.Map;

public interface IChatManager {

  void createChat(CHAT_TYPE chatType, CreateRoomChatCallback callback);

  void subscribe(ChatListener listener);

  void unsubscribe(ChatListener listener);

  void createGroupChat(CHAT_TYPE chatType, List<String> userIds, String name,
                              CreateRoomChatCallback callback);

  void createChat(CHAT_TYPE chatType, String groupChatId, CreateRoomChatCallback callback);

  void updateChatName(String groupChatId, String name, ChatRoomUpdateCallback callback);

  void updateChat(String groupChatId, Map<String, String> chatMetadata,
                         ChatRoomUpdateCallback callback);

  void updateChatFavorite(String groupChatId, boolean isFavorite,
                                 ChatRoomUpdateCallback callback);

  void getAllChatRooms(GetChatRoomsCallback callback);

  void removeMember(String chatId, String memberId, RemoveChatMemberCallback callback);

  void removeMembers(String chatId, List<String> ids, RemoveChatMemberCallback callback);

  void addMember(String chatId, String memberId, AddChatMemberCallback callback);

  void addMembers(String chatId, List<String> ids, AddChatMembersCallback callback);

  void setRole(final String chatId, final String role, final String userId,
                      ChatRoomChangeRoleCallback callback);

  void leaveChat(String chatId, ChatRoomLeaveCallback callback);

  void deleteChat(String chatId, ChatRoomDeleteCallback callback);

  void registerClient(ChatRoomDataClient chatRoomDataClient);

  void unregisterClient(ChatRoomDataClient chatRoomDataClient);
}
