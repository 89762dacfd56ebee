/*
 * Callback that makes the captured run the controller's active workflow run and then switches the
 * sidebar to the WORKFLOWS tab.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

internal class SidebarOpenWorkflowRunAction(
    private val controller: ChatController,
    private val runState: WorkflowRunState,
    private val onTabSelected: (SidebarTab) -> Unit,
) : () -> Unit {
    override fun invoke() {
        controller.setActiveWorkflowRun(runState.runId)
        onTabSelected(SidebarTab.WORKFLOWS)
    }
}
