package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import org.slf4j.LoggerFactory

/**
 * Only used for the warning when the fallback title generation fails.
 */
private val log = LoggerFactory.getLogger(ChatSession::class.java)

class ChatSession(private val engine: ChatEngine) {

    companion object {
        private const val DEFAULT_TITLE = "Neue Konversation"
    }

    // Grows monotonically, because Usage events only ever raise the value to the largest
    // input-token count reported.
    private var estimatedTokens: Long = 0

    /** Protokoll-Sicht ohne Tool-Einträge: Tool-Nachrichten entfallen, Assistant-Nachrichten
     *  verlieren ihre Tool-Calls und System-Prompts ihre Tool-Anweisungen. */
    private fun List<ProtocolMessage>.withoutTools(): List<ProtocolMessage> =
        mapNotNull { m ->
            when (m) {
                // System-Prompts mit Titel-Tool-Anweisung entfallen ganz
                is ProtocolMessage.System ->
                    if (m.content.contains("set_chat_title")) null
                    else m.copy(stripToolInstructions(m.content))

                is ProtocolMessage.User -> m

                is ProtocolMessage.Assistant ->
                    // Nur der Text bleibt erhalten, leere Nachrichten entfallen
                    if (m.content.isNotBlank()) m.copy(toolCalls = emptyList()) else null

                is ProtocolMessage.Tool -> null
            }
        }

    /** Schneidet die Passage ab dem Marker "**TASK MANAGEMENT:**" aus der
     *  System-Anweisung heraus. */
    private fun stripToolInstructions(prompt: String): String {
        // Only a marker found after the start of the prompt cuts it off. A marker at index 0 or a
        // missing marker (-1) leaves the prompt unchanged, so an empty system prompt never comes
        // out of this.
        val idx = prompt.indexOf("**TASK MANAGEMENT:**")
        return if (idx > 0) prompt.substring(0, idx).trim() else prompt
    }

    /** Hängt Stream-Events an die laufende Assistentennachricht an. */

    internal fun handleStreamEvent(event: ChatEvent) {
        val live = liveMessage ?: return
        when (event) {
            is ChatEvent.TextDelta -> {
                live.content += event.text
            }

            is ChatEvent.ThinkingChunk -> {
                live.thinking += event.text
            }

            is ChatEvent.ToolCallStarted -> {
                // A repeated start event for the same id must not create a second entry.
                if (live.toolCalls.none { it.id == event.id }) {
                    live.toolCalls += LiveToolCallState(event.id, event.name)
                }
            }

            is ChatEvent.ToolCallArgsDelta -> {
                // Argument fragments can arrive before the start event. A placeholder with an
                // empty name collects them, and the name is filled in later by ToolCallFinished.
                val call = live.toolCalls.firstOrNull { it.id == event.id }
                    ?: LiveToolCallState(event.id, "").also { live.toolCalls += it }
                call.argumentsJson += event.argsJson
            }

            is ChatEvent.ToolCallFinished -> {
                val call = live.toolCalls.firstOrNull { it.id == event.id }
                if (call != null) {
                    call.name = event.name
                    // Streamed fragments take precedence, so the finished event's arguments are
                    // used only when nothing arrived during streaming.
                    if (call.argumentsJson.isBlank()) {
                        call.argumentsJson = event.argsJson
                    }
                }
            }

            is ChatEvent.ToolResult -> {
                val call = live.toolCalls.firstOrNull { it.id == event.id }
                if (call != null) {
                    // Wenn ein Tool ein Bild als Ergebnis liefert (Marker), dieses als
                    // separate StoredMessage anhängen.
                    if (event.content.startsWith("CHART_IMAGE:")) {
                        // The limit of 3 keeps every further colon inside the image part, so
                        // "CHART_IMAGE:Umsatz:abc:d" yields the summary "Umsatz" and the image
                        // "abc:d". A summary containing a colon would be split wrong.
                        val parts = event.content.split(":", limit = 3)
                        if (parts.size == 3) {
                            val summary = parts[1]
                            val pngBase64 = parts[2]
                            val chartMsg = StoredMessage(
                                id = "chart-${System.currentTimeMillis()}",
                                role = MessageRole.ASSISTANT,
                                content = summary,
                                pngImage = pngBase64,
                            )
                            conversation = conversation.copy(
                                updatedAt = System.currentTimeMillis(),
                                messages = conversation.messages + chartMsg,
                            )
                            saveConversation()

                            // The tool call keeps only the summary as its result, so the large
                            // image payload ends up in the stored chart message alone. The early
                            // return stops the raw marker text from overwriting it.
                            call.result = summary
                            call.isError = false
                            return
                        }
                    }
                    call.result = event.content
                    call.isError = event.isError
                }
            }

            is ChatEvent.Usage -> {
                // Kontextgröße = größte gemeldete Anzahl an Input-Tokens
                estimatedTokens = maxOf(estimatedTokens, event.inputTokens.toLong())
                updateContextPercentage()
            }

            is ChatEvent.Error -> {
                error = event.message
            }

            else -> {
                // Übrige Events werden ignoriert
            }
        }
    }

