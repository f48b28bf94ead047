/*
 * Serialises the implementer with toJson and encrypts that JSON text with the given Encryption.
 */
package com.galvevik.vera.grid.security

import com.galvevik.vera.grid.security.commons.JsonSerialization

interface Encrypt : JsonSerialization {

    fun encrypt(encryption: Encryption<String, String>): String {
        return encryption.encrypt(toJson())
    }
}
