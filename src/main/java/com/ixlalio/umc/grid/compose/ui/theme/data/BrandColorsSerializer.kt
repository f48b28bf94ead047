/*
 * Converts BrandColors to and from a JSON object whose keys are shade names: ten plain shades "50"
 * to "900", ten with an "s" suffix, plus "exact", "exact-text" and "main". Decoding reads the
 * whole element as a JsonObject, then reads each of the 23 keys through deserializeToken, which
 * puts ColorToken.DEFAULT in place of any absent or undecodable entry. Encoding builds the
 * matching object from the BrandColors properties. Both directions work only with the JSON format,
 * and the key strings in deserialize and serialize must stay identical for values to round-trip.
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

/**
 * Serializer for [BrandColors]
 */
internal object BrandColorsSerializer : KSerializer<BrandColors> {
    /**
     * Used only for its descriptor, so the advertised schema is a generic JSON object rather than
     * a fixed list of fields.
     */
    private val jsonObjSerializer = JsonObject.serializer()
    override val descriptor: SerialDescriptor = jsonObjSerializer.descriptor

    override fun deserialize(decoder: Decoder): BrandColors {
        // Any non-JSON format fails here with an IllegalStateException.
        val jsonDecoder = decoder as? JsonDecoder ?: error("BrandColorsSerializer works only with JSON")

        // If the top-level element is an array or primitive, this throws instead of falling back
        // to defaults, so only individual tokens are lenient.
        val elementObject: JsonObject = jsonDecoder.decodeJsonElement().jsonObject
        // Arguments are positional, so their order must match the BrandColors constructor. For
        // example, input containing only "main" yields 22 DEFAULT tokens and one decoded main.
        return BrandColors(
            deserializeToken(elementObject, jsonDecoder, "50"),
            deserializeToken(elementObject, jsonDecoder, "100"),
            deserializeToken(elementObject, jsonDecoder, "200"),
            deserializeToken(elementObject, jsonDecoder, "300"),
            deserializeToken(elementObject, jsonDecoder, "400"),
            deserializeToken(elementObject, jsonDecoder, "500"),
            deserializeToken(elementObject, jsonDecoder, "600"),
            deserializeToken(elementObject, jsonDecoder, "700"),
            deserializeToken(elementObject, jsonDecoder, "800"),
            deserializeToken(elementObject, jsonDecoder, "900"),

            deserializeToken(elementObject, jsonDecoder, "50s"),
            deserializeToken(elementObject, jsonDecoder, "100s"),
            deserializeToken(elementObject, jsonDecoder, "200s"),
            deserializeToken(elementObject, jsonDecoder, "300s"),
            deserializeToken(elementObject, jsonDecoder, "400s"),
            deserializeToken(elementObject, jsonDecoder, "500s"),
            deserializeToken(elementObject, jsonDecoder, "600s"),
            deserializeToken(elementObject, jsonDecoder, "700s"),
            deserializeToken(elementObject, jsonDecoder, "800s"),
            deserializeToken(elementObject, jsonDecoder, "900s"),

            deserializeToken(elementObject, jsonDecoder, "exact"),
            deserializeToken(elementObject, jsonDecoder, "exact-text"),
            deserializeToken(elementObject, jsonDecoder, "main")
        )
    }

    // Missing or malformed tokens fall back to the default color
    private fun deserializeToken(obj: JsonObject, decoder: JsonDecoder, tokenName: String): ColorToken {
        // An explicit JSON null counts as present, so it goes on to the decoding step below rather
        // than returning here.
        val tokenElement = obj[tokenName] ?: return ColorToken.DEFAULT
        // Decoding uses the caller's Json instance, so its configuration applies to tokens too.
        // runCatching swallows every exception, so a malformed token silently becomes DEFAULT.
        return runCatching { decoder.json.decodeFromJsonElement(ColorToken.serializer(), tokenElement) }
            .getOrDefault(ColorToken.DEFAULT)
    }

    override fun serialize(encoder: Encoder, value: BrandColors) {
        // Mirrors the read side: only a JsonEncoder is accepted.
        val jsonEncoder = encoder as? JsonEncoder ?: error("BrandColorsSerializer works only with JSON")

        // The order of the put calls sets the key order in the output. Every property is written,
        // including DEFAULT values.
        val obj: JsonObject = buildJsonObject {
            put("50", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color50))
            put("100", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color100))
            put("200", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color200))
            put("300", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color300))
            put("400", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color400))
            put("500", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color500))
            put("600", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color600))
            put("700", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color700))
            put("800", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color800))
            put("900", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color900))

            put("50s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color50s))
            put("100s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color100s))
            put("200s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color200s))
            put("300s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color300s))
            put("400s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color400s))
            put("500s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color500s))
            put("600s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color600s))
            put("700s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color700s))
            put("800s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color800s))
            put("900s", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.color900s))

            put("exact", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.exact))
            // The exactText property is stored under the hyphenated key that deserialize reads
            // back.
            put("exact-text", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.exactText))
            put("main", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.main))
        }
        // Emits the built object as one element instead of field by field, which matches the
        // JsonObject descriptor.
        jsonEncoder.encodeJsonElement(obj)
    }
}
