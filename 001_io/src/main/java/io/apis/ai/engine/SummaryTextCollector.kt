package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

internal class SummaryTextCollector(
    private val sb: StringBuilder,
) : suspend (ChatEvent) -> Unit {
    override suspend fun invoke(event: ChatEvent) {
        // Only text is collected; thinking, tool and usage events are ignored.
        if (event is ChatEvent.TextDelta) sb.append(event.text)
    }
}
