package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import kotlin.math.max

class ChatSession(
    private val settings: () -> AppSettings,
    /** Modellnamen (je Provider-ID), die keine Tool-/Function-Calls unterstützen. */
    private val modelsWithoutTools: (String) -> Set<String>,
    private val engine: ChatEngine,
    private val history: MutableList<ProtocolMessage>,
    estimatedTokens: Long,
) {

    /** Geschätzte Tokenanzahl des aktuellen Kontexts (Eingabe). */
    private var estimatedTokens: Long = estimatedTokens

    /** Führt den vollständigen ReAct-Turnus für die aktuelle Konversation aus. */
    private suspend fun runTurnInternal() {
        val params = GenerationParams(
            temperature = settings().temperature,
            maxTokens = settings().maxTokens,
            reasoning = chatThinking(),
        )
        val provider = chatProvider()
        // Modelle ohne Tool-/Function-Call-Unterstützung: gar keine Tools senden.
        val toolsSupported = provider.model.isBlank() || provider.model !in modelsWithoutTools(provider.id)
        val toolSpecs = if (toolsSupported) engine.buildTools() else emptyList()
        // Erste Nachricht: bisher noch keine Antwort des Assistenten in der Konversation.
        val isFirstMessage = conversation.messages.none { it.role == MessageRole.ASSISTANT }
        var noToolsThisTurn = false
        // The tool-size check runs only before the first assistant reply and only when the window
        // size is known (contextWindow > 0); later turns rely on compression instead.
        if (isFirstMessage && toolsSupported && toolSpecs.isNotEmpty() && provider.contextWindow > 0) {
            val toolTokens = estimateToolTokens(toolSpecs)
            // Reserves the smaller of maxTokens and 256 for the reply, so a large maxTokens does
            // not alone disable tools. Example: 3000 history + 1200 tool tokens + min(4096, 256) =
            // 4456, which exceeds a 4096 window.
            val neededTokens = estimatedTokens + toolTokens + minOf(params.maxTokens.toLong(), 256L)
            if (neededTokens > provider.contextWindow) {
                noToolsThisTurn = true
                log.warn(
                    "Erste Nachricht: Kontextfenster ({} Tokens) zu klein für {} Tools (~{} Tokens, Gesamt ~{} Tokens). Deaktiviere Tools für die erste Nachricht.",
                    provider.contextWindow, toolSpecs.size, toolTokens, neededTokens,
                )
                val fallbackMessage = StoredMessage(
                    id = "sys-${System.currentTimeMillis()}",
                    role = MessageRole.SYSTEM,
                    content = "⚠️ Das Kontextfenster ist zu klein für die Tool-Calls (${toolSpecs.size} Tools benötigen ~$toolTokens Tokens bei einem Kontextfenster von ${provider.contextWindow}). Tool-Calls wurden für diese erste Nachricht deaktiviert.",
                    source = "Tool-Calls deaktiviert",
                    kind = MessageKind.NORMAL,
                )
                conversation = conversation.copy(updatedAt = System.currentTimeMillis(), messages = conversation.messages + fallbackMessage)
                saveConversation()
            }
        }
        val isAutoTitle = settings().chatTitleMode == ChatTitleMode.AI_GENERATED
        // Titelpflicht an den Verlauf hängen, nur wenn der Chat unbetitelt ist und Tools genutzt werden.
        if (toolsSupported && !noToolsThisTurn && isAutoTitle && conversation.title == "Neue Konversation") {
            history.add(ProtocolMessage.System("[SYSTEM INSTRUCTION — not from user] This is a MANDATORY step. You MUST first call the 'set_chat_title' tool BEFORE you answer the following user request. The title should summarize the topic in at most 3-5 words. Do not output any explanatory text when calling it. If you do not call the tool, you cannot process the request."))
        }
        var turn = 0
        val max = settings().maxTurns
        var toolEnforcementAttempts = 0
        val maxToolEnforcementAttempts = 2

        while (true) {
            maybeCompress()

            val disableToolsForContextIssue = noToolsThisTurn
            val sendTools = if (disableToolsForContextIssue) emptyList() else toolSpecs

            // 1) Nachrichten ans Modell geben
            val messages = if (toolsSupported && !disableToolsForContextIssue) history else withoutTools(history)

            liveMessage = LiveMessageState()
            // The live message is reset before each retry so partial streamed text from a
            // rate-limited attempt is not shown twice.
            val result = withRateLimitRetry(onRetry = { liveMessage = LiveMessageState() }) {
                engine.streamOnce(messages, sendTools, params, ChatSessionRunTurnInternalResultClosure2x1(this))
            }
            // The provider's reported input tokens can be zero or undercounted, so the larger of
            // that and a local estimate is used. estimatedTokens only ever grows here; compression
            // is the only way it shrinks.
            val inferred = max(result.inputTokens, estimateTokens(history))
            estimatedTokens = max(estimatedTokens, inferred)
            updateContextPercentage()
            // 2) Sonderfall erste Nachricht: leere Antwort ohne Tool-Calls → ohne Tools wiederholen.
            if (isFirstMessage && toolsSupported && !disableToolsForContextIssue && toolSpecs.isNotEmpty() && result.content.isBlank() && result.toolCalls.isEmpty()) {
                noToolsThisTurn = true
                log.warn(
                    "Erste Nachricht: Leere Antwort ohne Tool-Calls (finishReason={}, input={}, output={}, tools={}) - wiederhole ohne Tools",
                    result.finishReason, result.inputTokens, result.outputTokens, toolSpecs.size,
                )
                val fallbackMessage = StoredMessage(
                    id = "sys-${System.currentTimeMillis()}",
                    role = MessageRole.SYSTEM,
                    content = "⚠️ Das Kontextfenster ist zu klein für die Tool-Calls (${toolSpecs.size} Tools, finish_reason=${result.finishReason ?: "unbekannt"}). Die Nachricht wird ohne Tool-Call erneut gesendet.",
                    source = "Tool-Fallback",
                    kind = MessageKind.NORMAL,
                )
                conversation = conversation.copy(updatedAt = System.currentTimeMillis(), messages = conversation.messages + fallbackMessage)
                saveConversation()
                continue
            }
            // Leere Antwort bei Folge-Nachricht: Kontext komprimieren und Turn wiederholen.
            if (!isFirstMessage && result.content.isBlank() && result.toolCalls.isEmpty()) {
                log.warn("Leere Antwort bei Folge-Nachricht (finishReason={}) - versuche Kontextkomprimierung", result.finishReason)
                val compressed = maybeCompress(true)
                if (compressed) {
                    log.info("Kontext erfolgreich komprimiert, wiederhole Turn mit komprimiertem Verlauf")
                    continue
                }
            }
            // The title reminder is re-sent at most maxToolEnforcementAttempts times, with each
            // rejected answer dropped. After that the answer is kept even if the title was never
            // set.
            if (!disableToolsForContextIssue && toolsSupported && isAutoTitle && conversation.title == "Neue Konversation" && result.toolCalls.none { it.name == "set_chat_title" } && toolEnforcementAttempts < maxToolEnforcementAttempts) {
                toolEnforcementAttempts++
                history.add(ProtocolMessage.System("[SYSTEM INSTRUCTION — not from user] You answered the user request without calling the mandatory tool 'set_chat_title'. This answer will not be accepted. Call 'set_chat_title' NOW first, before you answer the request. Attempt $toolEnforcementAttempts/$maxToolEnforcementAttempts."))
                continue
            }
            // This check comes after both retry paths, so an empty reply only becomes an error
            // once neither retry applies.
            if (result.content.isBlank() && result.toolCalls.isEmpty()) {
                // Leere Antwort: Provider hat nichts geliefert → Fehlermeldung anzeigen.
                log.error("Modell lieferte keine Antwort (finishReason={}, input={}, output={})", result.finishReason, result.inputTokens, result.outputTokens)
                liveMessage?.content = ("⚠️ Der Provider hat keine Antwort geliefert (leere Ausgabe). Bitte versuche es erneut oder wähle ein anderes Modell.")
                history.add(ProtocolMessage.Assistant(liveMessage?.content.orEmpty(), emptyList()))
                finalizeAssistant()
                break
            }
            history.add(ProtocolMessage.Assistant(result.content, result.toolCalls))
            if (result.toolCalls.isEmpty()) {
                finalizeAssistant()
                // Offene Aufgaben prüfen; bei Bedarf einen weiteren Turn anstoßen.
                if (toolsSupported && turn < max && validateOpenTasks(result)) {
                    turn++
                    continue
                }
                break
            }

            // 3) Tool-Calls ausführen und Ergebnisse zurück ins Protokoll
            for (call in result.toolCalls) {
                statusText = I18n.strings.format("chat.statusTool", call.name)
                val (content, isError) = handleToolExecution(call)
                history.add(ProtocolMessage.Tool(callId = call.id, name = call.name, content = content, isError = isError))
                handleStreamEvent(ChatEvent.ToolResult(call.id, call.name, content, isError))
            }
            statusText = null
            // Saving after each tool round keeps the tool calls already executed even if a later
            // round fails.
            finalizeAssistant()  // persistiere bis zu diesem Punkt (Tool-Aufrufe etc.)

            // Only rounds that ran tools or re-prompted advance turn. The retries above do not, so
            // those paths rely on their own once-only or attempt limits.
            turn++
            if (turn >= max) break  // safety cap
        }
        statusText = null

        // Titel generieren, falls noch nicht gesetzt
        if (isAutoTitle && conversation.title == "Neue Konversation") {
            val firstUser = conversation.messages.firstOrNull { it.role == MessageRole.USER }?.content
            if (!firstUser.isNullOrBlank()) {
                generateTitleFromUserMessage(firstUser)
            }
        }
    }
}
