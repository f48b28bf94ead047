package com.galvevik.vera.grid.security.commons

/**
 * Interface used for JSON deserialization
 */
interface JsonDeserialization<T> {

    /**
     * Parses the given JSON text into a T; implementations decide how malformed input fails.
     */
    fun fromJson(json: String): T

}
