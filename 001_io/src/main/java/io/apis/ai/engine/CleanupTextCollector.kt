/*
 * Appends the text of each TextDelta event to the shared builder and ignores every other event.
 */
package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

internal class CleanupTextCollector(
    private val sb: StringBuilder,
) : suspend (ChatEvent) -> Unit {
    override suspend fun invoke(event: ChatEvent) {
        when (event) {
            is ChatEvent.TextDelta -> sb.append(event.text)
            else -> Unit
        }
    }
}
