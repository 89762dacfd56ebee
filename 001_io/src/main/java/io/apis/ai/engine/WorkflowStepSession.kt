/*
 * Runs one workflow node as a multi-turn model conversation over a private protocol history.
 * Callers first seed that history with setHistory, addSystemMessage or addUserMessage, then call
 * run. Each turn streams one reply, records it as an assistant StoredMessage, runs its tool calls
 * and appends their results. The loop ends when a reply has no tool calls or maxTurns is reached.
 * An optional forced-tool constraint adds reminder turns and throws if the constraint is never
 * met. Before each request, maybeCompress may fold older messages into a summary.
 */
package io.apis.ai.engine

import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.MessageRole
import io.apis.ai.model.ProviderConfig
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.StoredToolCall
import io.apis.ai.model.TaskManager
import io.apis.ai.model.TaskStatus
import io.apis.ai.model.WorkflowToolCategory
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.WorkflowStepSession")

/**
 * Instances keep history, the token estimate and the task list between calls, so one session
 * belongs to one node run.
 */
class WorkflowStepSession(
    private val engine: ChatEngine,
    private val provider: ProviderConfig,
    private val getSettings: () -> AppSettings,
    private val getModelsWithoutTools: (providerId: String) -> Set<String>,
    val accessSharedHistory: Boolean,
    val nodeId: String,
    private val forcedToolName: String? = null,
    private val enabledMcpServerIds: List<String> = emptyList(),
    private val extraTools: List<ToolDefinition> = emptyList()
) {
    // Sent whole on every turn; maybeCompress always keeps element 0 verbatim, so the leading
    // message survives any number of compressions.
    private val history = mutableListOf<ProtocolMessage>()
    // Raised only through maxOf during a run; it is lowered only by the recomputation at the start
    // of run and after a compression.
    private var estimatedTokens: Long = 0
    // Created per session, so tasks made through the task tools are visible only to this session's
    // tool calls.
    private val taskManager = TaskManager()

    // Does not touch estimatedTokens; run recomputes it from history before the first turn.
    fun setHistory(messages: List<ProtocolMessage>) {
        history.clear()
        history.addAll(messages)
    }

    fun addSystemMessage(content: String) {
        history.add(ProtocolMessage.System(content))
    }

    fun addUserMessage(content: String) {
        history.add(ProtocolMessage.User(content))
    }

    // Returns the step's text plus every collected message; onMessage can fire several times for
    // the same assistant message id as tool results are filled in.
    suspend fun run(
        onMessage: suspend (StoredMessage) -> Unit = {},
        onThinking: suspend (String) -> Unit = {}
    ): StepResult {
        val params = GenerationParams(
            temperature = getSettings().temperature,
            maxTokens = getSettings().maxTokens,
            thinking = provider.thinkingEnabled,
        )
        // Tools are only withheld for models known not to support them
        val toolsEnabled = !(provider.model.isNotBlank() && provider.model in getModelsWithoutTools(provider.id))
        val tools = if (toolsEnabled) buildWorkflowTools() else emptyList()
        val collectedMessages = mutableListOf<StoredMessage>()
        var turn = 0
        // Counts only turns whose reply carried tool calls; tool-less replies either break or
        // continue before turn is incremented.
        val maxTurns = getSettings().maxTurns
        var forcedToolAttempts = 0
        // With 3, the reminders read 1/3, 2/3 and 3/3, and a fourth tool-less reply throws.
        val maxForcedToolAttempts = 3
        var forcedToolCalled = false

        estimatedTokens = estimateTokens(history)

        while (true) {
            // Checked before every request, so tool output appended in the previous turn can
            // trigger compression before it is sent.
            maybeCompress(force = false)

            val thinkingBuffer = StringBuilder()
            val result = engine.streamOnce(history, tools, params) { event ->
                when (event) {
                    is ChatEvent.ThinkingChunk -> {
                        thinkingBuffer.append(event.text)
                        onThinking(event.text)
                    }
                    is ChatEvent.Usage -> {
                        // Provider-reported input tokens can raise the estimate but never lower
                        // it.
                        estimatedTokens = maxOf(estimatedTokens, event.inputTokens)
                    }
                    is ChatEvent.Error -> log.warn("Workflow-Step {}: Stream-Fehler: {}", nodeId, event.message)
                    else -> {}
                }
            }
            estimatedTokens = maxOf(
                estimatedTokens,
                maxOf(result.inputTokens, estimateTokens(history)),
            )

            // When tools were offered, a reply with neither text nor tool calls is treated as an
            // overflowing context and aborts the step, instead of ending it with blank output.
            if (toolsEnabled && tools.isNotEmpty() && result.content.isBlank() && result.toolCalls.isEmpty()) {
                throw IllegalStateException(
                    "Kontextfenster zu klein für die Tool-Calls (${tools.size} Tools) – " +
                    "das Modell hat keine Antwort geliefert (finish_reason=${result.finishReason ?: "unbekannt"}).")
            }

            val thinking = thinkingBuffer.toString()
            val storedToolCalls = result.toolCalls.map { tc ->
                StoredToolCall(id = tc.id, name = tc.name, argumentsJson = tc.argumentsJson)
            }
            // Declared var because it is rebuilt with each tool result below.
            var assistantMsg = StoredMessage(
                id = "msg-${System.nanoTime()}",
                role = MessageRole.ASSISTANT,
                content = result.content,
                thinking = thinking.takeIf { it.isNotBlank() },
                toolCalls = storedToolCalls,
                workflowNodeId = nodeId
            )
            // Remembered so the rebuilt copies replace this same entry instead of being appended.
            val assistantIndex = collectedMessages.size
            collectedMessages.add(assistantMsg)
            onMessage(assistantMsg)

            // Added before any Tool messages so each tool result follows the assistant turn that
            // requested it.
            history.add(ProtocolMessage.Assistant(result.content, result.toolCalls))

            // Once any call matches, the flag stays true for the rest of the run. The lambda maps
            // a tool name to the name of its MCP server in settings, or null when the tool has no
            // server or that server is not configured.
            if (forcedToolName != null && toolsEnabled && !forcedToolCalled) {
                val toolCalled = result.toolCalls.any { tc ->
                    WorkflowToolCategory.matchesConstraint(tc.name, forcedToolName) { toolName ->
                        engine.mcpServerIdOfTool(toolName)
                            ?.let { serverId -> getSettings().mcpServers.firstOrNull { it.id == serverId }?.name }
                    }
                }
                if (toolCalled) forcedToolCalled = true
            }

            if (result.toolCalls.isEmpty()) {
                if (forcedToolName != null && toolsEnabled && !forcedToolCalled) {
                    if (forcedToolAttempts < maxForcedToolAttempts) {
                        forcedToolAttempts++
                        val reminder = buildForcedToolReminder(forcedToolName, forcedToolAttempts, maxForcedToolAttempts)
                        // Goes into history so the model sees it, and into the collected messages
                        // so callers see it too.
                        history.add(ProtocolMessage.System(reminder))
                        val sysMsg = StoredMessage(
                            id = "sys-${System.nanoTime()}",
                            role = MessageRole.SYSTEM,
                            content = reminder,
                            workflowNodeId = nodeId
                        )
                        collectedMessages.add(sysMsg)
                        onMessage(sysMsg)
                        // Skips turn++, so reminder rounds never use up maxTurns.
                        continue
                    } else {
                        val targetDesc = buildForcedToolTargetDescription(forcedToolName)
                        throw IllegalStateException(
                            "Erzwungenes Tool ($targetDesc) wurde nach $maxForcedToolAttempts Versuchen nicht aufgerufen."
                        )
                    }
                }
                break
            }

            // Runs calls one after another in reply order; each result goes into history and into
            // the assistant message's entry with the matching id.
            for (tc in result.toolCalls) {
                val (output, isError) = executeWorkflowTool(tc)
                history.add(ProtocolMessage.Tool(tc.id, tc.name, output, isError))

                // If two calls share an id, both entries end up holding the later call's result.
                assistantMsg = assistantMsg.copy(
                    toolCalls = assistantMsg.toolCalls.map { existing ->
                        if (existing.id == tc.id) existing.copy(result = output, isError = isError) else existing
                    }
                )
                collectedMessages[assistantIndex] = assistantMsg
                onMessage(assistantMsg)
            }

            turn++
            if (turn >= maxTurns) {
                // Hitting the turn limit without a pending forced tool ends the step normally;
                // otherwise it fails.
                if (forcedToolName != null && toolsEnabled && !forcedToolCalled) {
                    val targetDesc = buildForcedToolTargetDescription(forcedToolName)
                    throw IllegalStateException(
                        "Maximale Turn-Anzahl ($maxTurns) erreicht, ohne dass das erzwungene Tool ($targetDesc) aufgerufen wurde."
                    )
                }
                break
            }
        }

        // Prefers the last assistant message with text. For example, turns "Plan" then a tool-only
        // reply give "Plan"; with no assistant text at all the result is "".
        val output = collectedMessages.lastOrNull { it.role == MessageRole.ASSISTANT && !it.content.isNullOrBlank() }?.content
            ?: collectedMessages.lastOrNull { it.role == MessageRole.ASSISTANT }?.content
            ?: ""

        return StepResult(output, collectedMessages)
    }

    // Keeps the first message, replaces messages 1 until compressUntil with one summary, and keeps
    // the rest; returns whether history was rewritten.
    private suspend fun maybeCompress(force: Boolean): Boolean {
        val settings = getSettings()
        val contextWindow = provider.contextWindow.toLong()
        // Example: a window of 32000 and a threshold of 0.8 give a trigger of 25600 tokens.
        val triggerTokens = (contextWindow * settings.compressionThreshold).toLong()
        estimatedTokens = maxOf(estimatedTokens, estimateTokens(history))
        // Without force, it returns early only when the window is positive and the estimate is
        // below the trigger.
        if (!force && contextWindow > 0 && estimatedTokens < triggerTokens) return false
        // At least three messages are needed: the first, something to summarise and something to
        // keep.
        if (history.size <= 2) return false

        val keepMessages = settings.keepMessagesOnCompression.coerceAtLeast(1)
        // Example: 10 messages and keep 4 give 6, so indices 1–5 are summarised and 6–9 kept; if
        // keep is 9 or more, this falls to 1 and is then set to 9, keeping only the last message.
        var compressUntil = (history.size - keepMessages).coerceAtLeast(1)
        if (compressUntil <= 1 && history.size > 2) {
            compressUntil = history.size - 1
        }
        // Don't start the kept part with a tool result
        while (compressUntil > 1 && history[compressUntil] is ProtocolMessage.Tool) {
            // Moving the boundary back keeps tool results behind the assistant message whose calls
            // they answer.
            compressUntil--
        }
        // Reached when everything from index 1 on is tool results; nothing is compressed then.
        if (compressUntil <= 1) return false

        // Copies are taken because history is cleared before they are used.
        val toCompress = history.subList(1, compressUntil).toList()
        if (toCompress.isEmpty()) return false
        val preserved = history.subList(compressUntil, history.size).toList()

        log.info("Workflow-Step {}: Komprimiere {} Nachrichten (~{} Tokens)", nodeId, toCompress.size, estimatedTokens)
        // If summarize throws, history is still unchanged, because it is rewritten only after this
        // call.
        val summary = engine.summarize(toCompress)

        val newHistory = mutableListOf<ProtocolMessage>()
        newHistory.add(history.first())
        newHistory.add(ProtocolMessage.System("${ChatEngine.COMPRESSION_SYSTEM_PREFIX}\n$summary"))
        newHistory.addAll(preserved)
        history.clear()
        history.addAll(newHistory)

        // Recomputed rather than raised, so the estimate drops after compression.
        estimatedTokens = estimateTokens(history)
        return true
    }

    // Builds the German target phrase used by both the reminder and the failure messages; an
    // unknown category string is quoted as given.
    private fun buildForcedToolTargetDescription(forcedConstraint: String): String {
        return when {
            WorkflowToolCategory.isCategory(forcedConstraint) -> {
                if (forcedConstraint.startsWith("category:mcp:")) {
                    val srv = forcedConstraint.removePrefix("category:mcp:")
                    "ein Tool aus der Kategorie '$srv'"
                } else when (forcedConstraint) {
                    "category:local" -> "ein Dateisystem-Tool (z. B. local_read_file, local_write_file, local_list_dir)"
                    "category:shell" -> "ein Shell-Tool (z. B. shell_cmd)"
                    "category:task" -> "ein Task-Management-Tool (z. B. task_create, task_set_status)"
                    else -> "ein Tool aus der Kategorie '$forcedConstraint'"
                }
            }
            else -> "das Tool '$forcedConstraint'"
        }
    }

    // Example: attempt 2 of 3 ends the text with "Versuch 2/3.".
    private fun buildForcedToolReminder(forcedConstraint: String, attempt: Int, maxAttempts: Int): String {
        val targetDesc = buildForcedToolTargetDescription(forcedConstraint)

        return "[SYSTEMANWEISUNG — nicht vom Benutzer] Du MUSST in diesem Schritt " + targetDesc +
                " aufrufen. Ohne diesen Tool-Call kann der Workflow nicht fortfahren. " +
                "Versuch $attempt/$maxAttempts."
    }

    // The engine's tools for the enabled MCP servers, minus ask_questions and set_chat_title, with
    // extraTools appended without deduplication.
    private fun buildWorkflowTools(): List<ToolDefinition> =
        engine.buildTools(enabledMcpServerIds)
            .filter { it.name != "ask_questions" }
            .filter { it.name != "set_chat_title" }
            .plus(extraTools)

    // Returns output text and an error flag. The four task tools are handled locally; a tool from
    // an MCP server not enabled for this node is refused with an error text the model can read.
    private suspend fun executeWorkflowTool(toolCall: ProtocolToolCall): Pair<String, Boolean> {
        return when (toolCall.name) {
            "task_set_status", "task_create", "task_delete", "task_toggle" -> handleTaskTool(toolCall)
            else -> {
                val mcpServerId = engine.mcpServerIdOfTool(toolCall.name)
                if (mcpServerId != null && mcpServerId !in enabledMcpServerIds) {
                    log.warn("Workflow-Step {}: Tool '{}' (Server '{}') blockiert — Server ist für diese Node deaktiviert", nodeId, toolCall.name, mcpServerId)
                    "MCP tool '${toolCall.name}' is disabled for this node (server '$mcpServerId'). Do not call tools from this server in this step." to true
                } else {
                    try {
                        engine.executeTool(toolCall.name, toolCall.argumentsJson)
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so it stops the run instead of being reported
                        // as a tool failure.
                        throw e
                    } catch (e: Exception) {
                        // Other failures become error results, so the loop continues and the model
                        // sees what went wrong.
                        log.error("Workflow-Step {}: Tool '{}' fehlgeschlagen", nodeId, toolCall.name, e)
                        "Tool execution failed: ${e.message}" to true
                    }
                }
            }
        }
    }

    // Any exception, including malformed argument JSON, becomes an error result; the early returns
    // inside the when leave this function with an error pair.
    private fun handleTaskTool(toolCall: ProtocolToolCall): Pair<String, Boolean> {
        return try {
            val json = Json.parseToJsonElement(toolCall.argumentsJson).jsonObject
            when (toolCall.name) {
                "task_set_status" -> {
                    val taskId = json["taskId"]?.jsonPrimitive?.content ?: return "Error: taskId is required" to true
                    if (!taskManager.containsTaskId(taskId)) return taskManager.unknownTaskIdError(taskId) to true
                    val status = json["status"]?.jsonPrimitive?.content ?: return "Error: status is required" to true
                    // Matched against enum names after uppercasing, so "completed" and "COMPLETED"
                    // both match an entry named COMPLETED.
                    val taskStatus = TaskStatus.entries.find { it.name == status.uppercase() }
                        ?: return "Error: unknown status '${status.uppercase()}' (valid: pending, in_progress, completed, cancelled)" to true
                    taskManager.setTaskStatus(taskId, taskStatus)
                    "Task '$taskId' set to status '${status.uppercase()}'" to false
                }
                "task_create" -> {
                    val title = json["title"]?.jsonPrimitive?.content ?: return "Error: title is required" to true
                    // A JSON null has the content "null", so this check treats an explicit null as
                    // no parent.
                    val parentTaskId = json["parentTaskId"]?.jsonPrimitive?.content?.takeIf { it != "null" }
                    val createdId = taskManager.createTask(title, parentTaskId)
                    "Task created: '$title' with task ID '$createdId'." to false
                }
                "task_delete" -> {
                    val taskId = json["taskId"]?.jsonPrimitive?.content ?: return "Error: taskId is required" to true
                    if (!taskManager.containsTaskId(taskId)) return taskManager.unknownTaskIdError(taskId) to true
                    taskManager.deleteTask(taskId)
                    "Task '$taskId' deleted" to false
                }
                "task_toggle" -> {
                    val taskId = json["taskId"]?.jsonPrimitive?.content ?: return "Error: taskId is required" to true
                    if (!taskManager.containsTaskId(taskId)) return taskManager.unknownTaskIdError(taskId) to true
                    // toBoolean yields true only for "true" in any case; any other present value
                    // means false, and only a missing key is an error.
                    val completed = json["completed"]?.jsonPrimitive?.content?.toBoolean()
                        ?: return "Error: completed is required" to true
                    taskManager.toggleTask(taskId, completed)
                    "Task '$taskId' ${if (completed) "marked as completed" else "set to not completed"}" to false
                }
                else -> "Unknown task tool: ${toolCall.name}" to true
            }
        } catch (e: Exception) {
            "Error in task tool '${toolCall.name}': ${e.message}" to true
        }
    }
}
