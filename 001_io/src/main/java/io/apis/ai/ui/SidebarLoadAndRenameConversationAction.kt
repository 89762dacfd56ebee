package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

private class SidebarLoadAndRenameConversationAction(
    private val controller: ChatController,
    private val conversation: Conversation,
) : () -> Unit {
    /**
     * The rename targets the current conversation, so the load has to come first.
     */
    override fun invoke() {
        controller.loadConversation(conversation.id)
        controller.renameCurrentConversation(conversation.title)
    }
}
