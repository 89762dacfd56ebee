/*
 * Each event updates the caller's content, calls and atomic refs before it reaches onEvent, so a
 * handler already sees the updated totals. ThinkingChunk and Error events are forwarded without
 * being recorded.
 */
package io.apis.ai.engine

import io.apis.ai.model.ChatEvent
import java.util.concurrent.atomic.AtomicReference

// Accumulates streamed text, tool-call fragments and usage, forwarding the recognized events.
internal class StreamEventAccumulator(
    private val content: StringBuilder,
    private val onEvent: suspend (ChatEvent) -> Unit,
    private val calls: LinkedHashMap<String, MutableCall>,
    private val inputTokens: AtomicReference<Long?>,
    private val outputTokens: AtomicReference<Long?>,
    private val finishReason: AtomicReference<String?>,
) : suspend (ChatEvent) -> Unit {
    override suspend fun invoke(event: ChatEvent) {
        when (event) {
            is ChatEvent.TextDelta -> {
                content.append(event.text)
                onEvent(event)
            }
            is ChatEvent.ThinkingChunk -> onEvent(event)
            is ChatEvent.ToolCallStarted -> {
                // getOrPut lets a start arrive after argument fragments with the same id. The
                // LinkedHashMap keeps ids in the order they were first seen.
                calls.getOrPut(event.id) { MutableCall(event.id) }.name = event.name
                onEvent(event)
            }
            is ChatEvent.ToolCallArgsDelta -> {
                // Fragments are appended in arrival order, so args hold the concatenated JSON
                // text.
                calls.getOrPut(event.id) { MutableCall(event.id) }.args.append(event.argsJson)
                onEvent(event)
            }
            is ChatEvent.Usage -> {
                // Keeps the largest count seen, and a null ref counts as 0. For example, 120
                // followed by 80 leaves 120.
                inputTokens.set(maxOf(inputTokens.get() ?: 0L, event.inputTokens))
                outputTokens.set(maxOf(outputTokens.get() ?: 0L, event.outputTokens))
                onEvent(event)
            }
            is ChatEvent.StreamFinished -> {
                // A later StreamFinished overwrites the reason, so the last one wins.
                finishReason.set(event.reason)
                onEvent(event)
            }
            is ChatEvent.Error -> onEvent(event)
            else -> Unit
        }
    }
}
