package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.WorkflowNode
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.WorkflowRunner")

/**
 * Message order is node prompt as system message, then shared history (only when the node opts
 * in), then the current task as the last user message; empty parts are skipped, so an empty prompt
 * and empty previous output with no shared access yields an empty list.
 */
internal fun buildWorkflowExecutionMessages(
    node: WorkflowNode,
    previousOutput: String,
    sharedMessages: List<StoredMessage>,
): List<ProtocolMessage> {
    val nodePrompt = node.prompt.trim()
    val currentTask = workflowCurrentTask(node, previousOutput)
    val baseHistory = if (node.accessSharedHistory) sharedMessages.toProtocolMessages() else emptyList()
    val messages = mutableListOf<ProtocolMessage>()

    if (nodePrompt.isNotBlank()) {
        messages.add(ProtocolMessage.System(prompt = nodePrompt))
    }

    if (node.accessSharedHistory) {
        messages += baseHistory
    }

    if (currentTask.isNotBlank()) {
        messages.add(
            ProtocolMessage.User(
                prompt = workflowUserTaskText(currentTask, nodePrompt),
            ),
        )
    }

    return messages
}

internal fun workflowUserTaskText(currentTask: String, nodePrompt: String): String {
    // When the task is just the bare node prompt, the same text is already the system message, so
    // it is wrapped with an instruction line to make the user turn read as a request rather than a
    // duplicate.
    return if (currentTask.trim() == nodePrompt) {
        "Erledige folgende Aufgabe:\n$currentTask"
    } else {
        currentTask
    }
}

internal fun workflowDisplayPrompt(
    node: WorkflowNode,
    previousOutput: String,
): String {
    val nodePrompt = node.prompt.trim()
    // Shows the trimmed node prompt, or the previous output when the prompt is blank.
    return nodePrompt.ifBlank { previousOutput }
}

internal fun workflowCurrentTask(
    node: WorkflowNode,
    previousOutput: String,
): String {
    val nodePrompt = node.prompt.trim()
    return when {
        // Prompt "Summarize" with previous output "abc" gives "Summarize\n\nKontext / vorheriger
        // Schritt:\nabc"; with no prompt the previous output passes through unchanged.
        nodePrompt.isNotBlank() && previousOutput.isNotBlank() ->
            "$nodePrompt\n\nKontext / vorheriger Schritt:\n$previousOutput"
        nodePrompt.isNotBlank() -> nodePrompt
        else -> previousOutput
    }
}

private fun List<StoredMessage>.toProtocolMessages(): List<ProtocolMessage> {
    return flatMap { msg ->
        if (msg.compressed) return@flatMap emptyList()
        when (msg.role) {
            MessageRole.SYSTEM -> listOf(ProtocolMessage.System(msg.content))
            MessageRole.USER, MessageRole.OBJECTION -> listOf(ProtocolMessage.User(msg.content))
            MessageRole.ASSISTANT -> listOf(
                ProtocolMessage.Assistant(
                    content = msg.content,
                    toolCalls = msg.toolCalls.map {
                        ProtocolToolCall(it.id, it.name, it.argumentsJson)
                    },
                ),
            ) + msg.toolCalls.mapNotNull { tc ->
                tc.result?.let {
                    ProtocolMessage.Tool(
                        toolCallId = tc.id,
                        toolName = tc.name,
                        content = it,
                        isError = tc.isError,
                    )
                }
            }
            MessageRole.TOOL -> listOf(
                ProtocolMessage.Tool(
                    toolCallId = msg.toolCallId ?: "",
                    toolName = "",
                    content = msg.content,
                    isError = msg.isError,
                ),
            )
        }
    }
}
