/*
 * Sits between the UI and one ChatSession per opened conversation. Sessions live in a map keyed by
 * conversation ID, currentConversationId picks the one shown, and chat actions are forwarded to
 * it, so a session can keep generating after the user switches away. Settings, conversation and
 * workflow lists, workflow run states and per-provider model lists are Compose state that is
 * replaced with new values rather than mutated. init() must run first: it loads the stores, hooks
 * the workflow runner's state callback, connects MCP servers, opens a conversation and starts the
 * periodic model refresh. Sessions and the workflow runner read settings, the active provider and
 * the tool-less model cache through lambdas.
 */
package io.apis.ai.engine

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatArtifact
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.ProviderKind
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.effectiveSystemPrompt
import io.apis.ai.model.validate
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.SettingsStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import io.apis.ai.ui.components.ArtifactExtractor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.Logger
import org.slf4j.LoggerFactory

private val log: Logger = LoggerFactory.getLogger("Apis.ChatController")

private const val FAILED_CAPABILITY_CACHE_TTL_MS = 5L * 60L * 1000L

/**
 * Gathers artifacts from every stored message in order, then from the unsaved streaming reply. The
 * live part is skipped when it is null or still blank, so a reply that has not produced text yet
 * adds nothing.
 */
internal fun collectArtifacts(messages: List<StoredMessage>, live: LiveMessageState?): List<ChatArtifact> {
    val result = mutableListOf<ChatArtifact>()
    messages.forEach { message -> result += ArtifactExtractor.extractFromMessage(message) }
    if (live != null && live.content.isNotBlank()) {
        result += ArtifactExtractor.extractCodeBlocks(live.content, "live")
    }
    return result
}

/**
 * init() connects the McpManager's servers and shutdown() closes them, so both calls belong to
 * this controller's lifetime.
 */
class ChatController(private val mcpManager: McpManager) {

    /**
     * SupervisorJob keeps one failed model refresh or MCP connect from cancelling the other jobs
     * launched here, and Dispatchers.Default keeps that network work off the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Loaded once at construction. Later changes go through updateSettings or toggleFavoriteModel,
     * and both also write the new value to SettingsStore.
     */
    var settings by mutableStateOf(SettingsStore.load())
        private set

    /**
     * Both tool sets read allowedFolders through a lambda on each use, so a settings change takes
     * effect without rebuilding them.
     */
    private val localTools = LocalFolderTools { settings.allowedFolders }
    private val shellTools = SecureShellTools { settings.allowedFolders }
    /**
     * The runner gets lambdas rather than values, so it always sees the current settings, active
     * provider and tool-less model cache.
     */
    private val workflowRunner = WorkflowRunner(
        getSettings = { settings },
        getActiveProvider = { activeProvider() },
        getModelsWithoutTools = { providerId -> modelsWithoutToolsFor(providerId) },
        mcpManager,
        localTools,
        shellTools
    )

    /**
     * Keyed by conversation ID. A session stays here until deleteConversation, so switching to
     * another conversation does not stop one that is still generating.
     */
    private val sessions = mutableStateMapOf<String, ChatSession>()
    var conversations by mutableStateOf<List<Conversation>>(emptyList())
        private set
    var workflows by mutableStateOf<List<Workflow>>(emptyList())
        private set
    var workflowRuns by mutableStateOf<Map<String, WorkflowRunState>>(emptyMap())
        private set
    var activeWorkflowId by mutableStateOf<String?>(null)
        private set
    var activeWorkflowRunId by mutableStateOf<String?>(null)
        private set
    var currentConversationId by mutableStateOf<String?>(null)
        private set

    /** Aktuell am Provider verfügbare Modelle (für die Auswahl in der UI). */
    var availableModels by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * Covers only the chat provider's load; loadingProviders tracks every provider in flight, and
     * isModelsLoadingFor checks both.
     */
    var modelsLoading by mutableStateOf(false)
        private set

    /** Alle Modelle pro Provider (HashMap: Provider-ID → Modellliste). */
    var modelsByProvider by mutableStateOf<Map<String, List<String>>>(emptyMap())
        private set

    /** Provider, bei denen gerade die Modellliste vom Server geladen wird. */
    var loadingProviders by mutableStateOf<Set<String>>(emptySet())
        private set

    /** Modellliste für eine bestimmte Provider-ID. */
    fun modelsForProvider(providerId: String): List<String> =
        modelsByProvider[providerId].orEmpty()

