/*
 * Callback that loads the captured conversation into the controller by id, without changing the
 * tab.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarLoadConversationAction(
    private val controller: ChatController,
    private val conversation: Conversation,
) : () -> Unit {
    override fun invoke() {
        controller.loadConversation(conversation.id)
    }
}
