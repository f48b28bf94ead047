/*
 * Decrypts a string with the given Encryption, then builds T from the resulting JSON through
 * fromJson.
 */
package com.galvevik.vera.grid.security

import com.galvevik.vera.grid.security.commons.JsonDeserialization

interface Decrypt<T : Any> : JsonDeserialization<T> {

    fun decrypt(source: String, encryption: Encryption<String, String>): T {
        return fromJson(encryption.decrypt(source))
    }
}
