package io.apis.ai.engine

import io.apis.ai.i18n.I18n
import io.apis.ai.llm.RateLimitException
import io.apis.ai.llm.forRetryExhausted
import io.apis.ai.model.FileAttachment
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ChatSession(
    private val scope: CoroutineScope
) {
    private var generationJob: Job? = null

    private fun buildUserPrompt(text: String, attachments: List<FileAttachment>): String {
        if (attachments.isEmpty()) {
            return text
        }

        // Build attachment context for the LLM
        // Note: File contents are sent inline with the user message.
        // Files larger than 1 MB are not inlined; a note points to local_read_file instead.
        // Folder attachments are passed by path only.
        val contextParts = mutableListOf<String>()
        if (text.isNotBlank()) {
            contextParts.add(text)
        }

        // Files are listed before folders regardless of their order in attachments.
        for (attachment in attachments.filter { !it.isFolder }) {
            try {
                val path = Paths.get(attachment.path)
                if (Files.exists(path) && Files.isRegularFile(path)) {
                    val size = Files.size(path)
                    // The limit is decimal: a 1,000,000-byte file is still inlined, 1,000,001
                    // bytes is not.
                    if (size > 1_000_000) {
                        contextParts.add("")
                        contextParts.add("[Attachment: ${attachment.path}] (file too large, >1 MB – use local_read_file to read it)")
                    } else {
                        val content = Files.readString(path)
                        contextParts.add("")
                        contextParts.add("--- Attachment: ${attachment.path} ---")
                        contextParts.add(content)
                        contextParts.add("--- End of attachment: ${attachment.path} ---")
                    }
                } else {
                    contextParts.add("")
                    contextParts.add("[Attachment: ${attachment.path}] (file not found)")
                }
            } catch (e: Exception) {
                contextParts.add("")
                contextParts.add("[Attachment: ${attachment.path}] (error reading: ${e.message})")
            }
        }

        for (folder in attachments.filter { it.isFolder }) {
            contextParts.add("")
            contextParts.add("[Chat-specific folder shared: ${folder.path}]")
        }

        // trim drops the leading blank separator when text is blank.
        return contextParts.joinToString("\n").trim()
    }

    private fun queueUserMessage(text: String, attachments: List<FileAttachment> = emptyList()) {
        setQueuedMessagesInternal(getQueuedMessagesInternal() + QueuedMessage(text, attachments))
        setQueuedMessages(getQueuedMessagesInternal().map { it.text })
    }

    private fun appendQueuedMessages(): Boolean {
        val items = getQueuedMessagesInternal()
        if (items.isEmpty()) return false
        // The queue is cleared before appending, so messages queued while appending go into the
        // next batch.
        setQueuedMessagesInternal(emptyList())
        setQueuedMessages(emptyList())
        for (item in items) {
            appendUserMessage(item.text, item.attachments)
        }
        return true
    }

    private fun startTurn() {
        val job = generationJob
        // An active job is not cancelled here; it is passed to the new job's closure.
        if (job?.isActive == true) {
            // A turn is still active; the new job is handed the old one
            generationJob = scope.launch(block = ChatSessionStartTurnClosure(job, this))
        } else {
            generationJob = scope.launch {
                runGeneration()
            }
        }
    }

    internal suspend fun runGeneration() {
        try {
            setGenerating(true)
            setLiveMessage(LiveMessageState())
            log.info("Generierung gestartet (conv={}, provider={}, model={})",
                getId(), settingsProviderName(), chatProvider().model)
            runTurnInternal()

            // Drain queued messages, each in its own turn
            while (appendQueuedMessages()) {
                runTurnInternal()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so it is not shown to the user as an error and the
            // coroutine ends as cancelled.
            throw e
        } catch (e: Exception) {
            setError(e.message ?: "Unknown error")
            log.error("Generierung fehlgeschlagen (conv={})", getId(), e)
        } finally {
            // Only the job still stored in generationJob resets shared state; a run that was
            // replaced by a newer turn leaves the live message, queue and prompts to its
            // successor.
            if (generationJob == coroutineContext[Job]) {
                setGenerating(false)
                setLiveMessage(null)
                setStatusText(null)
                setRateLimitRemaining(null)
                setRateLimitAttempt(0)
                setQueuedMessages(emptyList())
                setQueuedMessagesInternal(emptyList())
                setApprovalRequest(null)
                setQuestionRequest(null)
            }
        }
    }

    private fun settingsProviderName(): String = chatProvider().name

    private suspend fun <T> withRateLimitRetry(
        maxRetries: Int = 3,
        onRetry: () -> Unit = {},
        block: suspend () -> T
    ): T {
        var attempt = 0
        while (true) {
            try {
                return block()
            } catch (e: RateLimitException) {
                attempt++
                if (attempt > maxRetries) {
                    setRateLimitRemaining(null)
                    setRateLimitAttempt(0)
                    log.error("API-Limit nach {} Versuchen erreicht, gebe auf", attempt)
                    // With maxRetries = 3 there are four calls in all; the fourth 429 throws with
                    // attempt = 4.
                    throw forRetryExhausted(e, attempt)
                }
                setRateLimitAttempt(attempt)
                log.warn("API-Limit (429): warte {}s (Versuch {}/{})", e.retryAfterSeconds, attempt, maxRetries)
                setStatusText(I18n.strings.get("chat.statusRateLimit"))
                // onRetry runs before the wait, while the status text already shows the rate-limit
                // message.
                onRetry()
                // The countdown is published once per second, so retryAfterSeconds = 5 shows
                // 5,4,3,2,1 and then clears; zero or negative values retry at once.
                var remaining = e.retryAfterSeconds
                while (remaining > 0) {
                    setRateLimitRemaining(remaining)
                    delay(1000)
                    remaining--
                }
                setRateLimitRemaining(null)
            }
        }
    }
}
