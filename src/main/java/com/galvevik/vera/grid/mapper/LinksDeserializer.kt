/*
 * Deserializes a JSON links field into a map from link names to MSubResponse.Link, accepting
 * values that are not objects. The whole value is read as a tree first, and only an object is
 * converted through the parser's ObjectMapper; an array or any other node gives an empty map.
 */
package com.galvevik.vera.grid.mapper

import com.galvevik.vera.grid.sip.MSubResponse
import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper

// Custom deserializer class
class LinksDeserializer : JsonDeserializer<Map<String, MSubResponse.Link>>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Map<String, MSubResponse.Link> {
        val node: JsonNode = p.codec.readTree(p)
        // The cast throws ClassCastException if the parser's codec is not an ObjectMapper.
        val mapper = p.codec as ObjectMapper

        return when {
            node.isArray -> {
                // Handle empty array case
                emptyMap()
            }
            node.isObject -> {
                mapper.convertValue(node, mapper.typeFactory.constructMapType(Map::class.java, String::class.java, MSubResponse.Link::class.java))
            }
            else -> {
                emptyMap()
            }
        }
    }
}
