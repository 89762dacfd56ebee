/*
 * Runs a workflow's nodes one after another on a background coroutine scope, passing each node's
 * text output on as the next node's input and keeping one shared message history per run in a
 * stored conversation. start validates the workflow, creates or reuses the conversation, registers
 * the run in activeRuns and launches executeWorkflow, which reports each state change through an
 * update callback. Each node is a placeholder, a sub-workflow launched as a child run and awaited
 * through its completion deferred, or an LLM step run by a fresh ChatEngine and
 * WorkflowStepSession. Before each step the shared history may be summarized. A failed node either
 * stops the run after an LLM cleanup note or is passed over. The top-level functions turn nodes
 * and stored messages into the protocol messages sent to the model.
 */
package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.Conversation
import io.apis.ai.model.ConversationType
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Workflow
import io.apis.ai.model.WorkflowNode
import io.apis.ai.model.WorkflowNodeState
import io.apis.ai.model.WorkflowNodeType
import io.apis.ai.model.WorkflowOnError
import io.apis.ai.model.WorkflowRunState
import io.apis.ai.model.WorkflowRunStatus
import io.apis.ai.model.newConversation
import io.apis.ai.model.orderedNodes
import io.apis.ai.model.validate
import io.apis.ai.storage.ConversationStore
import io.apis.ai.storage.WorkflowStore
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.slf4j.LoggerFactory

/**
 * Führt Workflows Node für Node aus.
 */