    /** Ob Modelle für einen speziellen Provider gerade geladen werden. */
    fun isModelsLoadingFor(providerId: String): Boolean =
        providerId in loadingProviders || (modelsLoading && providerId == chatProvider().id)

    /** Modelle ohne Tool-Call-Support (gecacht, TTL 5 min). */
    private val modelsWithoutToolsCache = LinkedHashMap<String, Pair<Long, Set<String>>>()

    /** Modelle ohne Tool-Call-Support für einen bestimmten Provider (gecacht). */
    fun modelsWithoutToolsFor(providerId: String): Set<String> =
        modelsWithoutToolsCache[providerId]?.second ?: emptySet()

    /**
     * Kept so a second startPeriodicModelsRefresh call cancels the first loop instead of running
     * two side by side.
     */
    private var modelsJob: kotlinx.coroutines.Job? = null

    /**
     * Null until init() has opened a conversation, and again after the current one is deleted.
     * Every getter below then falls back to an empty or default value.
     */
    val currentSession: ChatSession? get() = currentConversationId?.let { sessions[it] }
    val currentConversation: Conversation? get() = currentSession?.conversation
    val chatConversations: List<Conversation> get() = conversations.filter { it.type == ConversationType.CHAT }
    val workflowConversations: List<Conversation> get() = conversations.filter { it.type == ConversationType.WORKFLOW }

    /** Aktuelle Live-Nachricht des Chats (nicht gespeichert). */
    val liveMessage: LiveMessageState? get() = currentSession?.liveMessage
    val isGenerating: Boolean get() = currentSession?.isGenerating ?: false
    val compressionPending: Boolean get() = currentSession?.compressionPending ?: false
    val compressionSummary: String? get() = currentSession?.compressionSummary
    val statusText: String? get() = currentSession?.statusText
    val error: String? get() = currentSession?.error
    val approvalRequest: ApprovalRequest? get() = currentSession?.approvalRequest
    val questionRequest: QuestionRequest? get() = currentSession?.questionRequest
    val queuedMessages: List<String> get() = currentSession?.queuedMessages ?: emptyList()
    /** Verbleibende Wartezeit beim Rate-Limit-Retry (null = kein Limit aktiv). */
    val rateLimitRemaining: Long? get() = currentSession?.rateLimitRemaining
    /** Aktuelle Retry-Nummer beim Rate-Limit (0 = kein Retry aktiv). */
    val rateLimitAttempt: Int get() = currentSession?.rateLimitAttempt ?: 0
    val contextPercentage: Int? get() = currentSession?.contextPercentage
    val taskList: io.apis.ai.model.TaskList get() = currentSession?.taskList ?: io.apis.ai.model.TaskList()
    /** Artefakte des aktuellen Chats, für das rechte Panel. */
    val currentArtifacts: List<ChatArtifact>
        get() = collectArtifacts(currentConversation?.messages ?: emptyList(), liveMessage)
    /** IDs aller Chats, deren Modell noch läuft. */
    val runningConversationIds: Set<String>
        get() = sessions.values.filter { it.isGenerating }.map { it.id }.toSet()

    /**
     * The current session's provider, or the globally active one when no conversation is open.
     */
    fun chatProvider(): ProviderConfig = currentSession?.chatProvider() ?: activeProvider()

    /**
     * A per-conversation thinking override wins over the provider's thinkingEnabled; with no
     * session the provider setting is used.
     */
    fun chatThinking(): Boolean = currentSession?.chatThinking() ?: chatProvider().thinkingEnabled

    /** Setzt Thinking für die aktuelle Chat-Konversation. */
    fun setConversationThinking(enabled: Boolean) {
        currentSession?.setConversationThinking(enabled)
    }

    /** Ob das Modell der aktuellen Konversation Thinking unterstützt. */
    fun currentModelSupportsThinking(): Boolean =
        io.apis.ai.llm.createProvider(chatProvider()).supportsThinking()

    fun openTaskCount(): Int = currentSession?.openTaskCount() ?: 0

