/*
 * Callback that loads the captured conversation and then switches the sidebar to the CHAT tab
 * through the supplied callback.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController
import io.apis.ai.model.Conversation

internal class SidebarOpenConversationAction(
    private val controller: ChatController,
    private val conversation: Conversation,
    private val onTabSelected: (SidebarTab) -> Unit,
) : () -> Unit {
    override fun invoke() {
        controller.loadConversation(conversation.id)
        onTabSelected(SidebarTab.CHAT)
    }
}
