/*
 * Each call creates new state for the session and collects all incoming events through a single
 * AnthropicSseEventCollector. Tool-block ids and token totals therefore never carry over between
 * sessions.
 */
package io.apis.ai.llm

import io.apis.ai.model.ChatEvent
import io.ktor.client.plugins.sse.ClientSSESession
import java.util.concurrent.atomic.AtomicLong

/** Collects an Anthropic SSE session into chat events, tracking tool blocks and token counts. */
internal class AnthropicSseSessionCollector(
    private val onEvent: suspend (ChatEvent) -> Unit,
) : suspend (ClientSSESession) -> Unit {

    override suspend fun invoke(sse: ClientSSESession) {
        val toolBlockIds = mutableMapOf<Int, String>()
        val inputTokens = AtomicLong()
        val outputTokens = AtomicLong()
        // Suspends until the incoming flow completes, and any exception thrown during collection
        // reaches the caller.
        sse.incoming.collect(
            AnthropicSseEventCollector(
                toolBlockIds,
                onEvent,
                inputTokens,
                outputTokens,
            ),
        )
    }
}
