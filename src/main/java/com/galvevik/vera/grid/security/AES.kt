/*
 * Encrypts and decrypts strings with AES in CBC mode, using a key derived from the password and
 * salt through PBKDF2 on every call. encrypt writes Base64 of a fresh IV, the separator, then
 * Base64 of the ciphertext. decrypt splits at the first separator and uses the fixed IV from
 * getCipher when the separator is absent. Subclasses can override keyLength and iterationCount,
 * which only feed the key derivation. Empty input gives empty output both ways.
 */
package com.galvevik.vera.grid.security

import android.text.TextUtils
import android.util.Base64
import java.nio.charset.Charset
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Charsets

/**
 * A generic implementation of the AES algorithm
 */
open class AES(private val key: String, val salt: String) : Encryption<String, String> {

    private val keyAlgorithm = "AES"

    /**
     * Derived key size in bits, handed to PBEKeySpec; 256 bits gives a 32-byte AES key.
     */
    protected open val keyLength = 256

    // PBKDF2 iteration count used to derive the key
    protected open val iterationCount = 6553

    private val transformation = "AES/CBC/PKCS5Padding"

    private val charset: Charset = Charset.forName("UTF-8")

    private val algorithm = "PBKDF2WithHmacSHA256"

    // Stands between the IV and the ciphertext; Base64 never gives it, so values without it are
    // the older ones, made with the all-zero IV
    private val ivSeparator = ":"

    override fun encrypt(data: String): String {
        if (TextUtils.isEmpty(data)) {
            return ""
        }
        // getCipher runs the full PBKDF2 derivation on each call, and the fixed IV it returns is
        // unused here.
        val (_, secretKeySpec, cipher) = getCipher()
        // A new random IV for every value, so equal values give different ciphertexts
        val ivParameterSpec = IvParameterSpec(ByteArray(16).also { SecureRandom().nextBytes(it) })
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec)
        val encrypted = cipher.doFinal(data.toByteArray(charset))
        // A 16-byte IV always encodes to 24 Base64 characters, so every new value starts with
        // those 24 characters and then the separator.
        return Base64.encodeToString(ivParameterSpec.iv, Base64.NO_WRAP) + ivSeparator +
            Base64.encodeToString(encrypted, Base64.DEFAULT)
    }

    override fun decrypt(source: String): String {
        if (TextUtils.isEmpty(source)) {
            return ""
        }
        val (zeroIvParameterSpec, secretKeySpec, cipher) = getCipher()
        // With no separator the default empty string selects the fixed IV.
        val iv = source.substringBefore(ivSeparator, "")
        val ivParameterSpec = if (iv.isEmpty()) zeroIvParameterSpec else IvParameterSpec(Base64.decode(iv, Base64.DEFAULT))
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec)
        // substringAfter returns the whole source when the separator is missing, so older values
        // are decoded in full.
        val decrypted = cipher.doFinal(Base64.decode(source.substringAfter(ivSeparator), Base64.DEFAULT))
        return String(decrypted)
    }

    /**
     * Returns the fixed IV, the derived key and a cipher that the caller must still initialise.
     */
    private fun getCipher(): Triple<IvParameterSpec, SecretKeySpec, Cipher> {
        val ivParameterSpec = IvParameterSpec(emptyBytes())

        val secretKey = SecretKeyFactory.getInstance(algorithm).generateSecret(
            PBEKeySpec(
                key.toCharArray(),
                salt.toByteArray(Charsets.UTF_8),
                iterationCount,
                keyLength
            )
        )
        val secretKeySpec = SecretKeySpec(secretKey.encoded, keyAlgorithm)
        val cipher = Cipher.getInstance(transformation)
        return Triple(ivParameterSpec, secretKeySpec, cipher)
    }

    private fun emptyBytes(): ByteArray {
        return byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    }
}
