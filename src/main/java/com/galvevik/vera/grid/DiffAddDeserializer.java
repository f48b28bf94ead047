/*
 * Gson deserializer that turns one added entry of a diff into a DiffAddOperationValue. A JSON
 * object is parsed as the configured class into objectAdded, and a JSON primitive is kept as text
 * in fieldAdded.
 */
package com.galvevik.vera.grid;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class DiffAddDeserializer<A> implements JsonDeserializer<DiffAddOperationValue<A>> {

    public static final String TAG = "DiffAddDeserializer";

    private Class<?> genericType;

    public DiffAddDeserializer(Class<?> genericType) {
        this.genericType = genericType;
    }

    @Override
    public DiffAddOperationValue<A> deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {

        DiffAddOperationValue<A> operationValue = new DiffAddOperationValue<>();

        // Arrays, and objects when genericType is null, fall through and return a value with both
        // fields null.
        if(jsonElement.isJsonObject() && genericType != null){
            operationValue.setObjectAdded(jsonDeserializationContext.deserialize(jsonElement, genericType));
        }else if(jsonElement.isJsonPrimitive()){
            String fieldString = jsonElement.getAsString();
            operationValue.setFieldAdded(fieldString);
        }

        return operationValue;
    }
}
