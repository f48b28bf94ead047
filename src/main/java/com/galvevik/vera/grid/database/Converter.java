/*
 * Converter turns string-keyed maps and lists of boxed primitives and strings into JSON text, and
 * parses such text back, using one static Gson instance. Each from<Type> method serializes with
 * gson.toJson. Each fromString… method deserializes with gson.fromJson and a TypeToken for the
 * exact generic target type. Serializer and parser pairs share a JSON shape, so text written by
 * one method is read back by its counterpart with the same element type. The class holds no state
 * besides the Gson instance, so calls need no particular order.
 */
package com.galvevik.vera.grid.database;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

class Converter {
    /**
     * Created once and reused by every method instead of building a Gson object for each
     * conversion.
     */
    private static Gson gson = new Gson();

    /**
     * Writes the map as a JSON object. For example {"a" -> "b"} becomes {"a":"b"}. A null map
     * produces the text null, because Gson serializes a null reference that way.
     */
    public static String fromMapString(Map<String, String> value) {
        return gson.toJson(value);
    }

    public static String fromMapInteger(Map<String, Integer> value) {
        return gson.toJson(value);
    }

    public static String fromMapBoolean(Map<String, Boolean> value) {
        return gson.toJson(value);
    }

    public static String fromMapLong(Map<String, Long> value) {
        return gson.toJson(value);
    }

    public static String fromMapFloat(Map<String, Float> value) {
        return gson.toJson(value);
    }

    public static String fromMapDouble(Map<String, Double> value) {
        return gson.toJson(value);
    }

    public static String fromMapByte(Map<String, Byte> value) {
        return gson.toJson(value);
    }

    /**
     * List-valued maps become objects whose values are arrays, e.g. {"k":["x","y"]}.
     */
    public static String fromMapStringList(Map<String, List<String>> value) {
        return gson.toJson(value);
    }

    public static String fromMapIntegerList(Map<String, List<Integer>> value) {
        return gson.toJson(value);
    }

    public static String fromMapBooleanList(Map<String, List<Boolean>> value) {
        return gson.toJson(value);
    }

    public static String fromMapLongList(Map<String, List<Long>> value) {
        return gson.toJson(value);
    }

    public static String fromMapFloatList(Map<String, List<Float>> value) {
        return gson.toJson(value);
    }

    public static String fromMapDoubleList(Map<String, List<Double>> value) {
        return gson.toJson(value);
    }

    public static String fromMapByteList(Map<String, List<Byte>> value) {
        return gson.toJson(value);
    }

    /**
     * Nested maps become nested objects, e.g. {"outer":{"inner":1}}. The same shape is expected
     * back by fromStringMapsOfIntegers.
     */
    public static String fromMapIntegerMap(Map<String, Map<String, Integer>> value) {
        return gson.toJson(value);
    }

    public static String fromMapBooleanMap(Map<String, Map<String, Boolean>> value) {
        return gson.toJson(value);
    }

    public static String fromMapLongMap(Map<String, Map<String, Long>> value) {
        return gson.toJson(value);
    }

    public static String fromMapFloatMap(Map<String, Map<String, Float>> value) {
        return gson.toJson(value);
    }

    public static String fromMapDoubleMap(Map<String, Map<String, Double>> value) {
        return gson.toJson(value);
    }

    public static String fromMapByteMap(Map<String, Map<String, Byte>> value) {
        return gson.toJson(value);
    }

    public static String fromMapStringMap(Map<String, Map<String, String>> value) {
        return gson.toJson(value);
    }

