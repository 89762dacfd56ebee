/*
 * Draws the sidebar row for the conversation at one index of a shared item list. It takes the
 * selected and running flags from the controller and hands the row remembered action objects for
 * select, rename and delete.
 */
package io.apis.ai.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

/** Item composable for one conversation. */
class SidebarConversationItem(
    private val items: List<Any?>,
    private val controller: ChatController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The entry at this index must be a Conversation; any other value, or null, makes the cast
        // throw.
        val conversation = items[index] as Conversation
        val selected = controller.currentConversation?.id == conversation.id
        val running = conversation.id in controller.runningConversationIds
        ConversationItem(
            conversation = conversation,
            selected = selected,
            running = running,
            onSelect = remember(controller, conversation) {
                SidebarLoadConversationAction(controller, conversation)
            },
            onRename = remember(controller) {
                SidebarRenameConversationAction(controller)
            },
            onDelete = remember(controller, conversation) {
                SidebarDeleteConversationAction(controller, conversation)
            },
        )
    }
}
