/*
 * Declares roster management. Clients register and unregister for roster data, getRoster returns
 * the current roster, and the other methods change group membership, private groups, group order
 * and favourites by id.
 */
package com.galvevik.vera.grid.roster;

import com.galvevik.vera.grid.roster.clients.RosterDataClient;
import com.galvevik.vera.grid.roster.clients.RosterDefault;

import java.util.List;

/**
 * Each varargs method here has a List overload that takes the same ids.
 */
public interface IRosterManager {

    void registerClient(RosterDataClient client);
    void unregisterClient(RosterDataClient client);

    RosterDefault getRoster();

    // Group members
    void addMember(String groupId, String... members);
    void addMember(String groupId, List<String> members);
    void removeMember(String groupId, String... members);
    void removeMember(String groupId, List<String> members);

    // Private groups
    void createPrivateGroup(String name);
    void updatePrivateGroup(String groupId, String name);
    void deletePrivateGroup(String groupId);
    /**
     * Takes the group ids in the order they should have.
     */
    void orderGroups(List<String> groups);

    /**
     * Unlike the methods that add or remove favourites, this one takes a RosterUser rather than an
     * id.
     */
    boolean isFavouriteMember(RosterUser member);

    /**
     * Favourites take user ids with no group id, unlike addMember and removeMember.
     */
    void addFavoriteMember(String... members);
    void removeFavoriteMember(String... members);

    void addFavoriteMember(List<String> members);
    void removeFavoriteMember(List<String> members);
}
