/*
 * Runs single model calls for a chat session. streamOnce streams one round, passes stream events
 * to a callback, and returns the collected text, tool calls, token counts and finish reason.
 * buildTools assembles the tool list for each call from folder, shell and MCP tools plus built-in
 * task, chart, question and title tools described as JSON schemas. executeTool runs a tool by
 * routing on its name, while summarize and the token estimators support history compression and
 * context checks in ChatSession.
 */
package io.apis.ai.engine

import io.apis.ai.charts.ChartRenderer
import io.apis.ai.llm.GenerationParams
import io.apis.ai.llm.LLMProvider
import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.llm.ToolDefinition
import io.apis.ai.llm.createProvider
import io.apis.ai.mcp.McpManager
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatEvent
import io.apis.ai.model.ProviderConfig
import io.apis.ai.tools.LocalFolderTools
import io.apis.ai.tools.SecureShellTools
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger("Apis.ChatEngine")

// Rough estimate: about three characters per token plus a fixed overhead.
fun estimateTokens(messages: List<ProtocolMessage>): Long {
    var chars = 0L
    messages.forEach {
        when (it) {
            is ProtocolMessage.System -> chars += it.content.length
            is ProtocolMessage.User -> chars += it.content.length
            is ProtocolMessage.Assistant -> {
                chars += it.content.length
                it.toolCalls.forEach { tc ->
                    chars += tc.name.length + tc.argumentsJson.length
                }
            }
            is ProtocolMessage.Tool -> chars += it.content.length
        }
    }
    // Integer division rounds down. For example, 301 characters give 100 + 32 = 132, and an empty
    // list gives 32.
    return chars / 3 + 32
}

fun estimateToolTokens(tools: List<ToolDefinition>): Long {
    var chars = 0L
    // Each tool counts its name, its description and its input schema serialized as JSON text.
    tools.forEach { chars += it.name.length + it.description.length + it.inputSchema.toString().length }
    // Uses the same three-characters rule with a 16-token overhead. For example, 3000 characters
    // of definitions give 1016.
    return chars / 3 + 16
}

/**
 * LLM round wrapper: streams one model call and merges the available tools
 * (local folder tools + shell tools + MCP servers + task, chart, question and title tools).
 * Carries no chat history state.
 */
