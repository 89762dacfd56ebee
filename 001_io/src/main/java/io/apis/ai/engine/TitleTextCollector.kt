package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

internal class TitleTextCollector(
    private val sb: StringBuilder,
) : suspend (ChatEvent) -> Unit {
    override suspend fun invoke(event: ChatEvent) {
        // Only text deltas build the title; every other event is dropped.
        if (event is ChatEvent.TextDelta) sb.append(event.text)
    }
}
