/*
 * Converts AccentColors to and from one flat JSON object keyed by shade name: "50" to "900", the
 * same ten keys with an "s" suffix, then "exact", "exact-text" and "main". Each value is a
 * ColorToken written with ColorToken's own serializer. Both directions work only with the JSON
 * format and call error for any other Encoder or Decoder. Decoding reads the whole element first
 * and then looks up each key, so an object with only some keys still yields a full AccentColors.
 * Encoding writes all 23 keys every time.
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

object AccentColorsSerializer : KSerializer<AccentColors> {
    private val jsonObjSerializer = JsonObject.serializer()
    /**
     * The descriptor is taken from JsonObject's serializer because the value on the wire is a
     * plain JSON object, not a structure with one element per AccentColors field.
     */
    override val descriptor: SerialDescriptor = jsonObjSerializer.descriptor

    override fun deserialize(decoder: Decoder): AccentColors {
        // A safe cast plus error means a non-JSON decoder fails with IllegalStateException before
        // anything is read.
        val jsonDecoder = decoder as? JsonDecoder ?: error("AccentColorsSerializer works only with JSON")
        // The whole subtree is read into memory so that keys can be looked up in any order. If the
        // element is not an object, .jsonObject throws; only individual entries get a fallback,
        // not the container.
        val jsonObject = jsonDecoder.decodeJsonElement().jsonObject
        // Each property is bound to its key by name. Because lookup is by key, the key order in
        // the input makes no difference: {"main": ..., "50": ...} decodes the same as the reverse
        // order.
        return AccentColors(
            color50 = jsonObject.deserializeToken("50", jsonDecoder),
            color100 = jsonObject.deserializeToken("100", jsonDecoder),
            color200 = jsonObject.deserializeToken("200", jsonDecoder),
            color300 = jsonObject.deserializeToken("300", jsonDecoder),
            color400 = jsonObject.deserializeToken("400", jsonDecoder),
            color500 = jsonObject.deserializeToken("500", jsonDecoder),
            color600 = jsonObject.deserializeToken("600", jsonDecoder),
            color700 = jsonObject.deserializeToken("700", jsonDecoder),
            color800 = jsonObject.deserializeToken("800", jsonDecoder),
            color900 = jsonObject.deserializeToken("900", jsonDecoder),
            color50s = jsonObject.deserializeToken("50s", jsonDecoder),
            color100s = jsonObject.deserializeToken("100s", jsonDecoder),
            color200s = jsonObject.deserializeToken("200s", jsonDecoder),
            color300s = jsonObject.deserializeToken("300s", jsonDecoder),
            color400s = jsonObject.deserializeToken("400s", jsonDecoder),
            color500s = jsonObject.deserializeToken("500s", jsonDecoder),
            color600s = jsonObject.deserializeToken("600s", jsonDecoder),
            color700s = jsonObject.deserializeToken("700s", jsonDecoder),
            color800s = jsonObject.deserializeToken("800s", jsonDecoder),
            color900s = jsonObject.deserializeToken("900s", jsonDecoder),
            exact = jsonObject.deserializeToken("exact", jsonDecoder),
            exactText = jsonObject.deserializeToken("exact-text", jsonDecoder),
            main = jsonObject.deserializeToken("main", jsonDecoder)
        )
    }

    // Missing or malformed tokens fall back to the default color token
    private fun JsonObject.deserializeToken(
        tokenName: String,
        decoder: JsonDecoder
    ): ColorToken = this[tokenName]?.let {
        // runCatching catches any exception from the nested decode. For example, a "500" entry
        // that ColorToken cannot parse becomes DEFAULT instead of aborting the whole palette.
        runCatching {
            // decoder.json reuses the caller's Json configuration, so settings such as
            // ignoreUnknownKeys apply to each token just as they do to the outer call.
            decoder.json.decodeFromJsonElement(ColorToken.serializer(), it)
        }.getOrNull()
    } ?: ColorToken.DEFAULT

    override fun serialize(encoder: Encoder, value: AccentColors) {
        val jsonEncoder = encoder as? JsonEncoder ?: error("AccentColorsSerializer works only with JSON")
        // The keys written here must match those read in deserialize exactly. If "exact-text" were
        // written as "exactText", a round trip would quietly return DEFAULT for exactText, with no
        // error.
        jsonEncoder.encodeJsonElement(
            buildJsonObject {
                // Each token is first turned into a JsonElement with the encoder's Json instance,
                // so the nested values follow the same configuration as the enclosing output.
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

                // The "s" variants are separate sibling keys, not nested under their plain
                // counterparts. "50" and "50s" therefore both sit at the top level.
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
                put("exact-text", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.exactText))
                // After "main" the builder closes, and the finished object is written as a single
                // element.
                put("main", jsonEncoder.json.encodeToJsonElement(ColorToken.serializer(), value.main))
            }
        )
    }
}
