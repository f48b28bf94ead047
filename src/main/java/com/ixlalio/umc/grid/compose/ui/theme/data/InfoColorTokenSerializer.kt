/*
 * Converts InfoColorToken to and from JSON by treating the whole value as one JsonObject. Decoding
 * reads a single element and builds each of the nine slots from its key, turning per-key failures
 * into defaults. Encoding builds the object key by key and writes it in one call. Both directions
 * require a JSON encoder or decoder.
 */
package com.ixlalio.umc.grid.compose.ui.theme.data

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject

object InfoColorTokenSerializer : KSerializer<InfoColorToken> {
    /**
     * The descriptor comes from the JsonObject serializer because the value travels as a raw JSON
     * object rather than as a generated class structure.
     */
    private val jsonObjSerializer = JsonObject.serializer()
    override val descriptor: SerialDescriptor
        get() = jsonObjSerializer.descriptor

    override fun deserialize(decoder: Decoder): InfoColorToken {
        // Other formats get an IllegalStateException, since decoding depends on decodeJsonElement.
        val jsonDecoder = decoder as? JsonDecoder ?:
            error("InfoColorTokenSerializer works only with JSON")

        val element = jsonDecoder.decodeJsonElement()
        // A non-object element, such as an array or a null literal, yields the all-default token
        // instead of an error.
        return when (element) {
            is JsonObject -> InfoColorToken(
                yellow = element.sysToken(jsonDecoder, "yellow"),
                lemon = element.sysToken(jsonDecoder, "lemon"),
                grass = element.sysToken(jsonDecoder, "grass"),
                turquoise = element.sysToken(jsonDecoder, "turquoise"),
                blue = element.sysToken(jsonDecoder, "blue"),
                cobalt = element.sysToken(jsonDecoder, "cobalt"),
                violet = element.sysToken(jsonDecoder, "violet"),
                purple = element.sysToken(jsonDecoder, "purple"),
                pink = element.sysToken(jsonDecoder, "pink"),
            )
            else -> InfoColorToken.DEFAULT
        }
    }

    // Missing or malformed entries fall back to the default token.
    private fun JsonObject.sysToken(
        jsonDecoder: JsonDecoder,
        key: String
    ): SystemColorToken {

        // For input holding only a valid "blue" entry, blue is decoded and the other eight slots
        // become SystemColorToken.DEFAULT.
        return this[key]?.let {
            try {
                // Uses the outer decoder's Json instance, so its configuration also applies to
                // nested tokens; any Throwable, not only a serialization error, becomes null.
                jsonDecoder.json.decodeFromJsonElement(SystemColorToken.serializer(), it)
            } catch (e: Throwable) {
                null
            }
        }
            ?: SystemColorToken.DEFAULT
    }

    override fun serialize(encoder: Encoder, value: InfoColorToken) {
        val jsonEncoder = encoder as? JsonEncoder ?:
        error("InfoColorTokenSerializer works only with JSON")

        // Each slot is encoded with the encoder's own Json configuration.
        val json = jsonEncoder.json
        val infoColorToken = JsonObject(
            mapOf(
                "yellow" to json.encodeToJsonElement(SystemColorToken.serializer(), value.yellow),
                "lemon" to json.encodeToJsonElement(SystemColorToken.serializer(), value.lemon),
                "grass" to json.encodeToJsonElement(SystemColorToken.serializer(), value.grass),
                "turquoise" to json.encodeToJsonElement(SystemColorToken.serializer(), value.turquoise),
                "blue" to json.encodeToJsonElement(SystemColorToken.serializer(), value.blue),
                "cobalt" to json.encodeToJsonElement(SystemColorToken.serializer(), value.cobalt),
                "violet" to json.encodeToJsonElement(SystemColorToken.serializer(), value.violet),
                "purple" to json.encodeToJsonElement(SystemColorToken.serializer(), value.purple),
                "pink" to json.encodeToJsonElement(SystemColorToken.serializer(), value.pink),
            )
        )
        // Keys are written in the insertion order of the map built above.
        jsonEncoder.encodeJsonElement(infoColorToken)
    }
}
