/*
 * Callback for a run's conversation. It does nothing when none was resolved; otherwise it loads
 * that conversation and renames the current one to the same title.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarOpenRunConversationAction(
    private val runConversation: Conversation?,
    private val controller: ChatController,
) : () -> Unit {
    override fun invoke() {
        val conversation = runConversation ?: return
        controller.loadConversation(conversation.id)
        controller.renameCurrentConversation(conversation.title)
    }
}
