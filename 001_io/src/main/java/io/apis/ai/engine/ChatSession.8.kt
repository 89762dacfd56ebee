package io.apis.ai.engine

import io.apis.ai.charts.ChartRenderer
import io.apis.ai.llm.ProtocolToolCall
import io.apis.ai.model.AppSettings
import io.apis.ai.model.MessageKind
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.TaskStatus
import io.apis.ai.tools.LocalFolderTools
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChatSession(
    /** Live-Settings-Provider. */
    private val getSettings: () -> AppSettings,
    private val clipboard: ClipboardProvider,
    private val localTools: LocalFolderTools,
) {
    private val engine = ChatEngine(clipboardProvider = { clipboard.readText() })

    /**
     * Handles the session-level tools (tasks, title, questions, charts) directly and passes every
     * other tool name on to the engine. Returns the result text and whether it is an error. Parse
     * failures of the argument JSON are caught per tool and returned as error text, never thrown.
     */
    private suspend fun handleToolExecution(call: ProtocolToolCall): Pair<String, Boolean> {
        when (call.name) {
            "task_set_status" -> {
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val taskId = obj["taskId"]?.jsonPrimitive?.content ?: return Pair("Error: taskId is required", true)
                    if (!containsTaskId(taskId)) return Pair(unknownTaskIdError(taskId), true)
                    val rawStatus = obj["status"]?.jsonPrimitive?.content ?: return Pair("Error: status is required", true)
                    // Status names are matched against the enum in upper case, so "in_progress"
                    // becomes IN_PROGRESS; the error message echoes the upper-cased form.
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

                    // Markdown and quote characters are removed and whitespace collapsed before
                    // trimming. Only one trailing punctuation mark of each kind is removed, in the
                    // order ":", ".", "?", "!", then the result is cut to 32 characters and
                    // trimmed again. For example "## Kotlin Hilfe!" becomes "Kotlin Hilfe".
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
                    // Falls back to the default title when stripping leaves nothing, which also
                    // means the default-title check above still matches on a later call.
                    val safeTitle = stripped.ifBlank { "Neue Konversation" }

                    // The title is only replaced while the conversation still has the default
                    // title, so later calls report success but change nothing; the system message
                    // keeps the change visible in the history.
                    if (conversation.title == "Neue Konversation") {
                        val systemMsg = StoredMessage(
                            id = "title-${System.currentTimeMillis()}",
                            role = MessageRole.SYSTEM,
                            content = "Chat title updated to: $safeTitle",
                            displayContent = "Title updated",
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
                    // A return inside this map leaves handleToolExecution itself, so one malformed
                    // question or option aborts the whole call with that error.
                    val questions = questionsArray.map { qJson ->
                        val qObj = qJson.jsonObject
                        val id = qObj["id"]?.jsonPrimitive?.content ?: return Pair("Error: question id is required", true)
                        val question = qObj["question"]?.jsonPrimitive?.content ?: return Pair("Error: question text is required", true)
                        val header = qObj["header"]?.jsonPrimitive?.content ?: return Pair("Error: header is required", true)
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
                    // Suspends until the answers are supplied through questionRequest. The catch
                    // below clears questionRequest as well, so a failed or cancelled wait leaves
                    // no stale request behind.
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
                    // Treats the literal string "null" as no parent, because content of a JSON
                    // null primitive yields "null" rather than a Kotlin null.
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
                try {
                    val obj = Json.parseToJsonElement(call.argumentsJson).jsonObject
                    val chartType = obj["type"]?.jsonPrimitive?.content ?: return Pair("Error: type is required", true)
                    val title = obj["title"]?.jsonPrimitive?.content
                    val xLabel = obj["xLabel"]?.jsonPrimitive?.content
                    val yLabel = obj["yLabel"]?.jsonPrimitive?.content
                    val xValues = obj["x"]?.jsonArray?.map { it.jsonPrimitive.content } ?: return Pair("Error: x (list of strings) is required", true)
                    // Entries that are null or not numeric are dropped silently, so y may end up
                    // shorter than x; the renderer receives both lists as they are.
                    val yValues = obj["y"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull?.toDoubleOrNull() } ?: return Pair("Error: y (list of numbers) is required", true)
                    val result = ChartRenderer.render(chartType, title, xValues, yValues, xLabel, yLabel)
                    // The summary is placed between two colons ahead of the Base64 image data;
                    // Base64 has no colons, so the image part is everything after the last colon.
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
                    // Any value other than a case-insensitive "true" counts as false, so only a
                    // missing key is an error.
                    val completed = obj["completed"]?.jsonPrimitive?.content?.toBoolean() ?: return Pair("Error: completed is required", true)
                    toggleTask(taskId, completed)
                    return Pair("Task '$taskId' ${if (completed) "marked as completed" else "set to not completed"}", false)
                } catch (ex: Exception) {
                    return Pair("Error toggling task: ${ex.message}", true)
                }
            }
        }
        val (result, isError) = engine.executeTool(call.name, call.argumentsJson, conversation.chatFolders)

        // --- Approval-Prüflogik ---
        if (!result.startsWith("REQUIRES_APPROVAL:")) {
            return Pair(result, isError)
        }

        // Splits on the first two colons only, so a path that itself contains colons stays whole
        // in the third part; for example "REQUIRES_APPROVAL:delete_file:C:\a\b" gives action
        // "delete_file" and path "C:\a\b".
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
        // Suspends this tool call until the user answers; approvalRequest is the only handle
        // through which the decision can be delivered, so it must be set before awaiting.
        val approved = request.deferred.await()
        // Only reached when the await returns normally; if the coroutine is cancelled while
        // waiting, approvalRequest stays set.
        approvalRequest = null
        if (!approved) {
            return Pair("❌ Action rejected by user", true)
        }
        // delete_file is the only action that can be carried out after approval; any other action
        // is reported as an error even when approved.
        val finalResult = when (action) {
            "delete_file" -> localTools.deleteFile(path, conversation.chatFolders).let { Pair(it.content, it.isError) }
            else -> Pair("Unknown approval action: $action", true)
        }
        return finalResult
    }

}
