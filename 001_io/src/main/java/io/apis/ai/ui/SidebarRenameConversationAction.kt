/*
 * Rename callback that renames whichever conversation the controller currently holds, not any
 * captured one.
 */
package io.apis.ai.ui

import io.apis.ai.engine.ChatController

internal class SidebarRenameConversationAction(
    private val controller: ChatController,
) : (String) -> Unit {
    override fun invoke(title: String) {
        controller.renameCurrentConversation(title)
    }
}
