/*
 * Stores each new run state in the shared reference first, then hands it to the runner's
 * onRunStateChanged callback when one is set.
 */
package io.apis.ai.engine

import io.apis.ai.model.WorkflowRunState
import java.util.concurrent.atomic.AtomicReference

internal class RunStateUpdater(
    private val runState: AtomicReference<WorkflowRunState?>,
    private val runner: WorkflowRunner,
) : suspend (WorkflowRunState) -> Unit {
    override suspend fun invoke(newState: WorkflowRunState) {
        runState.set(newState)
        runner.onRunStateChanged?.invoke(newState)
    }
}
