package io.apis.ai.model

/**
 * Handles task tree operations: create, set status, delete, and query.
 * Each change replaces the held [TaskList] with an updated copy.
 */
class TaskManager(conversationId: String = "") {

    var taskList: TaskList = TaskList(conversationId = conversationId)
        private set

    fun createTask(title: String, parentTaskId: String? = null): String {
        // IDs come from the nanosecond clock, so two tasks created within the same clock tick
        // could share an ID.
        val taskId = "task-${System.nanoTime()}"
        val newTask = Task(id = taskId, title = title)
        taskList = if (parentTaskId == null) {
            taskList.copy(tasks = taskList.tasks + newTask)
        } else {
            // An unknown parentTaskId matches nothing, so the tree is copied unchanged while the
            // generated ID is still returned.
            taskList.copy(tasks = taskList.tasks.map { addSubtaskRecursive(it, parentTaskId, newTask) })
        }
        return taskId
    }

    fun setTaskStatus(taskId: String, status: TaskStatus) {
        // A task can only be in progress one at a time — switching clears any
        // previously active task back to pending.
        if (status == TaskStatus.IN_PROGRESS) {
            taskList = taskList.copy(tasks = taskList.tasks.map { clearInProgress(it) })
        }
        // This runs after the clear, so the target itself ends up IN_PROGRESS; an unknown taskId
        // still leaves every earlier in-progress task pending.
        taskList = taskList.copy(tasks = taskList.tasks.map { setTaskStatusRecursive(it, taskId, status) })
    }

    fun toggleTask(taskId: String, completed: Boolean) {
        setTaskStatus(taskId, if (completed) TaskStatus.COMPLETED else TaskStatus.PENDING)
    }

    fun deleteTask(taskId: String) {
        taskList = taskList.copy(
            tasks = taskList.tasks
                .filterNot { it.id == taskId }
                .map { removeSubtaskRecursive(it, taskId) }
        )
    }

    fun allTasksCompleted(): Boolean = taskList.allCompleted()

    /** Number of tasks that still count as open, as reported by the task list. */
    fun openTaskCount(): Int = taskList.countOpen()

    /** True if a task with this ID exists anywhere in the tree. */
    fun containsTaskId(taskId: String): Boolean = taskList.tasks.any { hasTaskId(it, taskId) }

    /** All open (pending/in-progress) task IDs with titles, for self-correcting error messages. */
    fun formatOpenTasks(): String {
        val open = collectOpenTasks(taskList.tasks)
        if (open.isEmpty()) return "  (keine offenen Tasks)"
        return open.joinToString("\n") { "  - ID: ${it.id}  [${it.status.name.lowercase()}] ${it.title}" }
    }

    /**
     * Standard error for a tool call that referenced a task ID which doesn't exist —
     * includes the real open-task list so the model can retry with the correct ID
     * instead of asking the user for one.
     */
    fun unknownTaskIdError(taskId: String): String =
        "Fehler: unbekannte Task-ID '$taskId'. Frage den Benutzer NICHT nach IDs — " +
            "nutze eine ID aus dieser Liste:\n${formatOpenTasks()}"

    private data class OpenTaskInfo(val id: String, val status: TaskStatus, val title: String)

    private fun collectOpenTasks(list: List<Task>): List<OpenTaskInfo> {
        val result = mutableListOf<OpenTaskInfo>()
        for (task in list) {
            // COMPLETED and CANCELLED tasks are skipped, but their subtasks are still walked, so
            // open children of closed parents are listed.
            if (task.status == TaskStatus.PENDING || task.status == TaskStatus.IN_PROGRESS) {
                result.add(OpenTaskInfo(task.id, task.status, task.title))
            }
            // Depth-first order: each parent is listed before its own subtasks.
            result.addAll(collectOpenTasks(task.subtasks))
        }
        return result
    }

    private fun addSubtaskRecursive(task: Task, parentId: String, newSubtask: Task): Task {
        // Stops at the first match on this path, so the new task is not added below the parent's
        // existing subtasks.
        if (task.id == parentId) return task.copy(subtasks = task.subtasks + newSubtask)
        return task.copy(subtasks = task.subtasks.map { addSubtaskRecursive(it, parentId, newSubtask) })
    }

    private fun setTaskStatusRecursive(task: Task, targetId: String, status: TaskStatus): Task {
        // Only the matching task changes; its subtasks keep their own status.
        if (task.id == targetId) return task.copy(status = status)
        return task.copy(subtasks = task.subtasks.map { setTaskStatusRecursive(it, targetId, status) })
    }

    private fun clearInProgress(task: Task): Task {
        val newStatus = if (task.status == TaskStatus.IN_PROGRESS) TaskStatus.PENDING else task.status
        return task.copy(status = newStatus, subtasks = task.subtasks.map { clearInProgress(it) })
    }

    private fun hasTaskId(task: Task, targetId: String): Boolean =
        task.id == targetId || task.subtasks.any { hasTaskId(it, targetId) }

    private fun removeSubtaskRecursive(task: Task, targetId: String): Task =
        task.copy(subtasks = task.subtasks.filterNot { it.id == targetId }.map { removeSubtaskRecursive(it, targetId) })
}
