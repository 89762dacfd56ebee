/*
 * Draws one row of the workflow run history for a lazy list. The row is addressed by index into a
 * shared untyped item list, and its title is resolved from the controller's workflows. It wires
 * select and open callbacks to controller calls that use the run's id, and adds a fixed gap after
 * each row.
 */
package io.apis.ai.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

class RunListItemContent(
    private val items: List<Any?>,
    private val controller: ChatController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a WorkflowRunState, so the list must
        // hold only run states.
        val runState = items[index] as WorkflowRunState
        // Falls back to the raw workflowId as the title when no workflow with that id is in
        // controller.workflows.
        val workflowTitle = (controller.workflows.firstOrNull {
            it.id == runState.workflowId
        })?.title ?: runState.workflowId
        WorkflowRunHistoryItem(
            workflowTitle = workflowTitle,
            state = runState,
            onSelect = remember(controller, runState) {
                { controller.setActiveWorkflowRun(runState.runId) }
            },
            onOpen = remember(controller, runState) {
                { controller.openWorkflowRunAsConversation(runState.runId) }
            },
        )
        // The spacer follows every row, the last one included.
        Spacer(modifier = Modifier.height(height = 8.dp))
    }
}