    /**
     * The anonymous TypeToken subclass keeps the full generic type Map<String, String> at runtime.
     * Passing only Map.class would lose the key and value types to erasure. Gson returns null for
     * null input.
     */
    public static Map<String, String> fromStringMapOfStrings(String values) {
        Type type = new TypeToken<Map<String, String>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Values must be JSON numbers that fit an Integer. A fractional number such as 1.5 makes Gson
     * throw a JsonSyntaxException instead of rounding.
     */
    public static Map<String, Integer> fromStringMapOfIntegers(String values) {
        Type type = new TypeToken<Map<String, Integer>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Values must be JSON booleans, e.g. {"on":true}. The result maps each key to a Boolean.
     */
    public static Map<String, Boolean> fromStringMapOfBooleans(String values) {
        Type type = new TypeToken<Map<String, Boolean>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Values are parsed as Long, so whole numbers larger than the Integer range, such as
     * 3000000000, still parse here.
     */
    public static Map<String, Long> fromStringMapOfLongs(String values) {
        Type type = new TypeToken<Map<String, Long>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Float> fromStringMapOfFloats(String values) {
        Type type = new TypeToken<Map<String, Float>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Double> fromStringMapOfDoubles(String values) {
        Type type = new TypeToken<Map<String, Double>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Byte> fromStringMapOfBytes(String values) {
        Type type = new TypeToken<Map<String, Byte>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Expects each value to be a JSON array, e.g. {"k":["x","y"]} gives a map from "k" to a
     * two-element list of strings.
     */
    public static Map<String, List<String>> fromStringMapOfStringsList(String values) {
        Type type = new TypeToken<Map<String, List<String>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, List<Integer>> fromStringMapOfIntegersList(String values) {
        Type type = new TypeToken<Map<String, List<Integer>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, List<Boolean>> fromStringMapOfBooleansList(String values) {
        Type type = new TypeToken<Map<String, List<Boolean>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, List<Long>> fromStringMapOfLongsList(String values) {
        Type type = new TypeToken<Map<String, List<Long>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, List<Float>> fromStringMapOfFloatList(String values) {
        Type type = new TypeToken<Map<String, List<Float>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, List<Double>> fromStringMapOfDoubleList(String values) {
        Type type = new TypeToken<Map<String, List<Double>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, List<Byte>> fromStringMapOfBytesList(String values) {
        Type type = new TypeToken<Map<String, List<Byte>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Parses the two-level objects written by fromMapIntegerMap. Each inner object's values must
     * be integers, or Gson throws.
     */
    public static Map<String, Map<String, Integer>> fromStringMapsOfIntegers(String values) {
        Type type = new TypeToken<Map<String, Map<String, Integer>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Map<String, Boolean>> fromStringMapsOfBooleans(String values) {
        Type type = new TypeToken<Map<String, Map<String, Boolean>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Map<String, Long>> fromStringMapsOfLongs(String values) {
        Type type = new TypeToken<Map<String, Map<String, Long>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Map<String, Float>> fromStringMapsOfFloats(String values) {
        Type type = new TypeToken<Map<String, Map<String, Float>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Map<String, Double>> fromStringMapsOfDoubles(String values) {
        Type type = new TypeToken<Map<String, Map<String, Double>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    public static Map<String, Map<String, Byte>> fromStringMapsOfBytes(String values) {
        Type type = new TypeToken<Map<String, Map<String, Byte>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Parses the two-level string objects written by fromMapStringMap. The inner values come back
     * as strings.
     */
    public static Map<String, Map<String, String>> fromStringMapsOfStrings(String values) {
        Type type = new TypeToken<Map<String, Map<String, String>>>(){}.getType();
        return gson.fromJson(values, type);
    }

    /**
     * Writes the list as a JSON array, e.g. ["a","b"]. Element order is kept, so
     * fromStringListOfStrings restores the same sequence.
     */
    public static String fromListString(List<String> list) {
        return gson.toJson(list);
    }

    public static String fromListInteger(List<Integer> list) {
        return gson.toJson(list);
    }

    public static String fromListBoolean(List<Boolean> list) {
        return gson.toJson(list);
    }

    public static String fromListFloat(List<Float> list) {
        return gson.toJson(list);
    }

    public static String fromListDouble(List<Double> list) {
        return gson.toJson(list);
    }

    public static String fromListByte(List<Byte> list) {
        return gson.toJson(list);
    }

    /**
     * Reads a JSON array such as ["a","b"] back into a List<String>. The TypeToken keeps the
     * element type, so elements arrive as Strings.
     */
    public static List<String> fromStringListOfStrings(String json) {
        Type type = new TypeToken<List<String>>(){}.getType();
        return gson.fromJson(json, type);
    }

    public static List<Float> fromStringListOfFloats(String json) {
        Type type = new TypeToken<List<Float>>(){}.getType();
        return gson.fromJson(json, type);
    }

    public static List<Double> fromStringListOfDouble(String json) {
        Type type = new TypeToken<List<Double>>(){}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Each array element must be a whole number in the Integer range. A fractional element makes
     * Gson throw a JsonSyntaxException.
     */
    public static List<Integer> fromStringListOfIntegers(String json) {
        Type type = new TypeToken<List<Integer>>(){}.getType();
        return gson.fromJson(json, type);
    }

    public static List<Boolean> fromStringListOfBooleans(String json) {
        Type type = new TypeToken<List<Boolean>>(){}.getType();
        return gson.fromJson(json, type);
    }

    /**
     * Reads a JSON array of small numbers into Byte elements. The generic element type comes from
     * the TypeToken, as in the other parsers.
     */
    public static List<Byte> fromStringListOfBytes(String json) {
        Type type = new TypeToken<List<Byte>>(){}.getType();
        return gson.fromJson(json, type);
    }
}
