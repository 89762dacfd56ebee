/*
 * Holds one tool call, with its arguments kept as raw, unparsed JSON text.
 */
package io.apis.ai.llm

data class ProtocolToolCall(val id: String, val name: String, val argumentsJson: String)
