/*
 * Callback that deletes the captured conversation by id; its body is the same as
 * SidebarDeleteConversationAction.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarDeleteConversationFromListAction(
    private val controller: ChatController,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        controller.deleteConversation(conversation.id)
    }
}
