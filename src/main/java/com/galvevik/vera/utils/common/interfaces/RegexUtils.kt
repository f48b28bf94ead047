package com.galvevik.vera.utils.common.interfaces

import kotlin.jvm.JvmStatic

/**
 * Regular expressions for account id extraction and sensitive data masking.
 */
object RegexUtils {

    // Voiceworks account ID from remote party strings like sip:+15551234567@<accountId>.voiceworks.com
    private val VOICEWORKS_ACCOUNT_ID_REGEX = "@([0-9]+)\\.voiceworks\\.com".toRegex(RegexOption.IGNORE_CASE)

    // Keys that should have their values redacted
    private val SENSITIVE_KEYS = listOf(
        // Credentials and tokens
        "password", "access_token", "refresh_token", "id_token", "client_secret",
        "accessToken", "refreshToken", "idToken", "clientSecret",
        // User-visible or potentially sensitive content
        "summary", "title", "subtitle", "body", "message", "text", "result", "note"
    )

    // Form-encoded sensitive credential params: key=value (stop at & or whitespace)
    private val FORM_SENSITIVE_VALUE_REGEX =
        Regex("(?i)((?:password|access_token|refresh_token|id_token|client_secret|accessToken|refreshToken|idToken|clientSecret)=)[^&\\s]*")

    // Authorization: Bearer <token> style headers
    private val AUTHORIZATION_HEADER_REGEX =
        Regex("(?i)(Authorization\\s*:\\s*)[^\\r\\n]*")

    /**
     * Extracts the Voiceworks account ID from a remote party string, if present.
     * Example input: "sip:+15551234567@1234567890.voiceworks.com" -> "1234567890"
     * @param value The remote party string to parse
     * @return The account ID if found; otherwise null
     */
    @JvmStatic
    fun extractVoiceworksAccountId(value: String?): String? {
        if (value.isNullOrBlank()) return null
        // Returns only the first match's digits, for example "@42.VOICEWORKS.com" gives "42",
        // since case is ignored.
        return VOICEWORKS_ACCOUNT_ID_REGEX.find(value)?.groupValues?.getOrNull(1)
    }

    /**
     * Redacts sensitive values in a message by replacing the value with asterisks.
     * Handles JSON-like keys (:"value"), form-encoded keys (key=value), and Authorization headers.
     */
    @JvmStatic
    fun maskSensitiveData(message: String?): String? {
        // Null passes through unchanged rather than becoming an empty string.
        if (message == null) return null
        // Form params are masked first, then the whole remainder of any Authorization line becomes
        // "***", then JSON string values.
        var output: String = message
        // Redact form-encoded params
        output = FORM_SENSITIVE_VALUE_REGEX.replace(output, "$1***")
        // Redact Authorization headers
        output = AUTHORIZATION_HEADER_REGEX.replace(output, "$1***")
        // Redact JSON-like key: "value" pairs
        for (key in SENSITIVE_KEYS) {
            // Keys hold only letters and underscores, so they match literally. Escaped quotes
            // inside a value are consumed, so "password":"a\"b" is masked whole. Numbers, objects
            // and null values are left untouched.
            val jsonKeyValueRegex = Regex("(?i)(\"" + key + "\"\\s*:\\s*\")((?:[^\"\\\\]|\\\\.)*)(\")")
            // Always seven asterisks, so the masked output does not reveal the value's length.
            output = jsonKeyValueRegex.replace(output, "$1*******$3")
        }
        return output
    }

}