    /**
     * Must run once before the UI uses the controller. Conversations are listed before one is
     * picked to open, and the runner callback is set before any run can start.
     */
    fun init() {
        conversations = ConversationStore.list()
        workflows = WorkflowStore.list()
        // Beim Start noch laufende oder wartende Läufe gelten als abgebrochen
        workflowRuns = io.apis.ai.storage.RunStore.list()
            .associateBy { it.runId }
            .mapValues { (_, s) ->
                if (
                    s.status == io.apis.ai.model.WorkflowRunStatus.RUNNING ||
                    s.status == io.apis.ai.model.WorkflowRunStatus.PENDING
                ) {
                    // Keeps an existing finish time and stamps the current time only when the run
                    // never recorded one.
                    s.copy(status = io.apis.ai.model.WorkflowRunStatus.CANCELLED, finishedAt = s.finishedAt ?: System.currentTimeMillis())
                } else {
                    s
                }
            }

        // Nach jeder Workflow-Statusänderung UI-State aktualisieren
        workflowRunner.onRunStateChanged = { runState ->
            workflowRuns = workflowRuns + (runState.runId to runState)
            if (runState.liveThinking.isBlank()) {
                // Only states with no streaming thinking text are written and refresh the
                // conversation list, so each thinking chunk updates the in-memory map without a
                // disk write.
                io.apis.ai.storage.RunStore.save(runState.copy(liveThinking = ""))
                // The run writes its conversation itself, so the lists learn of it here.
                refreshConversations()
            }
        }

        // MCP-Verbindungen aufbauen
        scope.launch { mcpManager.connectAll(settings.mcpServers) }
        // The UI starts on the first listed conversation, or on a new one when the store has none.
        val first = conversations.firstOrNull()
        if (first != null) loadConversation(first.id) else newConversation()
        // Modelle vom aktuellen Provider + ggf. llama-Provider laden
        scope.launch { refreshCurrentAndLlamaModels() }
        // Regelmäßig Modellliste auffrischen
        startPeriodicModelsRefresh()
    }

    /**
     * Resolves activeProviderId, then the first configured provider, then a built-in
     * OpenAI-compatible provider on localhost. The result is therefore never null, even with no
     * providers configured.
     */
    fun activeProvider(): ProviderConfig =
        settings.providers.firstOrNull { it.id == settings.activeProviderId }
            ?: settings.providers.firstOrNull()
            ?: ProviderConfig("ollama", "Ollama", ProviderKind.OPENAI_COMPATIBLE, "http://localhost:11434/v1")

    /**
     * Models are reloaded afterwards because availableModels follows chatProvider(), which has
     * just changed.
     */
    fun setConversationProvider(providerId: String, model: String) {
        currentSession?.setConversationProvider(providerId, model)
        refreshModels()
    }

    /**
     * The new conversation takes the global provider and its model. It is not written to the store
     * here, so it shows up in the list only after its session saves it with messages.
     */
    fun newConversation() {
        val conv = io.apis.ai.model.newConversation(settings.activeProviderId, activeProvider().model)
        val session = createSession(conv)
        // The session is registered before currentConversationId points at it; in the other order
        // currentSession would resolve to null in between.
        sessions[conv.id] = session
        currentConversationId = conv.id
        refreshConversations()
        refreshModels()
    }

    fun loadConversation(id: String) {
        // Bereits geladen → Session weiterverwenden (läuft evtl. noch im Hintergrund)
        if (sessions[id] != null) {
            currentConversationId = id
            refreshModels()
            return
        }
        // When the store returns null the current selection is left unchanged.
        val conv = ConversationStore.load(id) ?: return
        val session = createSession(conv)
        sessions[id] = session
        currentConversationId = id
        refreshModels()
    }

    /**
     * Stops the session's generation before removing it. Workflow runs tied to this conversation
     * are dropped from both the map and RunStore, and then the conversation itself is deleted. If
     * it was current, no conversation is selected afterwards.
     */
    fun deleteConversation(id: String) {
        sessions[id]?.shutdown()
        sessions.remove(id)
        if (currentConversationId == id) currentConversationId = null
        val removedRunIds = workflowRuns.values.filter { it.conversationId == id }.map { it.runId }
        if (removedRunIds.isNotEmpty()) {
            workflowRuns = workflowRuns - removedRunIds.toSet()
            removedRunIds.forEach { io.apis.ai.storage.RunStore.delete(it) }
        }
        ConversationStore.delete(id)
        refreshConversations()
    }

    /**
     * Saves first, then pushes the new system prompt into every open session and reconnects MCP
     * servers with the new list in the background.
     */
    fun updateSettings(newSettings: AppSettings) {
        settings = newSettings
        SettingsStore.save(newSettings)
        sessions.values.forEach { it.updateSystemPrompt(newSettings.effectiveSystemPrompt()) }
        scope.launch { mcpManager.connectAll(newSettings.mcpServers) }
    }

