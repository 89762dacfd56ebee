package io.apis.ai.engine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

// Waits for any previous turn to finish cancelling before starting a new generation.
internal class StartTurnAfterPrevious(
    private val old: Job?,
    private val session: ChatSession,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Joining after cancel keeps the old turn from writing state alongside the new one; null
        // means no earlier turn.
        old?.cancelAndJoin()
        session.runGeneration()
    }
}
