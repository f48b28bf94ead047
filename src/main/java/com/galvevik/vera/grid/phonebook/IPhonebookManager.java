/*
 * Declares phonebook editing commands: registering data clients, managing group members, private
 * contacts and groups, group ordering and favourites. Member and favourite operations come in
 * varargs and list overloads that take the same identifiers.
 */
package com.galvevik.vera.grid.phonebook;

import com.galvevik.vera.grid.phonebook.clients.PhonebookDataClient;

import java.util.List;

public interface IPhonebookManager {

    void registerClient(PhonebookDataClient c);
    void unregisterClient(PhonebookDataClient c);

    // Group members
    void addMember(String groupName, String... memberId);
    void addMember(String groupName, List<String> memberId);
    void updatePrivateGroup(String groupName, String value);
    void removeMember(String groupId, String... memberId);
    void removeMember(String groupId, List<String> memberId);

    // Private contacts
    void createPrivateContact(String contactId, PhonebookContact contactValue);
    void updatePrivateContact(PhonebookContact contact);

    void createPrivateGroup(String name);
    void deletePrivateGroup(String groupId);
    void orderGroups(List<String> groupIds);

    /**
     * The one query in this interface; every other method returns void, so callers get no outcome
     * back from those commands.
     */
    boolean isFavouriteMember(PhonebookContact contactItem);

    void addFavoriteMember(String... memberIds);
    void removeFavoriteMember(String... memberIds);

    void addFavoriteMember(List<String> memberIds);
    void removeFavoriteMember(List<String> memberIds);

}
