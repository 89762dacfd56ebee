/*
 * Serializable run status enum; WorkflowNodeState starts every node at PENDING by default.
 */
package io.apis.ai.model

import kotlinx.serialization.Serializable

@Serializable
enum class WorkflowRunStatus { PENDING, RUNNING, DONE, ERROR, CANCELLED }
