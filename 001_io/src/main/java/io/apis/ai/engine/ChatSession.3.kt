package io.apis.ai.engine

import io.apis.ai.llm.ProtocolMessage
import io.apis.ai.model.AppSettings
import io.apis.ai.model.ChatTitleMode
import io.apis.ai.model.FileAttachment
import io.apis.ai.model.MessageRole
import io.apis.ai.model.StoredMessage
import io.apis.ai.model.Task
import io.apis.ai.model.TaskList
import io.apis.ai.model.TaskStatus
import kotlinx.coroutines.Job

class ChatSession(
    private val getSettings: () -> AppSettings,
    private val history: MutableList<ProtocolMessage>,
) {
    private var generationJob: Job? = null

    private var estimatedTokens = 0L

    fun createTask(title: String, parentTaskId: String? = null): String {
        // IDs come from System.nanoTime(), so two tasks created in the same nanosecond would get
        // the same ID, and the recursive helpers would then act on both.
        val taskId = "task-${System.nanoTime()}"
        val newTask = Task(id = taskId, title = title)
        if (parentTaskId == null) {
            taskList = taskList.copy(tasks = taskList.tasks + newTask)
        } else {
            // If no task has parentTaskId, every tree is copied unchanged and the new task is
            // silently not added, yet its ID is still returned.
            taskList = taskList.copy(tasks = taskList.tasks.map { addSubtaskRecursive(it, parentTaskId, newTask) })
        }
        return taskId
    }

    fun setTaskStatus(taskId: String, status: TaskStatus) {
        // Only one task may be in progress at a time
        if (status == TaskStatus.IN_PROGRESS) {
            // Any task already in progress drops back to pending before the target is set, so at
            // most one task is in progress after this call.
            taskList = taskList.copy(tasks = taskList.tasks.map { clearInProgress(it) })
        }
        taskList = taskList.copy(tasks = taskList.tasks.map { setTaskStatusRecursive(it, taskId, status) })
    }

    fun toggleTask(taskId: String, completed: Boolean) {
        setTaskStatus(taskId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    /**
     * Top-level tasks that contain the ID anywhere in their tree are dropped whole. The remaining
     * trees are then pruned at each level, so the matching task goes away together with all its
     * subtasks.
     */
    fun deleteTask(taskId: String) {
        taskList = taskList.copy(
            tasks = taskList.tasks
                .filter { !hasTaskId(it, taskId) }
                .map { removeSubtaskRecursive(it, taskId) },
        )
    }

    fun allTasksCompleted(): Boolean = taskList.allCompleted()

    fun openTaskCount(): Int = taskList.countOpen()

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

    private fun clearInProgress(task: Task): Task {
        val newStatus = if (task.status == TaskStatus.IN_PROGRESS) TaskStatus.PENDING else task.status
        return task.copy(status = newStatus, subtasks = task.subtasks.map { clearInProgress(it) })
    }

    private fun hasTaskId(task: Task, targetId: String): Boolean {
        if (task.id == targetId) return true
        return task.subtasks.any { hasTaskId(it, targetId) }
    }

    private fun removeSubtaskRecursive(task: Task, targetId: String): Task {
        return task.copy(
            subtasks = task.subtasks
                .filter { !hasTaskId(it, targetId) }
                .map { removeSubtaskRecursive(it, targetId) },
        )
    }

    /**
     * Walks the tree depth-first, parent before children. Pending and in-progress tasks are both
     * counted as open, and a completed parent still has its open subtasks listed.
     */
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

    private fun formatOpenTaskList(): String {
        val openTasks = collectOpenTasks(taskList.tasks)
        if (openTasks.isEmpty()) return "  (no open tasks)"
        return openTasks.joinToString("\n") {
            "  - ID: ${it.id}  [${it.status.name.lowercase()}] ${it.title}"
        }
    }

    /**
     * The message lists the open task IDs so that the caller can retry with a valid one instead of
     * asking the user.
     */
    private fun unknownTaskIdError(taskId: String): String = buildString {
        append("Error: unknown task ID '").append(taskId).append("'. ")
        append("Do NOT ask the user for IDs — use an ID from this list:\n")
        append(formatOpenTaskList())
    }

    fun sendMessage(text: String, attachments: List<FileAttachment> = emptyList()) {
        // A send with blank text and no attachments does nothing. Text-only and attachment-only
        // sends both go through.
        if (text.isBlank() && attachments.isEmpty()) return

        // Every send replaces the task list with a fresh one for this conversation, even when the
        // message is only queued behind a running turn.
        taskList = TaskList(conversationId = id)

        // While a turn is generating, the message is queued instead of starting a second turn.
        if (isGenerating) {
            queueUserMessage(text, attachments)
            return
        }

        appendUserMessage(text, attachments)
        startTurn()
    }

    fun renameConversation(newTitle: String) {
        // The title is trimmed before comparing. Blank or unchanged titles are ignored, and stored
        // titles are capped at 60 characters.
        val normalizedTitle = newTitle.trim()
        if (normalizedTitle.isBlank() || normalizedTitle == conversation.title) return
        conversation = conversation.copy(
            title = normalizedTitle.take(60),
            updatedAt = System.currentTimeMillis(),
        )
        saveConversation()
    }

    /**
     * Does nothing when no turn is running. Otherwise it only cancels the job.
     */
    fun interrupt() {
        if (!isGenerating) return
        generationJob?.cancel()
    }

    fun dismissError() {
        error = null
    }

    fun approveApproval() {
        approvalRequest?.deferred?.complete(true)
    }

    fun rejectApproval() {
        approvalRequest?.deferred?.complete(false)
    }

    fun submitQuestionAnswers(answers: List<QuestionAnswer>) {
        questionRequest?.deferred?.complete(answers)
    }

    fun shutdown() {
        generationJob?.cancel()
    }

    private fun appendUserMessage(text: String, attachments: List<FileAttachment>) {
        // Folder attachments are merged into the conversation's folder list, with duplicates
        // removed and the first occurrence order kept.
        val newFolders = attachments.filter { it.isFolder }.map { it.path }
        if (newFolders.isNotEmpty()) {
            val updated = (conversation.chatFolders + newFolders).distinct()
            conversation = conversation.copy(chatFolders = updated, updatedAt = System.currentTimeMillis())
        }
        // The stored message keeps the raw text, while history gets the prompt built from the text
        // and attachments.
        val content = buildUserPrompt(text, attachments)
        val user = StoredMessage(
            id = "msg-${System.currentTimeMillis()}",
            role = MessageRole.USER,
            content = text,
            attachments = attachments,
        )
        conversation = conversation.copy(messages = conversation.messages + user, updatedAt = System.currentTimeMillis())
        history.add(ProtocolMessage.User(content))
        estimatedTokens = estimateTokens(history)
        updateContextPercentage()
        // Only a conversation that still has the default title gets renamed, and only when titles
        // come from the first user message. Markdown-like symbols are stripped, runs of whitespace
        // collapse to one space, and one trailing ':', '.', '?' or '!' is dropped. The result is
        // capped at 32 characters. If nothing is left, the default title is kept.
        if (
            conversation.title == "Neue Konversation" &&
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
                .ifBlank { null } ?: "Neue Konversation"
            conversation = conversation.copy(
                title = title,
                updatedAt = System.currentTimeMillis(),
            )
            saveConversation()
        }
        saveConversation()
    }

}
