/*
 * Draws the sidebar row for a workflow conversation at one index of a shared item list. It finds
 * the run by matching conversation id among the controller's workflow runs. The row gets a title,
 * a message-count-and-time line, and remembered actions to open, delete, or load-and-rename the
 * conversation.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.apis.ai.engine.ChatController
import io.apis.ai.i18n.Strings
import io.apis.ai.model.Conversation

/** Item composable for one workflow run. */
internal class SidebarWorkflowItem(
    private val items: List<Any?>,
    private val controller: ChatController,
    private val strings: Strings,
    private val onTabSelected: (SidebarTab) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val conversation = items[index] as Conversation
        // Takes the first run whose conversationId matches; if none matches, runId stays null.
        val run = controller.workflowRuns.values.firstOrNull { it.conversationId == conversation.id }
        val runId = run?.runId
        // A blank title falls back to the localized workflow-history label.
        val title = conversation.title.ifBlank { strings.get("sidebar.workflowHistory") }
        // The line is the formatted message count, a middle dot, then the formatted update time.
        val timestamp = "${strings.format("sidebar.messages", conversation.messages.size)} · " +
            formatRunTimestamp(conversation.updatedAt)
        // A run-less item is never shown as selected.
        WorkflowRunSidebarItem(
            title = title,
            timestamp = timestamp,
            selected = runId != null && controller.activeWorkflowRunId == runId,
            onSelect = remember(controller, conversation, onTabSelected) {
                SidebarOpenConversationAction(controller, conversation, onTabSelected)
            },
            onClose = remember(controller, conversation) {
                SidebarDeleteConversationFromListAction(controller, conversation)
            },
            onRename = remember(controller, conversation) {
                SidebarLoadAndRenameConversationAction(controller, conversation)
            },
        )
    }
}