    /**
     * Selecting a workflow always clears the selected run, so a run of the previously active
     * workflow is not left shown.
     */
    fun setActiveWorkflow(id: String?) {
        activeWorkflowId = id
        activeWorkflowRunId = null
    }

    fun setActiveWorkflowRun(runId: String?) {
        activeWorkflowRunId = runId
    }

    fun newWorkflow() {
        val wf = io.apis.ai.model.newWorkflow()
        // New workflows go to the front of the list and become active straight away.
        workflows = listOf(wf) + workflows
        WorkflowStore.save(wf)
        activeWorkflowId = wf.id
        activeWorkflowRunId = null
    }

    fun loadWorkflows() {
        workflows = WorkflowStore.list()
    }

    /** Alle verfügbaren Tools (lokal + Shell + MCP + App-intern) für den Workflow-Editor. */
    val workflowToolNames: List<String>
        get() {
            // Merges local, shell and MCP tool names with the five app-internal names. distinct()
            // drops names that two sources share, and the result is sorted for the editor.
            val names = buildList {
                localTools.definitions().forEach { add(it.name) }
                shellTools.definitions().forEach { add(it.name) }
                mcpManager.allTools().forEach { add(it.name) }
                // App-interne Tools
                addAll(listOf("create_chart", "task_create", "task_toggle", "task_delete", "task_set_status"))
            }
            return names.distinct().sorted()
        }

    fun mcpServerIdOfTool(name: String): String? = mcpManager.serverIdOfTool(name)

    fun saveWorkflow(workflow: Workflow) {
        // Stamps updatedAt. A workflow whose id is not already in the list is still saved to the
        // store, but the in-memory list does not gain it.
        val updated = workflow.copy(updatedAt = System.currentTimeMillis())
        workflows = workflows.map { if (it.id == updated.id) updated else it }
        WorkflowStore.save(updated)
    }

    fun deleteWorkflow(id: String) {
        workflows = workflows.filterNot { it.id == id }
        WorkflowStore.delete(id)
        if (activeWorkflowId == id) {
            activeWorkflowId = null
            activeWorkflowRunId = null
        }
    }

    fun startWorkflow(workflowId: String, inputText: String) {
        // Unknown workflow IDs are ignored.
        val wf = workflows.find { it.id == workflowId } ?: return
        // Only a workflow that validates runs; one that doesn't opens in the editor, which lists its problems.
        if (!wf.validate { id -> workflows.any { it.id == id } }.isValid) return setActiveWorkflow(wf.id)
        // The runner returns the new run's ID, which becomes the selected run.
        val runId = workflowRunner.start(wf, inputText)
        activeWorkflowRunId = runId
    }

    fun cancelWorkflowRun(runId: String) {
        workflowRunner.cancel(runId)
    }

    /** Öffnet den Workflow-Lauf als Chat-Ansicht (nutzt Conversation-ID, falls vorhanden). */
    fun openWorkflowRunAsConversation(runId: String) {
        // Unknown run IDs and runs without a conversation ID do nothing.
        val run = workflowRuns[runId] ?: return
        run.conversationId?.let { loadConversation(it) }
    }

    /**
     * Blank names are ignored. Otherwise the model is added to or removed from the favorites, and
     * the settings are saved right away.
     */
    fun toggleFavoriteModel(model: String) {
        if (model.isBlank()) return
        val favorites = settings.favoriteModels
        val updated = if (model in favorites) favorites - model else favorites + model
        settings = settings.copy(favoriteModels = updated)
        SettingsStore.save(settings)
    }

    /**
     * Like the other forwarding methods below, this does nothing when no conversation is current.
     */
    fun sendMessage(text: String, attachments: List<FileAttachment> = emptyList()) {
        currentSession?.sendMessage(text, attachments)
    }

    /** Benennt die aktuelle Konversation um. */
    fun renameCurrentConversation(title: String) {
        currentSession?.renameConversation(title)
    }

    fun interrupt() {
        currentSession?.interrupt()
    }

    fun dismissError() {
        currentSession?.dismissError()
    }

    fun approveApproval() {
        currentSession?.approveApproval()
    }

