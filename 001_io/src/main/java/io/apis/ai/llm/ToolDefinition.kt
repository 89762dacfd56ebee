/*
 * Holds a tool's name, description and JSON object input schema as immutable data.
 */
package io.apis.ai.llm

import kotlinx.serialization.json.JsonObject

data class ToolDefinition(
    val name: String,
    val description: String,
    val inputSchema: JsonObject
)
