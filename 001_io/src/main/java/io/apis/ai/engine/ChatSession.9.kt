package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.TaskStatus
import io.apis.ai.storage.ConversationStore

class ChatSession(
    private val onConversationChanged: () -> Unit,
) {
    private data class QueuedMessage(val text: String, val attachments: List<FileAttachment>)
    private var estimatedTokens = 0L

    private fun saveConversation() {
        // An empty conversation is neither saved nor reported as changed.
        if (conversation.messages.isEmpty()) return
        ConversationStore.save(conversation)
        onConversationChanged()
    }

    private fun buildProtocolFrom(messages: List<StoredMessage>): List<ProtocolMessage> {
        val protocol = ArrayList<ProtocolMessage>()
        messages.forEach { message ->
            if (message.compressed) return@forEach
            when (message.role) {
                // Objections are sent to the model as user turns.
                MessageRole.USER, MessageRole.OBJECTION ->
                    protocol += ProtocolMessage.User(message.content)
                MessageRole.ASSISTANT -> {
                    protocol += ProtocolMessage.Assistant(
                        content = message.content,
                        toolCalls = message.toolCalls.map {
                            ProtocolToolCall(it.id, it.name, it.argumentsJson)
                        },
                    )
                    // Include tool results that have been executed.
                    message.toolCalls.forEach { toolCall ->
                        val result = toolCall.result ?: return@forEach
                        protocol += ProtocolMessage.Tool(
                            toolCallId = toolCall.id,
                            toolName = toolCall.name,
                            content = result,
                            isError = toolCall.isError,
                        )
                    }
                }
                MessageRole.TOOL ->
                    protocol += ProtocolMessage.Tool(
                        toolCallId = message.toolCallId.orEmpty(),
                        toolName = "",
                        content = message.content,
                        isError = message.isError,
                    )
                // Compression summaries are always sent, and get the heading prepended only when
                // it is missing, so a summary that already starts with it is not headed twice.
                MessageRole.SYSTEM -> if (message.kind == MessageKind.COMPRESSION) {
                    val heading = "Compressed conversation history so far:"
                    protocol += ProtocolMessage.System(
                        if (message.content.startsWith(heading)) {
                            message.content
                        } else {
                            "$heading\n${message.content}"
                        },
                    )
                } else if (message.title != null) {
                    // Only titled system messages are passed on; untitled ones are skipped.
                    protocol += ProtocolMessage.System(message.content)
                }
            }
        }
        return protocol
    }

    private data class OpenTaskInfo(
        val id: String,
        val status: TaskStatus,
        val title: String,
    )

    /**
     * Recomputes the context-fill percentage from the token estimate, clamped to 0..100.
     * The percentage is null when the provider reports no context window.
     */
    private fun updateContextPercentage() {
        val contextWindow = chatProvider().contextWindow
        /**
         * Example: 50,000 estimated tokens in a 200,000 window gives 25; an estimate above the
         * window is clamped to 100.
         */
        contextPercentage = if (contextWindow > 0) {
            (estimatedTokens * 100L / contextWindow).toInt().coerceIn(0, 100)
        } else {
            null
        }
    }
}
