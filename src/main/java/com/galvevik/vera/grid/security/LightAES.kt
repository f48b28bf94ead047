package com.galvevik.vera.grid.security

/**
 * AES implementation with light weight iterations.
 */
class LightAES(key: String, salt: String) : AES(key, salt) {

    override val keyLength: Int
        get() = super.keyLength / 2 // 128

    override val iterationCount: Int
        get() = 6
}
