/*
 * Passes every chat event unchanged to the session's handleStreamEvent and waits until it returns.
 */
package io.apis.ai.engine

import io.apis.ai.model.ChatEvent

internal class SessionEventForwarder(
    private val session: ChatSession,
) : suspend (ChatEvent) -> Unit {
    override suspend fun invoke(event: ChatEvent) {
        session.handleStreamEvent(event)
    }
}
