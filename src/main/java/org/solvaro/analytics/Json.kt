/*
 * Builds JSON object strings from key-value pairs and reads top-level string fields, converting
 * each value by its kind.
 */
package org.solvaro.analytics

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.Json as KJson

/** The JSON the client sends and reads, built on kotlinx.serialization. */
internal object Json {
    /** A value made by [array] goes into [obj] as JSON rather than as a string. */
    class Raw(val element: JsonElement)

    /**
     * If a key appears twice, the later pair wins, because associate overwrites earlier entries.
     */
    fun obj(vararg pairs: Pair<String, Any?>): String = JsonObject(pairs.associate { (k, v) -> k to element(v) }).toString()

    /**
     * Each string is parsed again here, so a malformed one throws at this point.
     */
    fun array(objects: List<String>): Raw = Raw(JsonArray(objects.map { KJson.parseToJsonElement(it) }))

    /** The top-level string value of [key], or null when absent, not a string, or the body isn't an object. */
    fun extractString(body: String, key: String): String? = try {
        (KJson.parseToJsonElement(body).jsonObject[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
    } catch (_: Exception) { null }

    /**
     * Numbers and Booleans keep their JSON type, and any other value becomes its toString text.
     */
    private fun element(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is Raw -> v.element
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        else -> JsonPrimitive(v.toString())
    }
}
