/*
 * Records each finished step message by merging it into the shared message list by id and saving
 * the conversation with that list. It then counts the step in progress and clears live thinking
 * before publishing the run state. sharedMessages, progress and runState must all be set before
 * the first call, since each is read with !!.
 */
package io.apis.ai.engine

import io.apis.ai.model.Conversation
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.storage.ConversationStore
import java.util.concurrent.atomic.AtomicReference

internal class StepMessageRecorder(
    private val sharedMessages: AtomicReference<MutableList<StoredMessage>?>,
    private val conversation: Conversation,
    private val progress: AtomicReference<Int?>,
    private val runState: AtomicReference<WorkflowRunState?>,
    private val updateState: suspend (WorkflowRunState) -> Unit,
) : suspend (StoredMessage) -> Unit {
    override suspend fun invoke(message: StoredMessage) {
        // Replace the message if it was already streamed, otherwise append it
        val existingIdx = sharedMessages.get()!!.indexOfFirst { it.id == message.id }
        // A message that already has an entry with the same id keeps its position, so the order of
        // the messages does not change.
        if (existingIdx >= 0) {
            sharedMessages.get()!![existingIdx] = message
        } else {
            sharedMessages.get()!!.add(message)
        }
        // The list is copied so that the saved conversation holds a snapshot rather than the list
        // that later steps keep changing.
        val currentMessages = sharedMessages.get()!!.toList()
        val nowMs = System.currentTimeMillis()
        val liveRun = conversation.copy(
            messages = currentMessages, updatedAt = nowMs
        )
        ConversationStore.save(liveRun)

        // For example, progress 2 becomes 3, and the published state carries that 3 with
        // liveThinking emptied.
        progress.set(progress.get()!! + 1)
        runState.set(
            runState.get()!!.copy(
                liveThinking = "",
                progress = progress.get()!!
            )
        )
        updateState(runState.get()!!)
    }
}
