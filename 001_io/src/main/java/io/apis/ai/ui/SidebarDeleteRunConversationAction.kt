/*
 * Callback that deletes the conversation linked to a workflow run, and does nothing when the run
 * has no conversation id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.WorkflowRunState

internal class SidebarDeleteRunConversationAction(
    private val runState: WorkflowRunState,
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() {
        runState.conversationId?.let { controller.deleteConversation(it) }
    }
}
