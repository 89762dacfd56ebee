package io.apis.ai.model

/**
 * An empty task list counts as all completed, with no active task.
 */
data class TaskList(
    val tasks: List<Task> = emptyList(),
    val conversationId: String = "",
) {
    /** All tasks (including subtasks) completed */
    fun allCompleted(): Boolean = tasks.all { it.isFullyCompleted }

    /** Number of open (pending + in_progress) tasks recursively */
    fun countOpen(): Int = tasks.sumOf { it.countOpen() }

    /** Total number of tasks recursively */
    fun countTotal(): Int = tasks.sumOf { it.countTotal() }

    /** ID of the first in_progress task, searched depth-first */
    fun activeTaskId(): String? = findFirstActive(tasks)

    private fun findFirstActive(list: List<Task>): String? {
        for (task in list) {
            // A parent in progress wins over its subtasks, which are searched before the next
            // sibling.
            if (task.status == TaskStatus.IN_PROGRESS) return task.id
            val sub = findFirstActive(task.subtasks)
            if (sub != null) return sub
        }
        return null
    }
}
