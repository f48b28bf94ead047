package com.galvevik.vera.grid.phonebook;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.DiffAddOperationValue;
import com.galvevik.vera.grid.DiffOperationData;
import com.galvevik.vera.grid.mapper.JsonMapper;
import com.galvevik.vera.grid.phonebook.clients.Phonebook;
import com.galvevik.vera.grid.phonebook.clients.PhonebookDefault;
import com.galvevik.vera.grid.roster.diff.DiffResult;
import com.galvevik.vera.grid.utils.LogNonFatalsHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Enum with the single constant MAP, so the mapper is one shared instance. Its methods change the
 * Phonebook passed in, and the only field held is the log tag.
 */
public enum PhonebookMapper implements JsonMapper<PhonebookDefault>, DiffPhonebookGroupMapper, DiffPhonebookMemberMapper, DiffPhonebookContactMapper {

    /**
     * Maps the content of a JSON node and returns it.
     */
    MAP {
        private final String TAG ="PhonebookMapper";
        /**
         * Maps and object from a JsonNode.
         *
         * @param jsonNode JsonNode containing data.
         * @return An object.
         * @throws IllegalStateException    If there was an error finding the data fields.
         * @throws IllegalArgumentException If the data is formatted incorrectly.
         */
        @Override
        public PhonebookDefault fromJson(JsonNode jsonNode) throws IllegalStateException, IllegalArgumentException {
            PhonebookDefault phonebook = new PhonebookDefault();

            JsonNode groups = jsonNode.get("groups");
            JsonNode members = jsonNode.get("members");

            // Contacts are parsed before members because parseMembers attaches group IDs to the
            // contacts already built. Member entries whose contact ID matches no contact are
            // ignored.
            List<PhonebookContact> contactList = parseContacts(jsonNode.get("contacts"));
            List<PhonebookGroup> groupList = parseGroups(groups);
            parseMembers(members, contactList);

            phonebook.addContacts(contactList);
            phonebook.addGroups(groupList);

            return phonebook;
        }

        /**
         * Not implemented.
         *
         * @param object The object to which the json data will be based on.
         * @throws IllegalStateException Always, since serialization is not supported.
         */
        @Override
        public JsonNode toJson(PhonebookDefault object) throws IllegalStateException, IllegalArgumentException {
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        /**
         * Adds, updates and removes contacts based on the operation data provided.
         *
         * @param operation The data to be added, updated, or removed.
         * @param instance  The instance to which this operation will be applied.
         * @return Returns a Diff data, containing the added, updated, and removed affected phonebook contact items.
         * @throws IllegalStateException Is thrown if the operation data is malformed or an affected contact has no ID.
         */
        @Override
        public DiffResult<PhonebookContact> performPhonebookContactOperation(DiffPhonebookContactOperation operation, Phonebook instance) {
            DiffResult<PhonebookContact> result = new DiffResult<PhonebookContact>();
            DiffResult<PhonebookContact> addedData;
            DiffResult<PhonebookContact> updatedData;
            DiffResult<PhonebookContact> removedData;

            // Results are gathered into lists rather than merged with putAll, because both adds
            // and removes can yield UPDATED contacts. A putAll of the later map would replace the
            // earlier UPDATED list.
            List<PhonebookContact> addedContact = new ArrayList<>();
            List<PhonebookContact> updatedContact = new ArrayList<>();
            List<PhonebookContact> removedContact = new ArrayList<>();

            if (operation.getAdded() != null) {
                addedData = addContactData(operation.getAdded(), instance);
                if (addedData.isSuccess()) {
                    // Both lists are read by key without a null check. This relies on
                    // addContactData always putting ADDED and UPDATED together whenever it returns
                    // a filled result, even when one of the two lists is empty.
                    addedContact.addAll(addedData.getAffected().get(DiffResult.DIFF_TYPE.ADDED));
                    updatedContact.addAll(addedData.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            if (operation.getUpdated() != null) {
                updatedData = updateContactData(operation.getUpdated(), instance);
                if (updatedData.isSuccess()) {
                    updatedContact.addAll(updatedData.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                }
            }

            if (operation.getRemoved() != null) {
                removedData = removeContactData(operation.getRemoved(), instance);
                if (removedData.isSuccess()) {
                    // removeContactData likewise always puts UPDATED and REMOVED together. Field
                    // removals land in UPDATED and whole-contact removals land in REMOVED.
                    updatedContact.addAll(removedData.getAffected().get(DiffResult.DIFF_TYPE.UPDATED));
                    removedContact.addAll(removedData.getAffected().get(DiffResult.DIFF_TYPE.REMOVED));
                }
            }

            if (!addedContact.isEmpty()) {
                result.getAffected().put(DiffResult.DIFF_TYPE.ADDED, addedContact);
            }

            if (!updatedContact.isEmpty())
                result.getAffected().put(DiffResult.DIFF_TYPE.UPDATED, updatedContact);

            if (!removedContact.isEmpty())
                result.getAffected().put(DiffResult.DIFF_TYPE.REMOVED, removedContact);

            // An operation that touches nothing, including one with all three parts null, returns
            // a result whose success flag is left unset.
            if (!result.getAffected().isEmpty())
                result.setSuccess(true);

            return result;
        }

        /**
         * Adds new PhonebookContacts, or adds fields to existing ones, from the operation data.
         *
         * @param diffOperationData The operation data to be added.
         * @param instance          The instance to which this will be added.
         * @return If there is no operation data, an empty DiffResult is returned.
         * If a new PhonebookContact is added, adds it to the DiffResult with the type DIFF_TYPE.ADDED.
         * If a PhonebookContact is updated, adds it to the DiffResult with the type DIFF_TYPE.UPDATED
         * @throws IllegalStateException Throws when an added or updated contact has no ID.
         */
        private DiffResult<PhonebookContact> addContactData(List<DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>>> diffOperationData, Phonebook instance) throws IllegalStateException {
            // An empty list returns an empty result without touching the instance.
            if (diffOperationData.isEmpty()) {
                return new DiffResult<>();
            }

            DiffResult<PhonebookContact> result = new DiffResult<>();

            List<PhonebookContact> addedContacts = new LinkedList<>();
            List<PhonebookContact> updatedContacts = new LinkedList<>();

            for (DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>> operationData : diffOperationData) {
                if (operationData.getValue().getObjectAdded() != null) {
                    PhonebookContactDiffOperationAddValue objectAdded = operationData.getValue().getObjectAdded();
                    PhonebookContact contact = new PhonebookContact();

                    String contactId = objectAdded.getContactId();
                    if (contactId != null) {
                        contact.setValue(PhonebookContact.ID, contactId);
                    }

                    String groupId = objectAdded.getGroupId();
                    if (groupId != null) {
                        contact.setValue(PhonebookContact.MAIN_GROUP_ID, groupId);
                    }

                    String user_id = objectAdded.getUserId();
                    if (user_id != null) {
                        contact.setValue(PhonebookContact.USER_ID, user_id);
                    }

                    if (objectAdded.getData() != null) {
                        PhonebookContactDataDiffOperationAddValue objectAddedData = objectAdded.getData();
                        String tempString = null;

                        tempString = objectAddedData.getPhoneNumber();
                        if (tempString != null) {
                            contact.addData(PhonebookContact.DATA_PHONE_NUMBER, tempString);
                        }

                        tempString = objectAddedData.getFirstName();
                        if (tempString != null) {
                            contact.addData(PhonebookContact.DATA_FIRST_NAME, tempString);
                        }

                        tempString = objectAddedData.getLastName();
                        if (tempString != null) {
                            contact.addData(PhonebookContact.DATA_LAST_NAME, tempString);
                        }
                    }

                    // Validation runs before the contact is stored, so a contact without an ID
                    // throws and is never added. Contacts from earlier items in the same list stay
                    // in the instance.
                    validate(contact);
                    instance.addContact(contact);
                    addedContacts.add(contact);
                } else {
                    if (operationData.getValue().getFieldAdded() != null) {
                        String fieldAdded = operationData.getValue().getFieldAdded();
                        StringBuilder builder = new StringBuilder();
                        // Example: path ["c1", "data", "phone"] gives key "data.phone" for contact
                        // "c1".
                        int pathIndex = 1;
                        for (String path : operationData.getPath().subList(1, operationData.getPath().size())) {  //  1st 'path' is the ID, it is already stored in the contact as PhonebookContact.ID
                            builder.append(path);
                            if (pathIndex++ < operationData.getPath().size() - 1)
                                builder.append(".");
                        }
                        String key = builder.toString();

                        for (PhonebookContact c : instance.getContacts()) {
                            if (operationData.getPath().get(0).equals(c.getValue(PhonebookContact.ID))) {
                                // An existing key is overwritten. A missing key is logged and then
                                // written through setFieldValue instead of setValue.
                                if (c.getValue(key) != null) {
                                    // Updates the data
                                    if ((fieldAdded != null)) {
                                        c.setValue(key, fieldAdded);
                                    }
                                    // Remove the data value
                                    else {
                                        c.clearValue(key);
                                    }
                                } else {
                                    Log.e(TAG, "Update data key does not exist: " + key);
                                    if ((fieldAdded != null)) {
                                        c.setFieldValue(key, fieldAdded);
                                    }
                                }

                                validate(c);
                                // The contact is reported as updated whenever its ID matches,
                                // whether or not a value changed.
                                updatedContacts.add(c);
                            }
                        }
                    }
                }
            }

            // Both keys are put even when one list is empty; performPhonebookContactOperation
            // reads both without a null check.
            if (!addedContacts.isEmpty() || !updatedContacts.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> affected = new LinkedHashMap<>();
                affected.put(DiffResult.DIFF_TYPE.ADDED, addedContacts);
                affected.put(DiffResult.DIFF_TYPE.UPDATED, updatedContacts);
                result = new DiffResult<>(affected);
            }
            return result;
        }

        /**
         * Updates the data inside a PhonebookContact.
         *
         * @param diffOperationData Contains the id of the contact to be modified, then the path and value.
         * @param instance          The phonebook instance to which this operation will be applied.
         * @return returns a Diff Data with the affected phonebook contacts.
         * @throws IllegalStateException Is thrown when a path is null or contains less than 2 items, or when a matched contact has no ID.
         */
        private DiffResult<PhonebookContact> updateContactData(List<DiffOperationData<String>> diffOperationData, Phonebook instance) throws IllegalStateException {
            List<PhonebookContact> data = new LinkedList<>();
            DiffResult<PhonebookContact> result = new DiffResult<>();

            for (DiffOperationData<String> operationData : diffOperationData) {
                // A path needs at least the contact ID and one field segment. Anything shorter
                // stops the whole update with an exception, and items applied before it stay
                // applied.
                if (operationData.getPath() == null || operationData.getPath().size() < 2) {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }

                // Takes the contact ID off the operation's own path list, so afterwards the list
                // holds only the field segments. A second run over the same operation would read
                // the next segment as the ID.
                String contactId = operationData.getPath().remove(0);
                StringBuilder dataKeyBuilder = new StringBuilder();
                // Joins the remaining segments with dots. Path ["c1", "data", "phone"] gives
                // contact "c1" and key "data.phone".
                int pathIndex = 0;
                for (String s : operationData.getPath()) {
                    dataKeyBuilder.append(s);
                    if (pathIndex++ < operationData.getPath().size() - 1)
                        dataKeyBuilder.append(".");
                }

                String dataKey = dataKeyBuilder.toString();

                for (PhonebookContact contact : instance.getContacts()) {
                    if (contactId.equals(contact.getValue(PhonebookContact.ID))) {
                        // A missing key is only logged. The contact is still validated and
                        // reported as updated below.
                        if (contact.getValue(dataKey) == null) {
                            Log.e(TAG, "Update data key does not exist: " + dataKey);
                        } else {
                            // Updates the data
                            if ((operationData.getValue() != null)) {
                                contact.setValue(dataKey, operationData.getValue());
                            }
                            // Remove the data value
                            else {
                                contact.clearValue(dataKey);
                            }
                        }

                        validate(contact);
                        data.add(contact);
                    }
                }
            }
            if (!data.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> affected = new LinkedHashMap<>();
                affected.put(DiffResult.DIFF_TYPE.UPDATED, data);
                result = new DiffResult<>(affected);
            }
            return result;
        }

        /**
         * Removes PhonebookContact data, or a PhonebookContact object in its entirety.
         *
         * @param removed  Contains the paths of the data to be removed.
         * @param instance The phonebook instance to which this operation will be applied.
         * @return Returns a DiffData containing the affected (removed or Updated) phonebook contacts.
         */
        private DiffResult<PhonebookContact> removeContactData(List<List<String>> removed, Phonebook instance) throws IllegalStateException {

            List<PhonebookContact> updatedContacts = new LinkedList<>();
            List<PhonebookContact> removedContacts = new LinkedList<>();
            DiffResult<PhonebookContact> result = new DiffResult<>();

            for (List<String> path : removed) {
                // A null path is reported as a non-fatal and skipped rather than thrown, so the
                // remaining removals still run.
                if(path == null){
                    LogNonFatalsHelper.log(PhonebookMapper.class,"removeContactData", new IllegalStateException("Path is null"));
                    continue;
                }else if(path.size() == 1)  //  the 1st index is to be removed, the contact itself should be removed
                {
                    // A single-segment path names a whole contact. Every contact with that ID is
                    // removed and reported.
                    String contactId = path.get(0);
                    for (PhonebookContact contact : instance.getContacts()) {

                        if (contactId.equals(contact.getFieldValue(PhonebookContact.ID))) {
                            removedContacts.add(contact);
                            instance.removeContact(contact);
                        }
                    }
                }else{
                    // Longer paths clear one field. For example, ["c1", "data", "phone"] clears
                    // "data.phone" on contact "c1".
                    String contactId = path.remove(0);

                    StringBuilder builder = new StringBuilder();
                    int pathIndex = 0;
                    for (String s : path) {
                        builder.append(s);
                        if (pathIndex++ < path.size() - 1)
                            builder.append(".");
                    }
                    String dataKey = builder.toString();

                    for (PhonebookContact contact : instance.getContacts()) {

                        if (contactId.equals(contact.getFieldValue(PhonebookContact.ID))) {
                            // A field that is already absent is logged, and the contact is not
                            // reported as updated.
                            if(contact.getFieldValue(dataKey) == null){
                                Log.e(TAG, "Removing data that does not exist: " + dataKey);
                            }else{
                                contact.clearFieldValue(dataKey);
                                updatedContacts.add(contact);
                            }
                        }
                    }
                }
            }

            if (!updatedContacts.isEmpty() || !removedContacts.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> affected = new LinkedHashMap<>();
                affected.put(DiffResult.DIFF_TYPE.UPDATED, updatedContacts);
                affected.put(DiffResult.DIFF_TYPE.REMOVED, removedContacts);
                return new DiffResult<>(affected);
            }
            return result;
        }

        /**
         * Adds, updates, and removes a PhonebookDefault Group based on the operation data provided.
         *
         * @param operation The data to be added, updated, or removed.
         * @param instance  The instance to which this operation will be applied.
         * @return A DiffResult containing all PhonebookDefault Groups Added, Updated or Removed.
         */
        @Override
        public DiffResult<PhonebookGroup> performPhonebookGroupOperation(DiffPhonebookGroupOperation operation, Phonebook instance) {
            DiffResult<PhonebookGroup> result = new DiffResult<>();
            DiffResult<PhonebookGroup> subResult;

            if (operation.getAdded() != null) {
                subResult = addGroupData(operation.getAdded(), instance);
                if (subResult.isSuccess()) {
                    // putAll is enough here because the add, update and remove helpers each fill a
                    // different key (ADDED, UPDATED, REMOVED). No sub-result replaces another.
                    result.getAffected().putAll(subResult.getAffected());
                }
            }
            if (operation.getUpdated() != null) {
                subResult = updateGroupData(operation.getUpdated(), instance);
                if (subResult.isSuccess()) {
                    result.getAffected().putAll(subResult.getAffected());
                }
            }

            if (operation.getRemoved() != null) {
                subResult = removeGroupData(operation.getRemoved(), instance);
                if (subResult.isSuccess()) {
                    result.getAffected().putAll(subResult.getAffected());
                }
            }

            // Success is set only when at least one group was added, updated or removed.
            if (!result.getAffected().isEmpty())
                result.setSuccess(true);
            return result;
        }

        /**
         * Adds a PhonebookDefault Group based on the operation data provided.
         *
         * @param diffOperationData The data to be added.
         * @param instance          The instance to which this operation will be applied.
         * @return A DiffResult containing the PhonebookDefault Groups Added.
         * @throws IllegalStateException If an added group has no ID.
         */
        private DiffResult<PhonebookGroup> addGroupData(List<DiffOperationData<DiffAddOperationValue<PhonebookGroupDiffOperationAddValue>>> diffOperationData, Phonebook instance) throws IllegalStateException {
            DiffResult<PhonebookGroup> result = new DiffResult<>();
            if (!diffOperationData.isEmpty()) {
                List<PhonebookGroup> affected = new LinkedList<>();
                for (DiffOperationData<DiffAddOperationValue<PhonebookGroupDiffOperationAddValue>> operationData : diffOperationData) {
                    if (operationData.getValue().getObjectAdded() != null) {
                        PhonebookGroupDiffOperationAddValue objectAdded = operationData.getValue().getObjectAdded();
                        PhonebookGroup group = new PhonebookGroup();

                        // A missing value clears the field instead of leaving it unset. A missing
                        // group ID therefore fails validate below.
                        String groupId = objectAdded.getGroupId();
                        if (groupId != null) {
                            group.setValue(PhonebookGroup.ID, groupId);
                        } else {
                            group.clearValue(PhonebookGroup.ID);
                        }

                        String name = objectAdded.getName();
                        if (name != null) {
                            group.setValue(PhonebookGroup.NAME, name);
                        } else {
                            group.clearValue(PhonebookGroup.NAME);
                        }
                        String user_id = objectAdded.getUser_id();
                        if (user_id != null) {
                            group.setValue(PhonebookGroup.USER_ID, user_id);
                        } else {
                            group.clearValue(PhonebookGroup.USER_ID);
                        }
                        String type = objectAdded.getType();
                        if (type != null) {
                            group.setValue(PhonebookGroup.TYPE, type);
                        } else {
                            group.clearValue(PhonebookGroup.TYPE);
                        }
                        String order = objectAdded.getOrder();
                        if (order != null) {
                            group.setValue(PhonebookGroup.ORDER, order);
                        } else {
                            group.clearValue(PhonebookGroup.ORDER);
                        }

                        validate(group);
                        instance.addGroup(group);
                        affected.add(group);

                    } else {
                        //  Adding a field to an existing group is not handled.
                        operationData.getValue().getFieldAdded();
                    }

                }
                if (!affected.isEmpty()) {
                    Map<DiffResult.DIFF_TYPE, List<PhonebookGroup>> affectedList = new LinkedHashMap<>();
                    affectedList.put(DiffResult.DIFF_TYPE.ADDED, affected);
                    result = new DiffResult<>(affectedList);
                }
            }

            return result;
        }

        /*  Updates the data of a PhonebookDefault Group
        @param diffOperationData : list of group id, path and value items
        @param instance : the phonebook instance to which this
        will be applied.
         */
        private DiffResult<PhonebookGroup> updateGroupData(List<DiffOperationData<String>> diffOperationData, Phonebook instance) throws IllegalStateException {
            DiffResult<PhonebookGroup> result = new DiffResult<>();
            List<PhonebookGroup> modifiedGroups = new LinkedList<>();

            for (DiffOperationData<String> item : diffOperationData) {
                if (item.getPath() == null || item.getPath().size() < 2) {
                    throw new IllegalStateException("Path is null or less than 2 items contained.");
                }

                // The group ID is removed from the operation's own path list and the rest is
                // dot-joined. For example, ["g1", "name"] gives key "name" on group "g1".
                String groupId = item.getPath().remove(0);
                StringBuilder dataKeyBuilder = new StringBuilder();
                int pathIndex = 0;
                for (String s : item.getPath()) {
                    dataKeyBuilder.append(s);
                    if (pathIndex++ < item.getPath().size() - 1)
                        dataKeyBuilder.append(".");
                }
                String dataKey = dataKeyBuilder.toString();

                for (PhonebookGroup g : instance.getGroups()) {
                    if (groupId.equals(g.getValue(PhonebookGroup.ID))) {
                        // A group whose key is missing is validated but not reported as modified;
                        // only groups where a value was set or cleared are returned.
                        if (g.getValue(dataKey) == null) {
                            Log.e(TAG, "Update data key does not exist: " + dataKey);
                        } else {
                            // Updates the data
                            if ((item.getValue() != null)) {
                                g.setValue(dataKey, item.getValue());
                                modifiedGroups.add(g);
                            }
                            // Remove the data value
                            else {
                                g.clearValue(dataKey);
                                modifiedGroups.add(g);
                            }

                        }
                        validate(g);
                    }
                }
            }

            if (!modifiedGroups.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookGroup>> affected = new LinkedHashMap<>();
                affected.put(DiffResult.DIFF_TYPE.UPDATED, modifiedGroups);
                result = new DiffResult<>(affected);
            }
            return result;
        }

        /**
         * Removes PhonebookDefault Group that is not needed.
         *
         * @param diffOperationData A list of path items to remove from the phonebook instance.
         * @param instance          The phonebook instance to which this operation will be applied.
         * @return A DiffResult containing the PhonebookDefault Groups removed.
         * @throws IllegalStateException  is thrown when the keys provided for removal is null or empty.
         */
        private DiffResult<PhonebookGroup> removeGroupData(List<List<String>> diffOperationData, Phonebook instance) throws IllegalStateException {
            DiffResult<PhonebookGroup> result = new DiffResult<>();

            List<PhonebookGroup> removedGroups = new LinkedList<>();

            for (List<String> keys : diffOperationData) {
                String groupId = keys.get(0);

                // A null or empty group ID ends the whole removal with an exception. Groups
                // removed for earlier keys stay removed.
                if (TextUtils.isEmpty(groupId)) {
                    throw new IllegalStateException("groupId is null.");
                }

                for (PhonebookGroup group : instance.getGroups()) {
                    if (groupId.equals(group.getValue(PhonebookGroup.ID))) {
                        removedGroups.add(group);
                    }
                }

                // Removing after the scan keeps the group list unchanged while it is iterated.
                // removedGroups accumulates across keys, so later calls repeat earlier removals
                // with no further effect.
                instance.getGroups().removeAll(removedGroups);
            }

            if (!removedGroups.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookGroup>> affected = new LinkedHashMap<>();
                affected.put(DiffResult.DIFF_TYPE.REMOVED, removedGroups);
                result = new DiffResult<>(affected);
            }

            return result;
        }

        /**
         * Manipulates the instance's PhonebookContact Member mapping according to the operation data provided.
         *
         * @param diffOperationData The data to be added, or removed.
         * @param instance          The instance to which this operation will be applied.
         * @return A DiffResult containing the PhonebookMembers Added, or Removed.
         * @throws IllegalStateException If a member id is empty or an affected contact has no ID.
         */
        @Override
        public DiffResult<PhonebookContact> performPhonebookMemberOperation(DiffPhonebookMemberOperation diffOperationData, Phonebook instance) {
            DiffResult<PhonebookContact> result = new DiffResult<>();
            DiffResult<PhonebookContact> subResult;

            if (diffOperationData.getAdded() != null) {
                subResult = addMemberData(diffOperationData.getAdded(), instance);
                if (subResult.isSuccess())
                    result.getAffected().putAll(subResult.getAffected());
            }

            if (diffOperationData.getRemoved() != null) {
                subResult = removeMemberData(diffOperationData.getRemoved(), instance);
                if (subResult.isSuccess())
                    result.getAffected().putAll(subResult.getAffected());

            }

            // Success is set only when at least one membership was added or removed.
            if (!result.getAffected().isEmpty()) {
                result.setSuccess(true);
            }
            return result;
        }

        private DiffResult<PhonebookContact> addMemberData(List<DiffOperationData<PhonebookMemberDiffOperationAddValue>> diffOperationData, Phonebook instance) throws IllegalStateException {
            DiffResult<PhonebookContact> result = new DiffResult<>();
            if (!diffOperationData.isEmpty()) {
                List<PhonebookContact> affected = new LinkedList<>();
                for (DiffOperationData<PhonebookMemberDiffOperationAddValue> member : diffOperationData) {
                    PhonebookMemberDiffOperationAddValue value = member.getValue();
                    String contactId = value.getContactId();
                    String groupId = value.getGroupId();

                    for (PhonebookContact contact : instance.getContacts()) {
                        // A null contact ID or an empty group ID makes the item do nothing,
                        // without an error.
                        if (contactId != null && contactId.equals(contact.getFieldValue(PhonebookContact.ID))) {
                            if (!TextUtils.isEmpty(groupId)) {
                                contact.addGroup(groupId);
                                validate(contact);
                                affected.add(contact);
                            }
                        }
                    }
                }
                if (!affected.isEmpty()) {
                    Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> data = new LinkedHashMap<>();
                    data.put(DiffResult.DIFF_TYPE.ADDED, affected);
                    result = new DiffResult<>(data);
                }
            }
            return result;
        }

        private DiffResult<PhonebookContact> removeMemberData(List<List<String>> diffOperationData, Phonebook instance) throws IllegalStateException {
            List<PhonebookContact> data = new LinkedList<>();
            DiffResult<PhonebookContact> result = new DiffResult<>();
            for (List<String> keys : diffOperationData) {
                String memberId = keys.get(0);

                // A null or empty member id stops the removal with an exception. Members removed
                // before it stay removed.
                if (TextUtils.isEmpty(memberId)) {
                    throw new IllegalStateException("memberId is null.");
                }

                for (PhonebookContact contact : instance.getContacts()) {
                    String contactId = contact.getValue(PhonebookContact.ID);
                    // Contacts without an ID are skipped because an empty ID is contained in every
                    // member id and would match all of them.
                    if (!TextUtils.isEmpty(contactId)) {
                        // The member id is made of the contact id and the group id
                        if (memberId.endsWith(contactId)) {
                            // Example: member id "g3c7" with contact id "c7" gives group id "g3".
                            // Every contact whose ID ends the member id is updated and
                            // reported.
                            String groupId = memberId.substring(0, memberId.length() - contactId.length());
                            contact.removeGroup(groupId);
                            validate(contact);
                            data.add(contact);
                        }
                    }
                }
            }

            if (!data.isEmpty()) {
                Map<DiffResult.DIFF_TYPE, List<PhonebookContact>> affected = new LinkedHashMap<>();
                affected.put(DiffResult.DIFF_TYPE.REMOVED, data);
                result = new DiffResult<>(affected);
            }
            return result;
        }

        /**
         * Accepts a JsonNode node, and convert it into a PhonebookContact List.
         *
         * @param contactNode The JsonNode containing the mapping Data
         * @return A List of PhonebookContacts extracted from the JsonNode provided.
         */
        private List<PhonebookContact> parseContacts(JsonNode contactNode) throws IllegalStateException {
            List<PhonebookContact> contacts = new ArrayList<>();
            PhonebookContact contact_temp;

            // The keys of the contacts object are not used. Each contact's ID comes from its own
            // fields and is checked by validate.
            Iterator<String> fieldIterator_contact = contactNode.fieldNames();
            JsonNode value;

            while (fieldIterator_contact.hasNext()) {
                String contactKey = fieldIterator_contact.next();
                JsonNode jsonNode = contactNode.get(contactKey);

                contact_temp = new PhonebookContact();

                Iterator<String> fieldIterator_contact_value = jsonNode.fieldNames();
                while (fieldIterator_contact_value.hasNext()) {
                    String fieldName = fieldIterator_contact_value.next();
                    value = jsonNode.get(fieldName);
                    // Null fields are dropped. The data field is expanded into the contact's data
                    // entries instead of being stored as one value.
                    if (!fieldName.equals(PhonebookContact.DATA)) {
                        if (!value.isNull()) {
                            contact_temp.setFieldValue(fieldName, value.asText());
                        }
                    } else {
                        parseData(value, contact_temp);
                    }
                }

                validate(contact_temp);
                contacts.add(contact_temp);
            }
            return contacts;
        }

        /**
         * Converts a JsonNode into the data of a PhonebookContact
         *
         * @param dataNode A JsonNode retrieved from the data of a user in the roster.
         * @param contact  The contact to which the data will be added.
         */
        private void parseData(JsonNode dataNode, PhonebookContact contact) throws IllegalStateException {
            JsonNode value;
            Iterator<String> vm_dataNodes = dataNode.fieldNames();
            while (vm_dataNodes.hasNext()) {
                String field = vm_dataNodes.next();
                value = dataNode.get(field);
                if (!value.isNull()) {
                    // Scalars are stored as text. Of the container values only DATA_NUMBERS is
                    // kept, as its JSON text; for example, an array is stored as a string starting
                    // with "[". Other containers are logged as non-fatal and dropped.
                    if (!value.isContainerNode()) {
                        contact.addData(field, value.asText());
                    } else {
                        if (field.equals(PhonebookContact.DATA_NUMBERS)) {
                            contact.addData(field, value.toString());
                        } else {
                            LogNonFatalsHelper.log(PhonebookMapper.class,"parseData",new IllegalStateException("Data numbers not found."));
                        }
                    }
                }
            }
        }

        /**
         * Parses the node, extracting the group data, excluding the members.
         *
         * @param groupNode A JsonNode containing all the PhonebookGroups.
         * @return A List of PhonebookDefault Groups.
         */
        private List<PhonebookGroup> parseGroups(JsonNode groupNode) throws IllegalStateException {
            List<PhonebookGroup> groupList = new ArrayList<>();
            PhonebookGroup temp_group;
            JsonNode fieldValue;
            Iterator<String> fJsonNode = groupNode.fieldNames();
            while (fJsonNode.hasNext()) {
                String groupKey = fJsonNode.next();
                JsonNode jsonNode = groupNode.get(groupKey);

                temp_group = new PhonebookGroup();
                Iterator<String> fieldIterator = jsonNode.fieldNames();

                while (fieldIterator.hasNext()) {
                    String fieldName = fieldIterator.next();
                    fieldValue = jsonNode.get(fieldName);
                    if (!fieldValue.isNull()) {
                        // Every non-null field is stored under its JSON name, so a group passes
                        // validate only if it has a non-empty field named PhonebookGroup.ID.
                        temp_group.setValue(fieldName, fieldValue.asText());
                    }
                }

                validate(temp_group);
                groupList.add(temp_group);
            }
            return groupList;
        }

        /**
         * Adds the groups of the member mapping to the matching contacts.
         *
         * @param node     JsonNode containing contact and group mapping.
         * @param contacts List of the contacts to be mapped.
         */
        private void parseMembers(JsonNode node, List<PhonebookContact> contacts) throws IllegalStateException {
            Iterator<String> fJsonNode = node.fieldNames();
            while (fJsonNode.hasNext()) {
                String nodeKey = fJsonNode.next();
                JsonNode jsonNode = node.get(nodeKey);

                // Member keys are not used. The contact and group come from each member's own ID
                // fields.
                String contactId = jsonNode.get(PhonebookContact.ID).asText();
                String groupId = jsonNode.get(PhonebookGroup.ID).asText();

                for (PhonebookContact contact : contacts) {
                    if (contactId.equals(contact.getFieldValue(PhonebookContact.ID))) {
                        contact.addGroup(groupId);
                    }
                }
            }
        }

        /**
         * Validates the PhonebookDefault contact to ensure that the required fields are populated.
         *
         * @param contact A PhonebookContact to be validated
         * @throws IllegalStateException If the PhonebookDefault contact is incorrectly formatted.
         */
        private void validate(PhonebookContact contact) throws IllegalStateException {
            // An empty ID fails the same way as a missing one.
            if (TextUtils.isEmpty(contact.getFieldValue(PhonebookContact.ID))) {
                throw new IllegalStateException("PhonebookDefault contact has no ID.");
            }
        }

        /**
         * Validates the PhonebookDefault group to ensure that the required fields are populated.
         *
         * @param group A PhonebookGroup to be validated
         * @throws IllegalStateException if the PhonebookDefault group is incorrectly formatted.
         */
        private void validate(PhonebookGroup group) throws IllegalStateException {
            // An empty group ID fails the same way as a missing one.
            if (TextUtils.isEmpty(group.getValue(PhonebookGroup.ID))) {
                throw new IllegalStateException("PhonebookDefault group has no ID.");
            }
        }
    }
}
