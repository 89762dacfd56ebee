/*
 * Hands each server-sent event's data to the provider's handleSseChunk, together with callbacks
 * that update the shared refs. These callbacks add up content and reasoning characters, collect
 * distinct tool-call names and keep the latest finish reason. The caller must set toolCallNames to
 * a list before collection, since its callback reads it with !!.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.sse.ServerSentEvent
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

internal class OpenAISseEventCollector(
    private val provider: OpenAICompatibleProvider,
    private val callIdByIndex: MutableMap<Int, String>,
    private val onEvent: suspend (ChatEvent) -> Unit,
    private val contentChars: AtomicReference<Int?>,
    private val reasoningChars: AtomicReference<Int?>,
    private val toolCallNames: AtomicReference<MutableList<String>?>,
    private val lastFinishReason: AtomicReference<String?>,
) : FlowCollector<ServerSentEvent> {

    override suspend fun emit(value: ServerSentEvent) {
        val data = value.data ?: return
        // The literal [DONE] payload is skipped instead of being passed to the provider.
        if (data == "[DONE]") return
        provider.handleSseChunk(
            data = data,
            callIdByIndex = callIdByIndex,
            onEvent = onEvent,
            onContent = { d -> contentChars.set((contentChars.get() ?: 0) + d.length) },
            onReasoning = { d -> reasoningChars.set((reasoningChars.get() ?: 0) + d.length) },
            onToolCallName = { name ->
                val names = toolCallNames.get()!!
                if (name !in names) {
                    // Each name is kept once, in the order first seen. For example, search, read,
                    // search gives [search, read].
                    names.add(name)
                }
            },
            onFinishReason = { fr -> lastFinishReason.set(fr) },
        )
    }
}
