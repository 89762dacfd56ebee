package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.TaskList
import io.apis.ai.model.effectiveSystemPrompt
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob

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

    // SupervisorJob keeps one failed child coroutine from cancelling the scope and every later
    // generation.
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

    var liveMessage by mutableStateOf<LiveMessageState?>(null)
        private set

    var isGenerating by mutableStateOf(false)
        private set

    /** True while an auto-compression of the conversation is pending. */
    var compressionPending by mutableStateOf(false)
        private set

    /** Summary text of the most recent compression. */
    var compressionSummary by mutableStateOf<String?>(null)
        private set

    var statusText by mutableStateOf<String?>(null)
        private set

    var error: String? by mutableStateOf(null)
        private set

    var approvalRequest by mutableStateOf<ApprovalRequest?>(null)
        private set

    var questionRequest by mutableStateOf<QuestionRequest?>(null)
        private set

    /**
     * Messages typed while the model is busy, waiting for the current turn to
     * end before they're submitted.
     */
    var queuedMessages by mutableStateOf<List<String>>(emptyList())
        private set

    private var queuedMessagesInternal by mutableStateOf<List<QueuedMessage>>(emptyList())

    // ── Retry / rate-limit wait countdown, null = not waiting ──
    var rateLimitRemaining by mutableStateOf<Long?>(null)
        private set

    var rateLimitAttempt by mutableStateOf(0)
        private set

    // ── Context usage percentage (0-100, null = unknown) ───────────
    var contextPercentage by mutableStateOf<Int?>(null)
        private set

    // ── Task list ──────────────────────────────────────────────────
    var taskList by mutableStateOf(TaskList(conversationId = id))
        private set

    private var generationJob: Job? = null

    // ── Protocol history ───────────────────────────────────────────
    private val history = mutableListOf<ProtocolMessage>()

    private var estimatedTokens: Long = 0L

    // This runs after the property initializers above, so history and conversation already exist.
    // The System prompt must go first because updateSystemPrompt only ever rewrites index 0.
    init {
        history.add(ProtocolMessage.System(getSettings().effectiveSystemPrompt()))
        history.addAll(buildProtocolFrom(initialConversation.messages))
        // The initial estimate covers the system prompt together with every replayed message, so
        // contextPercentage is meaningful before the first turn.
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

    val id: String get() = conversation.id

    /**
     * The provider this conversation talks to: the configured provider
     * matching its providerId, using the conversation's own model when it
     * is not blank. Falls back to the globally active provider if the
     * saved providerId no longer resolves.
     */
    fun chatProvider(): ProviderConfig {
        val conv = conversation
        // A providerId that matches no configured provider gives null here, which sends us to the
        // global fallback.
        val base = getSettings().providers.firstOrNull { it.id == conv.providerId }
        val fallback = getActiveProvider()
        if (base == null) return fallback
        // A blank conversation model keeps the provider's own model. For example, a conversation
        // model of "" on a provider with model "m1" yields "m1".
        return base.copy(model = conv.model.takeIf { it.isNotBlank() } ?: base.model)
    }

    /**
     * Switches this conversation onto a different provider/model. A message
     * already being generated is cancelled first, along with any pending
     * approval request.
     */
    fun setConversationProvider(providerId: String, model: String) {
        // The observable flags are cleared right here instead of waiting for the cancelled job to
        // unwind, so the UI stops showing the old turn at once.
        if (isGenerating) {
            generationJob?.cancel()
            isGenerating = false
            liveMessage = null
            statusText = null
            approvalRequest = null
        }
        // Stamping updatedAt lets saved conversations sort by their latest change.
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
        // Only the override changes here. providerId and model are left as they were, and
        // chatProvider keeps resolving the same way.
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
        val first = history.firstOrNull()
        // If history does not start with a System message, the new prompt is dropped. The token
        // estimate below is still recomputed.
        if (first is ProtocolMessage.System) {
            history[0] = ProtocolMessage.System(prompt)
        }
        // Edits to history can change its size, so the estimate and percentage are recomputed here
        // to stay in step with it.
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
    }

}
