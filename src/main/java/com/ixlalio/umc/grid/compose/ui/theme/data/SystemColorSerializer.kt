/*
 * Converts a SystemColor to and from a JSON object with the keys success, warning, error and info,
 * and refuses any non-JSON encoder or decoder. Decoding reads the whole element once, then decodes
 * each key through the same Json instance's token serializers. A key that is missing or fails to
 * decode becomes the default token. Encoding always writes all four keys.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject

internal object SystemColorSerializer : KSerializer<SystemColor> {
    private val jsonObjSerializer = JsonObject.serializer()
    /**
     * The descriptor is borrowed from JsonObject, so the reported schema matches the raw object
     * that both methods read and write.
     */
    override val descriptor: SerialDescriptor = jsonObjSerializer.descriptor

    override fun deserialize(decoder: Decoder): SystemColor {
        val jsonDecoder =
            decoder as? JsonDecoder ?: error("SystemColorSerializer works only with JSON")
        // jsonObject throws if the element is not an object, so non-object input fails the whole
        // decode rather than falling back to defaults.
        val json = jsonDecoder.decodeJsonElement().jsonObject

        // Missing or malformed tokens fall back to the default token.
        fun sysToken(name: String): SystemColorToken =
            json[name]?.let {
                // Failures are caught per key: for example, "warning": 5 yields the default
                // warning token while the other keys still decode normally.
                runCatching {
                    jsonDecoder.json.decodeFromJsonElement(SystemColorToken.serializer(), it)
                }.getOrElse { SystemColorToken.DEFAULT }
            } ?: SystemColorToken.DEFAULT

        // Same fallback as sysToken, but for the info key's InfoColorToken shape.
        fun infoToken(name: String): InfoColorToken =
            json[name]?.let {
                runCatching {
                    jsonDecoder.json.decodeFromJsonElement(InfoColorToken.serializer(), it)
                }.getOrElse { InfoColorToken.DEFAULT }
            } ?: InfoColorToken.DEFAULT

        val success = sysToken("success")
        val warning = sysToken("warning")
        val error = sysToken("error")
        val info = infoToken("info")

        // Any keys other than these four are ignored.
        return SystemColor(success, warning, error, info)
    }

    override fun serialize(encoder: Encoder, value: SystemColor) {
        val jsonEncoder =
            encoder as? JsonEncoder ?: error("SystemColorSerializer works only with JSON")
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                put(
                    "success",
                    jsonEncoder.json.encodeToJsonElement(SystemColorToken.serializer(), value.colorSuccess)
                )
                put(
                    "warning",
                    jsonEncoder.json.encodeToJsonElement(SystemColorToken.serializer(), value.colorWarning)
                )
                put(
                    "error",
                    jsonEncoder.json.encodeToJsonElement(SystemColorToken.serializer(), value.colorError)
                )
                put(
                    "info",
                    jsonEncoder.json.encodeToJsonElement(InfoColorToken.serializer(), value.colorInfo)
                )
            },
        )
    }
}
