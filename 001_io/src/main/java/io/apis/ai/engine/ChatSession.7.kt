package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.effectiveSystemPrompt

class ChatSession(
    private val getSettings: () -> AppSettings,
    private val engine: ChatEngine,
) {
    private val history: MutableList<ProtocolMessage> = mutableListOf()
    private var estimatedTokens: Long = 0L

    private suspend fun validateOpenTasks(lastResult: StreamResult): Boolean {
        // No tasks pending → end the loop
        if (allTasksCompleted()) return false
        if (taskList.tasks.isEmpty()) return false

        // Open tasks but nothing happened in this pass (no content + no tool calls)
        // This means only Thinking came out → avoid endless loop
        if (lastResult.content.isBlank() && lastResult.toolCalls.isEmpty()) {
            log.warn("KI lieferte leere Antwort (nur Thinking?) bei offenen Tasks – breche Task-Loop ab")
            return false
        }

        val openCount = openTaskCount()
        val totalCount = taskList.countTotal()
        log.info("validateOpenTasks: $openCount/$totalCount Tasks noch offen - fordere KI auf weiterzumachen")

        // Add a system reminder
        val reminderText = buildString {
            appendLine("You still have $openCount of $totalCount tasks unfinished. You need to finish these Tasks to end your response, otherwise the System will continue telling you that there are tasks open" +
                    "Do NOT ask the user for a task ID and do NOT wait for a reply. The IDs are listed below. Set exactly ONE open task to 'in_progress' via task_set_status (always only ONE task at a time) and work through it. " +
                    "Set finished tasks to 'completed', irrelevant ones to 'cancelled'.")
            appendLine("")
            appendLine("Open tasks:")
            append(formatOpenTaskList())
        }
        // The reminder goes into the model history as a System message so the next pass sees the
        // open task IDs.
        history.add(ProtocolMessage.System("[SYSTEM REMINDER — not from user] $reminderText"))

        // System message recorded in the conversation
        val hiddenMsg = StoredMessage(
            id = "sys-${System.currentTimeMillis()}",
            role = MessageRole.SYSTEM,
            content = "[SYSTEM REMINDER]\n\n$reminderText",
            displayTitle = "Open todos",
            kind = MessageKind.NORMAL
        )
        // The reminder is also stored so it survives reloads and shows under its display title.
        val updatedMsgs = conversation.messages + hiddenMsg
        conversation = conversation.copy(messages = updatedMsgs, updatedAt = System.currentTimeMillis())
        saveConversation()

        // True tells the caller to run another pass.
        return true
    }

    private suspend fun maybeCompress(force: Boolean = false): Boolean {
        val s = getSettings()
        val chat = chatProvider()
        val contextWindow = chat.contextWindow
        // Example: a 128000-token window with a threshold of 0.75 gives 96000.
        val threshold = (contextWindow * s.compressionThreshold).toLong()

        // Estimate tokens – use at least the previously recorded value
        val estimated = estimateTokens(history)
        // The estimate never drops below the previously recorded value, so a low fresh estimate
        // cannot postpone compression.
        val currentTokens = maxOf(estimatedTokens, estimated)
        estimatedTokens = currentTokens
        updateContextPercentage()

        // A context window of 0 or less skips the threshold check; only force can then trigger
        // compression.
        if (!force && contextWindow > 0 && currentTokens < threshold) return false
        // Not enough messages: message 0 is the system prompt
        if (history.size <= 2) return false

        // At least one message is always kept after compression. Example: 12 messages and k = 4
        // give splitIndex 8, so messages 1..7 are summarized and 8..11 are kept.
        val k = s.keepMessagesOnCompression.coerceAtLeast(1)
        val splitIndex = (history.size - k).coerceAtLeast(1) // index 0 = system

        // Extend split so tool calls are never separated from their tool responses.
        // The split must not start with a Tool message – the preceding Assistant (Tool Calls) must stay.
        var effectiveSplit = splitIndex
        // When k covers everything but the system prompt, the split moves to the last message so
        // the rest can still be summarized.
        if (effectiveSplit <= 1 && history.size > 2) effectiveSplit = history.size - 1
        // Step back past Tool messages so a tool response never begins the kept part without the
        // Assistant tool call that produced it.
        while (effectiveSplit > 1 && history[effectiveSplit] is ProtocolMessage.Tool) {
            effectiveSplit--
        }
        if (effectiveSplit <= 1) return false

        // Compress the middle part (excluding system at index 0)
        val toCompress = history.subList(1, effectiveSplit).toList()
        if (toCompress.isEmpty()) return false
        val keepFromIndex = effectiveSplit

        val keepPart = history.subList(keepFromIndex, history.size).toList()

        log.info("Komprimiere Chat-History: {} Nachrichten von {} (~{} Tokens)", toCompress.size, history.size, estimatedTokens)

        compressionPending = true
        compressionSummary = null

        val summary = try {
            // Summary through the engine
            withRateLimitRetry { engine.summarize(toCompress) }
        } catch (e: Exception) {
            log.error("Komprimierung fehlgeschlagen: {}", e.message, e)
            // On failure the history and stored conversation are left unchanged and the pending
            // flag is cleared.
            compressionPending = false
            return false
        }

        // Rebuild main history
        history.clear()
        history.add(ProtocolMessage.System(effectiveSystemPrompt(getSettings())))
        history.add(ProtocolMessage.System("Compressed conversation history so far:\n$summary"))
        history.addAll(keepPart)
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()

        // Build the compression message for the stored conversation
        val existingCompressionMsg = StoredMessage(
            id = "compress-${System.currentTimeMillis()}",
            role = MessageRole.SYSTEM,
            content = summary,
            kind = MessageKind.COMPRESSION
        )

        // UI: Keep the last K non-compressed user/assistant messages, mark everything older as compressed
        val keptUserAssistantCount = keepPart.count { it is ProtocolMessage.User || it is ProtocolMessage.Assistant }
        val currentUncompressedCount = conversation.messages.count { !it.compressed && (it.role == MessageRole.USER || it.role == MessageRole.ASSISTANT) }
        // Number of the oldest uncompressed user/assistant messages to mark compressed, so the
        // UI's visible count matches the kept part.
        var countToCompress = currentUncompressedCount - keptUserAssistantCount
        
        val newMessages = mutableListOf<StoredMessage>()
        var compressionMsgAdded = false

        for (msg in conversation.messages) {
            // Tool and earlier compression messages before the cut are marked compressed too, but
            // only user and assistant messages reduce the count.
            if (!msg.compressed && (msg.role == MessageRole.USER || msg.role == MessageRole.ASSISTANT || msg.role == MessageRole.TOOL || msg.kind == MessageKind.COMPRESSION)) {
                if (countToCompress > 0) {
                    newMessages.add(msg.copy(compressed = true))
                    if (msg.role == MessageRole.USER || msg.role == MessageRole.ASSISTANT) {
                        countToCompress--
                    }
                    // The new summary goes directly after the last message it replaces, keeping
                    // chronological order in the UI.
                    if (countToCompress <= 0 && !compressionMsgAdded) {
                        newMessages.add(existingCompressionMsg)
                        compressionMsgAdded = true
                    }
                } else {
                    if (!compressionMsgAdded) {
                        newMessages.add(existingCompressionMsg)
                        compressionMsgAdded = true
                    }
                    newMessages.add(msg)
                }
            } else {
                newMessages.add(msg)
            }
        }
        
        // Reached only when nothing remained to place it beside; it then goes before the first
        // uncompressed user message, or at the end.
        if (!compressionMsgAdded) {
            val idx = newMessages.indexOfFirst { !it.compressed && it.role == MessageRole.USER }
            if (idx >= 0) newMessages.add(idx, existingCompressionMsg)
            else newMessages.add(existingCompressionMsg)
        }

        conversation = conversation.copy(messages = newMessages, updatedAt = System.currentTimeMillis())
        saveConversation()

        compressionPending = false
        compressionSummary = summary
        log.info("Komprimierung abgeschlossen. Tokens nachher: ~{}", estimatedTokens)
        return true
    }
}
