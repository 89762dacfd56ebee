/*
 * Serializable message content carrying an execution's data, metadata and count.
 */
package org.jetbrains.kotlinx.jupyter.messaging

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Data and metadata stay raw JSON; executionCount is written under the key execution_count.
 */
@Serializable
class ExecutionResult(
    val data: JsonElement,
    val metadata: JsonElement,
    @SerialName("execution_count")
    val executionCount: Long,
) : MessageContent()
