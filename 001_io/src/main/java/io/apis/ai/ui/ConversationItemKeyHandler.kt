/*
 * Handles key presses while a conversation title is being edited. It is used as a key-event
 * callback and returns true when it consumes the event. It consumes only KeyDown events for Enter
 * and Escape, and it writes the draftTitle and editing states that the caller passes in.
 */
package io.apis.ai.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import io.apis.ai.model.Conversation

internal class ConversationItemKeyHandler(
    private val onRename: (String) -> Unit,
    private val conversation: Conversation,
    private val draftTitle: MutableState<String>,
    private val editing: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    // Enter commits the draft title, Escape restores the original one; both leave edit mode.
    override fun invoke(event: KeyEvent): Boolean =
        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
            // The draft is passed on exactly as typed, with no trimming and no check for an empty
            // title.
            onRename(draftTitle.value)
            editing.value = false
            true
        } else if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            // The title comes from the conversation captured when the handler was built.
            draftTitle.value = conversation.title
            editing.value = false
            true
        } else {
            // Returning false leaves every other key, and KeyUp of Enter or Escape, to other
            // handlers.
            false
        }
}
