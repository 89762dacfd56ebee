/*
 * Renders one row of the workflow-run sidebar list from an index. It finds the run's workflow and
 * conversation by id in the controller's lists, builds a title and a meta line, and passes
 * remembered action objects to WorkflowRunSidebarItem.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.Strings
import io.apis.ai.model.WorkflowRunState

internal class SidebarRunItemContent(
    private val items: List<WorkflowRunState>,
    private val controller: ChatController,
    private val strings: Strings,
    private val onTabSelected: (SidebarTab) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val state = items[index]
        // If no workflow matches, the title falls back to the raw workflow id.
        val workflow = controller.workflows.firstOrNull { it.id == state.workflowId }
        val conversation = state.conversationId?.let { id ->
            controller.conversations.firstOrNull { it.id == id }
        }
        val title = workflow?.title ?: state.workflowId
        // The count is 0 when the run has no conversation id or none matches. For example, 3
        // messages give the formatted count, then " · ", then the timestamp.
        val meta = strings.format("sidebar.messages", conversation?.messages?.size ?: 0) + " \u00b7 " +
            formatRunTimestamp(state.startedAt)
        val isActive = controller.activeWorkflowRunId == state.runId
        // Because of the remember keys, each action is rebuilt only when one of its inputs
        // changes.
        val onRun = remember(controller, state, onTabSelected) {
            SidebarOpenWorkflowRunAction(controller, state, onTabSelected)
        }
        val onOpen = remember(conversation, controller) {
            SidebarOpenRunConversationAction(conversation, controller)
        }
        val onDelete = remember(state, controller) {
            SidebarDeleteRunConversationAction(state, controller)
        }
        WorkflowRunSidebarItem(
            title = title,
            meta = meta,
            isActiveRun = isActive,
            onRun = onRun,
            onOpen = onOpen,
            onDelete = onDelete,
        )
    }
}
