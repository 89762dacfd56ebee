/*
 * Rename callback that first loads the captured conversation and then renames the current one. The
 * load must come first, or the rename would hit whatever conversation was current before.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarLoadAndRenameConversationAction(
    private val controller: ChatController,
    private val conversation: Conversation,
) : (String) -> Unit {
    override fun invoke(title: String) {
        controller.loadConversation(conversation.id)
        controller.renameCurrentConversation(title)
    }
}
