/*
 * Draws one workflow row of the sidebar list from the item at the given index, with selected and
 * running flags from the controller and remembered select and delete actions.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowRunStatus

// Content of one row in the sidebar's workflow list.
class SidebarItemContent(
    private val items: List<Any?>,
    private val controller: ChatController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws ClassCastException unless the entry at index is a Workflow.
        val workflow = items[index] as Workflow
        val selected = controller.activeWorkflowId == workflow.id
        // True if any run of this workflow has status RUNNING, and false when it has no runs.
        val running =
            controller.workflowRuns.values.any {
                it.workflowId == workflow.id &&
                    it.status == WorkflowRunStatus.RUNNING
            }
        // Keyed on controller and workflow, so each action is rebuilt only when one of these
        // changes.
        val onSelect = remember(controller, workflow) { SidebarActivateWorkflowAction(controller, workflow) }
        val onDelete = remember(controller, workflow) { SidebarDeleteWorkflowAction(controller, workflow) }
        WorkflowSidebarItem(workflow, selected, running, onSelect, onDelete)
    }
}
