/*
 * Models a serializable task tree in which each task nests subtasks of the same type, and computes
 * completion and counts recursively over the whole subtree.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
data class Task(
    val id: String = "",
    val title: String = "",
    val status: TaskStatus = TaskStatus.PENDING,
    val subtasks: List<Task> = emptyList(),
) {
    /** Cancelled counts as done; completed only if every subtask is fully completed too */
    val isFullyCompleted: Boolean
        get() = when (status) {
            TaskStatus.CANCELLED -> true
            TaskStatus.COMPLETED -> subtasks.all { it.isFullyCompleted }
            else -> false
        }

    fun countOpen(): Int {
        // Only pending and in-progress tasks add one; descendants still count, so a completed task
        // with two pending subtasks gives 2.
        var c = if (status == TaskStatus.PENDING || status == TaskStatus.IN_PROGRESS) 1 else 0
        for (sub in subtasks) c += sub.countOpen()
        return c
    }

    fun countTotal(): Int {
        // Counts this task plus every descendant, so a task with two leaf subtasks gives 3.
        var c = 1
        for (sub in subtasks) c += sub.countTotal()
        return c
    }
}
