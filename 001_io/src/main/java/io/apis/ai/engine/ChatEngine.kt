package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ToolDefinition
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatEngine")

// Rough estimate: about three characters per token plus a fixed overhead.
fun estimateTokens(messages: List<ProtocolMessage>): Long {
    var chars = 0L
    messages.forEach {
        when (it) {
            is ProtocolMessage.System -> chars += it.content.length
            is ProtocolMessage.User -> chars += it.content.length
            is ProtocolMessage.Assistant -> {
                chars += it.content.length
                // Tool-call names and argument JSON count too, since they are sent back with the
                // assistant turn.
                it.toolCalls.forEach { tc ->
                    chars += tc.name.length + tc.argumentsJson.length
                }
            }
            is ProtocolMessage.Tool -> chars += it.content.length
        }
    }
    // Integer division truncates, so 100 chars give 33 + 32 = 65 tokens, and an empty list still
    // gives 32.
    return chars / 3 + 32
}

fun estimateToolTokens(tools: List<ToolDefinition>): Long {
    var chars = 0L
    tools.forEach { chars += it.name.length + it.description.length + it.inputSchema.toString().length }
    // Schema size uses its string form; for example 60 chars give 20 + 16 = 36.
    return chars / 3 + 16
}
