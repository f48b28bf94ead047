/*
 * Turns a settings JSON tree into a SettingsState of flat, dot-joined keys, and applies
 * incremental diffs to such a state. fromJson walks the tree recursively through getData and
 * stores each leaf as one MapperPair. performSettingsDiffOperation takes added, updated and
 * removed entries whose paths are lists of key segments. It joins those segments with dots in the
 * same way, then writes or clears the matching keys in the given state. Converting a state back to
 * JSON is refused.
 */
package com.galvevik.vera.grid.settings;

import android.text.TextUtils;
import android.util.Log;

import com.galvevik.vera.grid.DiffOperationData;
import com.galvevik.vera.grid.mapper.JsonMapper;
import com.galvevik.vera.grid.mapper.MapperPair;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public enum SettingsMapper implements
        JsonMapper<SettingsState>, DiffSettingsMapper {

    MAP {
        private final String tag = getClass().getSimpleName();

        @Override
        public SettingsState fromJson(JsonNode jsonNode)
                throws IllegalStateException, IllegalArgumentException {
            // Always starts from an empty state, so keys absent from the JSON are absent from the
            // result.
            SettingsState settingsState = new SettingsState();
            fillUpState(settingsState, jsonNode);
            return settingsState;
        }

        @Override
        public JsonNode toJson(SettingsState settingsState)
                throws IllegalStateException, IllegalArgumentException {
            // Only reading is supported; any call to this throws.
            throw new IllegalStateException("Json serialization not supported for this type of data.");
        }

        @Override
        public boolean performSettingsDiffOperation(
                SettingsDiffOperation settingsDiffOperation,
                SettingsState instance) {

            // Stays false only when added, updated and removed are all null, because each helper
            // returns true whenever it runs.
            boolean operationResult = false;

            // The order is add, then update, then remove, so a key listed in both added and
            // removed ends up cleared.
            if(settingsDiffOperation.getAdded() != null) {
                operationResult = addData(settingsDiffOperation.getAdded(), instance);
            }

            if(settingsDiffOperation.getUpdated() != null
                    && updateData(settingsDiffOperation.getUpdated(), instance)) {
                operationResult = true;
            }

            if(settingsDiffOperation.getRemoved() != null
                    && removeData(settingsDiffOperation.getRemoved(), instance)) {
                operationResult = true;
            }

            return operationResult;
        }

        private boolean addData(
                List<DiffOperationData<String>> diffOperationData,
                SettingsState instance) {
            return extendData(diffOperationData, instance, false);
        }

        private boolean updateData(
                List<DiffOperationData<String>> diffOperationData,
                SettingsState instance) {
            return extendData(diffOperationData, instance, true);
        }

        private boolean removeData(
                List<List<String>> diffOperationData,
                SettingsState instance) {
            // Each removal path is a list of segments joined with dots, so ["a", "b"] becomes
            // "a.b", the same form fromJson produces.
            for (List<String> list : diffOperationData) {
                StringBuilder pathBuilder = new StringBuilder();
                int segmentIndex = 0;
                for (String currentKey : list) {
                    pathBuilder.append(currentKey);
                    // The dot goes only between segments; an empty list gives the empty key.
                    if (++segmentIndex < list.size()) {
                        pathBuilder.append(".");
                    }
                }

                String currentKey = pathBuilder.toString();

                // A missing key is only logged; the removal still runs and changes nothing.
                if(instance.getValue(currentKey) == null) {
                    Log.e(tag, "Removing data that does not exist: "+currentKey);
                }

                instance.clearValue(currentKey);
            }
            return true;
        }

        private boolean extendData(
                List<DiffOperationData<String>> diffOperationData,
                SettingsState instance, boolean isUpdate) {

            for(DiffOperationData<String> data : diffOperationData) {

                StringBuilder pathBuilder = new StringBuilder();
                int segmentIndex = 0;
                for(String currentKey : data.getPath()) {
                    pathBuilder.append(currentKey);
                    if(++segmentIndex < data.getPath().size())
                        pathBuilder.append(".");
                }

                String dataKey = pathBuilder.toString();

                // Mismatches are logged but never stop the write. An add over an existing key
                // overwrites it, and an update of a missing key creates it.
                if(isUpdate) {
                    if (instance.getValue(dataKey) == null)
                        Log.e(tag, "Updating data that does not exist: " + dataKey);
                }

                if(!isUpdate) {
                    if(instance.getValue(dataKey) != null)
                        Log.e(tag, "Adding data that already exists: " + dataKey);
                }


                instance.setValue(dataKey, data.getValue());
            }

            return true;
        }

        private void fillUpState(
                SettingsState settingsState,
                JsonNode jsonNode) throws IllegalStateException {
            for(MapperPair pair : getData(jsonNode))
                settingsState.setValue(pair);
        }

        private List<MapperPair> getData(JsonNode jsonNode) {
            return getData("", jsonNode);
        }

        // Flattens the JSON tree into dot-separated key/value pairs
        private List<MapperPair> getData(String currentKey, JsonNode jsonNode) {
            // A leaf returns one pair keyed by its own field name, and each container prefixes its
            // key to its children's keys on the way back up. For {"a":{"b":"x"}}, the leaf gives
            // "b" and node a makes it "a.b". The root, whose key is empty, leaves "a.b".
            List<MapperPair> list = new LinkedList<>();

            StringBuilder path = new StringBuilder(currentKey);

            if(! jsonNode.isContainerNode()) {
                MapperPair pair = new MapperPair(path.toString());
                // Jackson's textValue is null for numbers, booleans and null nodes, so such leaves
                // are stored with a null value.
                pair.setValue(jsonNode.textValue());
                list.add(pair);
                return list;
            }

            // fieldNames is empty for arrays, so an array contributes no pairs.
            Iterator<String> iterator = jsonNode.fieldNames();
            while(iterator.hasNext()) {
                currentKey = iterator.next();

                List<MapperPair> recPairs = getData(currentKey, jsonNode.get(currentKey));

                String parentKey = path.toString();
                for(MapperPair pair : recPairs) {
                    // Avoids a leading dot at the root, where the parent key is empty.
                    String pairKey = String.format(
                            TextUtils.isEmpty(parentKey) ? "%s%s" : "%s.%s",
                            parentKey, pair.getKey());
                    pair.setKey(pairKey);
                    list.add(pair);
                }

            }

            return list;
        }
    }
}
