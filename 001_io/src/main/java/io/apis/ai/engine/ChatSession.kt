/*
 * Runs one conversation: the stored Conversation, a separate protocol history for the model, a
 * task list and UI state. sendMessage appends the user's text, or queues it while a turn runs, and
 * runGeneration drives turns on the session's own scope. Each turn loops through
 * ChatEngine.streamOnce, runs the tool calls, feeds their results back into history and persists
 * after each step. This goes on until a reply has no tool calls and needs no task reminder, or
 * maxTurns is reached. Stream events build liveMessage, which finalizeAssistant moves into the
 * conversation, and history is summarized once estimated tokens pass a threshold.
 */
package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.charts.ChartRenderer
import io.apis.ai.i18n.I18n
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.llm.RateLimitException
import io.apis.ai.llm.forRetryExhausted
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.Conversation
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.Task
import io.apis.ai.model.TaskList
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.effectiveSystemPrompt
import io.apis.ai.storage.ConversationStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import java.nio.file.Files
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatSession")

/**
 * The defaults let a session run with no MCP servers and no allowed folders; ChatController passes
 * its shared instances instead.
 */
class ChatSession(
    initialConversation: Conversation,
    private val getSettings: () -> AppSettings,
    private val getActiveProvider: () -> ProviderConfig,
    private val getModelsWithoutTools: (providerId: String) -> Set<String> = { emptySet() },
    private val mcpManager: McpManager = McpManager(),
    private val localTools: LocalFolderTools = LocalFolderTools { emptyList() },
    private val shellTools: SecureShellTools = SecureShellTools { emptyList() },
    private val onConversationChanged: () -> Unit = {},
    providerFactory: ((ProviderConfig) -> LLMProvider)? = null,
) {

    // The session has its own scope, so generation continues while the UI shows another
    // conversation. SupervisorJob keeps one failed turn from cancelling the whole scope.
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    // ── Observable state ────────────────────────────────────────────
    var conversation by mutableStateOf(initialConversation)
        private set

    // chatProvider is passed as a function so the engine always sees the
    // conversation's current provider; providerFactory, when given,
    // replaces the engine's default one.
    private val engine: ChatEngine = if (providerFactory != null) {
        ChatEngine(
            getSettings,
            ::chatProvider,
            mcpManager,
            localTools,
            shellTools,
            providerFactory
        )
    } else {
        ChatEngine(
            getSettings,
            ::chatProvider,
            mcpManager,
            localTools,
            shellTools
        )
    }

    // Non-null while a reply streams. finalizeAssistant keeps it when the reply had thinking text,
    // so the collapsed thinking stays visible, and otherwise clears it.
    var liveMessage by mutableStateOf<LiveMessageState?>(null)
        private set

    // Set from the start of runGeneration until its finally block; sendMessage queues input while
    // it is true.
    var isGenerating by mutableStateOf(false)
        private set

    /** True while an auto-compression of the conversation is pending. */
    var compressionPending by mutableStateOf(false)
        private set

    /** Summary text of the most recent compression. */
    var compressionSummary by mutableStateOf<String?>(null)
        private set

    // Shows the tool currently running or the rate-limit wait. It is cleared after each tool round
    // and at the end of the turn.
    var statusText by mutableStateOf<String?>(null)
        private set

    // Set by stream Error events or by a failed turn. It stays until dismissError, because the end
    // of a turn does not clear it.
    var error: String? by mutableStateOf(null)
        private set

    // While this is set, the turn is suspended in handleToolExecution waiting on its deferred;
    // approveApproval and rejectApproval complete it.
    var approvalRequest by mutableStateOf<ApprovalRequest?>(null)
        private set

    // While this is set, the turn waits in the ask_questions branch until submitQuestionAnswers
    // completes the deferred.
    var questionRequest by mutableStateOf<QuestionRequest?>(null)
        private set

    /**
     * Messages typed while the model is busy, waiting for the current turn to
     * end before they're submitted.
     */
    var queuedMessages by mutableStateOf<List<String>>(emptyList())
        private set

    // Holds the text together with its attachments. queuedMessages mirrors only the text for
    // display, and both are always assigned together.
    private var queuedMessagesInternal by mutableStateOf<List<QueuedMessage>>(emptyList())

    // ── Retry / rate-limit wait countdown, null = not waiting ──
    var rateLimitRemaining by mutableStateOf<Long?>(null)
        private set

    // Retry number of the current rate-limit wait, from 1 to maxRetries. It returns to 0 when
    // retries run out or when the generation ends.
    var rateLimitAttempt by mutableStateOf(0)
        private set

    // ── Context usage percentage (0-100, null = unknown) ───────────
    var contextPercentage by mutableStateOf<Int?>(null)
        private set

    // ── Task list ──────────────────────────────────────────────────
    var taskList by mutableStateOf(TaskList(conversationId = id))
        private set

    // The current turn's job. runGeneration resets the shared state only while it is still this
    // job, so a superseded job cannot wipe a newer turn's state.
    private var generationJob: Job? = null

    // ── Protocol history ───────────────────────────────────────────
    private val history = mutableListOf<ProtocolMessage>()

    /** Geschätzte Tokenanzahl des aktuellen Kontexts (Eingabe). */
    private var estimatedTokens: Long = 0L

    // History starts with the current system prompt, followed by the stored messages replayed
    // through buildProtocolFrom. Compressed messages are left out there, so a stored summary
    // stands in for them.
    init {
        history.add(ProtocolMessage.System(getSettings().effectiveSystemPrompt()))
        history.addAll(buildProtocolFrom(initialConversation.messages))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

    // This is a getter, not a stored value, so property initializers above it such as taskList can
    // already use it.
    val id: String get() = conversation.id

    /**
     * The provider this conversation talks to: the configured provider
     * matching its providerId, using the conversation's own model when it
     * is not blank. Falls back to the globally active provider if the
     * saved providerId no longer resolves.
     */
    fun chatProvider(): ProviderConfig {
        val conv = conversation
        val base = getSettings().providers.firstOrNull { it.id == conv.providerId }
        val fallback = getActiveProvider()
        if (base == null) return fallback
        return base.copy(model = conv.model.takeIf { it.isNotBlank() } ?: base.model)
    }

    /**
     * Switches this conversation onto a different provider/model. A message
     * already being generated is cancelled first, along with any pending
     * approval request.
     */
    fun setConversationProvider(providerId: String, model: String) {
        // Clearing the state here updates the UI at once instead of waiting for the cancelled
        // job's finally block.
        if (isGenerating) {
            generationJob?.cancel()
            isGenerating = false
            liveMessage = null
            statusText = null
            approvalRequest = null
        }
        conversation = conversation.copy(
            providerId = providerId,
            model = model,
            updatedAt = System.currentTimeMillis(),
        )
        saveConversation()
    }

    /**
     * The thinking-mode flag actually used for this conversation — its own
     * override if it has one ([Conversation.thinking]), otherwise the
     * provider's setting ([chatProvider]`.thinkingEnabled`).
     */
    fun chatThinking(): Boolean = conversation.thinking ?: chatProvider().thinkingEnabled

    /**
     * Pins [enabled] as this conversation's own thinking-mode override,
     * without changing the provider/model itself.
     */
    fun setConversationThinking(enabled: Boolean) {
        conversation = conversation.copy(
            thinking = enabled,
            updatedAt = System.currentTimeMillis(),
        )
        saveConversation()
    }

    /**
     * Replaces the leading System protocol message, if present, with the new
     * prompt and re-estimates the context usage.
     */
    fun updateSystemPrompt(prompt: String) {
        // When history does not start with a System message, nothing is replaced, but the token
        // estimate is still refreshed.
        val first = history.firstOrNull()
        if (first is ProtocolMessage.System) {
            history[0] = ProtocolMessage.System(prompt)
        }
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }



    fun createTask(title: String, parentTaskId: String? = null): String {
        val taskId = "task-${System.nanoTime()}"
        val newTask = Task(id = taskId, title = title)
        // A parentTaskId that matches no task leaves the list unchanged, yet the new ID is still
        // returned.
        if (parentTaskId == null) {
            taskList = taskList.copy(tasks = taskList.tasks + newTask)
        } else {
            taskList = taskList.copy(tasks = taskList.tasks.map { addSubtaskRecursive(it, parentTaskId, newTask) })
        }
        return taskId
    }

    fun setTaskStatus(taskId: String, status: TaskStatus) {
        // Only one task may be in progress at a time
        if (status == TaskStatus.IN_PROGRESS) {
            // For example, with A in progress, setting B to IN_PROGRESS first turns A back to
            // PENDING at any depth and then sets B.
            taskList = taskList.copy(tasks = taskList.tasks.map { clearInProgress(it) })
        }
        // Unknown IDs change nothing; the tool handlers check containsTaskId before calling this.
        taskList = taskList.copy(tasks = taskList.tasks.map { setTaskStatusRecursive(it, taskId, status) })
    }

    fun toggleTask(taskId: String, completed: Boolean) {
        // Unchecking a task returns it to PENDING, even when it was CANCELLED or IN_PROGRESS
        // before.
        setTaskStatus(taskId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    /**
     * The task with the ID is dropped at whatever level it sits, together with all its subtasks;
     * its parent and siblings stay.
     */
    fun deleteTask(taskId: String) {
        taskList = taskList.copy(
            tasks = taskList.tasks
                .filter { it.id != taskId }
                .map { removeSubtaskRecursive(it, taskId) },
        )
    }

    // validateOpenTasks uses this to end the reminder loop.
    fun allTasksCompleted(): Boolean = taskList.allCompleted()

    fun openTaskCount(): Int = taskList.countOpen()

    // Descends the whole tree and adds the subtask under each task whose ID matches parentId.
    private fun addSubtaskRecursive(task: Task, parentId: String, newSubtask: Task): Task {
        if (task.id == parentId) {
            return task.copy(subtasks = task.subtasks + newSubtask)
        }
        return task.copy(subtasks = task.subtasks.map { addSubtaskRecursive(it, parentId, newSubtask) })
    }

    private fun setTaskStatusRecursive(task: Task, targetId: String, status: TaskStatus): Task {
        if (task.id == targetId) {
            return task.copy(status = status)
        }
        return task.copy(subtasks = task.subtasks.map { setTaskStatusRecursive(it, targetId, status) })
    }

    // Resets every IN_PROGRESS task in the tree to PENDING and leaves other statuses alone.
    private fun clearInProgress(task: Task): Task {
        val newStatus = if (task.status == TaskStatus.IN_PROGRESS) TaskStatus.PENDING else task.status
        return task.copy(status = newStatus, subtasks = task.subtasks.map { clearInProgress(it) })
    }

    private fun removeSubtaskRecursive(task: Task, targetId: String): Task {
        return task.copy(
            subtasks = task.subtasks
                .filter { it.id != targetId }
                .map { removeSubtaskRecursive(it, targetId) },
        )
    }

    // Walks depth-first, each parent before its subtasks, and also looks inside finished tasks.
    // Only PENDING and IN_PROGRESS count as open.
    private fun collectOpenTasks(list: List<Task>): List<OpenTaskInfo> {
        val result = mutableListOf<OpenTaskInfo>()
        fun walk(list: List<Task>) {
            for (task in list) {
                if (task.status == TaskStatus.PENDING || task.status == TaskStatus.IN_PROGRESS) {
                    result.add(OpenTaskInfo(task.id, task.status, task.title))
                }
                walk(task.subtasks)
            }
        }
        walk(list)
        return result
    }

    // Searches the whole tree, so the task tools accept subtask IDs too.
    private fun containsTaskId(taskId: String): Boolean {
        fun walk(list: List<Task>): Boolean {
            for (task in list) {
                if (task.id == taskId) return true
                if (walk(task.subtasks)) return true
            }
            return false
        }
        return walk(taskList.tasks)
    }

    // Feeds both the open-task reminder and the unknown-ID error. Each line looks like '  - ID:
    // task-123  [in_progress] Write tests', with the status in lowercase.
    private fun formatOpenTaskList(): String {
        val openTasks = collectOpenTasks(taskList.tasks)
        if (openTasks.isEmpty()) return "  (no open tasks)"
        return openTasks.joinToString("\n") {
            "  - ID: ${it.id}  [${it.status.name.lowercase()}] ${it.title}"
        }
    }

    // Returned to the model when it passes an ID that is not in the tree. It lists the open IDs so
    // the model can retry without asking the user.
    private fun unknownTaskIdError(taskId: String): String = buildString {
        append("Error: unknown task ID '").append(taskId).append("'. ")
        append("Do NOT ask the user for IDs — use an ID from this list:\n")
        append(formatOpenTaskList())
    }

    fun sendMessage(text: String, attachments: List<FileAttachment> = emptyList()) {
        // A message with only attachments is still sent; only completely empty input is ignored.
        if (text.isBlank() && attachments.isEmpty()) return

        // Each accepted message replaces the task list with an empty one before it is either
        // queued or sent.
        taskList = TaskList(conversationId = id)

        // While a turn runs, the message waits in the queue, and runGeneration appends it after
        // the current turn.
        if (isGenerating) {
            queueUserMessage(text, attachments)
            return
        }

        appendUserMessage(text, attachments)
        startTurn()
    }

    fun renameConversation(newTitle: String) {
        // The title is trimmed first, so whitespace-only or unchanged titles are ignored. The
        // stored title is cut to 60 characters.
        val normalizedTitle = newTitle.trim()
        if (normalizedTitle.isBlank() || normalizedTitle == conversation.title) return
        conversation = conversation.copy(
            title = normalizedTitle.take(60),
            updatedAt = System.currentTimeMillis(),
        )
        saveConversation()
    }

    fun interrupt() {
        if (!isGenerating) return
        // Cancelling makes runGeneration's finally block clear the live state. Any part of the
        // reply not yet finalized is dropped, while earlier tool rounds are already stored.
        generationJob?.cancel()
    }

    fun dismissError() {
        error = null
    }

    fun approveApproval() {
        // CompletableDeferred.complete takes only the first value, so a second click has no
        // effect.
        approvalRequest?.deferred?.complete(true)
    }

    fun rejectApproval() {
        approvalRequest?.deferred?.complete(false)
    }

    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        questionRequest?.deferred?.complete(answers)
    }

    fun shutdown() {
        // Cancels only the running generation; the scope itself is not cancelled.
        generationJob?.cancel()
    }

    private fun appendUserMessage(text: String, attachments: List<FileAttachment>) {
        // Folder attachments are added to chatFolders without duplicates. Every later folder-tool
        // call receives those folders.
        val newFolders = attachments.filter { it.isFolder }.map { it.path }
        if (newFolders.isNotEmpty()) {
            val updated = (conversation.chatFolders + newFolders).distinct()
            conversation = conversation.copy(chatFolders = updated, updatedAt = System.currentTimeMillis())
        }
        val content = buildUserPrompt(text, attachments)
        // The stored message keeps only the typed text and the attachment list, while history gets
        // the prompt with file contents inlined. After a reload, buildProtocolFrom uses only the
        // typed text.
        val user = StoredMessage(
            id = "msg-${System.nanoTime()}",
            role = MessageRole.USER,
            content = text,
            attachments = attachments,
        )
        conversation = conversation.copy(messages = conversation.messages + user, updatedAt = System.currentTimeMillis())
        history.add(ProtocolMessage.User(content))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
        // Applies only in FIRST_USER_MESSAGE mode while the title is still the default. For
        // example, '## Fix: the login bug?' becomes 'Fix: the login bug': markdown characters are
        // removed, whitespace is collapsed, one trailing mark is dropped, and the result is cut to
        // 32 characters.
        if (
            conversation.title == DEFAULT_TITLE &&
            getSettings().chatTitleMode == ChatTitleMode.FIRST_USER_MESSAGE
        ) {
            // Derive a short plain-text title from the first user message
            val title = text.trim()
                .replace(Regex("[#*_`>\\-~|\"]+"), "")
                .replace(Regex("\\s+"), " ")
                .trim()
                .removeSuffix(":")
                .removeSuffix(".")
                .removeSuffix("?")
                .removeSuffix("!")
                .take(32)
                .trim()
                .ifBlank { null } ?: DEFAULT_TITLE
            conversation = conversation.copy(
                title = title,
                updatedAt = System.currentTimeMillis(),
            )
            saveConversation()
        }
        saveConversation()
    }


    private fun buildUserPrompt(text: String, attachments: List<FileAttachment>): String {
        // With nothing attached, the typed text is the prompt as it is.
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

        for (attachment in attachments.filter { !it.isFolder }) {
            try {
                val path = Paths.get(attachment.path)
                if (Files.exists(path) && Files.isRegularFile(path)) {
                    val size = Files.size(path)
                    // The limit is 1,000,000 bytes, so a file of exactly that size is still
                    // inlined.
                    if (size > 1_000_000) {
                        contextParts.add("")
                        contextParts.add("[Attachment: ${attachment.path}] (file too large, >1 MB – use local_read_file to read it)")
                    } else {
                        // readString decodes as UTF-8 and throws on malformed input. That
                        // exception lands in the catch below and becomes a read-error note.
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

        // The parts are joined by newlines and trimmed, so a prompt with empty text does not start
        // with the blank separator line.
        return contextParts.joinToString("\n").trim()
    }

    // Attachments are kept with the text, so queued files are read when the message is finally
    // appended, not when it was typed.
    private fun queueUserMessage(text: String, attachments: List<FileAttachment> = emptyList()) {
        queuedMessagesInternal = queuedMessagesInternal + QueuedMessage(text, attachments)
        queuedMessages = queuedMessagesInternal.map { it.text }
    }

    // Moves every queued message into the conversation as separate user messages at once, then
    // empties the queue. It returns false when the queue was empty, which ends runGeneration's
    // loop.
    private fun appendQueuedMessages(): Boolean {
        val items = queuedMessagesInternal
        if (items.isEmpty()) return false
        queuedMessagesInternal = emptyList()
        queuedMessages = emptyList()
        for (item in items) {
            appendUserMessage(item.text, item.attachments)
        }
        return true
    }

    private fun startTurn() {
        val job = generationJob
        // sendMessage gets here only when isGenerating is false, yet the previous job can still be
        // active, for example while its finally block is running; that case goes through
        // StartTurnAfterPrevious.
        if (job?.isActive == true) {
            // A turn is still active; the new job is handed the old one
            generationJob = scope.launch(block = StartTurnAfterPrevious(job, this))
        } else {
            generationJob = scope.launch {
                runGeneration()
            }
        }
    }

    internal suspend fun runGeneration() {
        try {
            isGenerating = true
            liveMessage = LiveMessageState()
            log.info("Generierung gestartet (conv={}, provider={}, model={})",
                id, settingsProviderName(), chatProvider().model)
            runTurnInternal()

            // Drain queued messages, each in its own turn
            while (appendQueuedMessages()) {
                // Because appendQueuedMessages adds the whole batch at once, each pass is one turn
                // for all queued messages. The loop repeats only if more messages arrive during
                // that turn.
                runTurnInternal()
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so interrupt() and provider switches end the coroutine
            // without setting error.
            throw e
        } catch (e: Exception) {
            // Any other failure, including exhausted rate-limit retries, is shown through error.
            // History keeps whatever was added before the failure.
            error = e.message ?: "Unknown error"
            log.error("Generierung fehlgeschlagen (conv={})", id, e)
        } finally {
            // Only the job that is still generationJob resets the shared state. For example, if
            // job A is superseded by job B, A's late finally block leaves B's liveMessage and
            // queue alone.
            if (generationJob == coroutineContext[Job]) {
                isGenerating = false
                liveMessage = null
                statusText = null
                rateLimitRemaining = null
                rateLimitAttempt = 0
                queuedMessages = emptyList()
                queuedMessagesInternal = emptyList()
                approvalRequest = null
                questionRequest = null
            }
        }
    }

    private fun settingsProviderName(): String = chatProvider().name

    // Retries the block on RateLimitException up to maxRetries times and counts retryAfterSeconds
    // down one second at a time for the UI. With the default of 3, the fourth rate limit throws
    // the exhausted variant. Other exceptions pass straight through.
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
                    rateLimitRemaining = null
                    rateLimitAttempt = 0
                    log.error("API-Limit nach {} Versuchen erreicht, gebe auf", attempt)
                    throw e.forRetryExhausted(attempt)
                }
                rateLimitAttempt = attempt
                log.warn("API-Limit (429): warte {}s (Versuch {}/{})", e.retryAfterSeconds, attempt, maxRetries)
                statusText = I18n.strings.get("chat.statusRateLimit")
                // onRetry lets the caller discard partial output from the failed attempt before
                // the block runs again.
                onRetry()
                // A retryAfterSeconds of 0 or less retries at once, without waiting.
                var remaining = e.retryAfterSeconds
                while (remaining > 0) {
                    rateLimitRemaining = remaining
                    delay(1000)
                    remaining--
                }
                rateLimitRemaining = null
            }
        }
    }

    /** Führt den vollständigen ReAct-Turnus für die aktuelle Konversation aus. */
    private suspend fun runTurnInternal() {
        // Generation parameters are fixed for the whole turn, so settings changed mid-turn apply
        // from the next turn on.
        val params = GenerationParams(
            temperature = getSettings().temperature,
            maxTokens = getSettings().maxTokens,
            thinking = chatThinking(),
        )
        // The provider is resolved once per turn. A model switch mid-turn goes through
        // setConversationProvider, which cancels the job.
        val provider = chatProvider()
        // Modelle ohne Tool-/Function-Call-Unterstützung: gar keine Tools senden.
        val toolsSupported = provider.model.isBlank() || provider.model !in getModelsWithoutTools(provider.id)
        val toolSpecs = if (toolsSupported) engine.buildTools() else emptyList()
        // Erste Nachricht: bisher noch keine Antwort des Assistenten in der Konversation.
        val isFirstMessage = conversation.messages.none { it.role == MessageRole.ASSISTANT }
        var noToolsThisTurn = false
        // Checked only before the first reply, and only when the provider reports a context
        // window. For example, 3000 history tokens + 2500 tool tokens + min(maxTokens, 256) =
        // 5756, which exceeds a 4096 window, so tools are dropped for this turn and a notice is
        // stored.
        if (isFirstMessage && toolsSupported && toolSpecs.isNotEmpty() && provider.contextWindow > 0) {
            val toolTokens = estimateToolTokens(toolSpecs)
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
                    title = "Tool-Calls deaktiviert",
                    kind = MessageKind.NORMAL,
                )
                conversation = conversation.copy(updatedAt = System.currentTimeMillis(), messages = conversation.messages + fallbackMessage)
                saveConversation()
            }
        }
        val isAutoTitle = getSettings().chatTitleMode == ChatTitleMode.AI_GENERATED
        // Titelpflicht an den Verlauf hängen, nur wenn der Chat unbetitelt ist und Tools genutzt werden.
        if (toolsSupported && !noToolsThisTurn && isAutoTitle && conversation.title == DEFAULT_TITLE) {
            // This instruction goes into history only, not into the stored conversation, and it
            // stays there for later rounds. withoutTools drops it whenever tools are not sent.
            history.add(ProtocolMessage.System("[SYSTEM INSTRUCTION — not from user] This is a MANDATORY step. You MUST first call the 'set_chat_title' tool BEFORE you answer the following user request. The title should summarize the topic in at most 3-5 words. Do not output any explanatory text when calling it. If you do not call the tool, you cannot process the request."))
        }
        // turn counts tool rounds and task-reminder rounds. Retries for an empty reply, for
        // compression and for title enforcement do not count toward maxTurns.
        var turn = 0
        val max = getSettings().maxTurns
        var toolEnforcementAttempts = 0
        val maxToolEnforcementAttempts = 2

        while (true) {
            // Runs before every round, so a long tool loop is compressed mid-turn once the
            // threshold is passed.
            maybeCompress()

            val disableToolsForContextIssue = noToolsThisTurn
            // noToolsThisTurn stays set for the rest of the turn, so after a fallback every later
            // round also goes without tools.
            val sendTools = if (disableToolsForContextIssue) emptyList() else toolSpecs

            // 1) Nachrichten ans Modell geben
            val messages = if (toolsSupported && !disableToolsForContextIssue) history else history.withoutTools()

            // Each round gets a fresh live message; the previous round's reply has already been
            // finalized.
            liveMessage = LiveMessageState()
            // A rate-limited attempt restarts with an empty live message, so partial text from the
            // failed attempt is not kept.
            val result = withRateLimitRetry(onRetry = { liveMessage = LiveMessageState() }) {
                engine.streamOnce(messages, sendTools, params, SessionEventForwarder(this))
            }
            // Takes the larger of the provider's input count and the local estimate, and
            // estimatedTokens only grows here. For example, a reported 1200 against an estimated
            // 1500 keeps 1500.
            val inferred = max(result.inputTokens, estimateTokens(history))
            estimatedTokens = max(estimatedTokens, inferred)
            updateContextPercentage()
            // 2) Sonderfall erste Nachricht: leere Antwort ohne Tool-Calls → ohne Tools wiederholen.
            if (isFirstMessage && toolsSupported && !disableToolsForContextIssue && toolSpecs.isNotEmpty() && result.content.isBlank() && result.toolCalls.isEmpty()) {
                // This retry happens only once: noToolsThisTurn makes the next round send no
                // tools, and then this check no longer matches.
                noToolsThisTurn = true
                log.warn(
                    "Erste Nachricht: Leere Antwort ohne Tool-Calls (finishReason={}, input={}, output={}, tools={}) - wiederhole ohne Tools",
                    result.finishReason, result.inputTokens, result.outputTokens, toolSpecs.size,
                )
                val fallbackMessage = StoredMessage(
                    id = "sys-${System.currentTimeMillis()}",
                    role = MessageRole.SYSTEM,
                    content = "⚠️ Das Kontextfenster ist zu klein für die Tool-Calls (${toolSpecs.size} Tools, finish_reason=${result.finishReason ?: "unbekannt"}). Die Nachricht wird ohne Tool-Call erneut gesendet.",
                    title = "Tool-Fallback",
                    kind = MessageKind.NORMAL,
                )
                conversation = conversation.copy(updatedAt = System.currentTimeMillis(), messages = conversation.messages + fallbackMessage)
                saveConversation()
                continue
            }
            // Leere Antwort bei Folge-Nachricht: Kontext komprimieren und Turn wiederholen.
            if (!isFirstMessage && result.content.isBlank() && result.toolCalls.isEmpty()) {
                log.warn("Leere Antwort bei Folge-Nachricht (finishReason={}) - versuche Kontextkomprimierung", result.finishReason)
                // Forced compression ignores the threshold. If it cannot compress, for example
                // when history has two entries or fewer, the empty reply falls through to the
                // checks below.
                val compressed = maybeCompress(true)
                if (compressed) {
                    log.info("Kontext erfolgreich komprimiert, wiederhole Turn mit komprimiertem Verlauf")
                    continue
                }
            }
            // Up to two extra rounds ask again for set_chat_title while the title is still the
            // default. The reply of such a round is discarded without being added to history or
            // stored, and its tool calls are not run; after two tries the reply is accepted as it
            // is.
            if (!disableToolsForContextIssue && toolsSupported && isAutoTitle && conversation.title == DEFAULT_TITLE && result.toolCalls.none { it.name == "set_chat_title" } && toolEnforcementAttempts < maxToolEnforcementAttempts) {
                toolEnforcementAttempts++
                history.add(ProtocolMessage.System("[SYSTEM INSTRUCTION — not from user] You answered the user request without calling the mandatory tool 'set_chat_title'. This answer will not be accepted. Call 'set_chat_title' NOW first, before you answer the request. Attempt $toolEnforcementAttempts/$maxToolEnforcementAttempts."))
                continue
            }
            // Reached for an empty reply when no retry above applied, for example a follow-up
            // whose forced compression failed.
            if (result.content.isBlank() && result.toolCalls.isEmpty()) {
                // Leere Antwort: Provider hat nichts geliefert → Fehlermeldung anzeigen.
                log.error("Modell lieferte keine Antwort (finishReason={}, input={}, output={})", result.finishReason, result.inputTokens, result.outputTokens)
                // The notice is written into the live message, so finalizeAssistant stores it as
                // the assistant reply and history gets the same text.
                liveMessage?.content = ("⚠️ Der Provider hat keine Antwort geliefert (leere Ausgabe). Bitte versuche es erneut oder wähle ein anderes Modell.")
                history.add(ProtocolMessage.Assistant(liveMessage?.content.orEmpty(), emptyList()))
                finalizeAssistant()
                break
            }
            // The assistant message with its tool calls enters history before any call runs, so
            // each Tool result follows the call it answers.
            history.add(ProtocolMessage.Assistant(result.content, result.toolCalls))
            if (result.toolCalls.isEmpty()) {
                finalizeAssistant()
                // Offene Aufgaben prüfen; bei Bedarf einen weiteren Turn anstoßen.
                if (toolsSupported && turn < max && validateOpenTasks(result)) {
                    // Reached only when tools are available, the cap is not yet hit and
                    // validateOpenTasks has added a reminder; this round counts toward maxTurns.
                    turn++
                    continue
                }
                break
            }

            // 3) Tool-Calls ausführen und Ergebnisse zurück ins Protokoll
            for (call in result.toolCalls) {
                // Calls run one after another in the order the model sent them. An approval or
                // question suspends the loop until the user answers.
                statusText = I18n.strings.format("chat.statusTool", call.name)
                val (content, isError) = handleToolExecution(call)
                history.add(ProtocolMessage.Tool(toolCallId = call.id, name = call.name, content = content, isError = isError))
                // Routed through handleStreamEvent so the matching live tool call gets its result,
                // or so a chart becomes its own stored message.
                handleStreamEvent(ChatEvent.ToolResult(call.id, call.name, content, isError))
            }
            statusText = null
            finalizeAssistant()  // persistiere bis zu diesem Punkt (Tool-Aufrufe etc.)

            // Counting here caps the rounds at maxTurns. For example, with maxTurns 10 the loop
            // stops after the tenth round even if the model still wants tools.
            turn++
            if (turn >= max) break  // safety cap
        }
        statusText = null

        // Titel generieren, falls noch nicht gesetzt
        if (isAutoTitle && conversation.title == DEFAULT_TITLE) {
            // Only the first user message is used. A failed title request is logged inside
            // generateTitleFromUserMessage, and the title stays the default.
            val firstUser = conversation.messages.firstOrNull { it.role == MessageRole.USER }?.content
            if (!firstUser.isNullOrBlank()) {
                generateTitleFromUserMessage(firstUser)
            }
        }
    }


    companion object {
        /**
         * Compared by value everywhere to recognise an untitled conversation, so a title typed to
         * match it also counts as untitled.
         */
        private const val DEFAULT_TITLE = "Neue Konversation"
    }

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
        // The marker must sit after the very start. A prompt without the marker, or with the
        // marker at index 0, is returned whole.
        val idx = prompt.indexOf("**TASK MANAGEMENT:**")
        return if (idx > 0) prompt.substring(0, idx).trim() else prompt
    }

    /** Hängt Stream-Events an die laufende Assistentennachricht an. */

    internal fun handleStreamEvent(event: ChatEvent) {
        // Events that arrive when no live message exists are dropped, tool results included.
        val live = liveMessage ?: return
        when (event) {
            is ChatEvent.TextDelta -> {
                live.content += event.text
            }

            is ChatEvent.ThinkingChunk -> {
                live.thinking += event.text
            }

            is ChatEvent.ToolCallStarted -> {
                // Repeated start events for the same ID add nothing.
                if (live.toolCalls.none { it.id == event.id }) {
                    live.toolCalls += LiveToolCallState(event.id, event.name)
                }
            }

            is ChatEvent.ToolCallArgsDelta -> {
                // Argument fragments may arrive before any start event. In that case a nameless
                // entry is created, and ToolCallFinished names it later.
                val call = live.toolCalls.firstOrNull { it.id == event.id }
                    ?: LiveToolCallState(event.id, "").also { live.toolCalls += it }
                call.argumentsJson += event.argsJson
            }

            is ChatEvent.ToolCallFinished -> {
                val call = live.toolCalls.firstOrNull { it.id == event.id }
                if (call != null) {
                    call.name = event.name
                    // Streamed arguments win; the final argument JSON is used only when no
                    // fragments arrived.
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
                        // Splits at the first two colons. For example, 'CHART_IMAGE:Sales by
                        // month:<base64>' gives the summary 'Sales by month' and the image data.
                        val parts = event.content.split(":", limit = 3)
                        if (parts.size == 3) {
                            val summary = parts[1]
                            val pngBase64 = parts[2]
                            val chartMsg = StoredMessage(
                                id = "chart-${System.currentTimeMillis()}",
                                role = MessageRole.ASSISTANT,
                                content = summary,
                                imagePngBase64 = pngBase64,
                            )
                            conversation = conversation.copy(
                                updatedAt = System.currentTimeMillis(),
                                messages = conversation.messages + chartMsg,
                            )
                            saveConversation()

                            // The tool call keeps only the summary as its result, so the image is
                            // stored once, in the chart message.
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
                estimatedTokens = maxOf(estimatedTokens, event.inputTokens)
                updateContextPercentage()
            }

            is ChatEvent.Error -> {
                // Only recorded for display; the event does not stop the turn.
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
            id = "msg-${System.nanoTime()}",
            role = MessageRole.ASSISTANT,
            content = live.content,
            thinking = live.thinking.ifBlank { null },
            toolCalls = visibleToolCalls,
        )

        var newTitle = conversation.title

        // Ohne Titel: erste Zeile der Antwort als vorläufigen Titel verwenden
        if (conversation.title == DEFAULT_TITLE) {

            // Applies the same cleaning as the first-user-message title to the reply's first line.
            // For example, a reply starting '### Summary:' gives 'Summary', while a blank reply
            // keeps the default title.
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

        // With thinking text, the live message stays on screen, collapsed, until the next round or
        // the end of the generation replaces it. Without thinking text it is cleared at once.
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
        if (conversation.title != DEFAULT_TITLE) {
            return
        }
        try {
            val messages = listOf(
                ProtocolMessage.System("Summarize the following message/request in 3-5 words as a short chat title. Reply with only the title, without any introduction or additional explanations."),
                ProtocolMessage.User(userText),
            )
            val sb = StringBuilder()
            // Uses the engine's provider, which is this conversation's provider, and sends no
            // tools.
            engine.provider().streamChat(
                messages,
                emptyList(),
                GenerationParams(0.2, 64),
                TitleTextCollector(sb),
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
            // Failures are only logged; the title stays as it was and the turn still completes.
            log.warn("Fallback-Titelgenerierung fehlgeschlagen: {}", e.message)
        }
    }


    // Returns true when another round is needed: tasks exist, not all are completed, and the last
    // reply had text or tool calls. It then adds a reminder listing the open IDs both to history
    // and, as a titled system message, to the stored conversation. Titled system messages are
    // replayed to the model after a reload.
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
        history.add(ProtocolMessage.System("[SYSTEM REMINDER — not from user] $reminderText"))

        // System message recorded in the conversation
        val hiddenMsg = StoredMessage(
            id = "sys-${System.currentTimeMillis()}",
            role = MessageRole.SYSTEM,
            content = "[SYSTEM REMINDER]\n\n$reminderText",
            title = "Open todos",
            kind = MessageKind.NORMAL
        )
        val updatedMsgs = conversation.messages + hiddenMsg
        conversation = conversation.copy(messages = updatedMsgs, updatedAt = System.currentTimeMillis())
        saveConversation()

        return true
    }

    // Skipped only when a context window is known and the estimate is still below the threshold.
    // For example, a window of 8000 with threshold 0.75 gives 6000, so 5999 tokens skip
    // compression and 6000 trigger it. Returns true only when history was actually rebuilt.
    private suspend fun maybeCompress(force: Boolean = false): Boolean {
        val s = getSettings()
        val chat = chatProvider()
        val contextWindow = chat.contextWindow
        val threshold = (contextWindow * s.compressionThreshold).toLong()

        // Estimate tokens – use at least the previously recorded value
        val estimated = estimateTokens(history)
        // Takes the larger of the stored and fresh estimates, so usage the provider reported
        // during streaming is not lost.
        val currentTokens = maxOf(estimatedTokens, estimated)
        estimatedTokens = currentTokens
        updateContextPercentage()

        if (!force && contextWindow > 0 && currentTokens < threshold) return false
        // Not enough messages: message 0 is the system prompt
        if (history.size <= 2) return false

        // At least the last entry is kept. For example, 10 history entries with
        // keepMessagesOnCompression 4 give splitIndex 6, so entries 1 to 5 are summarized and
        // entries 6 to 9 are kept.
        val k = s.keepMessagesOnCompression.coerceAtLeast(1)
        val splitIndex = (history.size - k).coerceAtLeast(1) // index 0 = system

        // Extend split so tool calls are never separated from their tool responses.
        // The split must not start with a Tool message – the preceding Assistant (Tool Calls) must stay.
        var effectiveSplit = splitIndex
        // When the keep count would leave nothing to compress, only the last entry is kept
        // instead.
        if (effectiveSplit <= 1 && history.size > 2) effectiveSplit = history.size - 1
        // For example, if entry 6 is a Tool result for the call in entry 5, the split moves to 5
        // and the calling assistant message is kept with its result.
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

        // Lets the UI show a pending compression while the summary request runs, with
        // compressionSummary cleared until the new summary arrives.
        compressionPending = true
        compressionSummary = null

        val summary = try {
            // Summary through the engine
            withRateLimitRetry { engine.summarize(toCompress) }
        } catch (e: Exception) {
            // A failed summary leaves both history and the stored conversation untouched, and the
            // caller carries on with the full history.
            log.error("Komprimierung fehlgeschlagen: {}", e.message, e)
            compressionPending = false
            return false
        }

        // Rebuild main history
        history.clear()
        // The system prompt is rebuilt from the current settings. Any earlier summary sat in the
        // compressed span, so it is folded into the new one.
        history.add(ProtocolMessage.System(getSettings().effectiveSystemPrompt()))
        history.add(ProtocolMessage.System("${ChatEngine.COMPRESSION_SYSTEM_PREFIX}\n$summary"))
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
        // Keeps as many uncompressed user and assistant messages visible as the kept history
        // holds. For example, 8 uncompressed and 3 kept mark the oldest 5 as compressed.
        val currentUncompressedCount = conversation.messages.count { !it.compressed && (it.role == MessageRole.USER || it.role == MessageRole.ASSISTANT) }
        var countToCompress = currentUncompressedCount - keptUserAssistantCount
        
        val newMessages = mutableListOf<StoredMessage>()
        var compressionMsgAdded = false

        // Walks the stored messages in order. The oldest user, assistant and tool messages and
        // earlier compression notes are flagged compressed until the count is used up, and the new
        // note goes right after the last flagged message. Other system messages keep their place
        // and their flag.
        for (msg in conversation.messages) {
            if (!msg.compressed && (msg.role == MessageRole.USER || msg.role == MessageRole.ASSISTANT || msg.role == MessageRole.TOOL || msg.kind == MessageKind.COMPRESSION)) {
                if (countToCompress > 0) {
                    newMessages.add(msg.copy(compressed = true))
                    if (msg.role == MessageRole.USER || msg.role == MessageRole.ASSISTANT) {
                        countToCompress--
                    }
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
        
        // When no note was placed in the walk, it goes before the first uncompressed user message,
        // or at the end when there is none.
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


    // Built-in tools that change session state (tasks, title, questions and charts) are handled
    // here, and each of these branches turns its own exceptions into an error result. Every other
    // tool goes to ChatEngine.executeTool and may then need the user's approval.
    private suspend fun handleToolExecution(call: ProtocolToolCall): Pair<String, Boolean> {
        when (call.name) {
            "task_set_status" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    // An unknown ID is rejected before the status is even parsed, and the error
                    // lists the valid open IDs.
                    val taskId = obj["taskId"]?.jsonPrimitive?.content ?: return Pair("Error: taskId is required", true)
                    if (!containsTaskId(taskId)) return Pair(unknownTaskIdError(taskId), true)
                    val rawStatus = obj["status"]?.jsonPrimitive?.content ?: return Pair("Error: status is required", true)
                    // The status is matched case-insensitively: 'in_progress' upper-cases to
                    // IN_PROGRESS and matches the enum name.
                    val statusStr = rawStatus.uppercase()
                    val status = TaskStatus.entries.firstOrNull { it.name == statusStr }
                        ?: return Pair("Error: unknown status '$statusStr' (valid: pending, in_progress, completed, cancelled)", true)
                    setTaskStatus(taskId, status)
                    return Pair("Task '$taskId' set to status '$statusStr'", false)
                } catch (ex: Exception) {
                    return Pair("Error setting task status: ${ex.message}", true)
                }
            }
            "set_chat_title" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val rawTitle = obj["title"]?.jsonPrimitive?.content ?: return Pair("Error: title is required", true)

                    val stripped = rawTitle
                        .replace(Regex("[#*_`>\\-~|\"]+"), "")
                        .replace(Regex("\\s+"), " ")
                        .trim()
                        .removeSuffix(":")
                        .removeSuffix(".")
                        .removeSuffix("?")
                        .removeSuffix("!")
                        .take(32)
                        .trim()
                    val safeTitle = stripped.ifBlank { DEFAULT_TITLE }

                    // Only the first title sticks. Later calls still report success but change
                    // nothing.
                    if (conversation.title == DEFAULT_TITLE) {
                        val systemMsg = StoredMessage(
                            id = "title-${System.currentTimeMillis()}",
                            role = MessageRole.SYSTEM,
                            content = "Chat title updated to: $safeTitle",
                            title = "Title updated",
                            kind = MessageKind.NORMAL,
                        )
                        conversation = conversation.copy(
                            title = safeTitle,
                            updatedAt = System.currentTimeMillis(),
                            messages = conversation.messages + systemMsg,
                        )
                        saveConversation()
                    }
                    return Pair("Title set: $safeTitle", false)
                } catch (ex: Exception) {
                    return Pair("Error setting title: ${ex.message}", true)
                }
            }
            "ask_questions" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val questionsArray = obj["questions"]?.jsonArray ?: return Pair("Error: questions array is required", true)
                    // A missing required field returns from handleToolExecution at once, even from
                    // inside the map lambdas, with an error naming that field.
                    val questions = questionsArray.map { qJson ->
                        val qObj = qJson.jsonObject
                        val id = qObj["id"]?.jsonPrimitive?.content ?: return Pair("Error: question id is required", true)
                        val question = qObj["question"]?.jsonPrimitive?.content ?: return Pair("Error: question text is required", true)
                        val header = qObj["header"]?.jsonPrimitive?.content ?: return Pair("Error: header is required", true)
                        // toBoolean() is true only for 'true' in any letter case, so every other
                        // value, even 1, means false.
                        val multiple = qObj["multiple"]?.jsonPrimitive?.content?.toBoolean() ?: false
                        val optionsArray = qObj["options"]?.jsonArray ?: return Pair("Error: options array is required", true)
                        val options = optionsArray.map { opJson ->
                            val opObj = opJson.jsonObject
                            val label = opObj["label"]?.jsonPrimitive?.content ?: return Pair("Error: option label is required", true)
                            val description = opObj["description"]?.jsonPrimitive?.content ?: ""
                            val isRecommended = opObj["isRecommended"]?.jsonPrimitive?.content?.toBoolean() ?: false
                            QuestionOption(label, description, isRecommended)
                        }
                        Question(id, question, header, options, multiple)
                    }
                    val request = QuestionRequest(questions)
                    questionRequest = request
                    // The turn suspends here until submitQuestionAnswers completes the deferred,
                    // and the answers go back to the model as JSON.
                    val result = request.deferred.await()
                    questionRequest = null
                    val resultJson = Json.encodeToString(result)
                    return Pair("Questions answered:\n$resultJson", false)
                } catch (ex: Exception) {
                    questionRequest = null
                    return Pair("Error asking questions: ${ex.message}", true)
                }
            }
            "task_create" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val title = obj["title"]?.jsonPrimitive?.content ?: return Pair("Error: title is required", true)
                    // JSON null also reads as the content 'null', so both that and the literal
                    // string create a top-level task.
                    val parentTaskId = obj["parentTaskId"]?.jsonPrimitive?.content?.takeIf { it != "null" }
                    val taskId = createTask(title, parentTaskId)
                    return Pair("Task created: '$title' with task ID '$taskId'.", false)
                } catch (ex: Exception) {
                    return Pair("Error creating task: ${ex.message}", true)
                }
            }
            "task_delete" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val taskId = obj["taskId"]?.jsonPrimitive?.content ?: return Pair("Error: taskId is required", true)
                    if (!containsTaskId(taskId)) return Pair(unknownTaskIdError(taskId), true)
                    deleteTask(taskId)
                    return Pair("Task '$taskId' deleted", false)
                } catch (ex: Exception) {
                    return Pair("Error deleting task: ${ex.message}", true)
                }
            }
            "create_chart" -> {
                // Parses and encodes charts the same way as ChatEngine.executeTool's chart branch,
                // which a session therefore never reaches.
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val chartType = obj["type"]?.jsonPrimitive?.content ?: return Pair("Error: type is required", true)
                    val title = obj["title"]?.jsonPrimitive?.content
                    val xLabel = obj["xLabel"]?.jsonPrimitive?.content
                    val yLabel = obj["yLabel"]?.jsonPrimitive?.content
                    val xValues = obj["x"]?.jsonArray?.map { it.jsonPrimitive.content } ?: return Pair("Error: x (list of strings) is required", true)
                    val yValues = obj["y"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: return Pair("Error: y (list of numbers) is required", true)
                    val result = ChartRenderer.render(chartType, title, xValues, yValues, xLabel, yLabel)
                    return Pair("CHART_IMAGE:${result.summary}:${result.pngBase64}", false)
                } catch (ex: Exception) {
                    return Pair("Error creating chart: ${ex.message}", true)
                }
            }
            "task_toggle" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val taskId = obj["taskId"]?.jsonPrimitive?.content ?: return Pair("Error: taskId is required", true)
                    if (!containsTaskId(taskId)) return Pair(unknownTaskIdError(taskId), true)
                    // completed is checked after the ID, so an unknown ID is reported even when
                    // completed is missing.
                    val completed = obj["completed"]?.jsonPrimitive?.content?.toBoolean() ?: return Pair("Error: completed is required", true)
                    toggleTask(taskId, completed)
                    return Pair("Task '$taskId' ${if (completed) "marked as completed" else "set to not completed"}", false)
                } catch (ex: Exception) {
                    return Pair("Error toggling task: ${ex.message}", true)
                }
            }
        }
        // Other tools run with this chat's folders, and their results are then checked for an
        // approval marker.
        val (result, isError) = engine.executeTool(call.name, call.argumentsJson, conversation.chatFolders)

        // --- Approval-Prüflogik ---
        if (!result.startsWith("REQUIRES_APPROVAL:")) {
            return Pair(result, isError)
        }

        // The marker has the form REQUIRES_APPROVAL:<action>:<path>. limit 3 keeps colons in the
        // path, so 'REQUIRES_APPROVAL:delete_file:C:\tmp\a.txt' gives the action delete_file and
        // the path 'C:\tmp\a.txt'.
        val parts = result.split(":", limit = 3)
        if (parts.size != 3) {
            return Pair(result, isError)
        }
        val action = parts[1]
        val path = parts[2]

        // Auto-Approve: Wenn allowAIDeleteFiles gesetzt ist, Loeschen direkt ausfuehren
        if (action == "delete_file" && getSettings().allowAIDeleteFiles) {
            log.info("Datei-Löschung automatisch genehmigt (allowAIDeleteFiles=true): {}", path)
            val deleteResult = localTools.deleteFile(path, conversation.chatFolders)
            return Pair(deleteResult.content, deleteResult.isError)
        }

        // Bestaetigung erforderlich - Coroutine suspendiert bis Benutzer entscheidet
        log.info("Approval erforderlich für {}: {}", action, path)
        val request = ApprovalRequest(action, path)
        approvalRequest = request
        // Suspends the turn until approveApproval or rejectApproval is called. Interrupting
        // meanwhile cancels the wait.
        val approved = request.deferred.await()
        approvalRequest = null
        if (!approved) {
            return Pair("❌ Action rejected by user", true)
        }
        // delete_file is the only action that can be carried out; any other approved action
        // reports an error.
        val finalResult = when (action) {
            "delete_file" -> localTools.deleteFile(path, conversation.chatFolders).let { Pair(it.content, it.isError) }
            else -> Pair("Unknown approval action: $action", true)
        }
        return finalResult
    }

    private data class QueuedMessage(val text: String, val attachments: List<FileAttachment>)

    private fun saveConversation() {
        /**
         * Conversations without messages are never written, so an untouched new chat leaves
         * nothing in the store and triggers no list refresh.
         */
        if (conversation.messages.isEmpty()) return
        ConversationStore.save(conversation)
        onConversationChanged()
    }

    // Rebuilds model history from stored messages, leaving out compressed ones. User and objection
    // messages become User entries, and each assistant message becomes an Assistant entry plus one
    // Tool entry per call that has a result.
    private fun buildProtocolFrom(messages: List<StoredMessage>): List<ProtocolMessage> {
        val protocol = ArrayList<ProtocolMessage>()
        messages.forEach { message ->
            if (message.compressed) return@forEach
            when (message.role) {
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
                            name = toolCall.name,
                            content = result,
                            isError = toolCall.isError,
                        )
                    }
                }
                // Stored TOOL messages carry no tool name, so their entries get an empty name.
                MessageRole.TOOL ->
                    protocol += ProtocolMessage.Tool(
                        toolCallId = message.toolCallId.orEmpty(),
                        name = "",
                        content = message.content,
                        isError = message.isError,
                    )
                MessageRole.SYSTEM -> if (message.kind == MessageKind.COMPRESSION) {
                    val heading = ChatEngine.COMPRESSION_SYSTEM_PREFIX
                    // The prefix is added only when the stored text does not already start with
                    // it, so it never appears twice.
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
        /**
         * For example, 3000 tokens in an 8000 window give 37, and an estimate above the window
         * shows 100.
         */
        val contextWindow = chatProvider().contextWindow
        contextPercentage = if (contextWindow > 0) {
            (estimatedTokens * 100L / contextWindow).toInt().coerceIn(0, 100)
        } else {
            null
        }
    }
}