class WorkflowRunner(
    private val getSettings: () -> AppSettings,
    private val getActiveProvider: () -> ProviderConfig,
    private val getModelsWithoutTools: (String) -> Set<String>,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools
) {
    /**
     * With a SupervisorJob, one run's coroutine failing cancels neither its sibling runs nor the
     * scope itself; cancelling the scope in shutdown cancels them all.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Keyed by runId and holding both top-level and sub-workflow runs. Entries are removed only by
     * shutdown, so a finished run keeps its terminal state here and cancel still returns true for
     * it.
     */
    private val activeRuns = ConcurrentHashMap<String, ActiveRun>()

    /** Callback für UI-Updates – wird auf dem Coroutine-Thread aufgerufen, nicht EDT! */
    var onRunStateChanged: ((WorkflowRunState) -> Unit)? = null

    /**
     * runState is a snapshot. It holds the state at launch until the run's coroutine ends and
     * replaces the map entry with the terminal state.
     */
    data class ActiveRun(
        val runState: WorkflowRunState,
        val job: Job,
        /** Wird mit dem TERMINALEN RunState abgeschlossen (DONE/ERROR/CANCELLED) */
        val completion: CompletableDeferred<WorkflowRunState> = CompletableDeferred()
    )

    /**
     * Startet einen Workflow und gibt sofort die Run-ID zurück.
     * Die Engine läuft asynchron weiter.
     */
    fun start(
        workflow: Workflow,
        inputText: String,
        existingConversationId: String? = null
    ): String {
        /**
         * Validation failures from createAndLaunchRun surface here as an IllegalArgumentException
         * to the caller, before anything is registered.
         */
        val run = createAndLaunchRun(workflow, inputText, existingConversationId, null, emptySet(), scope)
        /**
         * The run is registered after launch; the coroutine's final refresh of this entry only
         * takes effect if the entry already exists by then.
         */
        activeRuns[run.runState.runId] = run
        return run.runState.runId
    }

    /**
     * Erzeugt einen vollständigen Run mit Launch in [scope].
     * [parentRunId] = Parent-Run für Sub-Workflows (wird im RunState markiert).
     * [ancestorWorkflowIds] = Workflow-IDs der Aufrufkette für Rekursions-Schutz.
     */
    private fun createAndLaunchRun(
        workflow: Workflow,
        inputText: String,
        existingConversationId: String?,
        parentRunId: String?,
        ancestorWorkflowIds: Set<String>,
        scope: CoroutineScope
    ): ActiveRun {
        // The lambda lets validate check whether an id loads from WorkflowStore. require throws
        // IllegalArgumentException with all errors joined by commas.
        val validation = workflow.validate { WorkflowStore.load(it) != null }
        require(validation.isValid) {
            "Workflow is invalid: ${validation.errors.joinToString(", ")}"
        }

        // Run ids come from System.nanoTime, e.g. "run-123456789".
        val runId = "run-${System.nanoTime()}"
        // A given conversation id is used as is; otherwise a new WORKFLOW conversation is created
        // and saved before launch, so executeWorkflow can load it.
        val conversation = existingConversationId?.let { it }
            ?: createWorkflowConversation(workflow, inputText).id

        // Shared by the launched coroutine and the RunStateUpdater, so the catch blocks below work
        // from whatever state the reference last holds. Every node starts with a default
        // WorkflowNodeState.
        val runState = AtomicReference<WorkflowRunState?>(
            WorkflowRunState(
                workflowId = workflow.id,
                runId = runId,
                status = WorkflowRunStatus.RUNNING,
                nodeStates = workflow.nodes.associate { it.id to WorkflowNodeState() },
                conversationId = conversation,
                parentRunId = parentRunId
            )
        )

        val completion = CompletableDeferred<WorkflowRunState>()
        // Both catch branches turn a thrown exception into a terminal status, so the coroutine
        // itself never fails and completion is always completed.
        val job = scope.launch {
            try {
                executeWorkflow(
                    workflow,
                    inputText,
                    runState.get()!!,
                    RunStateUpdater(runState, this@WorkflowRunner),
                    ancestorWorkflowIds
                )
            } catch (e: CancellationException) {
                // Reached when the job is cancelled during a suspending call, or when a
                // sub-workflow ends CANCELLED and runSubWorkflow rethrows that as
                // CancellationException.
                runState.set(runState.get()!!.copy(status = WorkflowRunStatus.CANCELLED, finishedAt = System.currentTimeMillis()))
                onRunStateChanged?.invoke(runState.get()!!)
            } catch (e: Exception) {
                log.error("Workflow {} unerwartet fehlgeschlagen", workflow.id, e)
                // Any other exception escaping executeWorkflow, such as a missing conversation,
                // ends the run as ERROR with its message.
                runState.set(runState.get()!!.copy(status = WorkflowRunStatus.ERROR, finishedAt = System.currentTimeMillis(), errorMessage = e.message))
                onRunStateChanged?.invoke(runState.get()!!)
            }
            // Abschließend auf den TERMINALEN State aktualisieren
            activeRuns[runId]?.let { activeRuns[runId] = it.copy(runState = runState.get()!!) }
            // runSubWorkflow awaits this deferred to learn the child's terminal status.
            completion.complete(runState.get()!!)
        }
        // The returned ActiveRun carries the initial RUNNING state, not a live view.
        return ActiveRun(runState.get()!!, job, completion)
    }

    /**
     * Returns false only for unknown ids. Cancelling a run's job also cancels any sub-workflow
     * runs launched in its coroutine context, because they are child jobs.
     */
    fun cancel(runId: String): Boolean {
        val active = activeRuns[runId] ?: return false
        active.job.cancel()
        return true
    }

    fun shutdown() {
        // Cancels every run launched in this scope. The map is emptied, so later cancel calls
        // return false.
        scope.cancel()
        activeRuns.clear()
    }

    /**
     * The conversation uses the active provider and model. Its first USER message holds inputText
     * only when inputText is not blank. It is saved at once.
     */
    private fun createWorkflowConversation(workflow: Workflow, inputText: String): Conversation {
        val provider = getActiveProvider()
        val conv = newConversation(provider.id, provider.model, ConversationType.WORKFLOW).copy(
            title = workflow.title.ifBlank { "Workflow: ${workflow.id}" },
            messages = if (inputText.isNotBlank()) {
                listOf(
                    StoredMessage(
                        id = "msg-${System.nanoTime()}",
                        role = MessageRole.USER,
                        content = inputText
                    )
                )
            } else {
                emptyList()
            }
        )
        ConversationStore.save(conv)
        return conv
    }

    /**
     * Walks the ordered nodes, persisting the shared history after each change and pushing each
     * new run state through updateState. It ends with one final state of DONE, ERROR or CANCELLED.
     */
    private suspend fun executeWorkflow(
        workflow: Workflow,
        inputText: String,
        initialRunState: WorkflowRunState,
        updateState: suspend (WorkflowRunState) -> Unit,
        ancestorWorkflowIds: Set<String>
    ) {
        val runState = AtomicReference<WorkflowRunState?>(initialRunState)
        // createAndLaunchRun always sets conversationId, so the non-null assertion holds for runs
        // it creates.
        val conversationId = runState.get()!!.conversationId!!
        // If the conversation no longer loads, the run fails and ends with status ERROR.
        val conversation = ConversationStore.load(conversationId) ?: error("Conversation '$conversationId' not found.")
        // The one mutable history for the whole run, shared with the step recorder. Every save
        // replaces the stored messages with this list on top of the conversation loaded here.
        val sharedMessages = AtomicReference<MutableList<StoredMessage>?>(conversation.messages.toMutableList())
        val completedSteps = AtomicReference<Int?>(runState.get()!!.progress)

        // Starts as the run's input text. It is not updated for placeholder nodes or for failed
        // nodes, so after a node fails under a continue policy, the next node receives the output
        // of the last successful one.
        val orderedNodes = workflow.orderedNodes()
        // Der Output eines Nodes wird als Input an den nächsten Node weitergereicht.
        var lastOutput = inputText

        for (node in orderedNodes) {
            // A cancelled run stops before the next node rather than mid-node.
            if (!coroutineContext.isActive) break

            // INPUT- und START-Nodes sind Platzhalter – kein LLM-Aufruf
            if (node.type == WorkflowNodeType.INPUT || node.type == WorkflowNodeType.START) {
                // Placeholder nodes are marked DONE at once. They get no display prompt and no
                // history change.
                runState.set(runState.get()!!.copy(
                    currentNodeId = node.id,
                    nodeStates = runState.get()!!.nodeStates + (node.id to WorkflowNodeState(
                        status = WorkflowRunStatus.DONE,
                        finishedAt = System.currentTimeMillis()
                    ))
                ))
                updateState(runState.get()!!)
                continue
            }

            // liveThinking is reset so thinking text from the previous node is not shown under
            // this one.
            runState.set(runState.get()!!.copy(
                currentNodeId = node.id,
                nodeStates = runState.get()!!.nodeStates + (node.id to WorkflowNodeState(
                    status = WorkflowRunStatus.RUNNING,
                    startedAt = System.currentTimeMillis()
                )),
                liveThinking = ""
            ))
            updateState(runState.get()!!)

            // Gemeinsame History komprimieren, falls Kontext knapp
            sharedMessages.set(compressSharedHistoryIfNeeded(
                runState.get()!!.conversationId!!,
                sharedMessages.get()!!
            ).toMutableList())

            // Built before the display prompt is added to the shared list, so the node sees its
            // task once, as the final user message, and not again inside the shared history.
            val executionMessages = buildWorkflowExecutionMessages(node, lastOutput, sharedMessages.get()!!)
            val displayPrompt = workflowDisplayPrompt(node, lastOutput)
            if (displayPrompt.isNotBlank()) {
                sharedMessages.get()!!.add(StoredMessage(
                    id = "prompt-${System.nanoTime()}",
                    role = MessageRole.USER,
                    content = displayPrompt,
                    workflowNodeId = node.id
                ))
                // The prompt is saved before the step runs, so it is stored even if the node then
                // fails.
                ConversationStore.save(
                    conversation.copy(messages = sharedMessages.get()!!.toList(), updatedAt = System.currentTimeMillis())
                )
            }

            val result = try {
                if (node.type == WorkflowNodeType.SUBWORKFLOW) {
                    // Sub-workflows receive lastOutput as their input text and inherit the
                    // ancestor chain for cycle checks.
                    runSubWorkflow(runState.get()!!, node, lastOutput, ancestorWorkflowIds)
                } else {
                executeNode(
                    node,
                    executionMessages,
                    onNodeMessage = StepMessageRecorder(
                        sharedMessages,
                        conversation,
                        completedSteps,
                        runState,
                        updateState
                    ),
                    onThinking = LiveThinkingAppender(runState, updateState)
                )
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the launch block records CANCELLED instead of
                // treating it as a node error.
                throw e
            } catch (e: Exception) {
                log.error("Node {} im Workflow {} fehlgeschlagen", node.id, workflow.id, e)
                // Fehler im nodeStates ablegen
                val newState = runState.get()!!.nodeStates + (node.id to WorkflowNodeState(
                    status = WorkflowRunStatus.ERROR,
                    finishedAt = System.currentTimeMillis(),
                    errorMessage = e.message
                ))
                runState.set(runState.get()!!.copy(nodeStates = newState, liveThinking = ""))
                updateState(runState.get()!!)
                // STOP asks the LLM for a cleanup note and ends the loop. Any other policy moves
                // on to the next node.
                when (node.onError) {
                    WorkflowOnError.STOP -> {
                        runState.set(handleCleanup(runState.get()!!, workflow, node, e.message))
                        updateState(runState.get()!!)
                        break
                    }
                    else -> continue
                }
            }

            // Neue Nachrichten des Nodes zur History hinzufügen
            val newMessages = result.messages.filter { msg -> sharedMessages.get()!!.none { it.id == msg.id } }
            if (newMessages.isNotEmpty()) {
                sharedMessages.get()!!.addAll(newMessages)
                ConversationStore.save(conversation.copy(
                    messages = sharedMessages.get()!!.toList(),
                    updatedAt = System.currentTimeMillis()
                ))
            }

            // Output des Nodes wird an den nächsten Node weitergereicht
            lastOutput = result.assistantContent
            // Marks the node DONE with a fresh WorkflowNodeState, which drops the startedAt set
            // when it began running.
            runState.set(runState.get()!!.copy(
                nodeStates = runState.get()!!.nodeStates + (node.id to WorkflowNodeState(
                    status = WorkflowRunStatus.DONE,
                    finishedAt = System.currentTimeMillis()
                )),
                liveThinking = ""
            ))
            updateState(runState.get()!!)
        }

        // A node that failed under a continue policy still makes the whole run end as ERROR; a run
        // stopped between nodes ends as CANCELLED.
        val hasError = runState.get()!!.nodeStates.values.any { it.status == WorkflowRunStatus.ERROR }
        runState.set(runState.get()!!.copy(
            status = when {
                // Cancellation takes precedence over node errors when the final status is chosen.
                !coroutineContext.isActive -> WorkflowRunStatus.CANCELLED
                hasError -> WorkflowRunStatus.ERROR
                else -> WorkflowRunStatus.DONE
            },
            currentNodeId = null,
            finishedAt = System.currentTimeMillis()
        ))
        updateState(runState.get()!!)
    }

    /** Führt einen einzelnen Workflow-Node aus und gibt dessen Ergebnis zurück. */
    internal suspend fun executeNode(
        node: WorkflowNode,
        executionMessages: List<ProtocolMessage>,
        onNodeMessage: suspend (StoredMessage) -> Unit = {},
        onThinking: suspend (String) -> Unit = {}
    ): StepResult {
        // Each node gets its own ChatEngine bound to the provider resolved for that node.
        val provider = resolveProvider(node)
        val engine = ChatEngine(getSettings, { provider }, mcpManager, localTools, shellTools)
        // Effektive MCP-Server für diesen Node berechnen:
        val globalEnabledIds = getSettings().mcpServers.filter { it.enabled }.map { it.id }.toSet()
        // Example: with servers a and b globally enabled, a node that has no override and no ids
        // gets [a, b]. A node listing [b, c] gets [b], whether or not its override flag is set.
        val effectiveMcpIds = when {
            // Override deaktiviert UND keine IDs → global
            !node.mcpOverrideEnabled && node.enabledMcpServerIds.isEmpty() -> {
                globalEnabledIds.toList()
            }
            // Sonst: IDs verwenden (nach globaler Enabled-Filterung)
            else -> {
                node.enabledMcpServerIds.filter { it in globalEnabledIds }
            }
        }
        val session = WorkflowStepSession(
            engine = engine,
            getSettings = getSettings,
            getModelsWithoutTools = getModelsWithoutTools,
            provider = provider,
            accessSharedHistory = node.accessSharedHistory,
            nodeId = node.id,
            forcedToolName = node.forcedToolName,
            enabledMcpServerIds = effectiveMcpIds
        )
        // The session starts from the prebuilt messages; whether the shared history is included
        // was already decided in buildWorkflowExecutionMessages.
        session.setHistory(executionMessages)
        return session.run(onNodeMessage, onThinking)
    }

    /** Führt einen Sub-Workflow aus und gibt dessen End-Output zurück. */
    private suspend fun runSubWorkflow(
        parentRunState: WorkflowRunState,
        node: WorkflowNode,
        inputText: String,
        ancestorWorkflowIds: Set<String>
    ): StepResult {
        // A missing sub-workflow id fails the node through error(), and node.onError then applies.
        val subWorkflow = WorkflowStore.load(node.subWorkflowId!!)
            ?: error("Sub-workflow '${node.subWorkflowId}' not found.")

        // Rekursionen verhindern
        val currentChain = ancestorWorkflowIds + parentRunState.workflowId
        // Example: A calls B and B calls A. In A's run the chain is {A}, so B is allowed and
        // launched with ancestors {A}. In B's run the chain becomes {A, B}, and A is rejected.
        if (subWorkflow.id in currentChain) {
            error("Cycle detected: '${subWorkflow.title}' is already running in the call chain.")
        }

        // Sub-Workflow als verschachtelten Run mit Parent-Verknüpfung starten
        val active = createAndLaunchRun(
            workflow = subWorkflow,
            inputText = inputText,
            existingConversationId = null,
            parentRunId = parentRunState.runId,
            ancestorWorkflowIds = currentChain,
            scope = CoroutineScope(coroutineContext)
        )
        // Registered so the sub-run can be looked up and cancelled by its own runId.
        activeRuns[active.runState.runId] = active

        // Auf Ergebnis warten
        val finalState = active.completion.await()

        when (finalState.status) {
            // A failed sub-workflow becomes an IllegalStateException, handled like any other node
            // failure.
            WorkflowRunStatus.ERROR -> error("Sub-workflow '${subWorkflow.title}' failed: ${finalState.errorMessage ?: "Unknown error"}")
            WorkflowRunStatus.CANCELLED -> throw CancellationException("Sub-Workflow '${subWorkflow.title}' wurde abgebrochen.")
            else -> { /* DONE */ }
        }

        val subConversation = finalState.conversationId?.let { ConversationStore.load(it) }
        // Die letzte Assistant-Nachricht ist der Haupt-Output dieses Sub-Workflows
        val lastAssistant = subConversation?.messages
            ?.filter { it.role == MessageRole.ASSISTANT }
            ?.lastOrNull()
        // If the sub-workflow produced no assistant message, the output is an empty string.
        val content = lastAssistant?.content ?: ""
        // The output is wrapped in a new ASSISTANT message with a fresh id, so it is appended to
        // the parent's shared history.
        return StepResult(
            assistantContent = content,
            messages = listOf(StoredMessage(
                id = "msg-${System.nanoTime()}",
                role = MessageRole.ASSISTANT,
                content = content
            ))
        )
    }

    /**
     * Komprimiert die gemeinsame History, falls der Kontext knapp wird.
     */
    private suspend fun compressSharedHistoryIfNeeded(
        conversationId: String,
        sharedMessages: List<StoredMessage>
    ): List<StoredMessage> {
        // Example: with a context window of 32000 and a threshold of 0.8, compression starts once
        // the token estimate reaches 25600. The window comes from the active provider, whatever
        // provider the node uses.
        val settings = getSettings()
        val contextWindow = getActiveProvider().contextWindow
        val threshold = (contextWindow * settings.compressionThreshold).toLong()
        val protocolMessages = sharedMessages.toProtocolMessages()
        val tokens = estimateTokens(protocolMessages)
        if (tokens < threshold) return sharedMessages

        // Histories of two or fewer messages are never compressed.
        if (sharedMessages.size <= 2) return sharedMessages
        // Example: 10 messages and keep 4 give split 6. If message 6 is a TOOL message, split
        // steps back until it reaches a non-TOOL message, so a tool result is not separated from
        // the turn before it.
        val keepCount = settings.keepMessagesOnCompression.coerceAtLeast(1)
        var split = (sharedMessages.size - keepCount).coerceAtLeast(1)
        // Example: 3 messages with keep 5 give split 1, which is raised to 2 so that at least the
        // first message can be summarized.
        if (split <= 1 && sharedMessages.size > 2) split = sharedMessages.size - 1
        while (split > 1 && sharedMessages[split].role == MessageRole.TOOL) split--
        if (split <= 1) return sharedMessages

        // Grenze so weit schieben, bis [split] noch unkomprimierte Nachrichten erfasst sind
        var remaining = split
        // Messages already marked compressed are skipped over. Example: if the first 3 are
        // compressed and split is 6, boundary ends at 9.
        var boundary = 0
        while (boundary < sharedMessages.size && remaining > 0) {
            if (!sharedMessages[boundary].compressed) remaining--
            boundary++
        }
        // The summary covers exactly the messages that are marked compressed below.
        val toCompress = sharedMessages.take(boundary)
        val toKeep = sharedMessages.drop(split).toList()
        log.info("Workflow {}: Komprimiere geteilte History ({} Nachrichten)", conversationId, toCompress.size)
        val engine = ChatEngine(getSettings, getActiveProvider, mcpManager, localTools, shellTools)
        // toProtocolMessages drops compressed messages, so only the uncompressed messages before
        // boundary feed the summary.
        val summary = engine.summarize(toCompress.toProtocolMessages())

        val compressedMessages = sharedMessages.take(boundary).map { msg ->
            if (!msg.compressed) msg.copy(compressed = true) else msg
        }
        // The summary is a SYSTEM message of kind COMPRESSION, placed right after the messages it
        // replaces. The originals stay in the list, flagged compressed, so later model calls skip
        // them.
        val newHistory = compressedMessages + StoredMessage(
            id = "compress-${System.nanoTime()}",
            role = MessageRole.SYSTEM,
            content = summary,
            kind = MessageKind.COMPRESSION
        ) + sharedMessages.drop(boundary)
        // The new history is saved only if the conversation still loads; it is returned either
        // way.
        ConversationStore.load(conversationId)?.let { conv ->
            ConversationStore.save(
                conv.copy(
                    messages = newHistory,
                    updatedAt = System.currentTimeMillis()
                )
            )
        }
        return newHistory
    }

    /**
     * A blank or unknown providerId yields the active provider unchanged, and the node's modelId
     * is then ignored. For a found provider, a blank modelId keeps that provider's own model.
     */
    private fun resolveProvider(node: WorkflowNode): ProviderConfig {
        val explicit = node.providerId.takeIf { it.isNotBlank() }?.let { providerId ->
            getSettings().providers.find { it.id == providerId }
        }
        val fallback = getActiveProvider()
        val base = explicit ?: return fallback
        val modelId = node.modelId.ifBlank { base.model }
        return base.copy(model = modelId)
    }

    /**
     * Lässt das LLM entscheiden, ob nach einem fehlgeschlagenen Node
     * Aufräumarbeiten notwendig sind, und hängt die Antwort als
     * Systemnachricht an die Konversation an.
     */
    private suspend fun handleCleanup(
        runState: WorkflowRunState,
        workflow: Workflow,
        failedNode: WorkflowNode,
        errorMessage: String?
    ): WorkflowRunState {
        // Cleanup always uses the active provider, not the provider of the failed node.
        val provider = getActiveProvider()
        val engine = ChatEngine(getSettings, { provider }, mcpManager, localTools, shellTools)

        val systemPrompt = """
            You are a workflow manager. A workflow step has failed. Decide whether cleanup work is needed, or whether the workflow can simply be ended. You must NOT carry out the original task anyway.
        """.trimIndent()

        val userPrompt = buildString {
            appendLine("Workflow: ${workflow.title}")
            appendLine("Failed step: ${failedNode.title} (${failedNode.id})")
            appendLine("Error: ${errorMessage ?: "Unknown error"}")
            appendLine("Decide whether the workflow should be cleaned up or simply ended.")
        }

        val protocolMessages = listOf(
            ProtocolMessage.System(systemPrompt),
            ProtocolMessage.User(userPrompt)
        )

        val responseText = StringBuilder()
        // Cleanup-Session nutzt keine Tools – einfacher Stream ohne Tool-Calls
        val params = GenerationParams(
            temperature = getSettings().temperature,
            maxTokens = getSettings().maxTokens,
            thinking = provider.thinkingEnabled
        )
        // Streams once with no tools; the collected text ends up in responseText.
        engine.streamOnce(
            history = protocolMessages,
            tools = emptyList(),
            params = params,
            onEvent = CleanupTextCollector(responseText)
        )

        // An empty reply becomes a fixed fallback note, so a SYSTEM message is always added when
        // the conversation loads.
        val cleanupMessage = responseText.toString().trim().ifBlank { "Workflow wegen Fehler beendet." }

        // Cleanup-Ergebnis als SYSTEM-Nachricht in die geteilte History
        val conversationId = runState.conversationId!!
        // The note is appended to the stored conversation freshly loaded here, not to the
        // in-memory shared list.
        ConversationStore.load(conversationId)?.let { conv ->
            val msgs = conv.messages + StoredMessage(
                id = "sys-${System.nanoTime()}",
                role = MessageRole.SYSTEM,
                content = cleanupMessage,
                title = "Workflow-Fehler"
            )
            ConversationStore.save(conv.copy(messages = msgs, updatedAt = System.currentTimeMillis()))
        }

        // The status is already ERROR here; executeWorkflow's final step also sets ERROR, because
        // the failed node's state is ERROR.
        return runState.copy(status = WorkflowRunStatus.ERROR, errorMessage = errorMessage, finishedAt = System.currentTimeMillis())
    }
}

private val log = LoggerFactory.getLogger("Apis.WorkflowRunner")

/**
 * Messages are ordered as the node prompt as a SYSTEM message, then the shared history if the node
 * may see it, then the current task as the final USER message. A node with a prompt therefore sees
 * it both as system text and inside the task.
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
        messages.add(ProtocolMessage.System(content = nodePrompt))
    }

    if (node.accessSharedHistory) {
        messages += baseHistory
    }

    if (currentTask.isNotBlank()) {
        messages.add(
            ProtocolMessage.User(
                content = workflowUserTaskText(currentTask, nodePrompt),
            ),
        )
    }

    return messages
}

internal fun workflowUserTaskText(currentTask: String, nodePrompt: String): String {
    // This matches only when the previous output is blank and the node has a prompt; the bare
    // prompt then gets a leading instruction line.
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
    // Shown in the history as the node's prompt, or as the previous output when the node has no
    // prompt.
    return nodePrompt.ifBlank { previousOutput }
}

internal fun workflowCurrentTask(
    node: WorkflowNode,
    previousOutput: String,
): String {
    val nodePrompt = node.prompt.trim()
    // Example: prompt "Summarize" with previous output "X" gives the prompt, a blank line, a
    // context header line and "X". With no previous output it gives just "Summarize". With no
    // prompt it gives the previous output alone.
    return when {
        nodePrompt.isNotBlank() && previousOutput.isNotBlank() ->
            "$nodePrompt\n\nKontext / vorheriger Schritt:\n$previousOutput"
        nodePrompt.isNotBlank() -> nodePrompt
        else -> previousOutput
    }
}

internal fun List<StoredMessage>.toProtocolMessages(): List<ProtocolMessage> {
    // Compressed messages produce nothing, so the summary that replaced them stands in for them.
    return flatMap { msg ->
        if (msg.compressed) return@flatMap emptyList()
        when (msg.role) {
            MessageRole.SYSTEM -> listOf(ProtocolMessage.System(msg.content))
            MessageRole.USER, MessageRole.OBJECTION -> listOf(ProtocolMessage.User(msg.content))
            // An ASSISTANT message expands into the assistant turn with its tool calls, followed
            // by one Tool message for each call that has a result. Calls without a result get no
            // Tool message.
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
                        name = tc.name,
                        content = it,
                        isError = tc.isError,
                    )
                }
            }
            // A TOOL message with no toolCallId is sent with an empty id and an empty name.
            MessageRole.TOOL -> listOf(
                ProtocolMessage.Tool(
                    toolCallId = msg.toolCallId ?: "",
                    name = "",
                    content = msg.content,
                    isError = msg.isError,
                ),
            )
        }
    }
}
