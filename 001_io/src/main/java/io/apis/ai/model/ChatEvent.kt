package io.apis.ai.model

import kotlinx.serialization.json.JsonElement

/**
 * Events emitted while a chat request is streaming.
 */
sealed interface ChatEvent {
	/** A chunk of the model's thinking output. */
	data class ThinkingChunk(val text: String) : ChatEvent

	/** A chunk of the model's text reply (streaming). */
	data class TextDelta(val text: String) : ChatEvent

	/** Model has started a tool call and announced the name. */
	data class ToolCallStarted(val id: String, val name: String) : ChatEvent

	/** Partial JSON of the tool args is streaming in. */
	data class ToolCallArgsDelta(val id: String, val argsJson: String) : ChatEvent

	/** Full tool args are now assembled. */
	data class ToolCallFinished(val id: String, val name: String, val argsJson: String) : ChatEvent

	/** Tool result is available. */
	data class ToolResult(val id: String, val name: String, val content: String, val isError: Boolean) : ChatEvent

	/** Token usage counters. */
	data class Usage(val inputTokens: Long, val outputTokens: Long) : ChatEvent

	/** Stream finished. */
	data class StreamFinished(val reason: String?) : ChatEvent

	/** Pre-request compression started. */
	data class CompressionStarted(val staged: String) : ChatEvent

	/** Compression done — summary text available. */
	data class CompressionFinished(val summary: String) : ChatEvent

	/** Final result, carrying the assembled assistant message if there is one. */
	data class Done(val assistantMessage: JsonElement? = null) : ChatEvent

	/** Stream hit an error. */
	data class Error(val message: String) : ChatEvent
}
