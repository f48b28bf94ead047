/*
 * Builds a Roster from a roster JSON document and applies incremental user, group and member diffs
 * to an existing Roster. fromJson reads the users, groups, members and non_user_extensions
 * objects. It keeps only users that some membership names and attaches each membership's group id
 * to its user. It then puts each user in or out of the group typed "online" according to presence.
 * Each perform*DiffOperation method runs whichever of its added, updated and removed handlers are
 * present, in that order, against the same model. It merges their affected lists keyed by
 * DiffResult.DIFF_TYPE and marks the result successful only when something was affected. A user or
 * group left without an ID makes validate throw IllegalStateException, which aborts the whole
 * call.
 */
package com.galvevik.vera.grid.roster;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.DiffAddOperationValue;
import com.galvevik.vera.grid.DiffOperationData;
import com.galvevik.vera.grid.mapper.JsonMapper;
import com.galvevik.vera.grid.roster.clients.Roster;
import com.galvevik.vera.grid.roster.clients.RosterDefault;
import com.galvevik.vera.grid.roster.diff.DiffResult;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public enum RosterMapper implements JsonMapper<Roster>, DiffUserMapper, DiffGroupMapper,
        DiffMemberMapper {

  /**
   * Single instance through which all mapping is done; it keeps no roster state of its own between
   * calls.
   */
  MAP;

  @Override
  public RosterDefault fromJson(final JsonNode jsonNode) throws IllegalStateException,
          IllegalArgumentException {

    final RosterDefault roster = new RosterDefault();
    final JsonNode usersNode = jsonNode.get("users");
    final JsonNode groupsNode = jsonNode.get("groups");
    final JsonNode membersNode = jsonNode.get("members");
    final JsonNode extensions = jsonNode.get("non_user_extensions");

    // Users are parsed with the members node because membership decides which users are kept. This
    // must run before parseMembers, which adds group ids to exactly these user objects.
    List<RosterUser> users = parseUsers(usersNode, membersNode);
    List<RosterGroup> groups = parseGroups(groupsNode);

    parseMembers(membersNode, users);

    List<RosterNonUserExtension> rosterNonUserExtensions = parseNonUserExtension(extensions);

    roster.addUsers(users);
    roster.addGroups(groups);
    roster.addNonUserExtensions(rosterNonUserExtensions);

    //Find 'online' group id.
    RosterGroup onlineGroup = null;
    // The loop does not break, so if several groups are typed "online" (in any letter case) the
    // last one in the list is the one used.
    for (RosterGroup group : groups) {
      String type = group.getFieldValue(RosterGroup.TYPE);
      if ("online".equalsIgnoreCase(type)) {
        onlineGroup = group;
      }
    }

    // Without an online group no presence-based membership is applied. The roster is returned as
    // parsed and the missing group is only logged as a non-fatal.
    if (onlineGroup == null) {
      LogNonFatalsHelper.log(RosterMapper.class, "fromJson", new IllegalStateException("No 'online' group found [2]."));
      return roster;
    }

    String onlineGroupId = onlineGroup.getFieldValue(RosterGroup.ID);

    //Put each user in or out of the 'online' group by presence.
    for (RosterUser user : users) {
      String presence = user.getFieldValue(RosterUser.PRESENCE_CODE);
      // Only "offline" and "on-device" (in any case) take a user out of the online group, even if
      // the members data put them in it. Any other presence, including a missing one, puts the
      // user in. For example "busy" makes the user a member.
      if ("offline".equalsIgnoreCase(presence) || "on-device".equalsIgnoreCase(presence)) {
        user.removeGroup(onlineGroupId);
      } else {
        user.addGroup(onlineGroupId);
      }
    }

    return roster;
  }

  @Override
  public JsonNode toJson(final Roster object) throws IllegalStateException,
          IllegalArgumentException {
    // Always throws; this mapper only reads roster JSON and never writes it.
    throw new IllegalStateException("Json serialization not supported for this type of data.");
  }

  @Override
  public DiffResult<RosterUser> performUserDiffOperation(DiffRosterUserOperation operation, Roster model) {
    final DiffResult<RosterUser> result = new DiffResult<>();
    List<RosterUser> addedUsers = new ArrayList<>();
    List<RosterUser> updatedUsers = new ArrayList<>();
    List<RosterUser> removedUsers = new ArrayList<>();

    // Field-level additions come back from addUserData as UPDATED, so they join updatedUsers. Only
    // whole new users count as ADDED.
    if (operation.getAdded() != null) {
      final DiffResult<RosterUser> addedResult = addUserData(operation.getAdded(), model);
      if(addedResult.isSuccess()){
        addedUsers.addAll(addedResult.getAffected().get(DiffResult.DIFF_TYPE.ADDED));
        updatedUsers.addAll(addedResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
      }
    }

    if (operation.getUpdated() != null) {
      final DiffResult<RosterUser> updatedResult = updateUserData(operation.getUpdated(), model);
      if(updatedResult.isSuccess()){
        updatedUsers.addAll(updatedResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
      }
    }

    if (operation.getRemoved() != null) {
      final DiffResult<RosterUser> removedResult = removeUserData(operation.getRemoved(), model);
      if(removedResult.isSuccess()){
        // Removing a single field counts as an update of that user. Removing a whole user counts
        // as REMOVED.
        updatedUsers.addAll(removedResult.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
        removedUsers.addAll(removedResult.getAffected().get(DiffResult.DIFF_TYPE.REMOVED));
      }
    }

    // Empty lists are left out, so the map holds only the diff types that affected someone. A user
    // touched by several entries appears once per entry.
    if(!addedUsers.isEmpty()){
      result.getAffected().put(DiffResult.DIFF_TYPE.ADDED, addedUsers);
    }

    if(!updatedUsers.isEmpty()){
      result.getAffected().put(DiffResult.DIFF_TYPE.UPDATED, updatedUsers);
    }

    if(!removedUsers.isEmpty()){
      result.getAffected().put(DiffResult.DIFF_TYPE.REMOVED, removedUsers);
    }

    if(!result.getAffected().isEmpty()){
      result.setSuccess(true);
    }

    return result;
  }

  private DiffResult<RosterUser> updateUserData(
      List<DiffOperationData<String>> operationData, Roster model) throws IllegalStateException {

    final List<RosterUser> updatedUsers = new LinkedList<>();
    final DiffResult<RosterUser> emptyResult = new DiffResult<>();

    for (DiffOperationData<String> coreOperationData : operationData) {
      if (coreOperationData.getPath() == null || coreOperationData.getPath().size() < 2) {
        throw new IllegalStateException("Path is null or less than 2 items contained.");
      }

      // remove(0) changes the operation's own path list, leaving only the field segments. For
      // example, ["u42","presence","code"] gives id "u42" and field path "presence.code".
      final String id = coreOperationData.getPath().remove(0);
      final StringBuilder builder = new StringBuilder();
      int pathIndex = 0;
      for (String coreOperationDataPathItem : coreOperationData.getPath()) {
        builder.append(coreOperationDataPathItem);

        // A dot goes between segments only. On the last segment pathIndex equals size-1 before the
        // increment, so no trailing dot is added.
        if (pathIndex++ < coreOperationData.getPath().size() - 1) {
          builder.append(".");
        }
      }

      final String path = builder.toString();

      // Every user whose ID matches is updated. If none matches, the entry changes nothing and
      // adds nothing to the result.
      for (RosterUser user : model.getUsers()) {
        if (!id.equals(user.getFieldValue(RosterUser.ID))) {
          continue;
        }

        // log when the key being updated is not present yet
        final String currentValue = user.getFieldValue(path);
        if (null == currentValue) {
          Log.d(TAG, "updateUserData: adding previously missing key=" + path);
        }

        final String value = coreOperationData.getValue();
        // A null value clears the field rather than storing null.
        if (null != value) {
          user.setFieldValue(path, value);
        } else {
          user.clearFieldValue(path);
        }

        // Runs after the change, so an update that blanks the user's ID throws here and stops the
        // rest of the diff.
        validate(user);
        updatedUsers.add(user);
      }
    }

    if (!updatedUsers.isEmpty()) {
      final Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.UPDATED, updatedUsers);
      return new DiffResult<>(affected);
    } else {
      return emptyResult;
    }
  }

  private DiffResult<RosterUser> addUserData(List<DiffOperationData<DiffAddOperationValue<RosterUserDiffOperationAddValue>>>
                                                     operationData, Roster model) {

    final List<RosterUser> addedUsers = new LinkedList<>();
    final List<RosterUser> updatedUsers = new LinkedList<>();
    final DiffResult<RosterUser> emptyResult = new DiffResult<>();

    for (DiffOperationData<DiffAddOperationValue<RosterUserDiffOperationAddValue>> data : operationData) {
      // If a value carries both kinds of addition, fieldAdded wins and objectAdded is ignored. A
      // value carrying neither is skipped.
      if (data.getValue().getFieldAdded() != null) {
        if (data.getPath() == null || data.getPath().size() < 2) {
          throw new IllegalStateException("Path is null or less than 2 items contained.");
        }

        final String id = data.getPath().remove(0);

        final StringBuilder builder = new StringBuilder();
        int pathIndex = 0;
        for (String pathItem : data.getPath()) {
          builder.append(pathItem);

          if (pathIndex++ < data.getPath().size() - 1) {
            builder.append(".");
          }
        }

        final String path = builder.toString();

        for (RosterUser user : model.getUsers()) {
          if (id.equals(user.getFieldValue(RosterUser.ID))) {

            final String value = data.getValue().getFieldAdded();
            if (null != value) {
              user.setFieldValue(path, value);
            } else {
              user.clearFieldValue(path);
            }

            validate(user);
            updatedUsers.add(user);
          }
        }
      } else if (data.getValue().getObjectAdded() != null) {
        final RosterUserDiffOperationAddValue addedData = data.getValue().getObjectAdded();
        // The new user is built only from the seven add-value fields listed below. validate
        // rejects it if getUserId gave no ID. It is reported under ADDED.
        final RosterUser newUser = new RosterUser();

        newUser.setFieldValue(RosterUser.ID, addedData.getUserId());

        newUser.setFieldValue(RosterUser.AVATAR, addedData.getAvatar());
        newUser.setFieldValue(RosterUser.DISPLAY_NAME, addedData.getDisplayname());
        newUser.setFieldValue(RosterUser.EXTENSION, addedData.getExtension());
        newUser.setFieldValue(RosterUser.JOB_TITLE, addedData.getJobTitle());
        newUser.setFieldValue(RosterUser.PRESENCE_MESSAGE, addedData.getPresenceMessage());
        newUser.setFieldValue(RosterUser.PRESENCE_CODE, addedData.getPresenceCode());

        validate(newUser);
        addedUsers.add(newUser);
      }
    }

    // Once anything is affected, both keys are always put, even if one list is empty.
    // performUserDiffOperation relies on this, since it reads both keys without a null check.
    if (!addedUsers.isEmpty() || !updatedUsers.isEmpty()) {
      final Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.ADDED, addedUsers);
      affected.put(DiffResult.DIFF_TYPE.UPDATED, updatedUsers);
      return new DiffResult<>(affected);
    } else {
      return emptyResult;
    }
  }

  private DiffResult<RosterUser> removeUserData(
      final List<List<String>> operationData, Roster model) {

    final List<RosterUser> updatedUsers = new LinkedList<>();
    final List<RosterUser> removedUsers = new LinkedList<>();
    final DiffResult<RosterUser> emptyResult = new DiffResult<>();

    // Each path has one of two shapes. A single item is the ID of a whole user to remove. Two or
    // more items are a user ID followed by the segments of one field path.
    for (List<String> path : operationData) {
      if(path == null){
        LogNonFatalsHelper.log(RosterMapper.class, "removeUserData", new IllegalStateException("Path is null"));
        continue;
      }

      // Every user with that ID is taken out of the model and reported as REMOVED.
      if(path.size() == 1){
        final String id = path.get(0);
        for (RosterUser user : model.getUsers()) {
          if (id.equals(user.getFieldValue(RosterUser.ID))) {
            removedUsers.add(user);
            model.removeUser(user);
          }
        }
        continue;
      }

      final String userId = path.remove(0);
      final StringBuilder builder = new StringBuilder();
      int pathIndex = 0;

      for (String pathItem : path) {
        builder.append(pathItem);

        if (pathIndex++ < path.size() - 1) {
          builder.append(".");
        }
      }

      final String fieldPath = builder.toString();
      for (RosterUser user : model.getUsers()) {
        if (userId.equals(user.getFieldValue(RosterUser.ID))) {
          // Clearing a field the user does not have is only logged, and that user is not reported
          // as updated.
          if (user.getFieldValue(fieldPath) == null) {
            Log.e(TAG, "Removing data that does not exist: " + fieldPath);
          } else {
            user.clearFieldValue(fieldPath);
            updatedUsers.add(user);

          }
        }
      }
    }

    // Both keys are always put once anything is affected; performUserDiffOperation reads both.
    if (!updatedUsers.isEmpty() || !removedUsers.isEmpty()) {
      final Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.UPDATED, updatedUsers);
      affected.put(DiffResult.DIFF_TYPE.REMOVED, removedUsers);
      return new DiffResult<>(affected);
    } else {
      return emptyResult;
    }
  }

  @Override
  public DiffResult<RosterGroup> performGroupDiffOperation(DiffRosterGroupOperation operation, Roster model) throws IllegalStateException, IllegalArgumentException {

    // The three handlers write disjoint keys (ADDED, UPDATED and REMOVED), so putAll never
    // overwrites an earlier handler's list.
    final DiffResult<RosterGroup> results = new DiffResult<>();
    if(operation.getAdded() != null){
      final DiffResult<RosterGroup> addResult = addGroupData(operation.getAdded(), model);
      if (addResult.isSuccess()) {
        results.getAffected().putAll(addResult.getAffected());
      }
    }

    if (operation.getUpdated() != null) {
      final DiffResult<RosterGroup> updateResult = updateGroupData(operation.getUpdated(), model);
      if (updateResult.isSuccess()) {
        results.getAffected().putAll(updateResult.getAffected());
      }
    }

    if (operation.getRemoved() != null) {
      final DiffResult<RosterGroup> removeResult = removeGroupData(operation.getRemoved(), model);
      if (removeResult.isSuccess()) {
        results.getAffected().putAll(removeResult.getAffected());
      }
    }

    if (!results.getAffected().isEmpty()) {
      results.setSuccess(true);
    }

    return results;
  }

  private DiffResult<RosterGroup> addGroupData(List<DiffOperationData<DiffAddOperationValue<RosterGroupDiffOperationAddValue>>> operationData, Roster model) throws IllegalStateException{
    DiffResult<RosterGroup> results = new DiffResult<>();
    // An empty list gives the plain new DiffResult, which the caller only merges when isSuccess is
    // true.
    if(operationData.isEmpty()){
      return results;
    }

    final List<RosterGroup> addedGroups = new LinkedList<>();

    for (DiffOperationData<DiffAddOperationValue<RosterGroupDiffOperationAddValue>> operationDatum : operationData) {

      final DiffAddOperationValue<RosterGroupDiffOperationAddValue> value = operationDatum.getValue();

      if(value.getObjectAdded() != null){
        final RosterGroupDiffOperationAddValue newGroupData = value.getObjectAdded();
        final RosterGroup newGroup = new RosterGroup();

        // Each of the five group fields is set when the add value has it and cleared when it is
        // null.
        final String id = newGroupData.getGroupId();
        if (id != null) {
          newGroup.setValue(RosterGroup.ID, id);
        } else {
          newGroup.clearValue(RosterGroup.ID);
        }

        final String name = newGroupData.getName();
        if (name != null) {
          newGroup.setValue(RosterGroup.NAME, name);
        } else {
          newGroup.clearValue(RosterGroup.NAME);
        }

        final String owner = newGroupData.getOwnerId();
        if (owner != null) {
          newGroup.setValue(RosterGroup.OWNER_ID, owner);
        } else {
          newGroup.clearValue(RosterGroup.OWNER_ID);
        }

        final String type = newGroupData.getType();
        if (type != null) {
          newGroup.setValue(RosterGroup.TYPE, type);
        } else {
          newGroup.clearValue(RosterGroup.TYPE);
        }

        final String order = newGroupData.getOrder();
        if (order != null) {
          newGroup.setValue(RosterGroup.ORDER, order);
        } else {
          newGroup.clearValue(RosterGroup.ORDER);
        }

        // Validation comes before model.addGroup, so a group without an ID throws and never enters
        // the model. Groups added earlier in the same call stay in the model.
        validate(newGroup);
        model.addGroup(newGroup);

        addedGroups.add(newGroup);
      } else if(value.getFieldAdded() != null){
        // field additions on groups are not handled
      }

    }

    if(!addedGroups.isEmpty()){
      final Map<DiffResult.DIFF_TYPE, List<RosterGroup>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.ADDED, addedGroups);
      return new DiffResult<>(affected);
    }

    return results;
  }

  private DiffResult<RosterGroup> updateGroupData(List<DiffOperationData<String>> operationData, Roster model) throws IllegalStateException{
    final DiffResult<RosterGroup> emptyResult = new DiffResult<>();
    final List<RosterGroup> updatedGroups = new LinkedList<>();

    for (DiffOperationData<String> operationDatum : operationData) {
      if(operationDatum.getPath() == null || operationDatum.getPath().size() < 2){
        throw new IllegalStateException("Path is null or less than 2 items contained.");
      }

      final String id = operationDatum.getPath().remove(0);
      final StringBuilder builder = new StringBuilder();
      int pathIndex = 0;
      for (String pathItem : operationDatum.getPath()) {
        builder.append(pathItem);

        if (pathIndex++ < operationDatum.getPath().size() - 1) {
          builder.append(".");
        }
      }

      final String path = builder.toString();

      // Updates apply only to keys the group already has. A missing key is logged and that group
      // is not reported. validate still runs on every group with a matching ID.
      for (RosterGroup group : model.getGroups()) {
        if(!id.equals(group.getFieldValue(RosterGroup.ID))){
          continue;
        }

        String value = group.getFieldValue(path);
        if (value == null) {
          Log.e(TAG, "Update data key does not exist: " + path);
        } else {
          value = operationDatum.getValue();
          if (value != null) {
            group.setValue(path, value);
          } else {
            group.clearValue(path);
          }
          updatedGroups.add(group);
        }

        validate(group);
      }
    }

    if(!updatedGroups.isEmpty()){
      final Map<DiffResult.DIFF_TYPE, List<RosterGroup>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.UPDATED, updatedGroups);
      return new DiffResult<>(affected);
    }

    return emptyResult;
  }

  private DiffResult<RosterGroup> removeGroupData(List<List<String>> operationData, Roster model) throws IllegalStateException{
    final DiffResult<RosterGroup> emptyResult = new DiffResult<>();
    final List<RosterGroup> removedGroups = new LinkedList<>();

    for (List<String> path : operationData) {
      // Every string in every inner list is treated as a group ID. A null or empty one throws
      // before any group is matched for it.
      for (String groupId : path) {
        if(TextUtils.isEmpty(groupId)) {
          throw new IllegalStateException("Data is null.");
        }

        for (RosterGroup group : model.getGroups()) {
          if(groupId.equals(group.getFieldValue(RosterGroup.ID))){
            removedGroups.add(group);
          }
        }

        // Groups matched so far are taken out of the model. The same list becomes the REMOVED
        // result.
        model.getGroups().removeAll(removedGroups);
      }
    }

    if(!removedGroups.isEmpty()){
      final Map<DiffResult.DIFF_TYPE, List<RosterGroup>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.REMOVED, removedGroups);
      return new DiffResult<>(affected);
    }

    return emptyResult;
  }

  @Override
  public DiffResult<RosterUser> performMemberDiffOperation(DiffRosterMemberOperation operation, Roster model) {

    // Membership diffs have no update step. Added links come back under ADDED and removed links
    // under REMOVED, so putAll cannot collide.
    final DiffResult<RosterUser> results = new DiffResult<>();
    if(operation.getAdded() != null){
      final DiffResult<RosterUser> addResult = addMemberData(operation.getAdded(), model);
      if (addResult.isSuccess()) {
        results.getAffected().putAll(addResult.getAffected());
      }
    }

    if (operation.getRemoved() != null) {
      final DiffResult<RosterUser> removeResult = removeMemberData(operation.getRemoved(), model);
      if (removeResult.isSuccess()) {
        results.getAffected().putAll(removeResult.getAffected());
      }
    }

    if (!results.getAffected().isEmpty()) {
      results.setSuccess(true);
    }

    return results;
  }

  private DiffResult<RosterUser> addMemberData(List<DiffOperationData<RosterMemberDiffOperationAddValue>> operationData, Roster model) throws IllegalStateException{
    final DiffResult<RosterUser> results = new DiffResult<>();
    if(operationData.isEmpty()){
      return results;
    }

    final List<RosterUser> updatedUsers = new LinkedList<>();
    for (DiffOperationData<RosterMemberDiffOperationAddValue> operationDatum : operationData) {
      final RosterMemberDiffOperationAddValue value = operationDatum.getValue();
      // An entry with a null user ID or an empty group ID matches no user and changes nothing.
      final String userId = value.getUserId();
      final String groupId = value.getGroupId();

      for (RosterUser user : model.getUsers()) {

        if(userId == null || !userId.equals(user.getFieldValue(RosterUser.ID))){
          continue;
        }

        if(TextUtils.isEmpty(groupId)){
          continue;
        }

        user.addGroup(groupId);
        validate(user);
        updatedUsers.add(user);
      }
    }

    if(!updatedUsers.isEmpty()){
      final Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
      // Users who gained a group are reported as ADDED, although the users themselves already
      // existed.
      affected.put(DiffResult.DIFF_TYPE.ADDED, updatedUsers);
      return new DiffResult<>(affected);
    }

    return results;
  }

  private DiffResult<RosterUser> removeMemberData(List<List<String>> operationData, Roster model) throws IllegalStateException{
    final List<RosterUser> removedUsers = new LinkedList<>();

    final DiffResult<RosterUser> results = new DiffResult<>();
    for (List<String> list : operationData) {
      // Each entry is a group id followed by a user id. Cutting the user id off its end leaves the
      // group id, so "g7u42" with user "u42" removes group "g7". Every user whose id ends the
      // entry is affected.
      for (String groupsAndUserId : list) {
        if(TextUtils.isEmpty(groupsAndUserId)) {
          throw new IllegalStateException("Data is null.");
        }

        for (RosterUser user : model.getUsers()) {
          final String userId = user.getFieldValue(RosterUser.ID);

          // A user without an id is skipped, because every string ends with the empty string.
          if(TextUtils.isEmpty(userId)){
            continue;
          }

          if(groupsAndUserId.endsWith(userId)){
            user.removeGroup(groupsAndUserId.substring(0, groupsAndUserId.length() - userId.length()));
            validate(user);
            removedUsers.add(user);
          }
        }
      }
    }

    // Each user whose ID ended an entry is reported once per such entry under REMOVED.
    if (!removedUsers.isEmpty()) {
      final Map<DiffResult.DIFF_TYPE, List<RosterUser>> affected = new LinkedHashMap<>();
      affected.put(DiffResult.DIFF_TYPE.REMOVED, removedUsers);
      return new DiffResult<>(affected);
    } else {
      return results;
    }
  }

  private List<RosterUser> parseUsers(final JsonNode usersNode, final JsonNode membersNode) {
    List<RosterUser> users = new ArrayList<>();
    List<String> userIds = new ArrayList<>();

    // Every membership value must carry a user_id. Users whose user_id appears in no membership
    // are skipped below. For example, with members naming only "u1", a user "u2" is dropped from
    // the roster.
    for (JsonNode memberNode : membersNode) {
      userIds.add(memberNode.get("user_id").asText());
    }

    Iterator<String> keys = usersNode.fieldNames();

    while (keys.hasNext()) {
      String key = keys.next();
      JsonNode userNode = usersNode.get(key);
      RosterUser user = new RosterUser();

      String userId = userNode.get("user_id").asText();
      if(!userIds.contains(userId)){
        continue;
      }

      Iterator<String> fieldNames = userNode.fieldNames();

      while (fieldNames.hasNext()) {
        String fieldName = fieldNames.next();
        JsonNode nodeField = userNode.get(fieldName);
        // JSON nulls are left unset. Every other value, including numbers and booleans, is stored
        // as its asText string.
        if (!nodeField.isNull()) {
          user.setFieldValue(fieldName, nodeField.asText());
        }
      }
      users.add(user);
    }
    return users;
  }

  private List<RosterNonUserExtension> parseNonUserExtension(final JsonNode nonUserExtensions) {
    final List<RosterNonUserExtension> extensionList = new ArrayList<>();
    final Iterator<String> users = nonUserExtensions.fieldNames();

    while (users.hasNext()) {
      final String users_key = users.next();
      final JsonNode extensionNode = nonUserExtensions.get(users_key);
      final RosterNonUserExtension extension = new RosterNonUserExtension();
      final Iterator<String> fieldNames = extensionNode.fieldNames();
      while (fieldNames.hasNext()) {
        final String String = fieldNames.next();
        final JsonNode nodeField = extensionNode.get(String);
        if (!nodeField.isNull()) {
          extension.setValue(String, nodeField.asText());
        }
      }
      extensionList.add(extension);
    }

    return extensionList;
  }

  private List<RosterGroup> parseGroups(final JsonNode groupsNode) {
    final List<RosterGroup> groups = new ArrayList<>();
    final Iterator<String> keys = groupsNode.fieldNames();
    while (keys.hasNext()) {
      final String key = keys.next();
      final JsonNode groupNode = groupsNode.get(key);
      final RosterGroup group = new RosterGroup();
      final Iterator<String> fieldNames = groupNode.fieldNames();
      while (fieldNames.hasNext()) {
        final String String = fieldNames.next();
        final JsonNode nodeField = groupNode.get(String);
        if (!nodeField.isNull()) {
          group.setValue(String, nodeField.asText());
        }
      }

      // A group with no ID throws here and fails the whole fromJson call.
      validate(group);
      groups.add(group);
    }
    return groups;
  }

  private void parseMembers(final JsonNode membersNode, final List<RosterUser> users) {
    final Iterator<String> keys = membersNode.fieldNames();

    while (keys.hasNext()) {
      final String key = keys.next();
      // ALL OF THESE ARE RETURNED AS TEXT
      final JsonNode memberNode = membersNode.get(key);
      // Both IDs are read as text through the RosterUser.ID and RosterGroup.ID keys. Every parsed
      // user with that ID gains the group.
      final String userId = memberNode.get(RosterUser.ID).asText();
      final String groupId = memberNode.get(RosterGroup.ID).asText();

      for (RosterUser user : users) {
        if (userId.equals(user.getFieldValue(RosterUser.ID))) {
          user.addGroup(groupId);
        }
      }
    }
  }

  private void validate(RosterUser user) throws IllegalStateException {
    // TextUtils.isEmpty treats both null and "" as missing.
    if (TextUtils.isEmpty(user.getFieldValue(RosterUser.ID))) {
      throw new IllegalStateException("Roster user has no ID.");
    }
  }

  private void validate(RosterGroup group) throws IllegalStateException {
    if (TextUtils.isEmpty(group.getFieldValue(RosterGroup.ID))) {
      throw new IllegalStateException("Roster group has no ID.");
    }
  }

  /**
   * Tag for the Log calls in the diff handlers.
   */
  private final String TAG = getClass().getSimpleName();
}
