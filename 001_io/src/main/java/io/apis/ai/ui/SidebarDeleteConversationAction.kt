/*
 * Callback that asks the controller to delete the captured conversation, identified only by its
 * id.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarDeleteConversationAction(
    private val controller: ChatController,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        controller.deleteConversation(conversation.id)
    }
}
