/*
 * Callback that asks the controller to delete the captured workflow, passing only its id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow

internal class SidebarDeleteWorkflowAction(
    private val controller: ChatController,
    private val workflow: Workflow,
) : () -> Unit {
    override fun invoke() {
        controller.deleteWorkflow(workflow.id)
    }
}
