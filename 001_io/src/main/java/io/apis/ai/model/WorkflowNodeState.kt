package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of one node's execution status.
 */
@Serializable
data class WorkflowNodeState(
    val status: WorkflowRunStatus = WorkflowRunStatus.PENDING,
    val startedAt: Long? = null,
    val finishedAt: Long? = null,
    val messageIds: List<String> = emptyList(),
    val errorMessage: String? = null
)