    /** Verschiebt die laufende Assistentennachricht samt Tool-Calls in den Gesprächsverlauf. */
    private fun finalizeAssistant() {
        val live = liveMessage ?: return

        // set_chat_title ist ein internes Tool und wird nicht gespeichert
        val visibleToolCalls = live.toolCalls
            .filter { it.name != "set_chat_title" }
            .map { StoredToolCall(it.id, it.name, it.argumentsJson, it.result, it.isError) }
        val assistantMessage = StoredMessage(
            id = "msg-${System.currentTimeMillis()}",
            role = MessageRole.ASSISTANT,
            content = live.content,
            thinking = live.thinking.ifBlank { null },
            toolCalls = visibleToolCalls,
        )

        var newTitle = conversation.title

        // Ohne Titel: erste Zeile der Antwort als vorläufigen Titel verwenden
        if (conversation.title == DEFAULT_TITLE) {

            // Only the first line of the answer is used. For "## Hallo Welt!\nmehr" the markdown
            // is removed and the trailing punctuation cut off, giving "Hallo Welt", at most 32
            // characters. An empty result keeps the default title.
            val raw = live.content.trim()
                .lineSequence()
                .firstOrNull()
                ?.replace(Regex("[#*_`>\\-~|\"]+"), "") // Markdown
                ?.replace(Regex("\\s+"), " ")
                ?.trim()
                ?.removeSuffix(":")
                ?.removeSuffix(".")
                ?.removeSuffix("?")
                ?.removeSuffix("!")
                ?.take(32)
                ?.trim()
                ?.ifBlank { null }

            newTitle = raw ?: DEFAULT_TITLE
        }

        conversation = conversation.copy(
            updatedAt = System.currentTimeMillis(),
            title = newTitle,
            messages = conversation.messages + assistantMessage,
        )

        // A message with thinking text stays visible as the live message with its thinking
        // collapsed. Without thinking, the live message is cleared because the stored copy
        // replaces it.
        if (live.thinking.isNotBlank()) {
            live.thinkingAutoCollapsed = true
        } else {
            liveMessage = null
        }
        saveConversation()
    }

    /** Fallback: streamt eine kurze Titel-Anfrage an den aktiven Provider
     *  und setzt den Titel, falls noch keiner steht. */
    private suspend fun generateTitleFromUserMessage(userText: String) {
        // A title that is already set, for example by the model or by finalizeAssistant, is never
        // overwritten.
        if (conversation.title != DEFAULT_TITLE) {
            return
        }
        try {
            val messages = listOf(
                ProtocolMessage.System("Summarize the following message/request in 3-5 words as a short chat title. Reply with only the title, without any introduction or additional explanations."),
                ProtocolMessage.User(userText),
            )
            val sb = StringBuilder()
            // The request passes no tools, a temperature of 0.2 and at most 64 tokens. The reply
            // is collected in sb.
            engine.provider().streamChat(
                messages,
                emptyList(),
                GenerationParams(0.2, 64),
                ChatSessionGenerateTitleFromUserMessageClosure2(sb),
            )
            // Markdown und Satzzeichen am Ende entfernen
            val title = sb.toString().trim()
                .replace(Regex("[#*_`>\\-~|\"]+"), "") // Markdown entfernen
                .replace(Regex("\\s+"), " ")
                .trim()
                .removeSuffix(":").removeSuffix(".").removeSuffix("?").removeSuffix("!")
                .take(32).trim()
                .ifBlank { null } ?: DEFAULT_TITLE

            // Race protection: maybe title is already set
            if (conversation.title == DEFAULT_TITLE) {
                conversation = conversation.copy(
                    updatedAt = System.currentTimeMillis(),
                    title = title,
                )
                saveConversation()
            }
        } catch (e: Exception) {
            // A failure here only leaves the default title in place. It is logged and not passed
            // on to the caller.
            log.warn("Fallback-Titelgenerierung fehlgeschlagen: {}", e.message)
        }
    }

}
