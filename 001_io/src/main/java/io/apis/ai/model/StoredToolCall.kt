/*
 * Tool-call record whose result and isError stay mutable, defaulting to null and false.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class StoredToolCall(
    val id: String,
    val name: String,
    val argumentsJson: String = "",
    var result: String? = null,
    var isError: Boolean = false
)
