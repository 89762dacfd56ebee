/*
 * Parses each server-sent event's data as a JSON object and dispatches on its type field. Content
 * blocks become chat events, and running token totals are kept in the shared counters. Blocks are
 * tracked by index: a content_block_start records in toolBlockIds which id owns that index, and
 * later input_json_delta events look the id up. Events with no data, JSON that fails to parse, and
 * unknown types are dropped without error.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.sse.ServerSentEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.util.concurrent.atomic.AtomicLong

/**
 * A [FlowCollector] that translates a raw Anthropic
 * SSE stream into the common [ChatEvent] flow:
 *
 * * `content_block_start[type=text]` → optional `TextDelta`
 * * `content_block_start[type=tool_use]` → `ToolCallStarted`, then `ToolCallArgsDelta` for a non-empty `input`
 * * `content_block_start[type=thinking]` → optional `ThinkingChunk`
 * * `content_block_delta[type=text_delta]` → `TextDelta`
 * * `content_block_delta[type=thinking_delta]` → `ThinkingChunk`
 * * `content_block_delta[type=input_json_delta]` → `ToolCallArgsDelta`
 * * `message_start.usage` → initial `inputTokens`
 * * `message_delta.usage.output_tokens` → `outputTokens`
 * * `message_stop` → final `Usage`
 *
 * Token counts are written to the shared [inputTokens] and [outputTokens] refs.
 */
internal class AnthropicSseEventCollector(
    private val toolBlockIds: MutableMap<Int, String>,
    private val onEvent: suspend (ChatEvent) -> Unit,
    private val inputTokens: AtomicLong,
    private val outputTokens: AtomicLong,
) : FlowCollector<ServerSentEvent> {

    /**
     * The counters are only written here, and the Usage event is only sent at message_stop, so
     * totals reach listeners once per message.
     */
    override suspend fun emit(event: ServerSentEvent) {
        // A null data field ends handling of this event.
        val data = event.data ?: return
        // Malformed JSON is dropped rather than failing the collection, and so is a root that is
        // not an object, for which jsonObject throws.
        val obj = try {
            Json.parseToJsonElement(data).jsonObject
        } catch (_: Exception) {
            return
        }
        // Events without a string type field are ignored.
        val eventType = obj["type"]?.jsonPrimitive?.contentOrNull ?: return
        when (eventType) {
            "message_start" -> {
                // Without a usage object the totals keep their previous values.
                val usage = obj["message"]?.jsonObject?.get("usage")?.jsonObject ?: return
                val inTok = usage["input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                val cacheCreate = usage["cache_creation_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                val cacheHit = usage["cache_read_input_tokens"]?.jsonPrimitive?.longOrNull ?: 0L
                // The input total includes cache-creation and cache-read tokens, and missing
                // fields count as 0. For example, 10 + 200 + 5000 = 5210.
                inputTokens.set(inTok + cacheCreate + cacheHit)
                // Sets output to the value at the start, or 0 when it is absent; message_delta
                // replaces it later.
                outputTokens.set(usage["output_tokens"]?.jsonPrimitive?.longOrNull ?: 0L)
            }
            "content_block_start" -> {
                // A missing index defaults to 0, but a present index that is not an integer makes
                // int throw out of emit.
                val index = obj["index"]?.jsonPrimitive?.int ?: 0
                val block = obj["content_block"]?.jsonObject
                val blockType = block?.get("type")?.jsonPrimitive?.contentOrNull

                // Other or missing block types emit nothing and leave any earlier mapping for the
                // index in place.
                when (blockType) {
                    "tool_use" -> {
                        // Without an id the block gets one built from its index, for example
                        // tool-2 for index 2, so later deltas still map to it.
                        val id = block["id"]?.jsonPrimitive?.contentOrNull ?: "tool-$index"
                        val name = block["name"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        // A reused index overwrites the earlier id, so later fragments go to the
                        // newest block.
                        toolBlockIds[index] = id
                        onEvent(ChatEvent.ToolCallStarted(id = id, name = name))
                        // Emit the block's initial input unless it is an empty object.
                        val input = block["input"] ?: return
                        if (input is JsonObject && input.isEmpty()) return
                        // Any other input is sent whole as its JSON text, for example
                        // {"path":"a"}; this includes non-object values and objects that have
                        // keys.
                        onEvent(ChatEvent.ToolCallArgsDelta(id = id, argsJson = input.toString()))
                    }
                    "text", "thinking" -> {
                        // Non-tool blocks map to an empty id so that
                        // input_json_delta events for this index are ignored.
                        toolBlockIds[index] = ""
                        // The thinking field is looked up before the text field. A JSON null
                        // yields null, and nothing is emitted.
                        val initial = (block["thinking"] ?: block["text"])?.jsonPrimitive?.contentOrNull
                        // Null or empty starting content produces no event.
                        if (!initial.isNullOrEmpty()) {
                            if (blockType == "thinking") {
                                onEvent(ChatEvent.ThinkingChunk(initial))
                            } else {
                                onEvent(ChatEvent.TextDelta(initial))
                            }
                        }
                    }
                }
            }
            "content_block_delta" -> {
                // The index rules here match content_block_start: a default of 0, and a throw for
                // a non-integer value.
                val index = obj["index"]?.jsonPrimitive?.int ?: 0
                val delta = obj["delta"]?.jsonObject
                val deltaType = delta?.get("type")?.jsonPrimitive?.contentOrNull

                // An unknown delta type, or a missing delta object, is ignored.
                when (deltaType) {
                    "text_delta" -> {
                        val text = delta["text"]?.jsonPrimitive?.contentOrNull
                        // Empty text fragments are dropped, so listeners never get zero-length
                        // deltas.
                        if (!text.isNullOrEmpty()) {
                            onEvent(ChatEvent.TextDelta(text))
                        }
                    }
                    "thinking_delta" -> {
                        val thinking = delta["thinking"]?.jsonPrimitive?.contentOrNull
                        if (!thinking.isNullOrEmpty()) {
                            onEvent(ChatEvent.ThinkingChunk(thinking))
                        }
                    }
                    "input_json_delta" -> {
                        // An index with no recorded start yields null and the fragment is dropped.
                        // Fragments are forwarded as raw partial JSON, without being parsed.
                        val id = toolBlockIds[index]
                        val chunk = delta["partial_json"]?.jsonPrimitive?.contentOrNull.orEmpty()
                        if (!id.isNullOrEmpty() && chunk.isNotEmpty()) {
                            onEvent(ChatEvent.ToolCallArgsDelta(id = id, argsJson = chunk))
                        }
                    }
                }
            }
            "message_delta" -> {
                val usage = obj["usage"]?.jsonObject ?: return
                // An absent output_tokens keeps the current value. Present values replace rather
                // than add, so 15 then 42 leaves 42.
                outputTokens.set(usage["output_tokens"]?.jsonPrimitive?.longOrNull ?: outputTokens.get())
            }
            "message_stop" -> {
                // Usage is emitted only if either total is positive, so a message with 0 and 0
                // sends no Usage event.
                if (inputTokens.get() > 0 || outputTokens.get() > 0) {
                    onEvent(ChatEvent.Usage(inputTokens = inputTokens.get(), outputTokens = outputTokens.get()))
                }
            }
        }
    }
}