class ChatEngine(
    private val getSettings: () -> AppSettings,
    private val getProvider: () -> ProviderConfig,
    private val mcpManager: McpManager,
    private val localTools: LocalFolderTools,
    private val shellTools: SecureShellTools,
    private val providerFactory: (ProviderConfig) -> LLMProvider = { createProvider(it) },
) {
    // Builds a fresh provider from the current config on every call. A provider or model change in
    // the session therefore applies to the next round without rebuilding the engine.
    fun provider(): LLMProvider = providerFactory(getProvider())

    // The order is fixed: folder tools, shell tools, MCP tools, then the task, chart, question and
    // title tools. enabledMcpServerIds is handed to McpManager unchanged, and the built-in
    // definitions are rebuilt on each call.
    fun buildTools(enabledMcpServerIds: List<String>? = null): List<ToolDefinition> =
        localTools.definitions() +
            shellTools.definitions() +
            mcpManager.toolsForServerIds(enabledMcpServerIds) +
            taskToolDefinitions() +
            chartToolDefinition() +
            questionsToolDefinition() +
            titleToolDefinition()

    fun mcpServerIdOfTool(name: String): String? = mcpManager.serverIdOfTool(name)

    // Schema for create_chart. Both chart handlers read exactly these keys: type, title, x, y,
    // xLabel and yLabel.
    private fun chartToolDefinition(): ToolDefinition = ToolDefinition(
        name = "create_chart",
        description = "Creates a chart from data. Returns an image that is displayed in the chat and can be downloaded as PNG. Supported types: bar, line, scatter, pie. Provide values as JSON: type, title (optional), x (list of strings/categories), y (list of numbers), xLabel/yLabel (optional).",
        inputSchema = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("type") {
                    put("type", "string")
                    putJsonArray("enum") { add("bar"); add("line"); add("scatter"); add("pie") }
                    put("description", "The chart type")
                }
                putJsonObject("title") {
                    put("type", "string")
                    put("description", "Optional chart title")
                }
                putJsonObject("x") {
                    put("type", "array")
                    putJsonObject("items") { put("type", "string") }
                    put("description", "Categories/values on the x axis (strings)")
                }
                putJsonObject("y") {
                    put("type", "array")
                    putJsonObject("items") { put("type", "number") }
                    put("description", "Numeric values on the y axis (must have the same number of elements as x)")
                }
                putJsonObject("xLabel") {
                    put("type", "string")
                    put("description", "Optional: x axis label")
                }
                putJsonObject("yLabel") {
                    put("type", "string")
                    put("description", "Optional: y axis label")
                }
            }
            // Only type, x and y are required. A missing title or axis label reaches the renderer
            // as null.
            putJsonArray("required") {
                add("type")
                add("x")
                add("y")
            }
        }
    )

    // Schema for ask_questions. ChatSession parses the questions into a QuestionRequest and
    // suspends the turn until the user submits answers.
    private fun questionsToolDefinition(): ToolDefinition = ToolDefinition(
        name = "ask_questions",
        description = "Asks the user one or more questions (multiple choice with a 'Custom answer' free-text option). The questions are shown as pages/tabs. The user answers all of them and submits. Provide a JSON array of questions: each question has id, question (text), header (short label), options (array with label, description, isRecommended), multiple (boolean). IMPORTANT: The 'Custom answer' option is added automatically and must NOT be included in options. A recommended answer is optional \u2014 set isRecommended only when you really want to highlight an option for the user.",
        inputSchema = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("questions") {
                    put("type", "array")
                    put("description", "List of questions the user should answer")
                    putJsonObject("items") {
                        put("type", "object")
                        putJsonObject("properties") {
                            putJsonObject("id") {
                                put("type", "string")
                                put("description", "Unique question ID")
                            }
                            putJsonObject("question") {
                                put("type", "string")
                                put("description", "The question text")
                            }
                            putJsonObject("header") {
                                put("type", "string")
                                put("description", "Short label for the tab/page")
                            }
                            putJsonObject("options") {
                                put("type", "array")
                                putJsonObject("items") {
                                    put("type", "object")
                                    putJsonObject("properties") {
                                        putJsonObject("label") {
                                            put("type", "string")
                                            put("description", "Display name of the option")
                                        }
                                        putJsonObject("description") {
                                            put("type", "string")
                                            put("description", "Optional description")
                                        }
                                        putJsonObject("isRecommended") {
                                            put("type", "boolean")
                                            put("description", "Optional: Marks exactly this option as recommended. Omit or set to false if no option should be highlighted.")
                                            // Defaults here are only hints for the model; the
                                            // parser in ChatSession treats a missing flag as false
                                            // on its own.
                                            put("default", JsonPrimitive(false))
                                        }
                                    }
                                    // Only label is required per option; the session's parser uses
                                    // an empty description when it is missing.
                                    putJsonArray("required") { add("label") }
                                }
                                put("description", "Answer options (without 'Custom answer' - it is added automatically)")
                            }
                            putJsonObject("multiple") {
                                put("type", "boolean")
                                put("description", "Whether multiple options may be selected")
                                put("default", JsonPrimitive(false))
                            }
                        }
                        putJsonArray("required") {
                            add("id")
                            add("question")
                            add("header")
                            add("options")
                        }
                    }
                }
            }
            putJsonArray("required") { add("questions") }
        }
    )

    // Schema for set_chat_title. ChatSession handles this call itself, cleans the title, and
    // leaves the call out of the stored tool-call list.
    private fun titleToolDefinition(): ToolDefinition = ToolDefinition(
        name = "set_chat_title",
        description = "MANDATORY system tool. Must be called FIRST, BEFORE answering the user request. Sets the title of the current conversation. Use at most 3-5 words that summarize the topic of the following user message. Do not output any explanatory text when calling this tool. If you do not call this tool, you cannot process the request.",
        inputSchema = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("title") {
                    put("type", "string")
                    put("description", "Short title (3-5 words) for the conversation")
                }
            }
            putJsonArray("required") { add("title") }
        }
    )

    // Builds the four task tools. Their calls are handled in ChatSession.handleToolExecution
    // against that session's task list, not in this class.
    private fun taskToolDefinitions(): List<ToolDefinition> {
        val createParams = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("title") {
                    put("type", "string")
                    put("description", "The task title")
                }
                putJsonObject("parentTaskId") {
                    put("type", "string")
                    put("description", "Optional: ID of a parent task if this should be a subtask (null for top-level tasks)")
                }
            }
            // parentTaskId is optional. The session treats a missing value, JSON null and the
            // string 'null' all as a top-level task.
            putJsonArray("required") { add("title") }
        }
        val toggleParams = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("taskId") {
                    put("type", "string")
                    put("description", "The task ID")
                }
                putJsonObject("completed") {
                    put("type", "boolean")
                    put("description", "true = completed, false = not completed")
                }
            }
            putJsonArray("required") { add("taskId"); add("completed") }
        }
        val deleteParams = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("taskId") {
                    put("type", "string")
                    put("description", "The task ID")
                }
            }
            putJsonArray("required") { add("taskId") }
        }
        val statusParams = buildJsonObject {
            put("type", "object")
            putJsonObject("properties") {
                putJsonObject("taskId") {
                    put("type", "string")
                    put("description", "The task ID")
                }
                putJsonObject("status") {
                    put("type", "string")
                    // These values match TaskStatus names once ChatSession upper-cases them.
                    putJsonArray("enum") { add("pending"); add("in_progress"); add("completed"); add("cancelled") }
                    put("description", "The new status of the task")
                }
            }
            putJsonArray("required") { add("taskId"); add("status") }
        }
        // The descriptions point the model at the task_create result and the system reminder for
        // IDs, and ChatSession's results and reminders list those IDs.
        return listOf(
            ToolDefinition("task_create", "Creates a new task in the task list of the current conversation. Tasks help you structure your work steps.", createParams),
            ToolDefinition("task_toggle", "Marks a task as completed or not completed. Use the task ID from task_create or the system reminder; never ask the user for a task ID.", toggleParams),
            ToolDefinition("task_delete", "Deletes a task and all its subtasks. Use the task ID from task_create or the system reminder; never ask the user for a task ID.", deleteParams),
            ToolDefinition("task_set_status", "Sets the status of a task: pending (open), in_progress (currently being worked on), completed (done) or cancelled (discarded). Only ONE task may be 'in_progress' at a time. Use the task ID from task_create or from the system reminder; never ask the user for a task ID.", statusParams)
        )
    }

    /**
     * Streams a single LLM round. At the end, the collected tool calls with a name
     * are forwarded to [onEvent] as [ChatEvent.ToolCallFinished].
     */
    suspend fun streamOnce(
        history: List<ProtocolMessage>,
        tools: List<ToolDefinition>,
        params: GenerationParams,
        onEvent: suspend (ChatEvent) -> Unit,
    ): StreamResult {
        // These holders go to the accumulator that the provider feeds during streaming. They are
        // read only after streamChat returns.
        val fullContent = StringBuilder()
        // A LinkedHashMap, so its values come out in insertion order.
        val emittedToolCalls = LinkedHashMap<String, MutableCall>()
        // Token counts start at 0, and null is mapped back to 0 in the result.
        val inputTokens = AtomicReference<Long?>(0L)
        val outputTokens = AtomicReference<Long?>(0L)
        val finishReason = AtomicReference<String?>(null)
        provider().streamChat(
            history,
            tools,
            params,
            StreamEventAccumulator(fullContent, onEvent, emittedToolCalls, inputTokens, outputTokens, finishReason)
        )
        // Calls that ended without a name are dropped. The others are announced once each as
        // ToolCallFinished after streaming, so ChatSession can fill in the final name and
        // arguments of each live tool call.
        val finalCalls = emittedToolCalls.values
            .map { it.toProtocol() }
            .filter { it.name.isNotBlank() }
        for (call in finalCalls) {
            onEvent(ChatEvent.ToolCallFinished(call.id, call.name, call.argumentsJson))
        }
        // The log puts the raw count beside the kept count, so unnamed fragments show up as a
        // difference.
        if (emittedToolCalls.isNotEmpty()) {
            log.info("Tool-Calls aus dem Stream: {} (final: {})", emittedToolCalls.size, finalCalls.size)
            finalCalls.forEach { call ->
                log.info("  -> id={} name={} args={}", call.id, call.name, call.argumentsJson.take(300))
            }
        }
        return StreamResult(
            fullContent.toString(),
            finalCalls,
            inputTokens.get() ?: 0L,
            outputTokens.get() ?: 0L,
            finishReason.get()
        )
    }

    // Sends a system instruction followed by the messages to compress, with no tools, temperature
    // 0.2 and a 4096-token cap.
    suspend fun summarize(toCompress: List<ProtocolMessage>): String {
        val settings = getSettings()
        val prompt = buildList {
            add(
                ProtocolMessage.System(
                    "Compress the following chat history into a summary. Keep all important facts, decisions, tool results and results already achieved. Write the summary in English. Reply with only the summary."
                )
            )
            addAll(toCompress)
        }
        val result = StringBuilder()
        provider().streamChat(
            prompt,
            emptyList(),
            GenerationParams(temperature = 0.2, maxTokens = 4096),
            SummaryTextCollector(result)
        )
        // A blank reply becomes a fixed placeholder, so ChatSession always receives a non-blank
        // summary.
        return result.toString().ifBlank { "History compressed." }
    }

    // Returns the result text and an error flag. create_chart is rendered here, names with the
    // folder tools' prefix go to LocalFolderTools with the chat's folders, names with the shell
    // prefix go to SecureShellTools, and anything else goes to McpManager. The folder prefix is
    // checked first, so a name that matches both prefixes goes to the folder tools.
    suspend fun executeTool(name: String, argsJson: String, chatFolders: List<String> = emptyList()): Pair<String, Boolean> {
        log.info("Tool-Ausführung: {} args={}", name, argsJson.take(300))
        val result = if (name == "create_chart") {
            try {
                val args = Json.parseToJsonElement(argsJson).jsonObject
                // A missing required key returns an error result to the model instead of throwing.
                val chartType = args["type"]?.jsonPrimitive?.content ?: return Pair("Error: type is required", true)
                val title = args["title"]?.jsonPrimitive?.content
                val xLabel = args["xLabel"]?.jsonPrimitive?.content
                val yLabel = args["yLabel"]?.jsonPrimitive?.content
                val xValues = args["x"]?.jsonArray?.map { it.jsonPrimitive.content } ?: return Pair("Error: x (list of strings) is required", true)
                // Entries of y that are not numbers are skipped rather than rejected.
                val yValues = args["y"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: return Pair("Error: y (list of numbers) is required", true)
                // The result is encoded as "CHART_IMAGE:<summary>:<base64>". A colon inside the
                // summary makes splitting ambiguous unless the consumer splits on the last colon,
                // which is safe because Base64 never contains a colon.
                val chartResult = ChartRenderer.render(chartType, title, xValues, yValues, xLabel, yLabel)
                // Prefixed chart payload: summary followed by the PNG as Base64
                Pair("CHART_IMAGE:${chartResult.summary}:${chartResult.pngBase64}", false)
            } catch (e: Exception) {
                // Any parse or render exception becomes an error result, so a bad chart call does
                // not end the turn.
                Pair("Error creating chart: ${e.message}", true)
            }
        } else if (name.startsWith(localTools.toolPrefix)) {
            // Only the folder tools receive chatFolders; shell and MCP calls do not get them.
            val r = localTools.call(name, argsJson, chatFolders)
            Pair(r.content, r.isError)
        } else if (name.startsWith(shellTools.toolPrefix)) {
            val r = shellTools.call(name, argsJson)
            Pair(r.content, r.isError)
        } else {
            // MCP results already arrive as a content/error pair.
            mcpManager.callTool(name, argsJson)
        }
        // Only the first 300 characters of the arguments and of the result are logged.
        log.info("Tool-Ergebnis {}: isError={} content={}", name, result.second, result.first.take(300))
        return result
    }

    // ChatSession puts this prefix in front of each new summary, and adds it when rebuilding
    // history from a stored compression note that lacks it.
    companion object {
        /**
         * Marks a system message holding an earlier summary so that message can be recognised in
         * the history.
         */
        const val COMPRESSION_SYSTEM_PREFIX = "Compressed conversation history so far:"
    }
}
