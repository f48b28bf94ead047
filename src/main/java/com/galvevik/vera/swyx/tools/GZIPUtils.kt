/*
 * Stores the tenant's OEM id in preferences and notifies registered listeners when it changes.
 * isTelekom reads the stored id back. Listeners sit in a list that rejects duplicates. A listener
 * whose callback throws during a notification is removed from the list.
 */
package com.galvevik.vera.swyx.tools

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.charset.Charset
import java.util.zip.GZIPInputStream

import kotlin.text.Charsets

object GZIPUtils {

    private const val EMPTY_TRANSCRIPTION = "Empty Transcription"

    @Throws(IOException::class)
    fun decompressTranscription(compressedBytes: List<Int>?): String? {
        if (compressedBytes.isNullOrEmpty()) return null

        // toByte keeps only the low 8 bits, so 139 and -117 both become the byte 0x8B.
        val rawBytes = compressedBytes.map { it.toByte() }

        val isGzipped = rawBytes.size >= 2 &&
                rawBytes[0] == 0x1F.toByte() && rawBytes[1] == 0x8B.toByte()

        // Plain input is decoded as UTF-8 with no byte-order-mark check.
        if (!isGzipped) {
            return String(rawBytes.toByteArray(), Charsets.UTF_8)
        }

        val decompressedBytes =
            GZIPInputStream(ByteArrayInputStream(rawBytes.toByteArray())).use { gzipStream ->
                val byteArrayOutputStream = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                var len: Int
                // Reads in 8 KB chunks until read returns -1 at the end of the stream.
                while (gzipStream.read(buffer).also { len = it } != -1) {
                    byteArrayOutputStream.write(buffer, 0, len)
                }
                byteArrayOutputStream.toByteArray()
            }

        val detectedCharset = detectCharsetByBom(decompressedBytes)

        val primaryText =
            String(decompressedBytes, detectedCharset ?: Charsets.UTF_8)

        // This check runs after the byte-order-mark decoding and replaces its result when it
        // matches. For UTF-16BE ASCII text the zero bytes fall at even indices, so the big-endian
        // result is kept.
        if (looksLikeUtf16LeWithoutBom(decompressedBytes)) {
            return String(decompressedBytes, charset("UTF-16LE"))
        }

        return primaryText
    }

    /**
     * The placeholder must match exactly, including letter case.
     */
    fun isTranscriptionEmpty(transcription: String): Boolean =
        transcription.isEmpty() || transcription == EMPTY_TRANSCRIPTION


    /**
     * UTF-8 is checked first because its mark is three bytes long. FE FF means big-endian and FF
     * FE means little-endian.
     */
    private fun detectCharsetByBom(bytes: ByteArray): Charset? {
        if (
            bytes.size >= 3 &&
            bytes[0] == 0xEF.toByte() &&
            bytes[1] == 0xBB.toByte() &&
            bytes[2] == 0xBF.toByte()
        ) return Charsets.UTF_8

        if (
            bytes.size >= 2 &&
            bytes[0] == 0xFE.toByte() &&
            bytes[1] == 0xFF.toByte()
        ) return charset("UTF-16BE")

        if (
            bytes.size >= 2 &&
            bytes[0] == 0xFF.toByte() &&
            bytes[1] == 0xFE.toByte()
        ) return charset("UTF-16LE")

        return null
    }

    private fun looksLikeUtf16LeWithoutBom(raw: ByteArray): Boolean {
        // Returning early on empty input avoids dividing by zero below.
        if (raw.isEmpty()) return false
        var evenZeros = 0
        var oddZeros = 0
        raw.forEachIndexed { index, byte ->
            if (byte == 0.toByte()) {
                if (index % 2 == 0) evenZeros++ else oddZeros++
            }
        }
        // For example, "Hi" in UTF-16LE is the bytes 48 00 69 00. The zeros sit at indices 1 and
        // 3, so oddZeros is 2, the ratio is 0.5, and the check returns true.
        val zeroRatio = (evenZeros + oddZeros).toDouble() / raw.size

        return zeroRatio > 0.3 && oddZeros > evenZeros
    }
}
