/*
 * Holds a streamed reply's text, tool calls, token counts (zero unless given) and optional finish
 * reason.
 */
package io.apis.ai.engine

import io.apis.ai.llm.ProtocolToolCall

data class StreamResult(
    val content: String,
    val toolCalls: List<ProtocolToolCall>,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    val finishReason: String? = null,
)
