/*
 * Defines the closed set of conversation messages, so a `when` over them needs no `else` branch.
 */
package io.apis.ai.llm

sealed interface ProtocolMessage {
    data class System(val content: String) : ProtocolMessage
    data class User(val content: String) : ProtocolMessage
    data class Assistant(val content: String, val toolCalls: List<ProtocolToolCall>) : ProtocolMessage
    data class Tool(val toolCallId: String, val name: String, val content: String, val isError: Boolean) : ProtocolMessage
}
