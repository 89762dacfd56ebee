/*
 * Appends each streamed thinking chunk to the run state's liveThinking, then publishes the new
 * state through updateState.
 */
package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import java.util.concurrent.atomic.AtomicReference

internal class LiveThinkingAppender(
    private val runState: AtomicReference<WorkflowRunState?>,
    private val updateState: suspend (WorkflowRunState) -> Unit,
) : suspend (String) -> Unit {
    override suspend fun invoke(chunk: String) {
        // runState must already hold a state, since each !! throws on null. For example, "ab" plus
        // "c" gives "abc".
        runState.set(
            runState.get()!!.copy(
                liveThinking = runState.get()!!.liveThinking + chunk
            )
        )
        updateState(runState.get()!!)
    }
}
