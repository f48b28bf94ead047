/*
 * Returns input unchanged both ways, for callers that need an Encryption without any cipher.
 */
package com.galvevik.vera.grid.security

/**
 * No Encryption and Decryption
 */

class NoEncryption : Encryption<String, String> {

    override fun encrypt(data: String) = data

    override fun decrypt(source: String) = source

}