    fun rejectApproval() {
        currentSession?.rejectApproval()
    }

    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        currentSession?.submitQuestionAnswers(answers)
    }

    /**
     * Returns at once; the model lists update when the background load finishes.
     */
    fun refreshModels() {
        scope.launch { refreshCurrentAndLlamaModels() }
    }
    fun refreshModelsFor(provider: ProviderConfig) {
        scope.launch { loadModels(provider) }
    }

    /**
     * Loads the chat provider's models and, when a provider with isLlamaProvider differs from it,
     * that provider's models too. The loads run one after the other.
     */
    private suspend fun refreshCurrentAndLlamaModels() {
        // Aktuellen Chat-Provider bestimmen
        val current = chatProvider()
        val toLoad = mutableListOf(current)
        // Zusätzlich: llama-Provider, falls vom Chat-Provider verschieden
        val llama = settings.providers.firstOrNull { it.isLlamaProvider }
        if (llama != null && llama.id != current.id) toLoad.add(llama)
        for (p in toLoad.distinctBy { it.id }) {
            loadModels(p)
        }
    }

    /** Lädt die Modellliste für den übergebenen Provider vom Server und aktualisiert HashMap + tool-freien Cache. */
    private suspend fun loadModels(provider: ProviderConfig = chatProvider()) {
        // Read once so that the flags set here and cleared in finally refer to the same provider,
        // even if the chat provider changes during the network call.
        val currentId = chatProvider().id
        if (provider.id == currentId) modelsLoading = true
        // Added before the network call and removed in finally, so a failed load does not leave
        // the provider marked as loading.
        loadingProviders = loadingProviders + provider.id
        try {
            val llm = io.apis.ai.llm.createProvider(provider)
            val models = llm.listModels()
            // A new map is assigned rather than the old one mutated, so Compose sees the change.
            modelsByProvider = modelsByProvider + (provider.id to models)

            // Tool-freie Modelle mit 5-Minuten-Cache versehen
            val cached = modelsWithoutToolsCache[provider.id]
            // The tool-less set is fetched again only when there is no entry yet or the entry is
            // at least five minutes old. For example, an entry stored at t=0 is reused up to
            // t=299999 ms and fetched again at t=300000.
            val withoutTools = if (cached != null && System.currentTimeMillis() - cached.first < 5 * 60_000L) {
                cached.second
            } else {
                val fresh = llm.modelsWithoutTools()
                modelsWithoutToolsCache[provider.id] = System.currentTimeMillis() to fresh
                fresh
            }

            // availableModels only ever holds the chat provider's list; other providers' lists
            // stay in modelsByProvider.
            if (provider.id == currentId) availableModels = models
        } catch (e: Exception) {
            // A failed load is only logged, and the previous lists stay in place.
            log.warn("Modellliste nicht ladbar (provider={}): {}", provider.name, e.message)
        } finally {
            loadingProviders = loadingProviders - provider.id
            if (provider.id == currentId) modelsLoading = false
        }
    }

    /** Regelmäßig Modellliste aktualisieren. */
    fun startPeriodicModelsRefresh(intervalMs: Long = 60_000) {
        // Cancelling first makes a repeated call restart the loop with the new interval instead of
        // stacking loops.
        modelsJob?.cancel()
        modelsJob = scope.launch {
            while (isActive) {
                // Loads the chat provider's models immediately, then again every intervalMs.
                // loadModels catches its own errors, so a failed fetch does not end the loop.
                loadModels()
                delay(intervalMs)
            }
        }
    }

    /**
     * Stops every session's generation, then the workflow runner, and closes the MCP connections
     * last.
     */
    suspend fun shutdown() {
        sessions.values.forEach { it.shutdown() }
        workflowRunner.shutdown()
        mcpManager.closeAll()
    }

    /**
     * Each session gets lambdas into this controller, so it reads the current settings and the
     * shared tool-less cache, and it refreshes the conversation list whenever it saves.
     */
    private fun createSession(conv: Conversation): ChatSession = ChatSession(
        initialConversation = conv,
        getSettings = { settings },
        getActiveProvider = { activeProvider() },
        getModelsWithoutTools = { providerId -> modelsWithoutToolsFor(providerId) },
        mcpManager = mcpManager,
        localTools = localTools,
        shellTools = shellTools,
        onConversationChanged = { refreshConversations() }
    )

    /**
     * Frischt nur die Konversationsliste auf, ohne Modelle neu zu laden.
     * Modelle werden über [refreshModels] und den periodischen Job aktualisiert.
     */
    private fun refreshConversations() {
        // Reads the store again rather than patching the list, so titles and order match what the
        // sessions saved.
        conversations = ConversationStore.list()
    }
}
