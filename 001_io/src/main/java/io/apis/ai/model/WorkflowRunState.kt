package io.apis.ai.model

import kotlinx.serialization.Serializable

/**
 * Snapshot of a workflow execution run: per-node state, active node, progress,
 * live thinking text and error message.
 */
@Serializable
data class WorkflowRunState(
    val workflowId: String,
    val runId: String = "run-${System.nanoTime()}",
    val status: WorkflowRunStatus = WorkflowRunStatus.PENDING,
    val currentNodeId: String? = null,
    val nodeStates: Map<String, WorkflowNodeState> = emptyMap(),
    val conversationId: String? = null,
    /** nodeId -> conversationId for nodes that get their own conversation. */
    val nodeConversationIds: Map<String, String> = emptyMap(),
    val parentRunId: String? = null,
    val startedAt: Long = System.currentTimeMillis(),
    val finishedAt: Long? = null,
    val progress: Int = 0,
    val liveThinking: String = "",
    val errorMessage: String? = null,
)
