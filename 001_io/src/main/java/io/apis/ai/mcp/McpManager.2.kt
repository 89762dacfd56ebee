package io.apis.ai.mcp

import io.modelcontextprotocol.kotlin.sdk.types.ToolSchema
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.slf4j.LoggerFactory

internal val log = LoggerFactory.getLogger("Apis.McpManager")

// Converts a JSON element into plain values: strings, booleans, numbers, maps and lists.
internal fun JsonElement.toMapValue(): Any? = when (this) {
    is JsonPrimitive -> when {
        // A string-typed primitive stays a string even if it reads "true" or "42"; only unquoted
        // literals are converted below.
        isString -> content
        this.contentOrNull == "true" -> true
        this.contentOrNull == "false" -> false
        // Integers are tried before doubles so "3" becomes Long 3, not 3.0; a value past Long
        // range falls through to Double.
        this.contentOrNull?.toLongOrNull() != null -> this.contentOrNull!!.toLong()
        this.contentOrNull?.toDoubleOrNull() != null -> this.contentOrNull!!.toDouble()
        else -> this.contentOrNull
    }
    is JsonObject -> this.mapValues { it.value.toMapValue() }
    is JsonArray -> this.map { it.toMapValue() }
    JsonNull -> null
}

internal fun ToolSchema.toJsonSchema(): JsonObject = buildJsonObject {
    // A missing type defaults to "object", and missing properties to an empty object, so the
    // result is always a complete object schema.
    put("type", this@toJsonSchema.type ?: "object")
    put("properties", this@toJsonSchema.properties ?: JsonObject(emptyMap()))
    putJsonArray("required") {
        // A null required list still emits "required": [].
        this@toJsonSchema.required?.forEach { add(JsonPrimitive(it)) }
    }
    this@toJsonSchema.defs?.let { put("\$defs", it) }
}
