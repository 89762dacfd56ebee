/*
 * Click callback that makes the captured workflow active in the controller, passing only its id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Workflow

internal class SidebarActivateWorkflowAction(
    private val controller: ChatController,
    private val workflow: Workflow,
) : () -> Unit {
    override fun invoke() {
        controller.setActiveWorkflow(workflow.id)
    }
}
