/*
 * A Gson deserializer that turns a phonebook diff with added, updated, removed and no_diff
 * sections into a DiffPhonebookContactOperation. Every section is optional. Added and updated are
 * parsed by hand into path/value entries, and entries whose path is empty are dropped. Removed is
 * handed to Gson through the DeserializeRemove holder, and no_diff is read in raw form through the
 * NoDiff holder. The context.deserialize calls use the caller's Gson setup, while the local Gson
 * instance only converts path arrays.
 */
package com.galvevik.vera.grid.mapper;

import android.util.Log;

import com.galvevik.vera.grid.DiffAddOperationValue;
import com.galvevik.vera.grid.DiffOperationData;
import com.galvevik.vera.grid.phonebook.DiffPhonebookContactOperation;
import com.galvevik.vera.grid.phonebook.PhonebookContactDiffOperationAddValue;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PhonebookContactDiffDeserializer implements JsonDeserializer<DiffPhonebookContactOperation> {
  public static final String TAG = PhonebookContactDiffDeserializer.class.getSimpleName();

  @Override
  public DiffPhonebookContactOperation deserialize(
      JsonElement json,
      Type typeOfT,
      JsonDeserializationContext context) throws JsonParseException {
    DiffPhonebookContactOperation diffPhonebookOperation = new DiffPhonebookContactOperation();
    // The lists start empty so that absent sections stay empty, except removed, which is replaced
    // further down.
    diffPhonebookOperation.setAdded(new ArrayList<>());
    diffPhonebookOperation.setUpdated(new ArrayList<>());
    diffPhonebookOperation.setRemoved(new ArrayList<>());

    // A plain Gson with default settings, used only to turn each path array into a List<String>.
    final GsonBuilder builder = new GsonBuilder();
    final Gson gson = builder.create();

    JsonObject jsonObject = json.getAsJsonObject();

    JsonObject addedJsonObject = new JsonObject();
    JsonObject updatedJsonObject = new JsonObject();
    JsonObject removedJsonObject = new JsonObject();
    JsonObject noDiffJsonObject = new JsonObject();
    // Each section must have the expected JSON kind: getAsJsonArray and getAsJsonObject throw when
    // added, updated or removed is not an array, or when no_diff is not an object.
    JsonElement comp = jsonObject.get("added");
    if (comp != null) {
      addedJsonObject.add("added", comp.getAsJsonArray());
    }

    comp = jsonObject.get("updated");
    if (comp != null) {
      updatedJsonObject.add("updated", comp.getAsJsonArray());
    }

    comp = jsonObject.get("removed");
    if (comp != null) {
      removedJsonObject.add("removed", comp.getAsJsonArray());
    }

    comp = jsonObject.get("no_diff");
    if (comp != null) {
      noDiffJsonObject.add("no_diff", comp.getAsJsonObject());
    }

    if(addedJsonObject.get("added") != null){
      JsonArray localArr = addedJsonObject.getAsJsonArray("added");
      List<DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>>> list = new ArrayList<>();
      for (JsonElement jsonElement : localArr){
        DiffOperationData<DiffAddOperationValue<PhonebookContactDiffOperationAddValue>> diffOperationAdd = new DiffOperationData<>();
        diffOperationAdd.setValue(new DiffAddOperationValue<>());
        JsonObject operationObject = jsonElement.getAsJsonObject();
        JsonArray pathLocalArr = operationObject.getAsJsonArray("path");
        Type listType = new TypeToken<List<String>>(){}.getType();
        diffOperationAdd.setPath(gson.fromJson(pathLocalArr.toString(), listType));
        JsonElement jsonElementValue = operationObject.get("value");
        // A one-element path adds a whole contact, deserialized through the context. A longer path
        // adds a single field, kept as raw JSON text; for example, path ["c1","phones"] with value
        // ["123"] stores the string ["123"], brackets and quotes included.
        if(pathLocalArr.size() == 1){
          PhonebookContactDiffOperationAddValue addedContact = context.deserialize(jsonElementValue, PhonebookContactDiffOperationAddValue.class);
          diffOperationAdd.getValue().setObjectAdded(addedContact);
        } else {
          // A JSON null value is only logged; it is still stored as the text null.
          if(jsonElementValue.isJsonNull()){
            Log.e(TAG, "deserialize: value object not found: " + operationObject.toString());
          }
          diffOperationAdd.getValue().setFieldAdded(jsonElementValue.toString());
        }

        // remove if data not so correct
        if(diffOperationAdd.getValue() != null && diffOperationAdd.getPath() != null && !diffOperationAdd.getPath().isEmpty()) {
          list.add(diffOperationAdd);
        }
      }

      // Replaces the initial empty list only when the added section is present.
      diffPhonebookOperation.setAdded(list);
    }

    if(updatedJsonObject.get("updated") != null){
      JsonArray localArr = updatedJsonObject.getAsJsonArray("updated");
      List<DiffOperationData<String>> list = new ArrayList<>();
      for (JsonElement jsonElement : localArr){
        DiffOperationData<String> diffOperationUpdate = new DiffOperationData<>();

        JsonObject operationObject = jsonElement.getAsJsonObject();
        JsonArray pathLocalArr = operationObject.getAsJsonArray("path");
        Type listType = new TypeToken<List<String>>(){}.getType();
        diffOperationUpdate.setPath(gson.fromJson(pathLocalArr.toString(), listType));

        JsonElement valueLocal = operationObject.get("value");

        // Primitives are stored as their plain string form without JSON quotes, so "Ann" becomes
        // Ann and 5 becomes "5". Any other value is read as an array and serialized back to JSON
        // text.
        if(valueLocal.isJsonPrimitive()){
          diffOperationUpdate.setValue(valueLocal.getAsString());
        } else {
          diffOperationUpdate.setValue(gson.toJson(valueLocal.getAsJsonArray()));
        }

        // remove if data not so correct
        if(diffOperationUpdate.getValue() != null && diffOperationUpdate.getPath() != null && !diffOperationUpdate.getPath().isEmpty()) {
          list.add(diffOperationUpdate);
        }
      }

      diffPhonebookOperation.setUpdated(list);
    }

    // The wrapper is deserialized even when it is empty. Without a removed section, the holder's
    // field stays null, and that null replaces the empty list set at the start.
    DeserializeRemove deserializeRemove = context.deserialize(removedJsonObject, DeserializeRemove.class);
    diffPhonebookOperation.setRemoved(deserializeRemove.removed);

    // no_diff is read from the original input, not from the wrapper copy, and only that key maps
    // onto the holder.
    NoDiff noDiff = context.deserialize(json, NoDiff.class);
    diffPhonebookOperation.setNoDiff(noDiff.noDiff);
    return diffPhonebookOperation;
  }

  /**
   * Holder whose Object field lets Gson keep no_diff in its generic form of maps, lists and
   * primitives.
   */
  private static class NoDiff {
    @SerializedName("no_diff")
    private Object noDiff;
  }

  /**
   * Holder for the removed section: each entry is one path, given as a list of strings.
   */
  public static class DeserializeRemove {
    public List<List<String>> removed;
  }
}
