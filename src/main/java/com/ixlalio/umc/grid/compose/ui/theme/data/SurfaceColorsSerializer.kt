/*
 * Converts SurfaceColors to and from a JSON object keyed by the eight property names, and works
 * only with kotlinx JSON encoders and decoders. Decoding reads the whole object as a tree first,
 * then decodes each key separately with the decoder's own Json instance, so one bad token cannot
 * abort the rest. Encoding builds the same keyed object from each token's encoded element and
 * writes it in one call.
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
 * Reads each surface color token on its own; a missing or unparseable token falls back to
 * [ColorToken.DEFAULT] instead of failing the whole object.
 */
object SurfaceColorsSerializer : KSerializer<SurfaceColors> {

  /**
   * Reusing this descriptor makes the format treat the type as a plain JSON object.
   */
  private val jsonObjSerializer = JsonObject.serializer()
  override val descriptor: SerialDescriptor = jsonObjSerializer.descriptor

  override fun deserialize(decoder: Decoder): SurfaceColors {
    // Per-key fallback needs the raw JSON tree, so any non-JSON decoder is rejected here.
    val jsonDecoder = decoder as? JsonDecoder
      ?: throw IllegalStateException("SurfaceColorsSerializer works only with JSON")

    val jsonObject = jsonDecoder.decodeJsonElement().jsonObject

    return SurfaceColors(
      base = deserializeToken(jsonObject, jsonDecoder, "base"),
      dark = deserializeToken(jsonObject, jsonDecoder, "dark"),
      light = deserializeToken(jsonObject, jsonDecoder, "light"),
      main = deserializeToken(jsonObject, jsonDecoder, "main"),
      contrast = deserializeToken(jsonObject, jsonDecoder, "contrast"),
      static = deserializeToken(jsonObject, jsonDecoder, "static"),
      brand = deserializeToken(jsonObject, jsonDecoder, "brand"),
      popover = deserializeToken(jsonObject, jsonDecoder, "popover"),
    )
  }

  private fun deserializeToken(
    obj: JsonObject,
    decoder: JsonDecoder,
    name: String,
  ): ColorToken {
    // An absent key yields the default; an object holding only a valid "base" gives base plus
    // seven DEFAULT tokens.
    val element = obj[name] ?: return ColorToken.DEFAULT
    return try {
      decoder.json.decodeFromJsonElement(ColorToken.serializer(), element)
    } catch (expected: Throwable) {
      ColorToken.DEFAULT
    }
  }

  override fun serialize(encoder: Encoder, value: SurfaceColors) {
    val jsonEncoder = encoder as? JsonEncoder
      ?: throw IllegalStateException("SurfaceColorsSerializer works only with JSON")

    // Every property is always written, so encoded output carries all eight keys even when some
    // were defaulted on read.
    val serializer = ColorToken.serializer()
    jsonEncoder.encodeJsonElement(buildJsonObject {
      put("base", jsonEncoder.json.encodeToJsonElement(serializer, value.base))
      put("dark", jsonEncoder.json.encodeToJsonElement(serializer, value.dark))
      put("light", jsonEncoder.json.encodeToJsonElement(serializer, value.light))
      put("main", jsonEncoder.json.encodeToJsonElement(serializer, value.main))
      put("contrast", jsonEncoder.json.encodeToJsonElement(serializer, value.contrast))
      put("static", jsonEncoder.json.encodeToJsonElement(serializer, value.static))
      put("brand", jsonEncoder.json.encodeToJsonElement(serializer, value.brand))
      put("popover", jsonEncoder.json.encodeToJsonElement(serializer, value.popover))
    })
  }
}
